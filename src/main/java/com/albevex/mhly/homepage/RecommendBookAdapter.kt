/*
 * Binds BookItemBean cards from item_book for grid and row lists. The class is open so that
 * HistoryBookAdapter can size its cards. Callers swap or refill the list through updateData, which
 * redraws everything.
 */
package com.albevex.mhly.homepage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevex.mhly.R
import com.albevex.mhly.homepage.bean.BookItemBean
import com.albevex.mhly.utils.ImageLoadUtil

/** Book cards of a grid: cover, name and, when set, the chapter count. */
open class RecommendBookAdapter(
    private var bookList: List<BookItemBean>,
    private val onItemClick: (BookItemBean) -> Unit
) : RecyclerView.Adapter<RecommendBookAdapter.BookViewHolder>() {

    /** Takes [newBookList] in place of the old list, which may be the very same list. */
    fun updateData(newBookList: List<BookItemBean>) {
        // Because this holds a reference rather than a copy, later changes to the caller's list
        // show after the next notify.
        bookList = newBookList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder =
        BookViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_book, parent, false))

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val book = bookList[position]
        holder.tvName.text = book.name
        holder.tvChapterNum.text = book.chapterNum
        // chapterNum stays empty until a detail request fills it, so the label is hidden until
        // then.
        holder.tvChapterNum.visibility = if (book.chapterNum.isNotEmpty()) View.VISIBLE else View.GONE
        // An empty cover URL skips Glide and shows the app icon at once.
        if (book.coverUrl.isNotEmpty()) {
            ImageLoadUtil.showImgWithDefault(holder.ivCover, book.coverUrl)
        } else {
            holder.ivCover.setImageResource(R.mipmap.ic_app)
        }
        // Each bind replaces the listener with one for the current book, so a recycled view opens
        // the book it now shows.
        holder.itemView.setOnClickListener { onItemClick(book) }
    }

    override fun getItemCount(): Int = bookList.size

    class BookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvChapterNum: TextView = itemView.findViewById(R.id.tv_chapter_num)
    }
}
