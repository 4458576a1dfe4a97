/*
 * Wraps the history DAO for UI code: it exposes the stored history as paged LiveData and runs
 * writes on the IO scheduler. Each write is a Completable added to the caller-supplied
 * CompositeDisposable, so disposing it cancels pending work. The DAO is taken from the app
 * database only when first used.
 */
package com.calteria.roast.chat.audio.history

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.calteria.roast.AppDatabase
import com.calteria.roast.chat.audio.AudioPost
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AudioPostHistoryRepository(context: Context, private val mCompositeDisposable: CompositeDisposable) {
    companion object {
        private const val PAGE_SIZE = 50
    }

    /**
     * Resolved on first access, so constructing the repository does not open the database.
     */
    private val mLocalData: AudioPostHistoryDao by lazy { AppDatabase.getInstance(context).audioPostHistoryDao() }

    /**
     * Each call builds a new LiveData from a fresh factory; pages hold 50 rows and, with
     * placeholders off, the list holds only loaded items and no null slots.
     */
    fun getPagedHistoryList(): LiveData<PagedList<AudioPost>> = LivePagedListBuilder(
        mLocalData.getPagedHistory(), PagedList.Config.Builder()
        .setEnablePlaceholders(false)
        .setPageSize(PAGE_SIZE)
        .build()
    ).build()

    /**
     * The upsert runs on an IO thread, so calling this from the main thread does not block it.
     */
    fun recordPlay(post: AudioPost) {
        mCompositeDisposable.add(
            Completable.fromAction {
                mLocalData.upsertPost(post)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
        )
    }

    fun clearHistory() {
        mCompositeDisposable.add(
            Completable.fromAction {
                mLocalData.clear()
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
        )
    }
}
