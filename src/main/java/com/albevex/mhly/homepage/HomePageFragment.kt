/*
 * Builds the home screen from four fixed sections: a banner pager, a recommended grid, a
 * latest-update grid, and horizontal history and favorite rows. Each network section keeps a
 * master list and, where filtered, a separate displayed list that its adapter renders; the fetch
 * helpers receive this fragment and can call back into the public thumbnail and detail methods.
 * History and favorites are read as Gson JSON from SharedPreferences, capped at four entries, and
 * reloaded on every resume. Every adapter is lateinit and is created in initView, so all list
 * loads and filter taps depend on initView having run first.
 */
package com.albevex.mhly.homepage

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.albevex.mhly.R
import com.albevex.mhly.base.EngineFragment
import com.albevex.mhly.databinding.FragmentHomepageBinding
import com.albevex.mhly.homepage.bean.BookItemBean
import com.albevex.mhly.homepage.bean.ReadingHistoryItem
import com.albevex.mhly.splash.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen fragment bound to FragmentHomepageBinding through EngineFragment; all wiring happens in
 * initView, while initData is left empty.
 */
class HomePageFragment : EngineFragment<FragmentHomepageBinding>(R.layout.fragment_homepage) {

    /**
     * These adapters are lateinit and built inside initView and its helpers, so any method that
     * reaches them earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var bannerAdapter: BannerViewPagerAdapter
    internal lateinit var latestUpdateAdapter: RecommendBookAdapter
    internal lateinit var recommendBookAdapter: RecommendBookAdapter

    // 定义历史记录适配器
    private lateinit var historyAdapter: HistoryBookAdapter
    /**
     * onResume checks isInitialized on historyAdapter and favoriteAdapter before reloading,
     * because they only exist once initView has run.
     */
    private lateinit var favoriteAdapter: HistoryBookAdapter

    /**
     * recommendBooks is the full set, and displayedRecommendBooks is the subset of at most three
     * that selectFilterTab rebuilds and hands to recommendBookAdapter; both lists hold the same
     * BookItemBean objects, not copies.
     */
    val recommendBooks = mutableListOf<BookItemBean>()
    val displayedRecommendBooks = mutableListOf<BookItemBean>()

    val bannerBooks = mutableListOf<BookItemBean>()

    /**
     * latestUpdateBooks keeps everything loaded, while displayedLatestUpdateBooks is what
     * latestUpdateAdapter actually draws.
     */
    val latestUpdateBooks = mutableListOf<BookItemBean>()
    val displayedLatestUpdateBooks = mutableListOf<BookItemBean>()

    // 历史记录与收藏数据列表
    private val historyBooks = mutableListOf<BookItemBean>()
    /**
     * Both lists are refilled from SharedPreferences by the load methods and never hold more than
     * four entries.
     */
    private val favoriteBooks = mutableListOf<BookItemBean>()

    /**
     * Always stored as a page position reduced modulo bannerBooks.size, so it indexes a real book.
     */
    private var currentBannerIndex = 0
    /**
     * Handle of the running auto-scroll loop; it is null when no loop has started or after
     * stopBannerAutoScroll.
     */
    private var bannerJob: Job? = null

    /**
     * Remembers which tab is styled as selected, so the next selection can restore its normal
     * style.
     */
    private var currentFilterTab: TextView? = null

    // 定义标签切换接口
    interface OnTabSwitchListener {
        fun onSwitchToTab(position: Int)
    }

    private var tabSwitchListener: OnTabSwitchListener? = null

    // 设置标签切换监听器
    fun setTabSwitchListener(listener: OnTabSwitchListener) {
        this.tabSwitchListener = listener
    }

    /**
     * Builds the recommend adapter first, then the banner, latest-update, history and favorite
     * sections, then the filter tabs. getRecommendData runs last, after every adapter it could
     * feed already exists.
     */
    override fun initView() {
        // 初始化推荐列表
        recommendBookAdapter =
            RecommendBookAdapter(displayedRecommendBooks) { book ->
                ComicDetailActivity.start(requireContext(), book)
            }

        binding.rvRemBookList.run {
            // Three columns, so the three recommended items fit in one row.
            layoutManager = GridLayoutManager(context, 3)
            adapter = recommendBookAdapter
            addItemDecoration(RecommendItemDecoration(this@run))
        }

        initBanner()

        // 初始化人气推荐
        initLatestUpdate()

        // 初始化历史记录
        initHistory()

        // 初始化收藏
        initFavorite()
        // 初始化筛选标签
        initFilterTabs()

        // The more button opens the category tab, which is index 1 in MainActivity.
        binding.tvMore1.setOnClickListener {
            switchToClassFragment()
        }

        getRecommendData()
    }

