/*
 * Fetches the home page's sections and writes them into HomePageFragment's lists and adapters.
 * Each loader requests on the IO dispatcher, then on Main replaces the fragment's lists, redraws
 * and starts a thumbnail and a detail request for each book. fetchDetailInto later fills
 * description, genre and chapter count into those same objects. A failed request leaves a section
 * unchanged, except latest updates, which fall back to local data.
 */
package com.albevex.mhly.homepage

import androidx.recyclerview.widget.RecyclerView
import com.albevex.mhly.homepage.bean.BookItemBean
import com.albevex.mhly.utils.ComicsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/** GETs a page of series as books with id, name and libraryId; null as ComicsApi.getPage. */
internal fun fetchSeriesList(path: String): List<BookItemBean>? =
    ComicsApi.getPage(path) { series ->
        BookItemBean(
            id = series.getString("id"),
            name = series.optString("name"),
            sourceUrl = series.optString("name"),
            libraryId = series.optString("libraryId")
        )
    }

suspend fun fetchBannerData(fragment: HomePageFragment) {
    // On failure the banner keeps its books and auto-scroll is not started.
    val books = withContext(Dispatchers.IO) { fetchSeriesList("/api/v1/series?page=0&size=3") } ?: return
    withContext(Dispatchers.Main) {
        fragment.bannerBooks.clear()
        fragment.bannerBooks.addAll(books)
        fragment.bannerAdapter.notifyDataSetChanged()
        // The indicator is reset to the first page before auto-scroll starts.
        fragment.updateIndicator(0)
        fragment.startBannerAutoScroll()
        books.forEach {
            fragment.getSeriesThumbnail(it.id)
            fragment.getSeriesDetail(it.id)
        }
    }
}

suspend fun fetchRecommendData(fragment: HomePageFragment) {
    // All twelve books stay in recommendBooks, and only displayedRecommendBooks goes to the
    // adapter.
    val books = withContext(Dispatchers.IO) { fetchSeriesList("/api/v1/series?page=0&size=12") } ?: return
    withContext(Dispatchers.Main) {
        fragment.recommendBooks.clear()
        fragment.recommendBooks.addAll(books)
        // As the selected "all" tab shows them: the first three in list order.
        fragment.displayedRecommendBooks.clear()
        fragment.displayedRecommendBooks.addAll(books.take(3))
        fragment.recommendBookAdapter.updateData(fragment.displayedRecommendBooks)
        // Details are fetched for all twelve books, so books not yet shown already have them.
        books.forEach {
            fragment.getRecommendSeriesThumbnail(it.id)
            fragment.getRecommendSeriesDetail(it.id)
        }
    }
}

/** Falls back to the fragment's local books when the server has no latest series to give. */
suspend fun fetchLatestUpdateData(fragment: HomePageFragment) {
    val books = withContext(Dispatchers.IO) { fetchSeriesList("/api/v1/series/latest?page=0&size=6") }
    withContext(Dispatchers.Main) {
        // This covers both a failed request and an empty page.
        if (books.isNullOrEmpty()) {
            fragment.loadLocalLatestUpdateData()
            return@withContext
        }
        fragment.latestUpdateBooks.clear()
        fragment.latestUpdateBooks.addAll(books)
        fragment.displayedLatestUpdateBooks.clear()
        // take(6) equals the requested page size, so it only matters when the server answers with
        // more.
        fragment.displayedLatestUpdateBooks.addAll(books.take(6))
        fragment.latestUpdateAdapter.updateData(fragment.displayedLatestUpdateBooks)
        books.forEach {
            fragment.getLatestUpdateSeriesThumbnail(it.id)
            fragment.getLatestUpdateSeriesDetail(it.id)
        }
    }
}

/**
 * The three wrappers differ only in which list and which adapter receive the detail.
 */
suspend fun fetchSeriesDetail(seriesId: String, fragment: HomePageFragment) =
    fetchDetailInto(seriesId, fragment.bannerBooks, fragment.bannerAdapter)

suspend fun fetchRecommendSeriesDetail(seriesId: String, fragment: HomePageFragment) =
    fetchDetailInto(seriesId, fragment.recommendBooks, fragment.recommendBookAdapter)

suspend fun fetchLatestUpdateSeriesDetail(seriesId: String, fragment: HomePageFragment) =
    fetchDetailInto(seriesId, fragment.latestUpdateBooks, fragment.latestUpdateAdapter)

/** Sets summary, first genre and chapter count of series [seriesId] on its books in [books]. */
private suspend fun fetchDetailInto(seriesId: String, books: List<BookItemBean>, adapter: RecyclerView.Adapter<*>) {
    val series = withContext(Dispatchers.IO) {
        ComicsApi.get("/api/v1/series/$seriesId")?.let {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                null
            }
        }
    } ?: return
    val metadata = series.optJSONObject("metadata")
    withContext(Dispatchers.Main) {
        // Every book with this id is updated in place, so the adapter shows the new values after
        // the notify.
        books.filter { it.id == seriesId }.forEach { book ->
            book.description = metadata?.optString("summary").orEmpty()
            book.genreName = metadata?.optJSONArray("genres")?.optString(0).orEmpty()
            // A booksCount of 12 gives 第12话更新, and a missing count gives 第0话更新, which is still
            // non-empty.
            book.chapterNum = "第${series.optInt("booksCount")}话更新"
        }
        adapter.notifyDataSetChanged()
    }
}
