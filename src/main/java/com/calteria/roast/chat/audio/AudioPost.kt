/*
 * Holds one audio post as parsed by Gson from JSON and passed between Android components as a
 * Parcelable. The id and catalogId fields are @Transient, so Gson neither reads nor writes them,
 * yet they still go through the parcel; catalogId defaults to the history id. Helper methods
 * derive display values such as a sized image URL, the file name, a formatted duration and a size
 * in KB.
 */
package com.calteria.roast.chat.audio

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.text.DecimalFormat
import java.util.Date
import java.util.concurrent.TimeUnit

@SuppressLint("ParcelCreator")
class AudioPost(
    @Transient var id: Long = 0,
    @Transient var catalogId: Int = AudioCatalog.HISTORY,
    @SerializedName("id") var audioId: Long = 0,
    @SerializedName("language_id") var languageId: Int = 1,
    @SerializedName("family_filter_id") var familyFilterId: Int = 0,
    var title: String = "",
    var credits: String? = null,
    @SerializedName("image_url") var imageUrl: String = "",
    @SerializedName("audio_url") var audioUrl: String = "",
    var size: Long = 0,
    var duration: Int = 0,
    @SerializedName("count_share") var shareCount: Int = 0,
    @SerializedName("is_locked") var locked: Int = 0,
    @SerializedName("created_at") var createdAt: Date = Date()) : Parcelable
{
    // Swaps the /source/ path segment for the size id and, when ext is given, replaces a trailing
    // .jpg with it: .../source/a.jpg with sizeId 200 becomes .../200/a.webp.
    fun getImageUrl(sizeId: Int, ext: String? = ".webp"): String
    {
        return if (ext != null)
            imageUrl.replace("/source/", "/" + sizeId + "/").removeSuffix(".jpg") + ext
        else
            imageUrl.replace("/source/", "/" + sizeId + "/")
    }

    fun getAudioFileName(): String
    {
        // With no slash, lastIndexOf gives -1, so start is 0 and the whole URL is returned.
        val start = audioUrl.lastIndexOf('/') + 1
        return audioUrl.substring(start)
    }

    fun getFormattedAudioDuration(seconds: Int): String
    {
        // For 125 seconds, minute is 2 and second is 125 - 120 = 5, giving 02:05.
        val minute = TimeUnit.SECONDS.toMinutes(seconds.toLong())
        val second = seconds - TimeUnit.MINUTES.toSeconds(minute)
        return String.format("%02d:%02d", minute, second)
    }

    fun hasCredits(): Boolean
    {
        return !credits.isNullOrEmpty()
    }

    fun getAudioSizeInKB(): String
    {
        // size / 1024 is integer division on Long, so 1536 bytes prints as 1 KB.
        return DecimalFormat("##.##").format(size / 1024) + " KB"
    }

    fun isLocked() = locked == 1

    fun isAudioPostFromHistory() = catalogId == AudioCatalog.HISTORY

    override fun describeContents() = 0

    // Field order here must match the read order in createFromParcel exactly.
    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.writeLong(id)
        parcel.writeInt(catalogId)
        parcel.writeLong(audioId)
        parcel.writeInt(languageId)
        parcel.writeInt(familyFilterId)
        parcel.writeString(title)
        parcel.writeString(credits)
        parcel.writeString(imageUrl)
        parcel.writeString(audioUrl)
        parcel.writeLong(size)
        parcel.writeInt(duration)
        parcel.writeInt(shareCount)
        parcel.writeInt(locked)
        parcel.writeSerializable(createdAt)
    }

    class AudioPostCreator : Parcelable.Creator<AudioPost>
    {
        override fun createFromParcel(parcel: Parcel): AudioPost
        {
            return AudioPost(
                    id = parcel.readLong(),
                    catalogId = parcel.readInt(),
                    audioId = parcel.readLong(),
                    languageId = parcel.readInt(),
                    familyFilterId = parcel.readInt(),
                    title = parcel.readString(),
                    credits = parcel.readString(),
                    imageUrl = parcel.readString(),
                    audioUrl = parcel.readString(),
                    size = parcel.readLong(),
                    duration = parcel.readInt(),
                    shareCount = parcel.readInt(),
                    locked = parcel.readInt(),
                    createdAt = parcel.readSerializable() as Date)
        }

        override fun newArray(size: Int): Array<AudioPost?>
        {
            return arrayOfNulls(size)
        }

    }

    companion object
    {
        // @JvmField exposes CREATOR as a static field, which is where Android looks it up when
        // unparcelling.
        @JvmField val CREATOR: Parcelable.Creator<AudioPost> = AudioPostCreator()
    }
}
