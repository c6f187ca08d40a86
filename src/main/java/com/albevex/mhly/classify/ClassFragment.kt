/*
 * Shows every series the server lists, up to 100 from page 0, as a three-column grid of cards that
 * open the detail page. initView sets the grid up before initData fills it.
 */
package com.albevex.mhly.classify

import androidx.recyclerview.widget.GridLayoutManager
import com.albevex.mhly.R
import com.albevex.mhly.base.EngineFragment
import com.albevex.mhly.databinding.FragmentClassBinding
import com.albevex.mhly.homepage.ComicDetailActivity
import com.albevex.mhly.homepage.RecommendBookAdapter
import com.albevex.mhly.homepage.RecommendItemDecoration
import com.albevex.mhly.homepage.bean.BookItemBean
import com.albevex.mhly.homepage.fetchSeriesList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 分类：服务器上的全部漫画
 */
class ClassFragment : EngineFragment<FragmentClassBinding>(R.layout.fragment_class) {

    private val books = mutableListOf<BookItemBean>()
    private lateinit var adapter: RecommendBookAdapter

    override fun initView() {
        adapter = RecommendBookAdapter(books) { book -> ComicDetailActivity.start(requireContext(), book) }
        binding.rvClassList.run {
            layoutManager = GridLayoutManager(context, 3)
            adapter = this@ClassFragment.adapter
            // Pairs with the 3-column grid: half of 8dp goes on each side of a card and 8dp goes
            // below it.
            addItemDecoration(RecommendItemDecoration(this@run))
        }
    }

    override fun initData() {
        CoroutineScope(Dispatchers.Main).launch {
            // A null result, from a failed request or an unreadable body, leaves the list as it
            // was.
            val series = withContext(Dispatchers.IO) { fetchSeriesList("/api/v1/series?page=0&size=100") } ?: return@launch
            books.clear()
            books.addAll(series)
            // books is already the adapter's list, so this call only redraws it.
            adapter.updateData(books)
        }
    }
}
