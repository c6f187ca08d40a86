package com.albevex.mhly

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket

/** A comics server on 127.0.0.1 answering paths (with their query, or without) from [routes]. */
class TestServer(private val routes: Map<String, String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val uri = exchange.requestURI
            val body = routes["${uri.path}?${uri.query}"] ?: routes[uri.path]
            val bytes = (body ?: "{}").toByteArray()
            exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        System.setProperty("comics.api.url", "http://127.0.0.1:${server.address.port}")
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("comics.api.url")
    }
}

/** Points the app at a local port that nothing listens on. */
fun serverDown() {
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("comics.api.url", "http://127.0.0.1:$port")
}

fun series(id: String, name: String, booksCount: Int = 3, genre: String = "冒险") =
    """{"id":"$id","libraryId":"lib","name":"$name","booksCount":$booksCount,"lastModified":"2026-12-01",
       "metadata":{"title":"$name","summary":"$name 的简介","genres":["$genre"]}}"""

fun page(vararg items: String) = """{"content":[${items.joinToString(",")}],"number":0,"size":20,"totalElements":${items.size}}"""

/** Runs the main looper, with short sleeps for background work, until [condition] holds. */
fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met in time")
}

/** The texts of every visible TextView under [view], in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Measures and lays out the list 1080 px wide and as tall as it wants, so its rows are bound. */
fun RecyclerView.laidOut(): RecyclerView = apply {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
    layout(0, 0, 1080, measuredHeight)
}

/** The texts of each row of the laid-out list. */
fun RecyclerView.rowTexts(): List<List<String>> = laidOut().let { (0 until childCount).map { texts(getChildAt(it)) } }
