/*
 * Looks up the home page's views once from the root: a banner pager with three indicator views,
 * the filter tabs, and the recommend, latest, history and favourite lists. The history and
 * favourite lists each come with an empty-state text.
 */
package com.albevex.mhly.databinding

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.albevex.mhly.R

/** View binding of fragment_homepage, written by hand. */
class FragmentHomepageBinding private constructor(val root: View) {
    val vpBanner: ViewPager2 = root.findViewById(R.id.vp_banner)
    /**
     * The three indicators match the three series that fetchBannerData requests.
     */
    val indicator1: View = root.findViewById(R.id.indicator1)
    val indicator2: View = root.findViewById(R.id.indicator2)
    val indicator3: View = root.findViewById(R.id.indicator3)
    val tvFilterAll: TextView = root.findViewById(R.id.tv_filter_all)
    val tvFilterRecommend: TextView = root.findViewById(R.id.tv_filter_recommend)
    val tvFilterLatest: TextView = root.findViewById(R.id.tv_filter_latest)
    val tvFilterMore: TextView = root.findViewById(R.id.tv_filter_more)
    val tvMore1: TextView = root.findViewById(R.id.tv_more1)
    val rvRemBookList: RecyclerView = root.findViewById(R.id.rv_rem_book_list)
    val rvLatestUpdateList: RecyclerView = root.findViewById(R.id.rv_latest_update_list)
    val rvHistoryList: RecyclerView = root.findViewById(R.id.rv_history_list)
    val tvHistoryEmpty: TextView = root.findViewById(R.id.tv_history_empty)
    val rvFavoriteList: RecyclerView = root.findViewById(R.id.rv_favorite_list)
    val tvFavoriteEmpty: TextView = root.findViewById(R.id.tv_favorite_empty)

    companion object {
        // bind must be static for EngineFragment's reflection. A missing id fails here with an
        // exception, not later on use.
        @JvmStatic
        fun bind(view: View) = FragmentHomepageBinding(view)
    }
}
