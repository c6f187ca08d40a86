/*
 * Shows the user's reading history, read from a JSON string stored in SharedPreferences, as a list
 * split into sections for today, yesterday and the rest of the past seven days. onCreate wires the
 * views and adapter and then calls loadHistoryData, which parses the stored list, sorts it newest
 * first and hands it to the adapter's updateData. The adapter regroups the records and flattens
 * each group into one header row followed by that group's item rows. getItemViewType,
 * onBindViewHolder and getItemCount all walk groupedData the same way, so they must stay in step.
 * Tapping a row opens the comic detail screen, and the clear button erases both the stored key and
 * the in-memory list.
 */
package com.albevex.mhly.homepage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.albevex.mhly.homepage.bean.ReadingHistoryItem
import com.albevex.mhly.utils.DisplayUtils
import com.albevex.mhly.utils.ImageLoadUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 历史记录页面，展示用户的阅读历史
 */
class HistoryActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: HistoryListAdapter
    /**
     * The adapter is given this same list instance, so clearing or filling it here changes the
     * adapter's source too, but the displayed groups change only when updateData regroups.
     */
    private val historyList = mutableListOf<ReadingHistoryItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        // 设置状态栏颜色
        statusBarColor(ContextCompat.getColor(this, R.color.white))
        darkMode(true)

        // 初始化返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // 初始化清空按钮
        findViewById<TextView>(R.id.tv_clear_history).setOnClickListener {
            clearHistory()
        }

        // 初始化RecyclerView
        recyclerView = findViewById(R.id.rv_history_list)
        // The adapter calls this lambda with the tapped record; the record carries only id, name
        // and cover, so the remaining BookItemBean arguments get empty strings, false and an empty
        // list.
        adapter = HistoryListAdapter(historyList) { historyItem ->
            // 点击历史记录项，跳转到漫画详情页面
            val bookItemBean = BookItemBean(
                historyItem.bookId,
                historyItem.bookName,
                historyItem.bookName,  // 使用漫画名称作为描述
                "",
                historyItem.coverUrl,
                "",
                false,
                emptyList()
            )
            ComicDetailActivity.start(this, bookItemBean)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // 加载历史数据
        loadHistoryData()
    }

    /**
     * 加载历史数据
     */
    private fun loadHistoryData() {
        try {
            val sharedPreferences = getSharedPreferences("reading_history", MODE_PRIVATE)
            val gson = Gson()
            // This is null when nothing has been saved yet or after clearHistory has removed the
            // key.
            val historyJson = sharedPreferences.getString("history_list", null)
            
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds ReadingHistoryItem objects rather than plain maps.
            val type = object : TypeToken<List<ReadingHistoryItem>>() {}.type
            val history = if (historyJson != null) {
                gson.fromJson<List<ReadingHistoryItem>>(historyJson, type)
            } else {
                mutableListOf()
            }
            
            historyList.clear()
            // Newest first; groupHistoryData keeps this order within each section because it scans
            // the list in sequence.
            historyList.addAll(history.sortedByDescending { it.lastReadTime })
            adapter.updateData(historyList)
        } catch (e: Exception) {
            // On any parse or read failure the error is printed and the list keeps whatever it
            // held before.
            e.printStackTrace()
        }
    }

    /**
     * 清空历史记录
     */
    private fun clearHistory() {
        try {
            val sharedPreferences = getSharedPreferences("reading_history", MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            // In SharedPreferences, putting null removes the key; apply writes to disk in the
            // background.
            editor.putString("history_list", null).apply()
            
            historyList.clear()
            adapter.updateData(historyList)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 历史列表适配器
     */
    class HistoryListAdapter(
        private var historyList: MutableList<ReadingHistoryItem>,
        private val onItemClickListener: (ReadingHistoryItem) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * View types that tell header rows apart from record rows in the flattened list.
         */
        companion object {
            private const val TYPE_HEADER = 0
            private const val TYPE_ITEM = 1
        }

        /**
         * One section of the list; colorResId also serves as the key the view holders use to
         * choose backgrounds and text colour.
         */
        data class HistoryGroupItem(
            val title: String,
            val icon: String,
            val items: List<ReadingHistoryItem>,
            val colorResId: Int
        )

        /**
         * Built from historyList by groupHistoryData and not meant to be edited directly; every
         * position lookup walks it.
         */
        private val groupedData = mutableListOf<HistoryGroupItem>()

        init {
            /**
             * At construction the activity passes an empty list, so this starts with no groups.
             */
            groupHistoryData()
        }

        /**
         * notifyDataSetChanged is used because regrouping can move every header and row.
         */
        fun updateData(newHistoryList: MutableList<ReadingHistoryItem>) {
            historyList = newHistoryList
            groupHistoryData()
            notifyDataSetChanged()
        }

        /**
         * 将历史数据按时间分组
         */
        private fun groupHistoryData() {
            groupedData.clear()

            val calendar = Calendar.getInstance()
            // Clones the current time and zeroes the hour, minute, second and millisecond fields,
            // giving local midnight at the start of today.
            val todayStart = calendar.clone() as Calendar
            todayStart.set(Calendar.HOUR_OF_DAY, 0)
            todayStart.set(Calendar.MINUTE, 0)
            todayStart.set(Calendar.SECOND, 0)
            todayStart.set(Calendar.MILLISECOND, 0)

            val yesterdayStart = todayStart.clone() as Calendar
            yesterdayStart.add(Calendar.DAY_OF_YEAR, -1)

            val weekStart = todayStart.clone() as Calendar
            // The week boundary is midnight seven days before today, a rolling window rather than
            // a calendar week.
            weekStart.add(Calendar.DAY_OF_YEAR, -7)

            val todayItems = mutableListOf<ReadingHistoryItem>()
            val yesterdayItems = mutableListOf<ReadingHistoryItem>()
            val weekItems = mutableListOf<ReadingHistoryItem>()

            for (item in historyList) {
                val itemCalendar = Calendar.getInstance()
                itemCalendar.timeInMillis = item.lastReadTime

                // Checks go from newest to oldest, so each record lands in the first group whose
                // start it reaches. For example, at 15:00 a record from 09:00 today goes to today,
                // one from 23:59 yesterday goes to yesterday, one from three days ago goes to the
                // week group, and one from eight days ago matches no branch and is not shown.
                when {
                    // after() is strict, so the equality test makes a read at exactly midnight
                    // count as today; the week check has no such test, so a read exactly at
                    // weekStart is left out.
                    itemCalendar.after(todayStart) || itemCalendar.timeInMillis == todayStart.timeInMillis -> {
                        todayItems.add(item)
                    }
                    itemCalendar.after(yesterdayStart) || itemCalendar.timeInMillis == yesterdayStart.timeInMillis -> {
                        yesterdayItems.add(item)
                    }
                    itemCalendar.after(weekStart) -> {
                        weekItems.add(item)
                    }
                }
            }

            // Empty sections get no header, and sections are added in the order today, yesterday,
            // week.
            if (todayItems.isNotEmpty()) {
                groupedData.add(HistoryGroupItem("今天", "今", todayItems, R.color.orange))
            }
            if (yesterdayItems.isNotEmpty()) {
                groupedData.add(HistoryGroupItem("昨天", "昨", yesterdayItems, R.color.teal_700))
            }
            if (weekItems.isNotEmpty()) {
                groupedData.add(HistoryGroupItem("本周", "本", weekItems, R.color.gray_600))
            }
        }

        /**
         * Position 0 is the first header, the next positions are its items, and then the next
         * header follows. With groups of 2 and 1 items: 0 is a header, 1 and 2 are items, 3 is a
         * header and 4 is an item.
         */
        override fun getItemViewType(position: Int): Int {
            var currentPos = 0
            for (group in groupedData) {
                if (currentPos == position) {
                    return TYPE_HEADER
                }
                currentPos++
                for (item in group.items) {
                    if (currentPos == position) {
                        return TYPE_ITEM
                    }
                    currentPos++
                }
            }
            // Positions past the end fall back to the item type.
            return TYPE_ITEM
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_HEADER -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_history_header, parent, false)
                    HeaderViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_history, parent, false)
                    ItemViewHolder(view)
                }
            }
        }

        /**
         * Repeats the walk in getItemViewType, so each cast matches the holder type created for
         * that position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            var currentPos = 0
            for (group in groupedData) {
                if (currentPos == position) {
                    (holder as HeaderViewHolder).bind(group)
                    return
                }
                currentPos++
                for (item in group.items) {
                    if (currentPos == position) {
                        (holder as ItemViewHolder).bind(item, group.colorResId)
                        // The listener is set again on every bind because holders are reused; the
                        // lambda captures the record for this position.
                        holder.itemView.setOnClickListener {
                            onItemClickListener(item)
                        }
                        return
                    }
                    currentPos++
                }
            }
        }

        override fun getItemCount(): Int {
            // One header per group plus its rows; for groups of 2 and 1 items that is 3 + 2 = 5.
            return groupedData.sumOf { 1 + it.items.size }
        }

        /**
         * 根据位置获取历史记录项
         */
        private fun getHistoryItemAt(position: Int): ReadingHistoryItem? {
            // The counter moves past each header before checking items, so header positions and
            // out-of-range positions return null.
            var currentPos = 0
            for (group in groupedData) {
                currentPos++
                for (item in group.items) {
                    if (currentPos == position) {
                        return item
                    }
                    currentPos++
                }
            }
            return null
        }

        class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvTitle: TextView = itemView.findViewById(R.id.tv_header_title)
            private val tvIcon: TextView = itemView.findViewById(R.id.tv_header_icon)

            fun bind(group: HistoryGroupItem) {
                tvTitle.text = group.title
                tvIcon.text = group.icon

                // Any colour other than orange or teal_700 gets the gray background.
                val bgRes = when (group.colorResId) {
                    R.color.orange -> R.drawable.bg_history_header_orange
                    R.color.teal_700 -> R.drawable.bg_history_header_teal
                    else -> R.drawable.bg_history_header_gray
                }
                tvIcon.setBackgroundResource(bgRes)
            }
        }

        class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivCover: ImageView = itemView.findViewById(R.id.iv_book_cover)
            private val tvTitle: TextView = itemView.findViewById(R.id.tv_book_title)
            private val tvChapter: TextView = itemView.findViewById(R.id.tv_chapter)
            private val tvTime: TextView = itemView.findViewById(R.id.tv_time)

            fun bind(item: ReadingHistoryItem, colorResId: Int) {
                tvTitle.text = item.bookName
                
                // GONE hides the chapter line and frees its space when no chapter is stored.
                val chapter = item.lastReadChapter
                if (chapter.isNotEmpty()) {
                    tvChapter.text = chapter
                    tvChapter.visibility = View.VISIBLE
                } else {
                    tvChapter.visibility = View.GONE
                }
                
                tvTime.text = formatTime(item.lastReadTime)

                val bgRes: Int
                val timeColor: Int

                // The same colour-to-drawable mapping as the header, so a row matches its
                // section's colours.
                when (colorResId) {
                    R.color.orange -> {
                        bgRes = R.drawable.bg_history_time_orange
                        timeColor = ContextCompat.getColor(itemView.context, R.color.orange)
                    }
                    R.color.teal_700 -> {
                        bgRes = R.drawable.bg_history_time_teal
                        timeColor = ContextCompat.getColor(itemView.context, R.color.teal_700)
                    }
                    else -> {
                        bgRes = R.drawable.bg_history_time_gray
                        timeColor = ContextCompat.getColor(itemView.context, R.color.gray_600)
                    }
                }

                tvTime.setBackgroundResource(bgRes)
                tvTime.setTextColor(timeColor)

                // The clock icon is tinted with the section colour and placed at the start of the
                // time text.
                val icon = ContextCompat.getDrawable(itemView.context, R.drawable.ic_clock)
                icon?.setTint(timeColor)
                tvTime.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                // Converts 6 dp to pixels for the gap between the icon and the text.
                tvTime.compoundDrawablePadding = DisplayUtils.dp2px(itemView.context, 6f).toInt()

                // If the record has no cover URL, the app icon is shown.
                if (item.coverUrl.isNotEmpty()) {
                    ImageLoadUtil.showImgWithDefault(ivCover, item.coverUrl)
                } else {
                    ivCover.setImageResource(R.mipmap.ic_app)
                }
            }

            /**
             * Builds a relative label from the milliseconds elapsed since the read, using a
             * freshly computed midnight for today and for yesterday.
             */
            private fun formatTime(timeMillis: Long): String {
                val now = System.currentTimeMillis()
                val diff = now - timeMillis
                
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = timeMillis
                
                val todayStart = Calendar.getInstance()
                todayStart.set(Calendar.HOUR_OF_DAY, 0)
                todayStart.set(Calendar.MINUTE, 0)
                todayStart.set(Calendar.SECOND, 0)
                todayStart.set(Calendar.MILLISECOND, 0)
                
                val yesterdayStart = todayStart.clone() as Calendar
                yesterdayStart.add(Calendar.DAY_OF_YEAR, -1)

                return when {
                    calendar.after(todayStart) || calendar.timeInMillis == todayStart.timeInMillis -> {
                        // Both values are whole-number divisions of the Long difference. For a
                        // read 2 h 30 min ago, diff is 9,000,000 ms and hours is 2, giving "2小时前";
                        // for a read 45 s ago, both values are 0, giving "刚刚".
                        val hours = (diff / (1000 * 60 * 60)).toInt()
                        val minutes = (diff / (1000 * 60)).toInt()
                        when {
                            hours > 0 -> "${hours}小时前"
                            minutes > 0 -> "${minutes}分钟前"
                            else -> "刚刚"
                        }
                    }
                    calendar.after(yesterdayStart) || calendar.timeInMillis == yesterdayStart.timeInMillis -> {
                        // Reads from yesterday show the clock time instead of an elapsed count.
                        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                        "昨天 ${sdf.format(calendar.time)}"
                    }
                    else -> {
                        // Whole elapsed days, rounded down; 86,400,000 ms per day fits in an Int,
                        // and the division is done in Long. A read 2 days 20 hours ago shows
                        // "2天前".
                        val days = (diff / (1000 * 60 * 60 * 24)).toInt()
                        "${days}天前"
                    }
                }
            }
        }
    }

    companion object {
        /**
         * 启动历史记录页面
         */
        fun start(context: Context) {
            // Builds an explicit intent for this screen and sends no extras, since the screen
            // reads its own data from SharedPreferences.
            val intent = Intent(context, HistoryActivity::class.java)
            context.startActivity(intent)
        }
    }
}
