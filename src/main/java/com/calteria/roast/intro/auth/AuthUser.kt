/*
 * Models a signed-in user whose properties map to snake_case JSON keys through Gson's
 * SerializedName annotations. serialize and fromJson convert between a user and JSON, and each
 * returns null rather than throwing when Gson fails.
 */
package com.calteria.roast.intro.auth

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class AuthUser(
    var id: Long = 0,
    @SerializedName("account_kit_id") var accountKitId: String = "",
    var name: String = "",
    var number: Long = 0,
    @SerializedName("number_e164") var numberE164: String = "",
    @SerializedName("number_national") var numberNational: String = "",
    @SerializedName("country_prefix") var countryPrefix: String = "",
    @SerializedName("image_url") var imageUrl: String? = null,
    @SerializedName("refresh_token") var refreshToken: String = "",
    var token: String = ""
) {
    fun serialize(): String? {
        var userList: String? = null
        // Any exception Gson throws is swallowed, so the result stays null.
        try {
            val gson = Gson()
            userList = gson.toJson(this)
        } catch (e: Exception) {
        }

        return userList
    }

    fun hasImage(): Boolean {
        // Only null counts as no image, so an empty URL string still returns true.
        return imageUrl != null
    }

    companion object {
        fun fromJson(json: String): AuthUser? {
            var user: AuthUser? = null
            // Malformed JSON makes Gson throw, and the catch turns that into a null result.
            try {
                val gson = Gson()
                user = gson.fromJson(json, AuthUser::class.java)

            } catch (e: Exception) {
            }

            return user
        }
    }
}
