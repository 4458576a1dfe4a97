/*
 * Wraps one private preferences file with typed getters and setters for the signed-in user, the
 * contact sync time, the app language and the auto-start prompt flag. Every setter writes with
 * apply, so the change shows in memory at once and reaches disk in the background.
 */
package com.calteria.roast

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own SharedPreferences and the values kept in them.
 */
class SharedPref(context: Context) {

    private val mPreferences: SharedPreferences =
        context.getSharedPreferences("roast_preferences", Context.MODE_PRIVATE)

    fun preferences(): SharedPreferences = mPreferences

    fun getAuthUser(): String? = mPreferences.getString(KEY_AUTH_USER, null)

    /**
     * Passing null removes the key, which is how AppData.clearSession signs the user out.
     */
    fun setAuthUser(json: String?) = mPreferences.edit().putString(KEY_AUTH_USER, json).apply()

    /**
     * Returns 0 when no sync time has been stored.
     */
    fun getContactSyncTime(): Long = mPreferences.getLong(KEY_CONTACT_SYNC_TIME, 0)

    fun setContactSyncTime(time: Long) = mPreferences.edit().putLong(KEY_CONTACT_SYNC_TIME, time).apply()

    fun getAppLanguage(): String = mPreferences.getString(KEY_APP_LANGUAGE, "en")!!

    fun setAppLanguage(language: String) = mPreferences.edit().putString(KEY_APP_LANGUAGE, language).apply()

    fun isAutoStartShown(): Boolean = mPreferences.getBoolean(KEY_AUTO_START_SHOWN, false)

    fun setAutoStartShown() = mPreferences.edit().putBoolean(KEY_AUTO_START_SHOWN, true).apply()

    companion object {
        private const val KEY_AUTH_USER = "auth_user"
        private const val KEY_CONTACT_SYNC_TIME = "contact_sync_time"
        private const val KEY_APP_LANGUAGE = "app_language"
        private const val KEY_AUTO_START_SHOWN = "auto_start_shown"
    }
}
