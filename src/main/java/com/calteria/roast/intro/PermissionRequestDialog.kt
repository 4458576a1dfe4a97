/*
 * Shows the permission explanation dialog and reports the user's choice to the host through
 * PermissionCallback. The callback is taken from the attaching context in onAttach. Each button
 * dismisses the dialog before calling its callback method.
 */
package com.calteria.roast.intro

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calteria.roast.R

class PermissionRequestDialog : DialogFragment() {

    private lateinit var callback: PermissionCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement PermissionCallback.
        callback = context as PermissionCallback
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflates with a null root because AlertDialog supplies the parent through setView; the
        // lint warning for this is suppressed above.
        val view = activity!!.layoutInflater
            .inflate(R.layout.dialog_request_permission, null)
            .apply {
                findViewById<TextView>(R.id.tvMessage).text = getString(R.string.text_request_limited_permission)
            }

        return AlertDialog.Builder(activity!!)
            .setPositiveButton(getString(R.string.btn_continue)) { dialog, _ ->
                dialog.dismiss()
                callback.onContinue()
            }
            .setNegativeButton(getString(R.string.btn_not_now)) { dialog, _ ->
                dialog.dismiss()
                callback.onCancel()
            }
            .setView(view)
            .create()
    }

    /**
     * In IntroActivity, onContinue leads to the runtime permission request and onCancel opens the
     * login without it.
     */
    interface PermissionCallback {
        fun onContinue()
        fun onCancel()
    }
}
