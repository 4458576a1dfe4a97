/*
 * Insets every item equally on all four sides, using two integers.
 */
package com.calteria.roast.common.ui.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the items of a list apart: each item gets space / divisor on both of its sides.
 */
class ItemSpacingDecoration(private val space: Int, private val divisor: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Integer division: space 16 with divisor 3 gives 5 per side, so two neighbours sit 10
        // apart, and a divisor of 0 throws.
        val offset = space / divisor
        outRect.set(offset, offset, offset, offset)
    }
}
