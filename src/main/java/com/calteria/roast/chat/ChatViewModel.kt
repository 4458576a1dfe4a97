/*
 * Holds the state behind one chat screen and passes the user's actions on to repositories and
 * media providers. Each repository and provider is built lazily on first use and receives the view
 * model's compositeDisposable. Block, unblock, mute and unmute requests all go through one
 * LiveData of actions, which is switch-mapped to repository results. Playback and recording are
 * driven by posting event objects to the player and recorder providers, and their state streams
 * are exposed unchanged. onCleared releases both providers before calling super.onCleared().
 */
package com.calteria.roast.chat

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.paging.PagedList
import com.calteria.roast.AppData
import com.calteria.roast.chat.audio.AudioPost
import com.calteria.roast.chat.audio.AudioPostEvent
import com.calteria.roast.chat.audio.history.AudioPostHistoryRepository
import com.calteria.roast.chat.audio.search.AudioPostSearchRepository
import com.calteria.roast.chat.media.MediaEvent
import com.calteria.roast.chat.media.MediaPlayerProvider
import com.calteria.roast.chat.media.MediaRecorderProvider
import com.calteria.roast.chat.media.MediaRequest
import com.calteria.roast.chat.media.RecorderEvent
import com.calteria.roast.chat.message.Message
import com.calteria.roast.chat.message.MessageRepository
import com.calteria.roast.common.viewmodel.DisposingAndroidViewModel
import com.calteria.roast.common.viewmodel.SingleLiveEvent
import com.calteria.roast.contact.Contact
import com.calteria.roast.contact.user.UserAction
import com.calteria.roast.contact.user.UserMuteBlockRepository
import java.util.Date
import java.util.UUID

