/*
 * After the view is created, finds the binding class from the subclass's type argument, calls that
 * class's static bind(View) by reflection, then runs initView and initData in that order, so both
 * may use binding.
 */
package com.albevex.mhly.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import java.lang.reflect.ParameterizedType

/**
 * A fragment of [layoutId] whose binding B is created from the inflated view by B's static
 * bind(View), before initView and initData run.
 */
abstract class EngineFragment<B : Any>(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    lateinit var binding: B

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This needs a direct subclass with a concrete B, because a deeper subclass has no
        // ParameterizedType superclass and the cast throws.
        val bindingClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        @Suppress("UNCHECKED_CAST")
        binding = bindingClass.getMethod("bind", View::class.java).invoke(null, view) as B
        initView()
        initData()
    }

    abstract fun initView()

    abstract fun initData()
}
