/*
 * Lists favorite books with cover, title and a reading-progress percentage, replacing its whole
 * list through updateData. Each row's progress is worked out on every bind from SharedPreferences:
 * the saved page count for the book, the last-read chapter id and a cached chapter list combine
 * into a chapter-based estimate. Without a saved page count it checks the reading history and
 * shows a fixed minimum when the book appears there. Any failure while reading or parsing the
 * stored JSON gives 0.
 */
package com.albevex.mhly.homepage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.csdn.roundview.RoundImageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.albevex.mhly.R
import com.albevex.mhly.homepage.bean.BookItemBean
import com.albevex.mhly.homepage.bean.ReadingHistoryItem
import com.albevex.mhly.utils.ImageLoadUtil

class FavoriteListAdapter(
    private var bookList: List<BookItemBean>,
    private val onItemClickListener: ((BookItemBean) -> Unit)? = null
) : RecyclerView.Adapter<FavoriteListAdapter.FavoriteViewHolder>() {

    /**
     * Swaps the list reference and redraws every row; no per-item diff is computed.
     */
    fun updateData(newBookList: List<BookItemBean>) {
        bookList = newBookList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_favorite, parent, false)
        return FavoriteViewHolder(view)
    }

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        val book = bookList[position]
        holder.bind(book)
        holder.itemView.setOnClickListener {
            // The listener is optional; when it is null a tap does nothing.
            onItemClickListener?.invoke(book)
        }
    }

    override fun getItemCount(): Int = bookList.size

    class FavoriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivBookCover: RoundImageView = itemView.findViewById(R.id.iv_book_cover)
        private val tvBookTitle: TextView = itemView.findViewById(R.id.tv_book_title)
        private val tvProgressPercent: TextView = itemView.findViewById(R.id.tv_progress_percent)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)

        fun bind(book: BookItemBean) {
            // 设置书名
            tvBookTitle.text = if (book.name.isNotEmpty()) book.name else book.title

            // 加载封面图片
            if (book.coverUrl.isNotEmpty()) {
                ImageLoadUtil.showImgWithDefault(ivBookCover, book.coverUrl)
            } else {
                ivBookCover.setImageResource(R.mipmap.ic_app)
            }

            // 计算阅读进度
            val progress = getViewingProgress(itemView.context, book)
            tvProgressPercent.text = "$progress%"
            // The same 0 to 100 value drives both the text and the bar.
            progressBar.progress = progress
        }
        
        /**
         * 计算查看进度
         */
        private fun getViewingProgress(context: Context, book: BookItemBean): Int {
            return try {
                val sharedPreferences = context.getSharedPreferences("reading_progress", Context.MODE_PRIVATE)
                val gson = Gson()
                
                // 构建存储键：优先使用id
                var bookStorageId = book.id
                // The key is "page_" plus the book id; a missing key reads as 0, which also counts
                // as "no progress".
                var maxPageNumber = sharedPreferences.getInt("page_$bookStorageId", 0)
                
                // 如果使用id没找到数据，改用libraryId
                if (maxPageNumber == 0 && book.libraryId.isNotEmpty()) {
                    // Only tried when the id-based lookup found nothing and a libraryId exists;
                    // the id that finds the data becomes the key for the chapter lookups below.
                    bookStorageId = book.libraryId
                    maxPageNumber = sharedPreferences.getInt("page_$bookStorageId", 0)
                }
                
                // 优先使用本地保存的阅读进度（按漫画维度）
                if (maxPageNumber > 0 && bookStorageId.isNotEmpty()) {
                    // Holds the id of the chapter last read, matched against ChapterInfo.id in the
                    // cached list.
                    val lastReadBookId = sharedPreferences.getString("book_$bookStorageId", null)
                    
                    val sharedPreferencesChapter = context.getSharedPreferences("chapter_list_cache", Context.MODE_PRIVATE)
                    // The cached chapter list for this series, stored as JSON under "series_" plus
                    // the same storage id.
                    val cachedChapterListJson = sharedPreferencesChapter.getString("series_$bookStorageId", null)
                    
                    if (cachedChapterListJson != null) {
                        // 有章节列表缓存，按章节数计算进度
                        val cachedChapters: List<ChapterInfo> = gson.fromJson(cachedChapterListJson, 
                            TypeToken.getParameterized(List::class.java, ChapterInfo::class.java).type
                        )
                        
                        if (cachedChapters.isNotEmpty()) {
                            // Without a last-read chapter, progress is pages divided by 30, or by
                            // 100 past 50 pages, then clamped: 40 pages gives 133 and shows 100,
                            // while 60 pages gives 60.
                            if (lastReadBookId != null) {
                                // 找到上次阅读的book在章节列表中的位置
                                val lastReadBookIndex = cachedChapters.indexOfFirst { it.id == lastReadBookId }
                                
                                if (lastReadBookIndex >= 0) {
                                    // 有明确的章节索引：当前章节索引 + 当前章节进度 → 总章节进度
                                    // 当前章节进度按每章30页估算
                                    val currentChapterProgress = (maxPageNumber.toFloat() / 30).coerceIn(0f, 1f)
                                    val totalProgress = (lastReadBookIndex + currentChapterProgress) / cachedChapters.size
                                    (totalProgress * 100).toInt().coerceIn(0, 100)
                                } else {
                                    // 找不到具体章节，使用默认值：总章节的50%
                                    val estimatedChapterIndex = cachedChapters.size / 2
                                    // When the last-read id is not in the list, half the chapter
                                    // count is used: 7 chapters gives 3 / 7, shown as 42.
                                    val chapterProgress = (estimatedChapterIndex.toFloat() / cachedChapters.size) * 100
                                    chapterProgress.toInt().coerceIn(0, 100)
                                }
                            } else {
                                // 如果没有lastReadBookId，按最大页数计算章节进度
                                val estimatedProgress = maxPageNumber.toFloat() / (if (maxPageNumber > 50) 100 else 30)
                                (estimatedProgress * 100).toInt().coerceIn(0, 100)
                            }
                        } else {
                            // 章节列表为空，使用默认值
                            val estimatedProgress = maxPageNumber.toFloat() / (if (maxPageNumber > 50) 100 else 30)
                            (estimatedProgress * 100).toInt().coerceIn(0, 100)
                        }
                    } else {
                        // 没有章节列表缓存，使用默认值
                        val estimatedProgress = maxPageNumber.toFloat() / (if (maxPageNumber > 50) 100 else 30)
                        (estimatedProgress * 100).toInt().coerceIn(0, 100)
                    }
                } else {
                    // 如果没有本地记录，从阅读历史中查找
                    val sharedPreferencesHistory = context.getSharedPreferences("reading_history", Context.MODE_PRIVATE)
                    // Only reached when no page count was stored under either id.
                    val historyJson = sharedPreferencesHistory.getString("history_list", null)
                    if (historyJson != null) {
                        val historyList: List<ReadingHistoryItem> = gson.fromJson(historyJson,
                            TypeToken.getParameterized(List::class.java, ReadingHistoryItem::class.java).type
                        )
                        // A history entry matches on either the book id or, when present, the
                        // libraryId.
                        val historyItem = historyList.find { 
                            it.bookId == book.id || (book.libraryId.isNotEmpty() && it.bookId == book.libraryId)
                        }
                        if (historyItem != null) {
                            // 如果有历史记录，返回10%作为最小进度显示
                            10
                        } else {
                            0
                        }
                    } else {
                        0
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON or any other exception in the lookup shows 0 rather than failing
                // the bind.
                0
            }
        }
        
        /**
         * 章节信息数据类
         */
        private data class ChapterInfo(val id: String, val number: String)
    }
}
