/*
 * Exposes the clip request settings as typed properties over a SharedPreferences instance. Each
 * property reads its own key and falls back to a fixed default when the key is absent. Setters use
 * apply(), so later reads see the new value at once while the disk write happens in the
 * background.
 */
package com.calteria.roast.setting

import android.content.Context
import android.content.SharedPreferences
import com.calteria.roast.R

/**
 * The audio settings every clip request uses, kept in the app's preferences.
 */
class Setting(private val context: Context, private val preferences: SharedPreferences) {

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

    /**
     * Whether new messages are notified; on unless turned off.
     */
    val notificationsEnabled: Boolean
        get() = preferences.getBoolean(KEY_NOTIFICATIONS, true)

    /**
     * Picks one of two string resources from the current flag, so the text follows whatever is
     * stored at the moment of the call.
     */
    fun getNotificationInfo(): String =
        context.getString(if (notificationsEnabled) R.string.setting_notifications_on else R.string.setting_notifications_off)

    /**
     * These are the stored preference keys; renaming one makes values saved under the old name
     * unreadable, and the getters then return their defaults.
     */
    companion object {
        private const val KEY_AUDIO_LANGUAGES = "audio_languages"
        private const val KEY_FAMILY_FILTER = "family_filter"
        private const val KEY_NOTIFICATIONS = "notifications"
    }
}
