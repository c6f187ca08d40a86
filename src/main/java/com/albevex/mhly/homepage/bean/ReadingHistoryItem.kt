package com.albevex.mhly.homepage.bean

/** One read book; lastReadTime is in epoch milliseconds. */
data class ReadingHistoryItem(
    val bookId: String = "",
    val bookName: String = "",
    val coverUrl: String = "",
    val lastReadChapter: String = "",
    val lastReadTime: Long = 0
)
