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
    private val mAudioPostRepo: AudioPostRepository2 by lazy {
        val appContext = application.applicationContext
        val disposables = compositeDisposable
        AudioPostRepository2(appContext, disposables, pageSize)
    }

    fun getPosts(): LiveData<PagedList<AudioPost>> {
        return mAudioPostRepo.pagedPosts
    }

    /**
     * Refresh state follows the repository's local result, and load state follows the remote one.
     */
    fun getRefreshState(): LiveData<ViewState<Any>> {
        return mAudioPostRepo.localResult2
    }

    fun getLoadState(): LiveData<ViewState<Any>> {
        return mAudioPostRepo.remoteResult2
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
