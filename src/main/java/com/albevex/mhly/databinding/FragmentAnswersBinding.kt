/*
 * Looks up each view of the answers screen once, by id, from the root that EngineFragment passes
 * to bind.
 */
package com.albevex.mhly.databinding

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.albevex.mhly.R

/** View binding of fragment_answers, written by hand. */
class FragmentAnswersBinding private constructor(val root: View) {
    /**
     * Every lookup runs at construction. An id missing from the layout makes findViewById give
     * null, and the non-null property type turns that into an exception.
     */
    val tvQuestionIndex: TextView = root.findViewById(R.id.tv_question_index)
    val tvQuestionTotal: TextView = root.findViewById(R.id.tv_question_total)
    val tvQuestionNumber: TextView = root.findViewById(R.id.tv_question_number)
    val progressQuestions: ProgressBar = root.findViewById(R.id.progress_questions)
    val tvQuestionContent: TextView = root.findViewById(R.id.tv_question_content)
    val btnAnswerCorrect: TextView = root.findViewById(R.id.btn_answer_correct)
    val btnAnswerWrong: TextView = root.findViewById(R.id.btn_answer_wrong)
    val layoutTip: View = root.findViewById(R.id.layout_tip)
    val btnPreviousQuestion: View = root.findViewById(R.id.btn_previous_question)
    val btnNextQuestion: View = root.findViewById(R.id.btn_next_question)

    companion object {
        // @JvmStatic puts bind on the class itself, which EngineFragment's getMethod("bind",
        // ...).invoke(null, view) needs.
        @JvmStatic
        fun bind(view: View) = FragmentAnswersBinding(view)
    }
}
