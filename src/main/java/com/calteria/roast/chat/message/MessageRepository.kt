/*
 * Keeps chat messages in the local database and sends outgoing ones to the server, with all writes
 * and network calls run on RxJava io threads. Reads come back as a paged LiveData built over the
 * DAO, while saves and deletes are fire-and-forget Completables held in the shared
 * CompositeDisposable. An upload becomes a stream of NetworkState values: loading first writes the
 * row locally, then success or error rewrites it with the server's copy or with status 3. Each
 * upload's Disposable is also kept by localId so cancelUpload can stop it, and disposing the
 * shared CompositeDisposable cancels pending uploads too, storing them with status 3.
 */
package com.calteria.roast.chat.message

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Collections

import com.calteria.roast.AppDatabase
import com.calteria.roast.api.ApiClient
import com.calteria.roast.api.ApiInterface
import com.calteria.roast.common.state.NetworkState

import okhttp3.MultipartBody
import okhttp3.RequestBody

class MessageRepository(context: Context, private val mCompositeDisposable: CompositeDisposable)  {

    private val mRemoteData: ApiInterface by lazy { ApiClient.getInstance().apiInterface }
    private val mLocalData: ChatHistoryDao by lazy { AppDatabase.getInstance(context).messageDao() }
    // Uploads finish on io threads, so the map is synchronized.
    private val pendingDisposables : MutableMap<String, Disposable?> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Pages hold 30 rows from the DAO's data source factory for this user; with placeholders off,
     * the list only grows as pages load.
     */
    fun pagedMessages(userId: Long): LiveData<PagedList<Message>> {
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(30)
            .build()

        return LivePagedListBuilder(mLocalData.getMessagesPaged(userId), config).build()
    }

    /**
     * Runs the DAO write on an io thread and returns at once, so callers get no completion or
     * error signal.
     */
    fun saveMessage(message: Message) {
        mCompositeDisposable.add(
            Completable.fromAction {
                mLocalData.saveMessage(
                    message.localId,
                    message.messageId,
                    message.audioUrl,
                    message.sentAt,
                    message.receivedAt,
                    message.status
                )
            }.subscribeOn(Schedulers.io())
                .subscribe()
        )
    }


    fun deleteMessage(id: Long) {
        mCompositeDisposable.add(
            Completable.fromAction { mLocalData.deleteMessage(id) }
                .subscribeOn(Schedulers.io())
                .subscribe()
        )
    }

    fun deleteChat(userId: Long) {
        mCompositeDisposable.add(
            Completable.fromAction { mLocalData.deleteChat(userId) }
                .subscribeOn(Schedulers.io())
                .subscribe()
        )
    }

    /**
     * The startWith loading state reaches the handler first, so the local row is written before
     * any network reply. Network errors become an error state through onErrorReturn instead of
     * ending the stream in the error handler.
     */
    fun uploadMessage(message: Message) {
        val disposable = buildUploadRequest(message)
                .map { NetworkState.factory.success(it) }
                .onErrorReturn { NetworkState.factory.error(it) }
                .startWith(NetworkState.factory.loading())
                .doOnDispose {
                    // A cancelled upload is stored as failed
                    message.status = 3
                    saveMessage(message)
                }.doFinally { pendingDisposables.remove(message.localId) }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe( { networkState ->
                    if ( networkState.inProgress ) {
                        // A message already marked failed has a row, so it is rewritten with
                        // status -1 instead of being inserted again.
                        if ( message.isFailed() ) {
                            mLocalData.saveMessage(
                                message.localId,
                                message.messageId,
                                message.audioUrl,
                                message.sentAt,
                                message.receivedAt,
                                -1
                            )
                        }else {
                            mLocalData.insert(message)
                        }
                    }else if( networkState.isSuccess() ) {
                        // Success states are expected to carry the server's Message, and its
                        // fields, including localId, decide which row is overwritten.
                        networkState.data!!.let { remoteMessage ->
                            mLocalData.saveMessage(
                                remoteMessage.localId,
                                remoteMessage.messageId,
                                remoteMessage.audioUrl,
                                remoteMessage.sentAt,
                                remoteMessage.receivedAt,
                                remoteMessage.status
                            )
                        }
                    }else {
                        // Network failures take this branch and store status 3, matching the
                        // cancel path.
                        mLocalData.saveMessage(
                            message.localId,
                            message.messageId,
                            message.audioUrl,
                            message.sentAt,
                            message.receivedAt,
                            3
                        )
                    }
                }, {error ->
                    message.status = 3
                    // Reached when the stream ends with an error that onErrorReturn did not
                    // absorb, such as an exception thrown by the handler above; the message is
                    // saved again with status 3 on a new io subscription.
                    saveMessage(message)
                    Log.d("MessageRepo", error.message)
                })

        mCompositeDisposable.add(disposable)
        // localId must be non-null here, since it is the key cancelUpload uses; doFinally removes
        // the entry when the upload ends.
        pendingDisposables.put(message.localId!!, disposable)
    }

    /**
     * Disposing fires doOnDispose, which saves the message as status 3, and then doFinally drops
     * the map entry. An unknown or already ended upload is left alone.
     */
    fun cancelUpload(message: Message) {
        if ( pendingDisposables.get(message.localId) != null
            && pendingDisposables.get(message.localId)?.isDisposed == false
        ) {
            pendingDisposables.get(message.localId)?.dispose()
        }
    }

    private fun buildUploadRequest(message: Message): Observable<Message> {
         // When isAudioPost() is false, the file at audioPath is uploaded as a multipart part;
         // otherwise only the existing audioId is sent with the user and local ids.
         return if (!message.isAudioPost()) {
            val file = File(message.audioPath)
            val requestBody = MultipartBody.Part.createFormData(
                "userAudioFile",
                file.name,
                RequestBody.create(MultipartBody.FORM, file)
            )
            remoteData(requestBody, message)
        } else {
            mRemoteData.sendMessage(
                message.userId,
                message.localId!!,
                message.audioId
            )
        }
    }

    /**
     * userId and localId go as plain form-text parts beside the file part.
     */
    private fun remoteData(requestBody: MultipartBody.Part, message: Message): Observable<Message> {
        return mRemoteData.sendAudioMessage(
            requestBody,
            RequestBody.create(MultipartBody.FORM, "${message.userId}"),
            RequestBody.create(MultipartBody.FORM, "${message.localId}")
        )
    }
}