    /**
     * Styles All as selected directly instead of going through selectFilterTab, so the recommend
     * list is not rebuilt at start-up.
     */
    private fun initFilterTabs() {
        // 设置全部标签为选中状态
        currentFilterTab = binding.tvFilterAll
        updateFilterTabState(binding.tvFilterAll, true)

        // 设置点击事件
        binding.tvFilterAll.setOnClickListener {
            selectFilterTab(FilterType.ALL, binding.tvFilterAll)
        }

        binding.tvFilterRecommend.setOnClickListener {
            selectFilterTab(FilterType.RECOMMEND, binding.tvFilterRecommend)
        }

        binding.tvFilterLatest.setOnClickListener {
            selectFilterTab(FilterType.LATEST, binding.tvFilterLatest)
        }

        binding.tvFilterMore.setOnClickListener {
            selectFilterTab(FilterType.MORE, binding.tvFilterMore)
        }
    }

    /**
     * Restores the previously selected tab's style, styles the tapped one, then rebuilds
     * displayedRecommendBooks from recommendBooks. With five books, All shows the first three in
     * their original order, and the other tabs show three random distinct books. With two books
     * every tab shows two, and with none every tab shows an empty grid. Tapping a random tab again
     * reshuffles it.
     */
    private fun selectFilterTab(type: FilterType, tabView: TextView) {
        // 更新之前选中标签的状态
        currentFilterTab?.let {
            updateFilterTabState(it, false)
        }

        // 更新当前选中标签的状态
        currentFilterTab = tabView
        updateFilterTabState(tabView, true)

        // 根据筛选类型更新列表数据
        when (type) {
            FilterType.ALL -> {
                // 显示全部推荐，只取前3个
                displayedRecommendBooks.clear()
                displayedRecommendBooks.addAll(recommendBooks.take(3))
                recommendBookAdapter.updateData(displayedRecommendBooks)
            }
            FilterType.RECOMMEND -> {
                // 显示推荐内容 - 随机获取3个
                val recommendItems = getRandomItems(recommendBooks, 3)
                displayedRecommendBooks.clear()
                displayedRecommendBooks.addAll(recommendItems)
                recommendBookAdapter.updateData(displayedRecommendBooks)
            }
            FilterType.LATEST -> {
                // 显示最新内容 - 随机获取3个
                val latestItems = getRandomLatestItems(recommendBooks, 3)
                displayedRecommendBooks.clear()
                displayedRecommendBooks.addAll(latestItems)
                recommendBookAdapter.updateData(displayedRecommendBooks)
            }
            FilterType.MORE -> {
                // 显示更多内容 - 随机获取3个
                val moreItems = getRandomMoreItems(recommendBooks, 3)
                displayedRecommendBooks.clear()
                displayedRecommendBooks.addAll(moreItems)
                recommendBookAdapter.updateData(displayedRecommendBooks)
            }
        }
    }

