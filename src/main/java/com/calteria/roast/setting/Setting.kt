package com.calteria.roast.setting

import android.content.SharedPreferences

/**
 * The audio settings every clip request uses, kept in the app's preferences.
 */
class Setting(private val preferences: SharedPreferences) {

    /**
     * Language ids joined by '|', such as "1|2".
     */
    var audioLanguages: String
        get() = preferences.getString(KEY_AUDIO_LANGUAGES, "1|2")!!
        set(value) = preferences.edit().putString(KEY_AUDIO_LANGUAGES, value).apply()

    /**
     * 1 leaves out the clips that are not family friendly, 0 lists them all.
     */
    var familyFilter: Int
        get() = preferences.getInt(KEY_FAMILY_FILTER, 0)
        set(value) = preferences.edit().putInt(KEY_FAMILY_FILTER, value).apply()

    fun getNotificationInfo(): Boolean = preferences.getBoolean(KEY_NOTIFICATIONS, true)

    companion object {
        private const val KEY_AUDIO_LANGUAGES = "audio_languages"
        private const val KEY_FAMILY_FILTER = "family_filter"
        private const val KEY_NOTIFICATIONS = "notifications"
    }
}
