/*
 * Carries a request's progress, error category and optional data, and can only be built through
 * the companion's factories because the constructor is private.
 */
package com.calteria.roast.common.state

import com.calteria.roast.api.NoInternetException
import retrofit2.HttpException

data class NetworkState<T> private constructor(val inProgress: Boolean, val errorCode: ErrorCode, val data: T? = null, val resetCache: Boolean = false) {
    fun isError(): Boolean {
        return !inProgress && errorCode != ErrorCode.NONE
    }

    fun isSuccess(): Boolean {
        return !inProgress && errorCode == ErrorCode.NONE
    }

    companion object factory {
        fun <T> loading(): NetworkState<T> {
            return NetworkState(true, ErrorCode.NONE)
        }

        fun <T> success(data: T, resetCache: Boolean = false): NetworkState<T> {
            return NetworkState(false, ErrorCode.NONE, data, resetCache)
        }

        fun <T> error(throwable: Throwable): NetworkState<T> {
            // For example, HTTP 500 gives SERVER_ERROR, HTTP 404 gives REQUEST_FAILED, and any
            // error that is neither HTTP nor NoInternetException gives UNKNOWN_ERROR.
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

            // Error states carry no data and never ask for a cache reset.
            return NetworkState(false, errorCode)
        }
    }
}
