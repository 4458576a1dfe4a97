/*
 * Gives views a press effect: attachTouchFeedback installs a listener that shrinks the view to 90%
 * on touch down and springs it back to full size on release or cancel. Each animation starts from
 * the view's current scale, so a release during the shrink carries on smoothly from wherever the
 * shrink had reached.
 */
package com.calteria.roast.common.util

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

class ButtonAnimations {
    companion object ButtonAnimationsHelper {
        fun attachTouchFeedback(view: View) {
            view.setOnTouchListener(PressAnimationListener(view))
        }

        fun animateScaleUp(view: View) {
            val scaleUp = AnimatorSet()
            scaleUp.duration = 225
            // A tension of 10 overshoots past full size before settling, which gives a bounce.
            scaleUp.interpolator = OvershootInterpolator(10f)
            scaleUp.playTogether(
                ObjectAnimator.ofFloat(view, "ScaleX", view.scaleX, 1f),
                ObjectAnimator.ofFloat(view, "ScaleY", view.scaleY, 1f)
            )
            scaleUp.start()
        }

        fun animateScaleDown(view: View) {
            val scaleDown = AnimatorSet()
            // The shrink is shorter than the 225 ms restore, so the press feels immediate.
            scaleDown.duration = 150
            scaleDown.interpolator = FastOutSlowInInterpolator()
            scaleDown.playTogether(
                ObjectAnimator.ofFloat(view, "ScaleX", view.scaleX, 0.9f),
                ObjectAnimator.ofFloat(view, "ScaleY", view.scaleY, 0.9f)
            )
            scaleDown.start()
        }

        private class PressAnimationListener(private val view: View) : View.OnTouchListener {

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Only down, and up or cancel, start an animation; every event still reaches the
                // view below.
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        animateScaleDown(v)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        animateScaleUp(v)
                    }
                }

                // The view's own onTouchEvent result decides whether the event counts as consumed,
                // which keeps clicks working.
                return view.onTouchEvent(event)
            }
        }
    }
}
