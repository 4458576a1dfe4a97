/*
 * Exposes an AudioPostRepo's paged posts and its refresh and load states to the UI. It also
 * forwards invalidate, retry and clearAll to the repo. The repo is built lazily on first use from
 * the application context, this view model's composite disposable and the catalog id.
 */
package com.calteria.roast.chat.audio

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.common.viewmodel.DisposingAndroidViewModel

class AudioPostViewModel(application: Application, catalogId: Int) : DisposingAndroidViewModel(application) {

    private val mAudioPostRepo: AudioPostRepo by lazy {
        AudioPostRepo(application.applicationContext, compositeDisposable, catalogId)
    }

    fun getPosts(): LiveData<PagedList<AudioPost>> {
        return mAudioPostRepo.pagedPosts
    }

    fun getRefreshState(): LiveData<ViewState<Any>> {
        return mAudioPostRepo.refreshState
    }

    fun getLoadState(): LiveData<ViewState<Any>> {
        return mAudioPostRepo.loadState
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
