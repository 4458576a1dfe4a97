/*
 * Offers once to open a settings screen that controls whether apps may start in the background. It
 * tries a fixed list of activities in order, keeps the first one this device can resolve, records
 * that the prompt was shown, and then shows a dialog whose confirm button starts that screen.
 */
package com.calteria.roast

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentManager
import com.calteria.roast.chat.history.AutoStartDialog

/**
 * On phones whose maker stops apps from starting by themselves, asks once to allow it and opens
 * that settings screen.
 */
object AutoStartHelper {

    private val SETTINGS_SCREENS = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")
    )

    fun setup(context: Context, sharedPref: SharedPref, fragmentManager: FragmentManager) {
        if (sharedPref.isAutoStartShown()) return
        // When no screen resolves, it returns without setting the flag, so the check runs again on
        // the next call.
        val intent = SETTINGS_SCREENS.map { Intent().setComponent(it) }.firstOrNull {
            context.packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) != null
        } ?: return
        // Set before the dialog shows, so a dialog dismissed without confirming still counts as
        // shown.
        sharedPref.setAutoStartShown()
        AutoStartDialog().apply {
            setListener(object : AutoStartDialog.ConfirmListener {
                override fun onConfirm() = context.startActivity(intent)
            })
        }.show(fragmentManager, "auto_start")
    }
}
