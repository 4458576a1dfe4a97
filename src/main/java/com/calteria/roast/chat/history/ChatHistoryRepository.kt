/*
 * Reads chat histories from the local database as LiveData and deletes a user's chat on the io
 * scheduler. Each deletion's subscription is kept in the caller's CompositeDisposable, so the
 * caller can cancel it.
 */
package com.calteria.roast.chat.history

import android.content.Context
import androidx.lifecycle.LiveData
import com.calteria.roast.AppDatabase
import com.calteria.roast.chat.message.ChatHistoryDao
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ChatHistoryRepository(context: Context, private val mCompositeDisposable: CompositeDisposable) {

    private val mLocalData: ChatHistoryDao by lazy {
        AppDatabase.getInstance(context).messageDao()
    }

    fun search(query: String?): LiveData<List<ChatHistory>> {
        // A null or empty query returns every chat history; any other text goes to the search
        // query.
        return if (query.isNullOrEmpty()) {
            mLocalData.getChatHistories()
        } else {
            mLocalData.searchChatHistories(query)
        }
    }

    fun deleteChat(userId: Long) {
        mCompositeDisposable.add(
            Completable
                .fromAction { mLocalData.deleteChat(userId) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
        )
    }
}
