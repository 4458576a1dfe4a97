/*
 * Signs a user in with an account id and access token and reports the outcome as ViewState
 * LiveData. Each authenticate call cancels the previous request and sets loading, then turns the
 * server's user into a NetworkState on the io scheduler. A success saves the user through AppData,
 * after which LaunchActivity treats them as signed in, and any failure becomes an error state. The
 * two mappers are stateless singletons reused across calls.
 */
package com.calteria.roast.intro.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calteria.roast.AppData
import com.calteria.roast.api.ApiClient
import com.calteria.roast.api.ApiInterface
import com.calteria.roast.common.state.ErrorCode
import com.calteria.roast.common.state.NetworkState
import com.calteria.roast.common.state.ViewState
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class AuthRepo(private val mCompositeDisposable: CompositeDisposable) {
    private val state: MutableLiveData<ViewState<Any>> = MutableLiveData()
    /**
     * Created on first use, so the ApiClient instance is not requested until the first
     * authenticate call.
     */
    private val mRemoteData: ApiInterface by lazy(ApiClientProvider)
    /**
     * Starts as an already disposed handle, so the first authenticate skips the cancel step.
     */
    private var currentRequest: Disposable = Disposables.disposed()

    fun getState(): LiveData<ViewState<Any>> {
        return state
    }

    fun authenticate(event: AuthEvents.LoginEvent) {
        // Cancels the in-flight request so an older response cannot overwrite the state of a newer
        // attempt.
        if (!currentRequest.isDisposed)
            currentRequest.dispose()

        // Set directly with value rather than postValue, so authenticate must be called on the
        // main thread.
        state.value = ViewState.loading()

        // Results arrive on a background thread, so the state is posted
        currentRequest = mRemoteData.loginWithAccessToken(event.getAccountId(), event.getAccessToken())
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map(UserResponseMapper)
            .onErrorReturn(ErrorResponseMapper)
            .subscribe ({ response ->
                if (response.isSuccess()) {
                    // A success without data still reports success but saves nothing, so the user
                    // stays signed out.
                    response.data?.let { AppData.saveAuthUser(it) }
                    state.postValue(ViewState.success())
                } else {
                    // Reached for request failures, which onErrorReturn has already turned into an
                    // error NetworkState carrying their code.
                    state.postValue(ViewState.error(response.errorCode))
                }
            }, { error ->
                state.postValue(ViewState.error(ErrorCode.UNKNOWN_ERROR))
            })

        // Also tracked by the shared container, so clearing it cancels a pending request.
        mCompositeDisposable.add(currentRequest)
    }

    //Provider
    private object ApiClientProvider : Function0<ApiInterface> {
        override fun invoke(): ApiInterface {
            return createApi()
        }

        private fun createApi(): ApiInterface {
            return ApiClient.getInstance().apiInterface
        }
    }

    //User response Mapper
    private object UserResponseMapper : Function<AuthUser, NetworkState<AuthUser>> {
        override fun apply(userResponse: AuthUser): NetworkState<AuthUser> {
            return NetworkState.success(userResponse)
        }
    }

    //Error response Mapper
    private object ErrorResponseMapper : Function<Throwable, NetworkState<AuthUser>> {
        override fun apply(throwable: Throwable): NetworkState<AuthUser> {
            // Turns any throwable into an error state, so network failures arrive as normal
            // results rather than as stream errors.
            return NetworkState.error(throwable)
        }
    }
}
