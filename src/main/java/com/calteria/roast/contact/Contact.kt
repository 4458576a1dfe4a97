/*
 * Models a phone contact that can also carry the matching app user, and is passed between
 * components as a Parcelable. Blocked and muted are kept as 0/1 integers with Boolean views over
 * them, and isUser depends only on whether a user id is present. writeToParcel and CREATOR must
 * handle the thirteen fields in the same order, since the parcel carries no field names.
 */
package com.calteria.roast.contact

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A phone contact as stored in the contacts table. The user fields are filled from the server's
 * user/find reply when the number belongs to a user of the app.
 */
data class Contact(
    var id: Int = 0,
    var contactLookupKey: String = "",
    var contactName: String = "",
    var contactNumber: String = "",
    var contactThumbnail: String? = null,
    var contactImage: String? = null,
    var blocked: Int = 0,
    var muted: Int = 0,
    @SerializedName("user_id") var userId: Long? = null,
    @SerializedName("user_name") var userName: String? = null,
    @SerializedName("user_number") var userNumber: Long = 0,
    @SerializedName("user_number_national") var userNumberNational: String = "",
    @SerializedName("user_image_url") var userImageUrl: String? = null
) : Parcelable {

    /**
     * Any stored value other than 1 reads as false, and the setter writes only 0 or 1.
     */
    var isBlocked: Boolean
        get() = blocked == 1
        set(value) { blocked = if (value) 1 else 0 }

    var isMuted: Boolean
        get() = muted == 1
        set(value) { muted = if (value) 1 else 0 }

    val isUser: Boolean
        get() = userId != null

    /**
     * Checks only the thumbnail, so a contact with just contactImage set still returns false.
     */
    fun hasContactImage(): Boolean = contactThumbnail != null

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(contactLookupKey)
        parcel.writeString(contactName)
        parcel.writeString(contactNumber)
        parcel.writeString(contactThumbnail)
        parcel.writeString(contactImage)
        parcel.writeInt(blocked)
        parcel.writeInt(muted)
        // writeValue, unlike writeLong, can carry null, so a contact without a user id still has
        // none after a round trip and isUser stays false.
        parcel.writeValue(userId)
        parcel.writeString(userName)
        parcel.writeLong(userNumber)
        parcel.writeString(userNumberNational)
        parcel.writeString(userImageUrl)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Contact> {
            // readString is typed as nullable, so the non-null string fields fall back to an empty
            // string.
            override fun createFromParcel(parcel: Parcel): Contact = Contact(
                parcel.readInt(),
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readValue(Long::class.java.classLoader) as Long?,
                parcel.readString(),
                parcel.readLong(),
                parcel.readString() ?: "",
                parcel.readString())

            override fun newArray(size: Int): Array<Contact?> = arrayOfNulls(size)
        }
    }
}
