/*
 * Describes screen state as loading, success or error, and unlike NetworkState lets every state,
 * errors included, keep data such as content already shown.
 */
package com.calteria.roast.common.state

import com.calteria.roast.api.NoInternetException
import retrofit2.HttpException

data class ViewState<T> private constructor(val isLoading: Boolean, val errorCode: ErrorCode, val data: T?) {
    fun isError(): Boolean {
        return !isLoading && errorCode != ErrorCode.NONE
    }

    fun isSuccess(): Boolean {
        // Success needs only the absence of an error code, so success() with null data still
        // counts as success.
        return !isLoading && errorCode == ErrorCode.NONE
    }

    companion object factory {
        fun <T> loading(data: T? = null): ViewState<T> {
            return ViewState(true, ErrorCode.NONE, data)
        }

        fun <T> success(data: T? = null): ViewState<T> {
            return ViewState(false, ErrorCode.NONE, data)
        }

        fun <T> error(errorCode: ErrorCode, data: T? = null): ViewState<T> {
            return ViewState(false, errorCode, data)
        }

        /**
         * Uses the same mapping as NetworkState.error: status 500 yields SERVER_ERROR, any other
         * HTTP status yields REQUEST_FAILED, NoInternetException yields NO_INTERNET, and anything
         * else yields UNKNOWN_ERROR.
         */
        fun <T> error(throwable: Throwable, data: T? = null): ViewState<T> {
            val errorCode = when (throwable) {
                is NoInternetException -> ErrorCode.NO_INTERNET
                is HttpException -> {
                    if (throwable.code() == 500) {
                        ErrorCode.SERVER_ERROR
                    } else {
                        ErrorCode.REQUEST_FAILED
                    }
                }
                else -> ErrorCode.UNKNOWN_ERROR
            }

            return ViewState(false, errorCode, data)
        }
    }
}
