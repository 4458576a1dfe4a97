/*
 * Exposes the authentication state held by AuthRepo and forwards login requests to it; the repo is
 * created lazily and shares this view model's compositeDisposable.
 */
package com.calteria.roast.intro

import androidx.lifecycle.LiveData
import com.calteria.roast.AppData
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.common.viewmodel.DisposingViewModel
import com.calteria.roast.intro.auth.AuthEvents
import com.calteria.roast.intro.auth.AuthRepo

class IntroViewModel : DisposingViewModel() {

    private val authRepo: AuthRepo by lazy { AuthRepo(compositeDisposable) }

    val authResult: LiveData<ViewState<Any>> get() = authRepo.getState()

    fun login(accessToken: String) {
        // The stored user id may be null when AppData has no user; it is passed to the event
        // unchanged.
        authRepo.authenticate(AuthEvents.LoginEvent(AppData.getAuthUser()?.id, accessToken))
    }
}
