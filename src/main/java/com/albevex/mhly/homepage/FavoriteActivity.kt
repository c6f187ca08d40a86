/*
 * Lists the favourites kept in fav_books/fav_list, reloads them on each onResume and opens a
 * tapped book's detail page. ComicDetailActivity reads and rewrites the same stored JSON list
 * through loadFavorites before it toggles.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drake.statusbar.darkMode
import com.drake.statusbar.statusBarColor
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.albevex.mhly.R
import com.albevex.mhly.homepage.bean.BookItemBean

/**
 * 收藏页面，展示收藏的漫画及其阅读进度
 */
class FavoriteActivity : AppCompatActivity() {

    private lateinit var adapter: FavoriteListAdapter
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        statusBarColor(ContextCompat.getColor(this, R.color.white))
        darkMode(true)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        tvEmpty = findViewById(R.id.tv_favorite_empty)
        // The list starts empty, and the first onResume, which follows onCreate, fills it.
        adapter = FavoriteListAdapter(emptyList()) { book -> ComicDetailActivity.start(this, book) }
        findViewById<RecyclerView>(R.id.rv_favorite_list).run {
            layoutManager = LinearLayoutManager(context)
            adapter = this@FavoriteActivity.adapter
        }
    }

    /** Reloads on every return, so a favourite removed on the detail page is gone. */
    override fun onResume() {
        super.onResume()
        val favorites = loadFavorites(this)
        adapter.updateData(favorites)
        // The empty text shows exactly when no favourite is stored.
        tvEmpty.visibility = if (favorites.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        /** The stored favourites, fav_books/fav_list, as the home page reads them. */
        fun loadFavorites(context: Context): MutableList<BookItemBean> =
            context.getSharedPreferences("fav_books", Context.MODE_PRIVATE).getString("fav_list", null)
                ?.let { Gson().fromJson<MutableList<BookItemBean>>(it, object : TypeToken<MutableList<BookItemBean>>() {}.type) }
                ?: mutableListOf()

        /**
         * No extra is needed, because the page reads everything from preferences.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, FavoriteActivity::class.java))
        }
    }
}
