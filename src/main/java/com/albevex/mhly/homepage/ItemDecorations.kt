/*
 * Card spacing for the book lists, given in dp and converted to pixels once per decoration.
 */
package com.albevex.mhly.homepage

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.albevex.mhly.utils.DisplayUtils

/** Spacing of a 3-column grid of book cards. */
class RecommendItemDecoration(recyclerView: RecyclerView) : RecyclerView.ItemDecoration() {
    private val space = DisplayUtils.dp2px(recyclerView.context, 8f).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // At density 2.0 the space is 16px, so 8px on each side makes a 16px gap between columns,
        // with 16px below each row.
        outRect.set(space / 2, 0, space / 2, space)
    }
}

/** Spacing between the cards of a horizontal row. */
class HistoryItemDecoration(recyclerView: RecyclerView) : RecyclerView.ItemDecoration() {
    private val space = DisplayUtils.dp2px(recyclerView.context, 10f).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only a right gap is added, so the first card sits flush at the start.
        outRect.set(0, 0, space, 0)
    }
}

/**
 * These are aliases, not new classes: the latest and favourite lists share these spacings.
 */
typealias LatestItemDecoration = RecommendItemDecoration

typealias FavoriteItemDecoration = HistoryItemDecoration
