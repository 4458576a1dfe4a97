package com.calteria.roast.chat.audio

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.common.viewmodel.DisposingAndroidViewModel

class AudioPostViewModel(application: Application, pageSize: Int) : DisposingAndroidViewModel(application) {

    /**
     * Built on first use from the application context and this view model's composite disposable,
     * so the repository's subscriptions share that container.
     */
    private val mAudioPostRepo: AudioPostRepo by lazy {
        val appContext = application.applicationContext
        val disposables = getCompositeDisposable()
        AudioPostRepo(appContext, disposables, pageSize)
    }

    fun getPosts(): LiveData<PagedList<AudioPost>> {
        return mAudioPostRepo.getPagedPosts()
    }

    /**
     * Refresh state follows the repository's local result, and load state follows the remote one.
     */
    fun getRefreshState(): LiveData<ViewState> {
        return mAudioPostRepo.getLocalResult()
    }

    fun getLoadState(): LiveData<ViewState> {
        return mAudioPostRepo.getRemoteResult()
    }

    fun invalidate() {
        mAudioPostRepo.loadFirstAudioPost()
    }

    fun retry() {
        mAudioPostRepo.retryPendingEvent()
    }

    fun clearAll() {
        mAudioPostRepo.refresh()
    }

}
