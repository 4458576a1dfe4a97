/*
 * Sorts a fling into one of four directions by the angle of the line from the first touch to the
 * last, then calls the matching overridable hook.
 */
package com.calteria.roast.common.gesture

import android.view.GestureDetector
import android.view.MotionEvent

open class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {

    /**
     * Returning true claims the gesture; without it the detector would not go on to report the
     * fling.
     */
    override fun onDown(event: MotionEvent): Boolean {
        return true
    }

    open fun onSwipeRight(): Unit {
    }

    open fun onSwipeLeft(): Unit {
    }

    open fun onSwipeUp(): Unit {
    }

    open fun onSwipeDown(): Unit {
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // Screen y grows downward, so e1.y - e2.y is inverted. For example, start (0,100) and end
        // (0,0) give atan2(100, 0) = 90 degrees, which is up.
        val degrees = Math.toDegrees(Math.atan2((e1.y - e2.y).toDouble(), (e2.x - e1.x).toDouble()))

        // Exactly 135 degrees matches this branch first, so it counts as up.
        if (degrees > 45 && degrees <= 135) {
            // up
            onSwipeUp()
            return true
        } else if (degrees >= 135 && degrees <= 180 || degrees < -135 && degrees > -180) {
            onSwipeLeft()
            return true
        } else if (degrees < -45 && degrees >= -135) {
            // down
            onSwipeDown()
            return true
        } else if (degrees > -45 && degrees <= 45) {
            // right
            onSwipeRight()
            return true
        }

        // Angles that fall between the ranges, such as exactly -45, are not handled.
        return false
    }
}
