package com.albevex.mhly

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.albevex.mhly.answers.AnswersFragment
import com.albevex.mhly.classify.ClassFragment
import com.albevex.mhly.homepage.ComicDetailActivity
import com.albevex.mhly.homepage.HomePageFragment
import com.albevex.mhly.homepage.bean.BookItemBean
import com.albevex.mhly.splash.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        System.clearProperty("comics.api.url")
    }

    private fun tab(position: Int) = activity.supportFragmentManager.findFragmentByTag("tab$position")

    private fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        waitUntil { true }
    }

    @Test
    fun tabsShowTheirFragmentsAndTheCategoryTabListsTheServersSeries() {
        TestServer(mapOf("/api/v1/series?page=0&size=100" to page(series("s1", "星河"), series("s2", "山海")))).use {
            controller.setup()
            assertTrue(tab(0) is HomePageFragment && tab(0)!!.isVisible)
            assertEquals(ContextCompat.getColor(activity, R.color.orange), activity.findViewById<TextView>(R.id.tv_tab_home).currentTextColor)

            tap(R.id.tv_tab_answers)
            assertTrue(tab(2) is AnswersFragment && tab(2)!!.isVisible)
            assertFalse(tab(0)!!.isVisible)

            tap(R.id.tv_tab_home)
            (tab(0) as HomePageFragment).binding.tvMore1.performClick()
            waitUntil { tab(1)?.isVisible == true }
            val classFragment = tab(1) as ClassFragment
            assertFalse(tab(0)!!.isVisible || tab(2)!!.isVisible)

            val list = classFragment.binding.rvClassList
            waitUntil { list.adapter!!.itemCount == 2 }
            assertEquals(listOf("星河", "山海"), list.rowTexts().map { it[0] })
            list.getChildAt(1).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(ComicDetailActivity::class.java.name, started.component!!.className)
            assertEquals("s2", (started.getSerializableExtra("book") as BookItemBean).id)

            tap(R.id.tv_tab_class)
            assertSame(classFragment, tab(1))
        }
    }

    @Test
    fun theQuizMarksAnswersShowsTheTipAndStaysWithinItsQuestions() {
        serverDown()
        controller.setup()
        tap(R.id.tv_tab_answers)
        val b = (tab(2) as AnswersFragment).binding
        val tipParent = b.layoutTip.parent as LinearLayout
        val afterTip = { tipParent.getChildAt(tipParent.indexOfChild(b.layoutTip) + 1) }
        assertEquals(listOf("第1题", "共15题", "1"), listOf(b.tvQuestionIndex.text, b.tvQuestionTotal.text, b.tvQuestionNumber.text).map { it.toString() })
        assertEquals(1, b.progressQuestions.progress)

        b.btnPreviousQuestion.performClick()
        assertEquals("1", b.tvQuestionNumber.text)

        // Question 1 is false: "错" is the right pick.
        b.btnAnswerWrong.performClick()
        assertEquals(R.drawable.bg_answers_dui, shadowOf(b.btnAnswerWrong.background).createdFromResId)
        assertEquals(ContextCompat.getColor(activity, R.color.green), b.btnAnswerWrong.currentTextColor)
        assertEquals("趣味小知识", (afterTip() as TextView).text)
        assertFalse(b.btnAnswerCorrect.isEnabled || b.btnAnswerWrong.isEnabled)

        b.btnNextQuestion.performClick()
        assertEquals("2", b.tvQuestionNumber.text)
        assertEquals(2, b.progressQuestions.progress)
        assertTrue(b.btnAnswerCorrect.isEnabled && b.btnAnswerWrong.isEnabled)
        assertFalse(afterTip() is TextView)

        // Question 2 is true: "错" is wrong.
        b.btnAnswerWrong.performClick()
        assertEquals(R.drawable.bg_answers_cuo, shadowOf(b.btnAnswerWrong.background).createdFromResId)
        assertEquals(ContextCompat.getColor(activity, R.color.red), b.btnAnswerWrong.currentTextColor)

        repeat(20) { b.btnNextQuestion.performClick() }
        assertEquals("第15题", b.tvQuestionIndex.text)
        assertEquals(15, b.progressQuestions.progress)
    }
}
