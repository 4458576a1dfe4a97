package com.calteria.roast.chat.message

import android.view.MotionEvent
import android.view.View

/**
 * Stateless, so one instance is shared by all rows.
 */
object ConsumeTouchListener : View.OnTouchListener {
    /**
     * Returning true consumes every event, so the seek bar never handles it.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // prevent the seekbar from being dragged
        return true
    }
}
