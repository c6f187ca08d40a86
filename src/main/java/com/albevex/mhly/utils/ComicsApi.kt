/*
 * A blocking HttpURLConnection client: get returns a body or null, and getPage parses a
 * {"content":[...]} page on top of it. Network and JSON failures become null, not exceptions.
 */
package com.albevex.mhly.utils

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Every request of the app to the comics server goes through here. */
object ComicsApi {
    /** The server's address, read at each request: the system property comics.api.url. */
    val baseUrl: String
        get() = System.getProperty("comics.api.url", "https://api.comics.example")

    /**
     * GETs [path] from the server on the calling thread, so callers run it off the main thread.
     * Returns the body, or null when the server can't be reached or answers an error.
     */
    fun get(path: String): String? = try {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 10000
        try {
            // Any status other than 200, including other 2xx codes, gives null.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
        } finally {
            // disconnect runs after the body is read and also when reading throws.
            connection.disconnect()
        }
    } catch (e: IOException) {
        Log.w("ComicsApi", "GET $path failed: $e")
        null
    }

    /**
     * GETs a page ({"content":[...]}) from [path] and maps each of its items. Returns null when the
     * server can't be reached, answers an error or sends something else.
     */
    fun <T> getPage(path: String, item: (JSONObject) -> T): List<T>? {
        val body = get(path) ?: return null
        return try {
            val content = JSONObject(body).getJSONArray("content")
            (0 until content.length()).map { item(content.getJSONObject(it)) }
        } catch (e: JSONException) {
            null
        }
    }
}
