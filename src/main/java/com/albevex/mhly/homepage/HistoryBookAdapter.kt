/*
 * Reuses RecommendBookAdapter's card layout and binding and only overrides the width of each newly
 * created card.
 */
package com.albevex.mhly.homepage

import android.view.ViewGroup
import com.albevex.mhly.homepage.bean.BookItemBean
import com.albevex.mhly.utils.DisplayUtils

/** Book cards of a horizontal row, each [itemWidthDp] wide. */
class HistoryBookAdapter(
    bookList: List<BookItemBean>,
    onItemClick: (BookItemBean) -> Unit,
    private val itemWidthDp: Float
) : RecommendBookAdapter(bookList, onItemClick) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder =
        super.onCreateViewHolder(parent, viewType).apply {
            // The width is set in pixels: 120dp at density 2.0 gives 240px, then truncated to an
            // Int.
            itemView.layoutParams.width = DisplayUtils.dp2px(parent.context, itemWidthDp).toInt()
        }
}
