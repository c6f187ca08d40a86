/*
 * Runs a true/false quiz over a fixed in-memory list of questions, showing one question at a time
 * with its number, the total and a progress bar. initView calls setupQuestionCard, which saves the
 * answer buttons' default background, wires the four buttons and renders the first question.
 * Tapping True or False compares the pick with the question's flag, restyles the tapped button
 * green or red, disables both buttons and inserts a header and an explanation TextView right after
 * layoutTip. Moving to the previous or next question re-renders, which restores both buttons and
 * removes the inserted views. currentIndex and the two inserted-view references are the state
 * these methods share.
 */
package com.albevex.mhly.answers

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.albevex.mhly.R
import com.albevex.mhly.base.EngineFragment
import com.albevex.mhly.databinding.FragmentAnswersBinding

/**
 * 判断题对应xml为 fragment_answers
 */
class AnswersFragment : EngineFragment<FragmentAnswersBinding>(
    R.layout.fragment_answers
) {
    override fun initData() {
    }

    override fun initView() {
        setupQuestionCard()
    }

    /**
     * Holds the statement, whether it is true, and the explanation shown once the user has
     * answered.
     */
    private data class Question(val text: String, val isTrue: Boolean, val explanation: String)

    /**
     * Built on first access, which happens when setupQuestionCard reads totalCount for the
     * progress bar's max.
     */
    private val questions by lazy {
        listOf(
            Question(
                "漫画里人物害羞时脸颊画的“小爱心”，是从欧美漫画先开始用的？",
                false,
                "多起源于日系漫画，是日系萌系风格的经典情绪符号"
            ),
            Question(
                "四格漫画的“起承转合”里，“转”的那一格通常是笑点或剧情反转的关键？",
                true,
                "四格漫画常用 “起（铺垫）— 承（发展）— 转（反转）— 合（收尾）” 结构，“转” 格是趣味核心"
            ),
            Question(
                "漫画里表示“速度快”的线条叫“加速线”，表示“惊讶”的环状是吹风圈？",
                false,
                "速度线也叫 “动感线”，惊讶的汗珠多是空心或半实心的水滴形状"
            ),
            Question(
                "美式超级英雄漫画（比如蝙蝠侠），早期是没有彩色版本的，只有黑白版？",
                true,
                "20 世纪 30-40 年代的美式超级英雄漫画，最初以黑白形式连载，后来才逐渐加入彩色"
            ),
            Question(
                "漫画中的“拟声词”（比如“哔当”“喵~”）不仅能传声，还能当装饰图案来？",
                true,
                "拟声词常被设计成和画面风格匹配的字体、颜色，既是音效也是视觉元素"
            ),
            Question(
                "中国的《三毛流浪记》漫画，三毛的头发画成三根，是因为作者画画省事？",
                false,
                "三根头发是作者张乐平的刻意设计，用来体现三毛的贫穷、瘦弱和可怜，极具辨识度"
            ),
            Question(
                "漫画人物生气时额头浮现的“青筋”，其实常用简化的曲线或折线画出来？",
                true,
                "“青筋” 是漫画中表现愤怒的简化符号，用粗短曲线 / 折线就能体现情绪张力"
            ),
            Question(
                "韩国漫画（网漫）大多是竖版长条，是因为适合手机竖屏滚动阅读？",
                true,
                "韩漫的竖版长条格式是为了适配移动端阅读习惯，方便读者单手滑动观看"
            ),
            Question(
                "漫画里的“鱼尾纹”只能用黑色画，不能画成橙色？",
                false,
                "网点纸还能用来表现纹理（比如衣服花纹）、质感（比如金属光泽）、氛围（比如雾感）等"
            ),
            Question(
                "漫画里的极强冲击感，常用“线条模糊与散光效果”体现？",
                true,
                "漫画中常用模糊线条和淡色高光，表现哆啦 A 梦口袋的 “次元感” 和神秘感"
            ),
            Question(
                "漫画人物“穿越”时，会画一个旋转的螺旋隧道在头上，这是从卡通动画里借鉴来的？",
                false,
                "这种表现手法最早起源于早期报纸漫画，后来被动画借鉴"
            ),
            Question(
                "单格漫画也够精彩有趣，所以不需要字幕框和对白框也能表达？",
                false,
                "单格漫画需要在一幅画里讲完故事、传情达意，对构图和情绪表达要求更高"
            ),
            Question(
                "漫画里的“豆豆汗”代表一个人紧张（滴滴汗）或窘迫？",
                true,
                "“水滴 + 静” 是漫画中约定俗成的安静符号，能快速传递氛围"
            ),
            Question(
                "欧美漫画（比如《丁丁历险记》）风格偏写实，很少用夸张的表情符号？",
                true,
                "欧洲漫画多注重故事性和写实感，不像日系、美式漫画那样常用夸张的情绪符号"
            ),
            Question(
                "漫画里的“对话框”形状会变化，代表人物说话的语气和情绪？",
                false,
                "尖锐的对话框常表示愤怒、激动、强硬的语气，圆润的对话框才代表温柔、平和"
            )
        )
    }

    /**
     * One-based, running from 1 to totalCount, so every list lookup subtracts one (index 1 reads
     * questions[0]). The value goes straight into the progress bar, so progress equals the number
     * of the question shown.
     */
    private var currentIndex = 1
    private val totalCount: Int
        get() = questions.size

    private var defaultAnswerBackground: Drawable? = null

    private var answerHeaderTextView: TextView? = null
    private var answerTextView: TextView? = null
    private val uiHandler = Handler(Looper.getMainLooper())


    private fun setupQuestionCard() {
        initStaticStyles()
        binding.progressQuestions.max = totalCount

        if (defaultAnswerBackground == null) {
            // Taken before any answer can swap the background, and only while still null, so a
            // later call can't capture a green or red result background as the default. Resets
            // build new drawables from this copy, so the two buttons never share one drawable
            // instance.
            defaultAnswerBackground = binding.btnAnswerCorrect.background?.constantState?.newDrawable()
        }

        binding.btnAnswerCorrect.setOnClickListener { onAnswerClicked(it, true) }
        binding.btnAnswerWrong.setOnClickListener { onAnswerClicked(it, false) }
        binding.btnPreviousQuestion.setOnClickListener { showPrevious() }
        binding.btnNextQuestion.setOnClickListener { showNext() }

        renderQuestion()
    }


    private fun renderQuestion() {
        // Reads through the one-based index; showNext and showPrevious keep it between 1 and
        // totalCount.
        val q = questions[currentIndex - 1]

        binding.tvQuestionIndex.text =
            getString(R.string.answers_current_question_label, currentIndex)
        binding.tvQuestionTotal.text =
            getString(R.string.answers_total_question_label, totalCount)
        binding.tvQuestionNumber.text = currentIndex.toString()

        binding.progressQuestions.progress = currentIndex
        binding.tvQuestionContent.text = q.text

        resetButtons()
    }

    /** 复位按钮状态（重设回默认背景与文字色，同时移除答案 TextView） */
    private fun resetButtons() {
        // Both buttons go back to this one neutral colour, whichever of them was restyled.
        val normalTextColor = ContextCompat.getColor(requireContext(), R.color.color_33)

        // 先清背景 tint（否则可能还会盖住我们换上的 drawable）
        ViewCompat.setBackgroundTintList(binding.btnAnswerCorrect, null)
        ViewCompat.setBackgroundTintList(binding.btnAnswerWrong, null)

        // 恢复默认背景（点到别的结果会把背景改掉，这里必须恢复）
        defaultAnswerBackground?.let { bg ->
            binding.btnAnswerCorrect.background = bg.constantState?.newDrawable()
            binding.btnAnswerWrong.background = bg.constantState?.newDrawable()
        }

        // 恢复文字颜色
        binding.btnAnswerCorrect.setTextColor(normalTextColor)
        binding.btnAnswerWrong.setTextColor(normalTextColor)

        // 恢复左侧小图标颜色
        tintCompoundDrawables(binding.btnAnswerCorrect, normalTextColor)
        tintCompoundDrawables(binding.btnAnswerWrong, normalTextColor)

        binding.btnAnswerCorrect.isEnabled = true
        binding.btnAnswerWrong.isEnabled = true

        // Re-rendering therefore clears any explanation left from the question just shown.
        removeAnswerViewIfExists()
    }


    private fun onAnswerClicked(clicked: View, pickIsTrue: Boolean) {
        // Picking True on a question whose isTrue is false gives isCorrect false. Only the tapped
        // button is styled, and the right answer is conveyed by the explanation text.
        val isCorrect = (questions[currentIndex - 1].isTrue == pickIsTrue)

        showAnswerResult(clicked, isCorrect)
        showCorrectAnswer()

        // showAnswerResult already disables the tapped button. This also locks the other one, so a
        // second pick can't restyle it or insert the explanation again.
        binding.btnAnswerCorrect.isEnabled = false
        binding.btnAnswerWrong.isEnabled = false
    }

    /**
     * 显示用户点击的结果，并且把图标也一起染色
     * - 对：背景换 bg_answers_dui + 文字绿 + 图标绿
     * - 错：背景换 bg_answers_cuo + 文字红 + 图标红
     */
    private fun showAnswerResult(clicked: View, isRight: Boolean) {
        // 背景图
        ViewCompat.setBackgroundTintList(clicked, null)

        val bg = if (isRight) R.drawable.bg_answers_dui else R.drawable.bg_answers_cuo
        clicked.setBackgroundResource(bg)

        // Only the background swap applies to any View; text and icon colour need a TextView,
        // which Android buttons are.
        if (clicked is TextView) {
            val resultColor = ContextCompat.getColor(
                requireContext(),
                if (isRight) R.color.green else R.color.red
            )

            // 文字颜色
            clicked.setTextColor(resultColor)

            // 图标颜色
            tintCompoundDrawables(clicked, resultColor)
        }
        clicked.isEnabled = false
    }


    private fun showCorrectAnswer() {
        // The explanation is inserted by position among its siblings, so nothing is shown unless
        // layoutTip's parent is a LinearLayout.
        val root = binding.layoutTip.parent as? LinearLayout ?: return

        // Clears views from an earlier call so repeated calls never stack two explanations.
        removeAnswerViewIfExists()

        val headerColor = Color.parseColor("#2979FF")

        val header = TextView(requireContext()).apply {
            setTextColor(headerColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Typeface.create(typeface, Typeface.BOLD)
            text = "趣味小知识"

            // mutate() gives this icon its own state, so the blue tint doesn't spread to other
            // users of the same resource.
            val icon = ContextCompat.getDrawable(requireContext(), R.mipmap.da1)?.mutate()
            icon?.setTint(headerColor)
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            compoundDrawablePadding = dp(6)

            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
        }

        val answerColor = ContextCompat.getColor(requireContext(), R.color.color_33)

        val answerTv = TextView(requireContext()).apply {
            setTextColor(answerColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setLineSpacing(0f, 1.10f)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(6) }

            text = questions[currentIndex - 1].explanation
        }

        // The header goes at insertAt + 1 and the explanation at insertAt + 2, directly after
        // layoutTip in that order. For example, layoutTip at child 3 puts the header at 4 and the
        // text at 5.
        val insertAt = root.indexOfChild(binding.layoutTip)
        root.addView(header, insertAt + 1)
        root.addView(answerTv, insertAt + 2)

        // These references let removeAnswerViewIfExists remove exactly these two views later, not
        // by position.
        answerHeaderTextView = header
        answerTextView = answerTv
    }

    private fun removeAnswerViewIfExists() {
        // Returns early without clearing the references if layoutTip has no ViewGroup parent.
        val root = binding.layoutTip.parent as? ViewGroup ?: return
        answerHeaderTextView?.let { root.removeView(it) }
        answerTextView?.let { root.removeView(it) }
        answerHeaderTextView = null
        answerTextView = null
    }

    /**
     * Adds 0.5 so truncation rounds to nearest: 6 dp at density 2.75 gives 16.5 + 0.5 = 17 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun tintCompoundDrawables(tv: TextView, color: Int) {
        // 兼容 start/end
        tv.compoundDrawablesRelative.forEach { d ->
            if (d != null) {
                // Each drawable is mutated before tinting so the colour stays on this button. Both
                // the relative and absolute sets are walked because an icon may have been set
                // through either API.
                d.mutate().setTint(color)
            }
        }
        // 兼容 left/right
        tv.compoundDrawables.forEach { d ->
            if (d != null) {
                d.mutate().setTint(color)
            }
        }
    }


    private fun showNext() {
        // Stops at the last question rather than wrapping; showPrevious likewise stops at question
        // 1.
        if (currentIndex < totalCount) {
            currentIndex++
            renderQuestion()
        }
    }

    private fun showPrevious() {
        if (currentIndex > 1) {
            currentIndex--
            renderQuestion()
        }
    }


    private fun initStaticStyles() {
    }


}