class ChatViewModel(application: Application, userId: Long) :
        DisposingAndroidViewModel(application){
    /**
     * The userId from the constructor fixes which conversation is paged, and lazy delays building
     * the repository query until the screen first reads this property.
     */
    val paginatedMessages: LiveData<PagedList<Message>> by lazy {
        messageRepo.pagedMessages(userId)
    }
    val paginatedAudioPostsHistory by lazy {
        historyRepo.getPagedHistoryList()
    }
    /**
     * Set only when an audio post is sent in sendMessage; sending a recorded file does not set it.
     */
    val sendMessageEvent by lazy {
        SingleLiveEvent<Message>()
    }
    private val messageRepo by lazy {
        MessageRepository(application.applicationContext, compositeDisposable)
    }
    private val userRepo by lazy {
        UserMuteBlockRepository(application.applicationContext, compositeDisposable)
    }
    private val searchRepo by lazy {
        AudioPostSearchRepository(compositeDisposable)
    }
    private val historyRepo by lazy {
        AudioPostHistoryRepository(application.applicationContext, compositeDisposable)
    }
    private val mediaPlayer by lazy {
        MediaPlayerProvider(application.applicationContext, compositeDisposable)
    }
    private val mediaRecorder by lazy {
        MediaRecorderProvider(application.applicationContext, compositeDisposable)
    }
    /**
     * Input to mUserActionState; each of the four user setters below replaces its value with a new
     * UserAction.
     */
    private val userAction by
        lazy {
            MutableLiveData<UserAction>()
        }
    // Each posted action is turned into the matching repository request
    private val mUserActionState by lazy {
        // switchMap follows only the LiveData of the latest action, so a result from an earlier
        // action stops arriving once a new one is posted. Types 1 to 3 pick block, unblock and
        // mute; any other type falls to unmute.
        Transformations.switchMap(userAction) {action ->
            when(action.type){
                1 -> userRepo.blockUser(action.userId)
                2 -> userRepo.unblockUser(action.userId)
                3 -> userRepo.muteUser(action.userId)
                else -> userRepo.unmuteUser(action.userId)
            }
        }
    }
    /**
     * AppData.getSetting() is called only once, on first use, and every later search reuses that
     * same object.
     */
    private val setting by lazy {
        AppData.getSetting()
    }


    fun setHasInternet(hasInternet : Boolean) {
        mediaPlayer.setHasInternet(hasInternet)
    }

    fun getSearchResults() = searchRepo.results

    /**
     * Each search sends the stored language and family-filter settings with a fixed limit of 15; a
     * null query is passed on as is.
     */
    fun searchAudioPosts(query: String?) {
        searchRepo.postEvent(AudioPostEvent(
            languages = setting.audioLanguages,
            familyFilter = setting.familyFilter,
            limit = 15,
            query = query
        ))
    }

    fun clearChat(userId: Long) {
        messageRepo.deleteChat(userId)
    }

    fun deleteMessage(messageId: Long) {
        messageRepo.deleteMessage(messageId)
    }

    fun cancelUpload(message: Message) {
        messageRepo.cancelUpload(message)
    }

    /**
     * These setters assign LiveData.value directly, so they must be called on the main thread.
     */
    fun blockUser(userId: Long) {
        userAction.value = UserAction.ofBlocked(userId)
    }

    fun unblockUser(userId: Long) {
        userAction.value = UserAction.ofUnblocked(userId)
    }

    fun muteUser(userId: Long) {
        userAction.value = UserAction.ofMuted(userId)
    }

    fun unmuteUser(userId: Long) {
        userAction.value = UserAction.ofUnmuted(userId)
    }

    fun getUserActionState() = mUserActionState

    fun getPlayerState() = mediaPlayer.getState()

    /**
     * Both the message's url and its local path are passed along with its audioType.
     */
    fun playMessageAudio(messageId: Int, messageIndex: Int, message: Message) {
        mediaPlayer.postEvent(MediaEvent.createLoad(messageId, messageIndex,  message.audioType,
                message.audioUrl, message.audioPath))
    }

    /**
     * Audio posts always load as type 1 from their url, which matches the audioType that
     * sendMessage gives to audio-post messages.
     */
    fun playAudioPost(id: Int, position: Int, audioPost: AudioPost) {
        mediaPlayer.postEvent(MediaEvent.createLoad(id,position, 1, audioPost.audioUrl))
    }

    fun stopPlayer() {
        mediaPlayer.postEvent(MediaEvent.createStop())
    }

    fun cancelPlayer() {
        mediaPlayer.postEvent(MediaEvent.createCancel())
    }

    fun getRecorderStates() = mediaRecorder.getRecorderStates()

    fun startRecording() {
        mediaRecorder.postEvent(RecorderEvent.start())
    }
    fun cancelRecording() {
        mediaRecorder.postEvent(RecorderEvent.cancel())
    }

    fun stopRecording() {
        mediaRecorder.postEvent(RecorderEvent.stop())
    }

    /**
     * An audio post takes precedence if fileInfo is also given, and with neither nothing is sent;
     * contact.userId must be non-null, or the !! throws a NullPointerException.
     */
    fun sendMessage(contact: Contact, audioPost : AudioPost? = null, fileInfo: MediaRequest.MediaFileInfo? = null) {
        var message = Message()
        message.localId = UUID.randomUUID().toString()
        message.messageType = 1
        message.userId = contact.userId!!
        message.userName = contact.userName
        message.userNumber = contact.userNumber
        message.userNumberNational = contact.userNumberNational
        if(audioPost != null) {
            message.audioId = audioPost.audioId
            message.audioType = 1
            message.audioTitle = audioPost.title
            message.audioCredits = audioPost.credits
            message.audioImageUrl = audioPost.imageUrl
            message.audioUrl = audioPost.audioUrl
            message.audioSize = audioPost.size
            message.audioDuration = audioPost.duration
            // For an audio post, the play is recorded in history and the message is published to
            // sendMessageEvent before the upload starts.
            historyRepo.recordPlay(audioPost)
            sendMessageEvent.value = message
            messageRepo.uploadMessage(message)
        }else if(fileInfo != null) {
            // Type 2 marks a recorded file: only a local path is set, with no url.
            message.audioType = 2
            message.audioPath = fileInfo.file.absolutePath
            message.audioSize = fileInfo.size
            message.audioDuration = fileInfo.duration
            messageRepo.uploadMessage(message)
        }
    }

    /**
     * Stamps both sentAt and receivedAt with the current time, then hands the message to the same
     * upload call that sendMessage uses.
     */
    fun addMessage(message: Message) {
        message.sentAt = Date()
        message.receivedAt = Date()
        messageRepo.uploadMessage(message)
    }

    /**
     * The player and recorder are released before super.onCleared() runs.
     */
    override fun onCleared() {
        mediaPlayer.release()
        mediaRecorder.release()
        super.onCleared()
    }
}
