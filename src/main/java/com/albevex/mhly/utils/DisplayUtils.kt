/*
 * Converts dp to pixels: 8dp at density 2.0 gives 16px.
 */
package com.albevex.mhly.utils

import android.content.Context

object DisplayUtils {
    fun dp2px(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
