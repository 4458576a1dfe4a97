/*
 * An edit text that passes back-key releases to one KeycodeActionListener before the input method
 * sees them; other keys follow the normal path.
 */
package com.calteria.roast.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class SearchEditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs) {

    private var keycodeListener: KeycodeActionListener? = null

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only ACTION_UP is forwarded. With no listener, the release is reported as unhandled and
        // never reaches super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            return keycodeListener?.onBackKey() ?: false
        }

        return super.onKeyPreIme(keyCode, event)
    }

    fun getOnKeycodeActionListener(): KeycodeActionListener? = keycodeListener

    fun setOnKeycodeActionListener(listener: KeycodeActionListener?) {
        keycodeListener = listener
    }

    interface KeycodeActionListener {
        fun onBackKey(): Boolean
    }
}
