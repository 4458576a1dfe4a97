/*
 * Insets every item by one dimension resource on all four sides, so neighbouring items end up
 * twice that distance apart.
 */
package com.calteria.roast.common.ui.decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts the given dimension of space around every item.
 */
class SpaceItemDecoration(context: Context, @DimenRes spaceRes: Int) : RecyclerView.ItemDecoration() {

    /**
     * Converted to whole pixels once, when the decoration is built.
     */
    private val space = context.resources.getDimensionPixelSize(spaceRes)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, space, space)
    }
}
