/*
 * Holds the class grid's RecyclerView, looked up once from the root. bind is static so that
 * EngineFragment's reflective call finds it.
 */
package com.albevex.mhly.databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.albevex.mhly.R

/** View binding of fragment_class, written by hand. */
class FragmentClassBinding private constructor(val root: View) {
    val rvClassList: RecyclerView = root.findViewById(R.id.rv_class_list)

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentClassBinding(view)
    }
}
