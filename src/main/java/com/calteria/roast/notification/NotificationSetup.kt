/*
 * Registers the one channel that message notifications post to, with its importance taken from the
 * stored notification setting at the time of the call.
 */
package com.calteria.roast.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.calteria.roast.R
import com.calteria.roast.SharedPref
import com.calteria.roast.setting.Setting

/**
 * Creates the channel the app's message notifications go to.
 */
object NotificationSetup {

    const val CHANNEL_ID = "messages"

    fun setupChannel(context: Context, sharedPref: SharedPref) {
        // Notification channels exist only from Android 8.0 (API 26), so on older versions there
        // is nothing to create and the call returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val enabled = Setting(context, sharedPref.preferences()).notificationsEnabled
        // The channel is labelled with the app name and gets IMPORTANCE_NONE when notifications
        // are off, so notifications posted to CHANNEL_ID are then not shown.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
            if (enabled) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_NONE))
    }
}
