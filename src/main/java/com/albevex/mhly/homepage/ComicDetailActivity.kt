/*
 * Opened through start with a BookItemBean extra, this page shows the book, records it in the
 * reading history at once and loads its chapters from the server into a 4-column grid. Its state
 * lives in SharedPreferences files that other pages read too: reading_history (a JSON list, newest
 * first), fav_books/fav_list through FavoriteActivity.loadFavorites, reading_progress (the last
 * tapped chapter id per book) and chapter_list_cache (the sorted chapters per series).
 */
package com.albevex.mhly.homepage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drake.statusbar.darkMode
import com.drake.statusbar.statusBarColor
import com.google.gson.Gson
import com.albevex.mhly.R
import com.albevex.mhly.homepage.bean.BookBean
import com.albevex.mhly.homepage.bean.BookItemBean
import com.albevex.mhly.homepage.bean.ReadingHistoryItem
import com.albevex.mhly.utils.ComicsApi
import com.albevex.mhly.utils.ImageLoadUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 漫画详情页面：封面、简介、收藏和章节列表。打开即记入阅读历史。
 */
class ComicDetailActivity : AppCompatActivity() {

    private lateinit var book: BookItemBean
    private val chapters = mutableListOf<BookBean>()
    private lateinit var chapterAdapter: ChapterAdapter
    private lateinit var tvFavorite: TextView
    private lateinit var tvChapterEmpty: TextView
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comic_detail)
        statusBarColor(ContextCompat.getColor(this, R.color.white))
        darkMode(true)

        // This throws when the extra is missing or is not a BookItemBean; start puts it under
        // EXTRA_BOOK.
        book = intent.getSerializableExtra(EXTRA_BOOK) as BookItemBean

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        ImageLoadUtil.showImgWithDefault(findViewById(R.id.iv_cover), book.coverUrl)
        // Series from fetchSeriesList carry a name, and title is the fallback when name is empty.
        findViewById<TextView>(R.id.tv_name).text = book.name.ifEmpty { book.title }
        findViewById<TextView>(R.id.tv_description).text = book.description

        tvFavorite = findViewById(R.id.tv_favorite)
        // Favourites are matched by id rather than by the whole object, so an entry stored with
        // different field values still counts.
        updateFavoriteText(FavoriteActivity.loadFavorites(this).any { it.id == book.id })
        tvFavorite.setOnClickListener { toggleFavorite() }

        tvChapterEmpty = findViewById(R.id.tv_chapter_empty)
        chapterAdapter = ChapterAdapter(chapters) { chapter -> onChapterClick(chapter) }
        findViewById<RecyclerView>(R.id.rv_chapter_list).run {
            layoutManager = GridLayoutManager(context, 4)
            adapter = chapterAdapter
        }

        // A null chapter keeps the chapter of the earlier entry, so merely opening the book does
        // not lose the last read chapter.
        recordHistory(null)
        loadChapters()
    }

    /** Fetches the chapters off the main thread, shows them by number and caches them. */
    private fun loadChapters() {
        CoroutineScope(Dispatchers.Main).launch {
            val list = withContext(Dispatchers.IO) {
                ComicsApi.getPage("/api/v1/series/${book.id}/books?page=0&size=1000") {
                    BookBean(it.getString("id"), it.optInt("number"))
                }
            }.orEmpty().sortedBy { it.number }
            // An empty or failed load leaves this series' cached list untouched.
            if (list.isNotEmpty()) {
                getSharedPreferences("chapter_list_cache", MODE_PRIVATE).edit()
                    .putString("series_${book.id}", gson.toJson(list)).apply()
            }
            chapters.clear()
            chapters.addAll(list)
            // ChapterAdapter was given this same list, so refilling it in place and notifying is
            // enough.
            chapterAdapter.notifyDataSetChanged()
            tvChapterEmpty.visibility = if (chapters.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun onChapterClick(chapter: BookBean) {
        // The chapter number labels the entry; chapter number 2 is stored as 第2话.
        recordHistory("第${chapter.number}话")
        getSharedPreferences("reading_progress", MODE_PRIVATE).edit()
            .putString("book_${book.id}", chapter.id).apply()
    }

    /**
     * Puts this book first in the reading history with the time now, replacing its earlier entry.
     * A null [chapter] keeps the chapter that entry had.
     */
    private fun recordHistory(chapter: String?) {
        val prefs = getSharedPreferences("reading_history", MODE_PRIVATE)
        // A missing key means there is no history yet. ReadingHistoryListType supplies the list's
        // generic type to Gson.
        val history: MutableList<ReadingHistoryItem> = prefs.getString("history_list", null)
            ?.let { gson.fromJson<MutableList<ReadingHistoryItem>>(it, ReadingHistoryListType().type) }
            ?: mutableListOf()
        // The earlier entry is read before the removal below, so its lastReadChapter survives.
        val earlier = history.find { it.bookId == book.id }
        // Removing every entry with this id keeps the book in the list once, even if duplicates
        // were stored.
        history.removeAll { it.bookId == book.id }
        history.add(
            0,
            ReadingHistoryItem(
                book.id,
                book.name.ifEmpty { book.title },
                book.coverUrl,
                chapter ?: earlier?.lastReadChapter.orEmpty(),
                System.currentTimeMillis()
            )
        )
        prefs.edit().putString("history_list", gson.toJson(history)).apply()
    }

    private fun toggleFavorite() {
        val favorites = FavoriteActivity.loadFavorites(this)
        // removeAll returns true when the book was present, so it gives the state before the tap:
        // present means remove, absent means add at the front.
        val isFavorite = favorites.removeAll { it.id == book.id }
        if (!isFavorite) {
            favorites.add(0, book)
        }
        getSharedPreferences("fav_books", MODE_PRIVATE).edit()
            .putString("fav_list", gson.toJson(favorites)).apply()
        // The label shows the state after the tap.
        updateFavoriteText(!isFavorite)
    }

    private fun updateFavoriteText(isFavorite: Boolean) {
        tvFavorite.text = if (isFavorite) "已收藏" else "收藏"
    }

    companion object {
        private const val EXTRA_BOOK = "book"

        fun start(context: Context, book: BookItemBean) {
            context.startActivity(Intent(context, ComicDetailActivity::class.java).putExtra(EXTRA_BOOK, book))
        }
    }
}
