/*
 * Hosts the three tab fragments in fl_container. Each fragment is added the first time its tab is
 * chosen, and the others are hidden, so each keeps its view and state while hidden. A companion
 * reference to the live activity lets other code call switchToTab without holding the activity.
 */
package com.albevex.mhly.splash

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.albevex.mhly.R
import com.albevex.mhly.answers.AnswersFragment
import com.albevex.mhly.classify.ClassFragment
import com.albevex.mhly.homepage.HomePageFragment

/**
 * The launcher: 首页, 分类 and 答题 tabs, each fragment created once and then shown or hidden.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var fragments: List<Fragment>
    private lateinit var tabs: List<TextView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // After a re-creation the fragment manager already holds the tabs' fragments.
        val fm = supportFragmentManager
        // Fragments that were never added are new objects here. selectTab adds them under the tags
        // tab0 to tab2, which these lookups then find.
        fragments = listOf(
            fm.findFragmentByTag("tab0") ?: HomePageFragment(),
            fm.findFragmentByTag("tab1") ?: ClassFragment(),
            fm.findFragmentByTag("tab2") ?: AnswersFragment()
        )
        tabs = listOf(
            findViewById(R.id.tv_tab_home),
            findViewById(R.id.tv_tab_class),
            findViewById(R.id.tv_tab_answers)
        )
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { selectTab(i) } }
        current = this
        selectTab(0)
    }

    fun selectTab(position: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEachIndexed { i, fragment ->
            if (i == position) {
                // A fragment that is already added is only shown, because adding it a second time
                // throws.
                if (fragment.isAdded) transaction.show(fragment) else transaction.add(R.id.fl_container, fragment, "tab$i")
            } else if (fragment.isAdded) {
                transaction.hide(fragment)
            }
        }
        // commit runs later on the main thread, so the fragment's view exists only after the
        // manager executes it.
        transaction.commit()
        tabs.forEachIndexed { i, tab ->
            tab.setTextColor(ContextCompat.getColor(this, if (i == position) R.color.orange else R.color.gray_600))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check leaves a newer MainActivity registered if it was created before this
        // one is destroyed.
        if (current === this) current = null
    }

    companion object {
        /** The MainActivity that is created and not yet destroyed. */
        private var current: MainActivity? = null

        /**
         * This does nothing when no MainActivity is alive.
         */
        fun switchToTab(position: Int) {
            current?.selectTab(position)
        }
    }
}
