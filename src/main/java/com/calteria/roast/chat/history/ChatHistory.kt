/*
 * Represents one chat history row that combines a message's sender, audio and status fields with
 * optional block and mute ids and a contact, and derives status flags and a display duration from
 * them.
 */
package com.calteria.roast.chat.history

import com.calteria.roast.chat.message.Message
import com.calteria.roast.contact.Contact
import java.util.Date
import java.util.concurrent.TimeUnit

data class ChatHistory(

    var messageKey: Long = 0,

    var messageType: Int = 1,

    var messageUserId: Long = 0,

    var messageUserName: String? = null,

    var messageUserNumber: Long = 0,

    var messageUserNumberNational: String = "",

    var messageAudioType: Int = -1,

    var messageAudioTitle: String? = null,

    var messageAudioDuration: Long = 0,

    var messageSentAt: Date? = Date(),

    var messageReceivedAt: Date? = Date(),

    var messageStatus: Int = 1,

    var blockUserId: Long? = null,

    var muteUserId: Long? = null,

    var contact: Contact? = null
) {
    fun isRecording() = messageAudioType == Message.TYPE_RECORDING

    /**
     * Blocked and muted states depend only on whether these ids are non-null, not on their values.
     */
    fun isUserBlocked() = blockUserId != null

    fun isUserMuted() = muteUserId != null

    // Formats the audio duration as mm:ss.
    fun getFormattedAudioDuration(): String {
        // The duration is treated as seconds: 125 gives 2 minutes and 125 - 120 = 5 seconds, shown
        // as 02:05; minutes are not capped, so 3600 gives 60:00.
        val minutes = TimeUnit.SECONDS.toMinutes(messageAudioDuration)
        val seconds = messageAudioDuration - TimeUnit.MINUTES.toSeconds(minutes)
        return String.format("%02d:%02d", minutes, seconds)
    }
}
