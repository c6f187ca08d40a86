/*
 * Robolectric tests of the detail, favourite and history pages and of the path from the home page
 * to them. Pages open the way the app opens them: a start(...) call on a plain host activity
 * records an intent, and launch builds that intent into the real activity. State is seeded and
 * checked directly in the SharedPreferences files the pages use. TestServer, given a map of paths
 * to bodies, answers in the tests that need server data.
 */
package com.albevex.mhly

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevex.mhly.homepage.ComicDetailActivity
import com.albevex.mhly.homepage.FavoriteActivity
import com.albevex.mhly.homepage.HistoryActivity
import com.albevex.mhly.homepage.HomePageFragment
import com.albevex.mhly.homepage.bean.BookItemBean
import com.albevex.mhly.splash.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ComicDetailActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A plain Activity serves only as the context for start calls, which Robolectric records
     * instead of running.
     */
    private val host: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @After
    fun tearDown() {
        // This resets ComicsApi.baseUrl, which reads the property on every request, before the
        // next test.
        System.clearProperty("comics.api.url")
    }

    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Starts the activity that the app's start(host, ...) asked for. */
    private fun <T : Activity> launch(type: Class<T>, intent: Intent = shadowOf(host).nextStartedActivity): T {
        // Fails at once if start targeted a different activity.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun openDetail(book: BookItemBean): ComicDetailActivity {
        ComicDetailActivity.start(host, book)
        return launch(ComicDetailActivity::class.java)
    }

    private fun Activity.list(id: Int): RecyclerView = findViewById<RecyclerView>(id).laidOut()

    private fun Activity.rows(id: Int) = list(id).rowTexts()

    @Test
    fun chaptersShowInOrderAndATapRecordsHistoryAndProgress() {
        // The numbers arrive as 3, 1, 2 so that the sort in loadChapters is exercised.
        val chapters = listOf(3 to "c3", 1 to "c1", 2 to "c2")
            .joinToString(",") { (n, id) -> """{"id":"$id","seriesId":"s1","number":$n,"name":"x"}""" }
        TestServer(mapOf("/api/v1/series/s1/books" to page(chapters))).use {
            // s1 already has an entry with 第9话 and the oldest time, behind s0.
            prefs("reading_history").edit().putString(
                "history_list",
                """[{"bookId":"s0","bookName":"旧书","lastReadTime":1},{"bookId":"s1","bookName":"星河","lastReadChapter":"第9话","lastReadTime":0}]"""
            ).commit()
            // The empty name exercises the title fallback.
            val detail = openDetail(BookItemBean(id = "s1", name = "", title = "星河", description = "简介"))
            assertEquals("星河", detail.findViewById<TextView>(R.id.tv_name).text)
            // Waits for the chapter request to finish and for the grid to lay out all three items.
            waitUntil { detail.list(R.id.rv_chapter_list).childCount == 3 }

            assertEquals(listOf("第1话", "第2话", "第3话"), detail.rows(R.id.rv_chapter_list).flatten())
            assertEquals(View.GONE, detail.findViewById<View>(R.id.tv_chapter_empty).visibility)
            // The cache holds the sorted list in the form Gson writes BookBean.
            assertEquals(
                """[{"id":"c1","number":1},{"id":"c2","number":2},{"id":"c3","number":3}]""",
                prefs("chapter_list_cache").getString("series_s1", null)
            )
            // Opening moved the book's entry to the front and kept its chapter.
            var history = prefs("reading_history").getString("history_list", null)!!
            assertTrue(history, history.startsWith("""[{"bookId":"s1","bookName":"星河","coverUrl":"","lastReadChapter":"第9话""""))
            // removeAll left exactly one s1 entry.
            assertEquals(1, Regex("\"s1\"").findAll(history).count())

            // Child 1 is chapter 2 after sorting, so the entry then reads 第2话 and the progress
            // holds c2.
            detail.list(R.id.rv_chapter_list).getChildAt(1).performClick()
            history = prefs("reading_history").getString("history_list", null)!!
            assertTrue(history, history.startsWith("""[{"bookId":"s1","bookName":"星河","coverUrl":"","lastReadChapter":"第2话""""))
            assertEquals("c2", prefs("reading_progress").getString("book_s1", null))
        }
    }

    @Test
    fun theToggleAddsAndRemovesTheFavourite() {
        // With the server down, getPage gives null and the chapter list ends up empty.
        serverDown()
        val detail = openDetail(BookItemBean(id = "s2", name = "山海"))
        val toggle = detail.findViewById<TextView>(R.id.tv_favorite)
        // Seeing the empty text means loadChapters has finished before the toggle is tested.
        waitUntil { detail.findViewById<View>(R.id.tv_chapter_empty).visibility == View.VISIBLE }
        assertEquals("收藏", toggle.text)

        toggle.performClick()
        assertEquals("已收藏", toggle.text)
        assertTrue(prefs("fav_books").getString("fav_list", null)!!.contains("\"id\":\"s2\""))
        // A second page for the same id reads the stored favourite and starts as 已收藏.
        assertEquals("已收藏", openDetail(BookItemBean(id = "s2")).findViewById<TextView>(R.id.tv_favorite).text)

        toggle.performClick()
        assertEquals("收藏", toggle.text)
        // Removing the only favourite leaves an empty JSON list, not a missing key.
        assertEquals("[]", prefs("fav_books").getString("fav_list", null))
    }

    @Test
    fun historyGroupsByDayFormatsTimesClearsAndOpensTheBook() {
        val now = System.currentTimeMillis()
        // Yesterday at 10:05 local time, which checks the 昨天 HH:mm format.
        val yesterday = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -1)
            set(Calendar.HOUR_OF_DAY, 10)
            set(Calendar.MINUTE, 5)
        }.timeInMillis
        val day = 24 * 3600 * 1000L
        // The entries are aged one minute, yesterday, three days and ten days.
        val entries = listOf("a" to now - 60_000, "b" to yesterday, "c" to now - 3 * day, "d" to now - 10 * day)
        prefs("reading_history").edit().putString("history_list", entries.joinToString(",", "[", "]") { (id, time) ->
            """{"bookId":"$id","bookName":"书$id","coverUrl":"","lastReadChapter":"第1话","lastReadTime":$time}"""
        }).commit()

        HistoryActivity.start(host)
        val history = launch(HistoryActivity::class.java)
        // Rows alternate group headers and entries, and d, ten days old, is not among the expected
        // rows.
        assertEquals(
            listOf(
                listOf("今", "今天"), listOf("书a", "第1话", "1分钟前"),
                listOf("昨", "昨天"), listOf("书b", "第1话", "昨天 10:05"),
                listOf("本", "本周"), listOf("书c", "第1话", "3天前")
            ),
            history.rows(R.id.rv_history_list)
        )

        // Child 3 is b's row, coming after the 今天 header, a and the 昨天 header.
        history.list(R.id.rv_history_list).getChildAt(3).performClick()
        val started = shadowOf(history).nextStartedActivity
        assertEquals(ComicDetailActivity::class.java.name, started.component!!.className)
        assertEquals("b", (started.getSerializableExtra("book") as BookItemBean).id)

        history.findViewById<View>(R.id.tv_clear_history).performClick()
        assertEquals(0, history.list(R.id.rv_history_list).adapter!!.itemCount)
        // Clearing removes the key instead of writing an empty list.
        assertNull(prefs("reading_history").getString("history_list", null))
    }

    @Test
    fun favouritesShowTheirReadingProgress() {
        // Builds a cached chapter list of n chapters with ids from c0 onward.
        fun chapterList(n: Int) = (0 until n).joinToString(",", "[", "]") { """{"id":"c$it","number":"${it + 1}"}""" }
        // The five favourites hold different data: p has only a page; f has a page and chapter c2
        // of a cached ten; n has a page and a chapter id missing from its cached seven; h has only
        // a history entry; z has nothing.
        prefs("reading_progress").edit()
            .putInt("page_p", 15)
            .putInt("page_f", 15).putString("book_f", "c2")
            .putInt("page_n", 15).putString("book_n", "gone")
            .commit()
        prefs("chapter_list_cache").edit()
            .putString("series_f", chapterList(10))
            .putString("series_n", chapterList(7))
            .commit()
        prefs("reading_history").edit().putString("history_list", """[{"bookId":"h","lastReadTime":1}]""").commit()
        prefs("fav_books").edit().putString(
            "fav_list", listOf("p", "f", "n", "h", "z").joinToString(",", "[", "]") { """{"id":"$it","name":"书$it"}""" }
        ).commit()

        FavoriteActivity.start(host)
        val favorites = launch(FavoriteActivity::class.java)
        // The last text of each row is its progress, listed in favourite order.
        assertEquals(
            listOf("50%", "25%", "42%", "10%", "0%"),
            favorites.rows(R.id.rv_favorite_list).map { it.last() }
        )
        // Child 1 is f, so the tap opens f's detail page.
        favorites.list(R.id.rv_favorite_list).getChildAt(1).performClick()
        assertEquals("f", (shadowOf(favorites).nextStartedActivity.getSerializableExtra("book") as BookItemBean).id)
    }

    @Test
    fun aBookReadAndKeptFromTheHomePageShowsOnEveryPage() {
        // One recommended series with a single chapter is enough to walk the whole path.
        TestServer(
            mapOf(
                "/api/v1/series?page=0&size=12" to page(series("s1", "星河旅人")),
                "/api/v1/series/s1/books" to page("""{"id":"c1","seriesId":"s1","number":1,"name":"x"}""")
            )
        ).use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            val home = main.get().supportFragmentManager.findFragmentByTag("tab0") as HomePageFragment
            waitUntil { home.binding.rvRemBookList.adapter!!.itemCount == 1 }
            home.binding.rvRemBookList.laidOut().getChildAt(0).performClick()
            // Pausing and stopping main stands for leaving to the detail page, so the later
            // restart runs its return callbacks.
            main.pause().stop()

            // The detail page comes from the intent that the card tap started from main.
            val detail = launch(ComicDetailActivity::class.java, shadowOf(main.get()).nextStartedActivity)
            waitUntil { detail.list(R.id.rv_chapter_list).childCount == 1 }
            detail.list(R.id.rv_chapter_list).getChildAt(0).performClick()
            detail.findViewById<View>(R.id.tv_favorite).performClick()
            detail.finish()

            // On return the home page must show the new history entry and favourite without a new
            // fetch.
            main.restart().resume()
            assertEquals(View.VISIBLE, home.binding.rvHistoryList.visibility)
            assertEquals(1, home.binding.rvHistoryList.adapter!!.itemCount)
            assertEquals(1, home.binding.rvFavoriteList.adapter!!.itemCount)

            HistoryActivity.start(host)
            val history = launch(HistoryActivity::class.java)
            // Filtering out one-character texts drops the group badge, leaving the header, name
            // and chapter.
            assertEquals(listOf("今天", "星河旅人", "第1话"), history.rows(R.id.rv_history_list).flatten().filter { it.length > 1 }.take(3))
            FavoriteActivity.start(host)
            val favorites = launch(FavoriteActivity::class.java)
            assertEquals(listOf(listOf("星河旅人", "10%")), favorites.rows(R.id.rv_favorite_list))
        }
    }
}
