/*
 * Keeps a searchable chat list for the UI and wipes local session state whenever a login-state
 * event arrives. Each value passed to updateQuery feeds a switchMap onto the repository's search,
 * so a new query replaces the previous source, and chatHistory emits nothing until updateQuery is
 * first called. Any AuthEvents.LoginState from the app event bus runs clearHistory, which signs
 * out and clears stored data on the io scheduler, then reports loading, success or error through
 * clearResults. Every subscription made here is added to compositeDisposable, and the repository
 * also receives it.
 */
package com.calteria.roast.chat.history

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.facebook.accountkit.AccountKit
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.calteria.roast.AppData
import com.calteria.roast.AppDatabase
import com.calteria.roast.api.ApiClient
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.common.viewmodel.DisposingAndroidViewModel
import com.calteria.roast.common.viewmodel.SingleLiveEvent
import com.calteria.roast.intro.auth.AuthEvents
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ChatHistoryViewModel(application: Application) : DisposingAndroidViewModel(application) {

    // Fields
    private val mContext: Context by lazy { application.applicationContext }
    /**
     * Built lazily from the application context and given this view model's compositeDisposable.
     */
    private val mChatHistoryRepo by lazy {
        ChatHistoryRepository(application.applicationContext, compositeDisposable)
    }
    private val queryTrigger: MutableLiveData<String?> = MutableLiveData()
    /**
     * switchMap calls search once for every value set on queryTrigger, including null, and drops
     * the previously returned LiveData.
     */
    private val mChatHistory: LiveData<List<ChatHistory>> by lazy {
        Transformations.switchMap(queryTrigger) { mChatHistoryRepo.search(it) }
    }

    // Outputs
    val chatHistory: LiveData<List<ChatHistory>>
        get() = mChatHistory
    /**
     * Reports the progress of the wipe that clearHistory runs: loading first, then either success
     * or error.
     */
    val clearResults: SingleLiveEvent<ViewState<Any>> = SingleLiveEvent()

    // Events
    init {
        // Clear history when login state changes
        compositeDisposable.add(
            AppData.getEventBus().toObservable()
                // Non blocking events
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Any> { any ->
                    if (any is AuthEvents.LoginState) {
                        clearHistory()
                    }
                })
        )
    }

    /**
     * Delegates straight to the repository, and no result or error is surfaced through this view
     * model.
     */
    fun removeChat(id: Long) {
        mChatHistoryRepo.deleteChat(id)
    }

    /**
     * LiveData.setValue must run on the main thread. Calling this with no argument pushes a null
     * query into search.
     */
    fun updateQuery(query: String? = null) {
        queryTrigger.value = query
    }

    /**
     * Suppressed because commit() writes synchronously, and here it runs on the io scheduler
     * rather than the main thread.
     */
    @SuppressLint("ApplySharedPref")
    private fun clearHistory() {
        // Set on the main thread, where the event-bus observer delivers. The steps below run in
        // order, and an exception in any of them skips the remaining steps and emits error.
        clearResults.setValue(ViewState.factory.loading())
        val disposable =
            Completable
                .fromAction(Action {
                    // Log out of Account Kit
                    AccountKit.logOut()
                    // Clear session data
                    AppData.clearSession()
                    // Reset the API client
                    ApiClient.getInstance().resetClients()
                    // Local database
                    AppDatabase.getInstance(mContext).clearAllTables()
                    // Clean up fcm token
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                    // Disable Fcm Auto init
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false)
                    // Clear All preferences
                    AppData.sharedPref().preferences()
                        .edit()
                        .clear()
                        .commit()
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Action { clearResults.setValue(ViewState.factory.success()) },
                    Consumer<Throwable> { throwable -> clearResults.setValue(ViewState.factory.error(throwable)) }
                )
        // Tied to compositeDisposable so that a wipe still running is disposed along with the view
        // model.
        compositeDisposable.add(disposable)
    }
}
