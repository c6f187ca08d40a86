/*
 * Feeds a paging banner from a fixed list of books, binding each page's title and cover and
 * passing taps to the callback. It reports a near-unbounded item count and folds each position
 * back into the list by modulo, so the banner keeps cycling through the same books.
 */
package com.albevex.mhly.homepage

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevex.mhly.R
import com.albevex.mhly.homepage.bean.BookItemBean
import com.albevex.mhly.utils.ImageLoadUtil

class BannerViewPagerAdapter(
    private val bannerBooks: List<BookItemBean>,
    private val onItemClickListener: (BookItemBean) -> Unit
) : RecyclerView.Adapter<BannerViewPagerAdapter.BannerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // Positions run far past the list size, so modulo wraps them: with 3 books, position 7
        // shows bannerBooks[1].
        val book = bannerBooks[position % bannerBooks.size]
        
        // 调试日志：检查book对象和coverUrl
        Log.d("BannerViewPagerAdapter", "onBindViewHolder: position=$position, bookId=${book.id}, coverUrl=${book.coverUrl}, name=${book.name}")
        
        // 设置标题
        holder.bannerTitle.text = book.name
        
        // 使用 ImageLoadUtil 加载图片
        if (book.coverUrl.isNotEmpty()) {
            Log.i("liu", "onBindViewHolder: ${book.coverUrl}")
            ImageLoadUtil.showImgWithDefault(holder.bannerImage, book.coverUrl)
        } else {
            Log.i("liu", "onBindViewHolder: 2")
            // 如果 coverUrl 为空，设置默认图片
            holder.bannerImage.setImageResource(R.mipmap.ic_app)
        }

        // Set on every bind so the lambda captures this position's book, not one from the recycled
        // view's earlier use.
        holder.itemView.setOnClickListener {
            onItemClickListener(book)
        }
    }

    override fun getItemCount(): Int {
        // Returning 0 for an empty list keeps onBindViewHolder from ever taking a modulo by zero.
        return if (bannerBooks.isEmpty()) 0 else Int.MAX_VALUE
    }

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bannerImage: ImageView = itemView.findViewById(R.id.bannerImage)
        val bannerTitle: TextView = itemView.findViewById(R.id.tv_banner_title)
    }
}
