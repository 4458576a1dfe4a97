/*
 * Reads the screen size in pixels and converts dp to pixels using the display density.
 */
package com.calteria.roast.common.util

import android.content.Context
import kotlin.math.floor

/**
 * Utils class to help getting or manipulating with the screen size values.
 */
class ScreenUtils {
    companion object ScreenUtilsCompanion {

        fun getScreenHeight(context: Context) = context.resources.displayMetrics.heightPixels

        fun getScreenWidth(context: Context) = context.resources.displayMetrics.widthPixels

        fun dpToPx(context: Context, dp: Int): Float {
            val scale = context.resources.displayMetrics.density
            return scale * dp
        }

        fun getSpanCount(context: Context, columnWidthDP: Int): Int {
            // For example, a 1080 px wide screen at density 3 with 100 dp columns gives floor(1080
            // / 300) = 3.
            return floor(getScreenWidth(context) / dpToPx(context, columnWidthDP)).toInt()
        }
    }
}
