/*
 * The single Glide entry point for covers, so every screen falls back to the same icon.
 */
package com.albevex.mhly.utils

import android.widget.ImageView
import com.albevex.mhly.R
import com.bumptech.glide.Glide

object ImageLoadUtil {
    /** Loads [url] into [imageView], with the app icon while loading and when the load fails. */
    fun showImgWithDefault(imageView: ImageView, url: String) {
        Glide.with(imageView).load(url).placeholder(R.mipmap.ic_app).error(R.mipmap.ic_app).into(imageView)
    }
}
