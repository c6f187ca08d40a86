package com.albevex.mhly.homepage.bean

import java.io.Serializable

/**
 * A comic series. Every field has a default, so Gson fills what a stored entry lacks with it.
 */
data class BookItemBean(
    val id: String = "",
    val name: String = "",
    val sourceUrl: String = "",
    var description: String = "",
    var coverUrl: String = "",
    var genreName: String = "",
    val inShelf: Boolean = false,
    val dependencies: List<String> = emptyList(),
    var chapterNum: String = "",
    val title: String = "",
    val libraryId: String = ""
) : Serializable
