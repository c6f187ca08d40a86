package com.albevex.mhly

import android.content.Context
import android.graphics.Color
import android.view.View
import com.albevex.mhly.homepage.ComicDetailActivity
import com.albevex.mhly.homepage.FavoriteActivity
import com.albevex.mhly.homepage.HistoryActivity
import com.albevex.mhly.homepage.HomePageFragment
import com.albevex.mhly.homepage.bean.BookItemBean
import com.albevex.mhly.splash.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HomePageFragmentTest {
    private lateinit var controller: ActivityController<MainActivity>

    private fun openHome(): HomePageFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get().supportFragmentManager.findFragmentByTag("tab0") as HomePageFragment
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        System.clearProperty("comics.api.url")
    }

    @Test
    fun showsTheServersSeriesInAllThreeSections() {
        val pool = (1..6).map { series("s$it", "漫画$it", booksCount = it + 10) }
        TestServer(
            mapOf(
                "/api/v1/series?page=0&size=3" to page(*pool.take(3).toTypedArray()),
                "/api/v1/series?page=0&size=12" to page(*pool.toTypedArray()),
                "/api/v1/series/latest?page=0&size=6" to page(pool[5], pool[4])
            ) + pool.mapIndexed { i, s -> "/api/v1/series/s${i + 1}" to s }
        ).use {
            val fragment = openHome()
            val binding = fragment.binding
            waitUntil {
                fragment.bannerBooks.size == 3 && fragment.recommendBooks.size == 6 &&
                    fragment.latestUpdateBooks.size == 2 && fragment.latestUpdateBooks.all { it.chapterNum.isNotEmpty() }
            }

            assertEquals(listOf("漫画1", "漫画2", "漫画3"), fragment.bannerBooks.map { it.name })
            assertEquals(View.VISIBLE, binding.indicator3.visibility)
            assertEquals(listOf("漫画1", "漫画2", "漫画3"), binding.rvRemBookList.rowTexts().map { it[0] })
            assertEquals(listOf(listOf("漫画6", "第16话更新"), listOf("漫画5", "第15话更新")), binding.rvLatestUpdateList.rowTexts())

            val tabs = listOf(binding.tvFilterRecommend, binding.tvFilterLatest, binding.tvFilterMore, binding.tvFilterAll)
            for (tab in tabs) {
                tab.performClick()
                assertEquals(listOf(tab), tabs.filter { it.currentTextColor == Color.parseColor("#60A5FA") })
                val shown = binding.rvRemBookList.rowTexts().map { it[0] }
                assertEquals(3, shown.toSet().size)
                assertTrue(pool.map { it.substringAfter("\"name\":\"").substringBefore('"') }.containsAll(shown))
            }
            assertEquals(listOf("漫画1", "漫画2", "漫画3"), fragment.displayedRecommendBooks.map { it.name })

            binding.rvLatestUpdateList.getChildAt(1).performClick()
            val started = shadowOf(controller.get()).nextStartedActivity
            assertEquals(ComicDetailActivity::class.java.name, started.component!!.className)
            assertEquals("s5", (started.getSerializableExtra("book") as BookItemBean).id)
        }
    }

    @Test
    fun withoutAServerTheLatestSectionShowsTheLocalBooks() {
        serverDown()
        val fragment = openHome()
        waitUntil { fragment.displayedLatestUpdateBooks.isNotEmpty() }
        assertEquals(
            listOf("日常小确幸", "午夜惊魂", "爆笑校园"),
            fragment.binding.rvLatestUpdateList.rowTexts().map { it[0] }
        )
        assertTrue(fragment.bannerBooks.isEmpty())
    }

    @Test
    fun historyAndFavouriteRowsReadTheStoresAndOpenTheirPages() {
        serverDown()
        var fragment = openHome()
        assertEquals(View.VISIBLE, fragment.binding.tvHistoryEmpty.visibility)
        assertEquals(View.VISIBLE, fragment.binding.tvFavoriteEmpty.visibility)
        controller.pause().stop().destroy()

        val context = RuntimeEnvironment.getApplication()
        val history = (1..5).joinToString(",") {
            """{"bookId":"b$it","bookName":"书$it","coverUrl":"","lastReadChapter":"","lastReadTime":$it}"""
        }
        context.getSharedPreferences("reading_history", Context.MODE_PRIVATE).edit()
            .putString("history_list", "[$history]").commit()
        context.getSharedPreferences("fav_books", Context.MODE_PRIVATE).edit()
            .putString("fav_list", """[{"id":"f1","name":"收藏1"}]""").commit()

        fragment = openHome()
        val binding = fragment.binding
        assertEquals(listOf("书1", "书2", "书3", "书4"), binding.rvHistoryList.rowTexts().map { it[0] })
        assertEquals(View.GONE, binding.tvHistoryEmpty.visibility)
        assertEquals(listOf(listOf("收藏1")), binding.rvFavoriteList.rowTexts())

        binding.rvHistoryList.getChildAt(2).performClick()
        assertEquals(HistoryActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        binding.rvFavoriteList.getChildAt(0).performClick()
        assertEquals(FavoriteActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }
}
