package com.albevex.mhly.homepage.bean

/** A chapter of a series. */
data class BookBean(val id: String = "", val number: Int = 0)
