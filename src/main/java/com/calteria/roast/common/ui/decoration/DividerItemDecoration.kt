/*
 * Reserves room for a divider after every item, the last one included, and paints it there.
 * getItemOffsets widens each item's bottom or right edge by the drawable's intrinsic size, and
 * onDraw paints the drawable into that gap beneath the item views. Any orientation other than
 * VERTICAL is treated as horizontal.
 */
package com.calteria.roast.common.ui.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the given drawable between the items of a vertical list (below each one) or a horizontal
 * one (after each one).
 */
class DividerItemDecoration(context: Context, @DrawableRes dividerRes: Int, private val orientation: Int) :
    RecyclerView.ItemDecoration() {

    private val divider: Drawable = ContextCompat.getDrawable(context, dividerRes)!!

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (orientation == VERTICAL) outRect.set(0, 0, 0, divider.intrinsicHeight)
        else outRect.set(0, 0, divider.intrinsicWidth, 0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (orientation == VERTICAL) {
                // The divider spans the list's width inside its padding. For example, a 1 px
                // divider under a child whose bottom is 120 is drawn from y 120 to 121.
                divider.setBounds(parent.paddingLeft, child.bottom, parent.width - parent.paddingRight, child.bottom + divider.intrinsicHeight)
            } else {
                divider.setBounds(child.right, parent.paddingTop, child.right + divider.intrinsicWidth, parent.height - parent.paddingBottom)
            }
            divider.draw(canvas)
        }
    }

    companion object {
        const val HORIZONTAL = RecyclerView.HORIZONTAL
        const val VERTICAL = RecyclerView.VERTICAL
    }
}
