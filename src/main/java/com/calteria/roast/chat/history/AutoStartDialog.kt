/*
 * Builds a non-cancelable dialog asking the user to grant an auto-start permission, with the
 * device manufacturer and model in its message. The host must call setListener before the positive
 * button can be pressed, because the button passes straight to that listener and then dismisses
 * the dialog.
 */
package com.calteria.roast.chat.history

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calteria.roast.R

class AutoStartDialog : DialogFragment() {

    interface ConfirmListener {
        fun onConfirm()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        activity!!.let {
            val vg = null
            val contentView = it.layoutInflater.inflate(R.layout.dialog_auto_start, vg)

            val message = contentView.findViewById<TextView>(R.id.tvMessage)
            // The device label is the manufacturer and model joined by a single space, passed as
            // the format argument of the request string.
            message.text = getString(R.string.text_request_autostart, Build.MANUFACTURER + ' ' + Build.MODEL)

            // Use the Builder class for convenient dialog construction
            return AlertDialog.Builder(activity!!)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_grant_permission)) { dialog, _ ->
                    mCallback.onConfirm()
                    dialog.dismiss()
                }
                .setView(contentView)
                .create()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    private lateinit var mCallback: ConfirmListener

    fun setListener(listener: ConfirmListener) {
        mCallback = listener
    }

}
