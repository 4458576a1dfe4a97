/*
 * Models one chat message that carries an audio item, both as a Gson-mapped record and as a
 * Parcelable. The serialized names map JSON keys to fields, while id and audioPath are marked
 * @Transient, so Gson skips them by default. Integer codes in the companion object classify
 * direction, audio kind and delivery status, and the is... helpers compare fields against them.
 * Parceling is written by hand: writeToParcel and CREATOR must walk all twenty fields in the same
 * order, so adding or reordering a field needs the same change in both.
 */
package com.calteria.roast.chat.message

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.text.DecimalFormat
import java.util.Date
import java.util.concurrent.TimeUnit

@SuppressLint("ParcelCreator")
data class Message(

    @Transient var id: Long = 0,

    @SerializedName("local_id")
    var localId: String? = null,

    @SerializedName("message_id")
    var messageId: Long = 0,

    @SerializedName("message_type")
    var messageType: Int = MESSAGE_SENT,

    @SerializedName("user_id")
    var userId: Long = 0,

    @SerializedName("user_name")
    var userName: String? = null,

    @SerializedName("user_number")
    var userNumber: Long = 0,

    @SerializedName("user_number_national")
    var userNumberNational: String = "",

    @SerializedName("audio_id")
    var audioId: Long = 0,

    @SerializedName("audio_type")
    var audioType: Int = TYPE_AUDIO_POST,

    @SerializedName("audio_title")
    var audioTitle: String? = null,

    @SerializedName("audio_credits")
    var audioCredits: String? = null,

    @SerializedName("audio_image_url")
    var audioImageUrl: String? = null,

    @SerializedName("audio_url")
    var audioUrl: String? = null,

    @Transient var audioPath: String? = null,

    @SerializedName("audio_size")
    var audioSize: Long = 0,

    @SerializedName("audio_duration")
    var audioDuration: Int = 0,

    @SerializedName("sent_at")
    var sentAt: Date = Date(),

    @SerializedName("received_at")
    var receivedAt: Date = Date(),

    var status: Int = STATUS_IN_PROGRESS

) : Parcelable {

    fun isUserSentMessage(): Boolean = messageType == MESSAGE_SENT
    fun isAudioPost(): Boolean = audioType == TYPE_AUDIO_POST
    fun isRecording(): Boolean = audioType == TYPE_RECORDING
    fun isAudioClip(): Boolean = audioType == TYPE_AUDIO_CLIP

    /**
     * Only four of the eight status codes have a helper, so queued, inactive, unread and read
     * messages answer false to all of them.
     */
    fun isSending(): Boolean = status == STATUS_IN_PROGRESS
    fun isSent(): Boolean = status == STATUS_SENT
    fun isReceived(): Boolean = status == STATUS_RECEIVED
    fun isFailed(): Boolean = status == STATUS_FAILED

    /**
     * Formats the passed seconds, not the audioDuration field. For example, 125 becomes "02:05" (2
     * minutes, 125 - 120 = 5 seconds). Minutes are not capped at 59, so 3700 gives "61:40".
     */
    fun getFormattedAudioDuration(audioDuration: Int): String {
        return String.format("%02d:%02d",
                TimeUnit.SECONDS.toMinutes(audioDuration.toLong()),
                audioDuration.toLong() - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(audioDuration.toLong()))
        )
    }

    // Points the image URL at the given size variant; with a format, the ".jpg" ending is swapped for it
    fun getAudioImageUrl(size: Int, format: String? = ".webp"): String {
        // audioImageUrl must be non-null here, or !! throws. Example: ".../source/a.jpg" with size
        // 200 gives ".../200/a.webp". A URL not ending in ".jpg" still gets the format appended.
        return when (format) {
            null -> audioImageUrl!!.replace("/source/", "/$size/")
            else -> "${audioImageUrl!!.replace("/source/", "/$size/").removeSuffix(".jpg")}$format"
        }
    }

    fun getAudioSizeInKB(): String {
        // Divides by 1024.0 and keeps up to two decimals. For example, 1536 bytes gives "1.5 KB"
        // and 0 gives "0 KB". The decimal separator follows the default locale.
        return "${DecimalFormat("#0.##").format(audioSize / 1024.0)} KB"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the wire format that createFromParcel reads back positionally.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(localId)
        parcel.writeLong(messageId)
        parcel.writeInt(messageType)
        parcel.writeLong(userId)
        parcel.writeString(userName)
        parcel.writeLong(userNumber)
        parcel.writeString(userNumberNational)
        parcel.writeLong(audioId)
        parcel.writeInt(audioType)
        parcel.writeString(audioTitle)
        parcel.writeString(audioCredits)
        parcel.writeString(audioImageUrl)
        parcel.writeString(audioUrl)
        parcel.writeString(audioPath)
        parcel.writeLong(audioSize)
        parcel.writeInt(audioDuration)
        // Dates go through Java serialization, and createFromParcel casts them back to Date.
        parcel.writeSerializable(sentAt)
        parcel.writeSerializable(receivedAt)
        parcel.writeInt(status)
    }

    companion object {

        const val MESSAGE_SENT = 1
        const val MESSAGE_RECEIVED = 2

        const val TYPE_AUDIO_POST = 1
        const val TYPE_RECORDING = 2
        const val TYPE_AUDIO_CLIP = 3

        const val STATUS_IN_PROGRESS = -1
        const val STATUS_QUEUED = 0
        const val STATUS_SENT = 1
        const val STATUS_RECEIVED = 2
        const val STATUS_FAILED = 3
        const val STATUS_INACTIVE = 4
        const val STATUS_UNREAD = 5
        const val STATUS_READ = 6

        @JvmField
        val CREATOR = object : Parcelable.Creator<Message> {
            override fun createFromParcel(parcel: Parcel): Message {
                // Arguments map to constructor parameters by position, so each read must match
                // both the write order and the parameter order.
                return Message(
                        parcel.readLong(),
                        parcel.readString(),
                        parcel.readLong(),
                        parcel.readInt(),
                        parcel.readLong(),
                        parcel.readString(),
                        parcel.readLong(),
                        parcel.readString(),
                        parcel.readLong(),
                        parcel.readInt(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readLong(),
                        parcel.readInt(),
                        parcel.readSerializable() as Date,
                        parcel.readSerializable() as Date,
                        parcel.readInt())
            }

            override fun newArray(size: Int): Array<Message?> {
                return arrayOfNulls(size)
            }
        }
    }
}
