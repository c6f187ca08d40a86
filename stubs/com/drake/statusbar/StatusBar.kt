// Stand-in for the status-bar helpers of com.drake:statusbar, which no registry here serves:
// only the two calls that the app makes.
package com.drake.statusbar

import android.app.Activity
import android.os.Build
import android.view.View

/** Sets the window's status-bar colour. */
fun Activity.statusBarColor(color: Int) {
    window.statusBarColor = color
}

/** Turns dark status-bar icons on or off. */
fun Activity.darkMode(darkMode: Boolean) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
    val decorView = window.decorView
    val flags = decorView.systemUiVisibility
    decorView.systemUiVisibility = if (darkMode) {
        flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
        flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
