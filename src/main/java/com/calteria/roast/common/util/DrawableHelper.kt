/*
 * Builds drawables from vector resources, either as a pressed/selected state list or as a single
 * drawable chosen by platform version.
 */
package com.calteria.roast.common.util

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

class DrawableHelper {
    companion object {
        fun createStateListDrawable(resources: Resources, theme: Resources.Theme, @DrawableRes stateNormal: Int,
                                    @DrawableRes stateActive: Int): StateListDrawable {
            val stateListDrawable = StateListDrawable()
            val drawableNormal = VectorDrawableCompat.create(resources, stateNormal, theme)
            val drawableActive = VectorDrawableCompat.create(resources, stateActive, theme)
            // A StateListDrawable uses the first entry that matches. The empty state set matches
            // any state, so it must come last as the fallback; the selected and pressed entries
            // both show the active drawable.
            stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), drawableActive)
            stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), drawableActive)
            stateListDrawable.addState(intArrayOf(), drawableNormal)

            return stateListDrawable
        }

        fun getDrawable(context: Context, @DrawableRes resource: Int): Drawable? {
            // From Lollipop on, ContextCompat loads the resource through the platform; older
            // versions inflate it as a vector through VectorDrawableCompat with the context's
            // theme.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ContextCompat.getDrawable(context, resource)
            } else {
                VectorDrawableCompat.create(context.resources, resource, context.theme)
            }
        }
    }
}