    /**
     * Selected tabs get the highlighted background, fixed text colour and bold; others revert to
     * bg_tab_normal, color_33 and normal weight. Typeface.create derives the new style from the
     * tab's current typeface.
     */
    private fun updateFilterTabState(tabView: TextView, isSelected: Boolean) {
        if (isSelected) {
            tabView.setBackgroundResource(R.drawable.bg_tab_rmal)
            tabView.setTextColor(Color.parseColor("#60A5FA"))
            tabView.typeface = android.graphics.Typeface.create(tabView.typeface, android.graphics.Typeface.BOLD)
        } else {
            tabView.setBackgroundResource(R.drawable.bg_tab_normal)
            tabView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_33))
            tabView.typeface = android.graphics.Typeface.create(tabView.typeface, android.graphics.Typeface.NORMAL)
        }
    }

    // 随机获取指定数量的项目
    internal fun <T> getRandomItems(items: List<T>, count: Int): List<T> {
        if (items.isEmpty()) return emptyList()
        return items.shuffled().take(minOf(count, items.size))
    }

    // 随机获取指定数量的项目
    private fun <T> getRandomLatestItems(items: List<T>, count: Int): List<T> {
        if (items.isEmpty()) return emptyList()
        return items.shuffled().take(minOf(count, items.size))
    }

    // 随机获取指定数量的项目
    private fun <T> getRandomMoreItems(items: List<T>, count: Int): List<T> {
        if (items.isEmpty()) return emptyList()
        return items.shuffled().take(minOf(count, items.size))
    }

    /**
     * Sets up the latest-update grid with three columns; a tap logs the book name and opens its
     * detail page. The method ends by starting getLatestUpdateData.
     */
    private fun initLatestUpdate() {
        // 初始化人气推荐
        latestUpdateAdapter =
            RecommendBookAdapter(displayedLatestUpdateBooks) { book ->
                Log.d("HomePageFragment", "点击了人气推荐: ${book.name}")
                ComicDetailActivity.start(requireContext(), book)
            }

        binding.rvLatestUpdateList.run {
            layoutManager = GridLayoutManager(context, 3)
            adapter = latestUpdateAdapter
            addItemDecoration(LatestItemDecoration(this@run))
        }

        getLatestUpdateData()
    }

    // 初始化历史记录
    private fun initHistory() {
        // 创建历史记录适配器
        historyAdapter = HistoryBookAdapter(historyBooks, {
            // 点击历史记录项时跳转到历史记录页面
            HistoryActivity.start(requireContext())
        }, 120f)

        // 设置RecyclerView
        binding.rvHistoryList.run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = historyAdapter
            addItemDecoration(HistoryItemDecoration(this@run))
        }

        // 加载历史记录数据
        loadHistoryData()
    }

    // 初始化收藏记录
    private fun initFavorite() {
        // 创建收藏适配器
        favoriteAdapter = HistoryBookAdapter(favoriteBooks, {
            // 点击收藏项时跳转到收藏页面
            FavoriteActivity.start(requireContext())
        }, 120f)

        // 设置RecyclerView
        binding.rvFavoriteList.run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = favoriteAdapter
            addItemDecoration(FavoriteItemDecoration(this@run))
        }

        // 加载收藏数据
        loadFavoriteData()
    }

    // 加载历史记录数据
    private fun loadHistoryData() {
        try {
            // 从SharedPreferences中读取阅读历史
            val sharedPref = requireContext().getSharedPreferences("reading_history", Context.MODE_PRIVATE)
            val gson = Gson()
            val historyJson = sharedPref.getString("history_list", null)
            val type = object : TypeToken<MutableList<ReadingHistoryItem>>() {}.type
            val historyList = historyJson?.let {
                gson.fromJson<MutableList<ReadingHistoryItem>>(it, type)
            } ?: mutableListOf()

            // 清空现有数据
            historyBooks.clear()

            // 将ReadingHistoryItem转换为BookItemBean并添加到列表中
            val bookItems = historyList.take(4).map { historyItem ->
                BookItemBean(
                    id = historyItem.bookId,
                    name = historyItem.bookName,
                    sourceUrl = historyItem.bookName,
                    description = "",
                    coverUrl = historyItem.coverUrl,
                    genreName = "",
                    inShelf = false,
                    dependencies = emptyList()
                )
            }

            // 添加到历史记录列表
            historyBooks.addAll(bookItems)

            // 通知适配器数据已更新
            historyAdapter.updateData(historyBooks)

            // 如果没有历史记录，显示提示信息
            if (historyBooks.isEmpty()) {
                binding.rvHistoryList.visibility = View.GONE
                binding.tvHistoryEmpty.visibility= View.VISIBLE
            } else {
                binding.rvHistoryList.visibility = View.VISIBLE
                binding.tvHistoryEmpty.visibility= View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 加载收藏数据
    private fun loadFavoriteData() {
        try {
            // 从SharedPreferences中读取收藏
            val sharedPref = requireContext().getSharedPreferences("fav_books", Context.MODE_PRIVATE)
            val gson = Gson()
            val favoriteJson = sharedPref.getString("fav_list", null)
            val type = object : TypeToken<MutableList<BookItemBean>>() {}.type
            val favoriteList = favoriteJson?.let {
                gson.fromJson<MutableList<BookItemBean>>(it, type)
            } ?: mutableListOf()

            // 清空现有数据
            favoriteBooks.clear()

            favoriteBooks.addAll(favoriteList.take(4))

            // 通知适配器数据已更新
            favoriteAdapter.updateData(favoriteBooks)

            // 如果没有收藏，显示提示信息
            if (favoriteBooks.isEmpty()) {
                binding.rvFavoriteList.visibility = View.GONE
                binding.tvFavoriteEmpty.visibility= View.VISIBLE
            } else {
                binding.rvFavoriteList.visibility = View.VISIBLE
                binding.tvFavoriteEmpty.visibility= View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts on the main dispatcher and switches to IO to run fetchRecommendData, passing this
     * fragment.
     */
    private fun getRecommendData(){
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                fetchRecommendData(this@HomePageFragment)
            }
        }
    }

    /**
     * Builds the thumbnail address from seriesId and sets it as coverUrl on every recommended book
     * with that id, refreshing the whole adapter on each match. Because the displayed list holds
     * the same objects, the grid shows the new cover. If no id matches, nothing changes except the
     * first log line.
     */
    fun getRecommendSeriesThumbnail(seriesId: String) {
        val thumbnailUrl =
            "https://api.comics.example/api/v1/series/$seriesId/thumbnail"
        Log.d("HomePageFragment", "设置推荐封面URL: $thumbnailUrl for seriesId: $seriesId")
        recommendBooks.forEach { book ->
            if (book.id == seriesId) {
                book.coverUrl = thumbnailUrl
                Log.d(
                    "HomePageFragment",
                    "已更新推荐书籍 ${book.name} 的封面URL: $thumbnailUrl"
                )
                recommendBookAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Unlike getRecommendData, this launch stays on the main dispatcher and calls
     * fetchRecommendSeriesDetail directly.
     */
    fun getRecommendSeriesDetail(seriesId: String) {
        CoroutineScope(Dispatchers.Main).launch {
            fetchRecommendSeriesDetail(seriesId, this@HomePageFragment)
        }
    }

    /**
     * Creates the banner adapter over bannerBooks, where a tap logs the book and opens its detail
     * page. It then attaches the page callback and starts the banner fetch.
     */
    private fun initBanner() {
        // 初始化Banner
        bannerAdapter = BannerViewPagerAdapter(bannerBooks) { book ->
            Log.d("HomePageFragment", "点击了轮播图: ${book.name}")
            ComicDetailActivity.start(requireContext(), book)
        }

        binding.vpBanner.adapter = bannerAdapter

        // 监听ViewPager2页面切换
        binding.vpBanner.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Registered before getBannerData starts, so the first page selection after data loads
            // updates the dots.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (bannerBooks.isNotEmpty()) {
                    // The modulo maps any page position back to a book; for example, with three
                    // books, position 7 gives index 1.
                    currentBannerIndex = position % bannerBooks.size
                    updateIndicator(currentBannerIndex)
                }
            }
        })

        // 加载轮播数据
        getBannerData()
    }

    /**
     * Runs fetchBannerData on the IO dispatcher, launched from a main-dispatcher coroutine.
     */
    private fun getBannerData() {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                fetchBannerData(this@HomePageFragment)
            }
        }
    }

    /**
     * Banner version of the thumbnail update: sets coverUrl on bannerBooks entries whose id
     * matches and refreshes bannerAdapter.
     */
    fun getSeriesThumbnail(seriesId: String) {
        // 拼接缩略图URL
        val thumbnailUrl =
            "https://api.comics.example/api/v1/series/$seriesId/thumbnail"
        // 存储缩略图URL到BookItemBean中
        Log.d("HomePageFragment", "设置封面URL: $thumbnailUrl for seriesId: $seriesId")
        bannerBooks.forEach { book ->
            if (book.id == seriesId) {
                book.coverUrl = thumbnailUrl
                Log.d("HomePageFragment", "已更新书籍 ${book.name} 的封面URL: $thumbnailUrl")
                bannerAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Launches fetchSeriesDetail for the banner on the main dispatcher.
     */
    fun getSeriesDetail(seriesId: String) {
        CoroutineScope(Dispatchers.Main).launch {
            fetchSeriesDetail(seriesId, this@HomePageFragment)
        }
    }

    /**
     * There are exactly three dots, and dot i is shown only while i < bannerBooks.size. For
     * example, with two books and index 1, dot 0 is dimmed, dot 1 is opaque and dot 2 is gone.
     * With five books and index 4, all three visible dots stay dimmed.
     */
    fun updateIndicator(index: Int) {
        val indicators = listOf(binding.indicator1, binding.indicator2, binding.indicator3)

        for (i in indicators.indices) {
            if (i < bannerBooks.size) {
                val indicator = indicators[i]
                indicator.visibility = View.VISIBLE

                if (i == index) {
                    // 选中状态：不透明
                    indicator.setBackgroundResource(R.drawable.circle_7d_r7)
                    indicator.alpha = 1.0f
                } else {
                    // 未选中状态：白色背景，半透明
                    indicator.setBackgroundResource(R.drawable.circle_white_r7)
                    indicator.alpha = 0.5f
                }
            } else {
                // 如果没有对应的书籍，隐藏相应的点
                indicators[i].visibility = View.GONE
            }
        }
    }

    /**
     * Cancelling the old job first means only one loop advances the pager. After each 3000 ms
     * delay the loop moves one page forward with animation; cancellation during the delay ends the
     * loop.
     */
    fun startBannerAutoScroll() {
        // 取消之前的任务
        bannerJob?.cancel()

        bannerJob = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                delay(3000) // 3秒切换一次
                if (bannerBooks.isNotEmpty()) {
                    // currentItem is read fresh on every tick, so the next step continues from
                    // wherever a manual swipe left the pager.
                    val currentItem = binding.vpBanner.currentItem
                    binding.vpBanner.setCurrentItem(currentItem + 1, true)
                }
            }
        }
    }

    /**
     * Nulling the job makes a later cancel in startBannerAutoScroll a no-op.
     */
    private fun stopBannerAutoScroll() {
        bannerJob?.cancel()
        bannerJob = null
    }

    private fun getLatestUpdateData() {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                fetchLatestUpdateData(this@HomePageFragment)
            }
        }
    }

    /**
     * Replaces latestUpdateBooks with three built-in entries that have empty cover addresses.
     * take(6) on three items keeps all three for display.
     */
    fun loadLocalLatestUpdateData() {
        // 本地数据源
        val localData = listOf(
            BookItemBean(
                id = "local_1",
                name = "日常小确幸",
                sourceUrl = "日常小确幸",
                description = "今天小美又遇到了什么有趣的事情呢?让我们一起来看看吧!",
                coverUrl = "",
                genreName = "最新更新",
                inShelf = true,
                dependencies = emptyList(),
                chapterNum = "第45话更新"
            ),
            BookItemBean(
                id = "local_2",
                name = "午夜惊魂",
                sourceUrl = "午夜惊魂",
                description = "废弃医院的秘密终于要揭晓了,主角们能否安全逃脱?",
                coverUrl = "",
                genreName = "最新更新",
                inShelf = true,
                dependencies = emptyList(),
                chapterNum = "第23话更新"
            ),
            BookItemBean(
                id = "local_3",
                name = "爆笑校园",
                sourceUrl = "爆笑校园",
                description = "新来的转学生竟然有超能力?这下班级要热闹了!",
                coverUrl = "",
                genreName = "最新更新",
                inShelf = true,
                dependencies = emptyList(),
                chapterNum = "第128话更新"
            )
        )

        // 保存原始数据
        latestUpdateBooks.clear()
        latestUpdateBooks.addAll(localData)

        // 更新显示数据
        val displayData = latestUpdateBooks.take(6)
        displayedLatestUpdateBooks.clear()
        displayedLatestUpdateBooks.addAll(displayData)
        latestUpdateAdapter.updateData(displayedLatestUpdateBooks)
    }

    /**
     * Latest-update version of the thumbnail update: matching ids in latestUpdateBooks get the new
     * coverUrl, and the shared objects make the change show in the displayed grid.
     */
    fun getLatestUpdateSeriesThumbnail(seriesId: String) {
        // 拼接缩略图URL
        val thumbnailUrl =
            "https://api.comics.example/api/v1/series/$seriesId/thumbnail"
        // 存储缩略图URL到BookItemBean中
        Log.d("AllFragment", "设置最新更新封面URL: $thumbnailUrl for seriesId: $seriesId")
        latestUpdateBooks.forEach { book ->
            if (book.id == seriesId) {
                book.coverUrl = thumbnailUrl
                Log.d("AllFragment", "已更新最新更新 ${book.name} 的封面URL: $thumbnailUrl")
                latestUpdateAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Launches fetchLatestUpdateSeriesDetail on the main dispatcher with this fragment.
     */
    fun getLatestUpdateSeriesDetail(seriesId: String) {
        CoroutineScope(Dispatchers.Main).launch {
            fetchLatestUpdateSeriesDetail(seriesId, this@HomePageFragment)
        }
    }

    // 切换到ClassFragment
    private fun switchToClassFragment() {
        // 通过MainActivity切换到分类标签页
        MainActivity.switchToTab(1)
    }

    /**
     * Reloads history and favorites each time the fragment resumes, so changes saved to
     * SharedPreferences elsewhere appear. The isInitialized checks skip the reload while the
     * adapters do not exist yet.
     */
    override fun onResume() {
        super.onResume()
        if (this::historyAdapter.isInitialized) {
            loadHistoryData()
        }
        if (this::favoriteAdapter.isInitialized) {
            loadFavoriteData()
        }
    }

    override fun initData() {

    }

    /**
     * The auto-scroll loop reads binding.vpBanner on every tick, so it is cancelled together with
     * the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // 停止轮播
        stopBannerAutoScroll()
    }

    // 筛选类型枚举
    private enum class FilterType {
        ALL,        // 全部
        RECOMMEND,  // 推荐
        LATEST,     // 最新
        MORE        // 更多
    }
}
