package com.calteria.roast.chat.audio

import android.view.MotionEvent
import android.view.View

/**
 * Consumes every touch event it receives.
 */
internal object ConsumingTouchListener : View.OnTouchListener
{
    // Returning true marks every event as handled, so the view never receives it.
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean
    {
        return true
    }
}
