/*
 * Builds MainActivity from the real launch intent and waits until the home fragment's banner,
 * recommend and latest lists are filled and each of their books has a chapter count. It then lays
 * the window out at the configured size, prints the texts on show and draws the window into a PNG.
 */
package com.albevex.mhly

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.albevex.mhly.homepage.HomePageFragment
import com.albevex.mhly.splash.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher does, with Robolectric as the host, against the comics server that
 * the system property comics.api.url names; prints what the home page shows and writes a screenshot
 * to target/home-screen.png. Run by scripts/start-app.sh, not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // tab0 is the tag that selectTab gave the home fragment during setup.
        val home = activity.supportFragmentManager.findFragmentByTag("tab0") as HomePageFragment
        waitUntil {
            // chapterNum comes from fetchDetailInto, so this also waits for the detail responses.
            listOf(home.bannerBooks, home.recommendBooks, home.latestUpdateBooks).all { books ->
                books.isNotEmpty() && books.all { it.chapterNum.isNotEmpty() }
            }
        }
        val decor = activity.window.decorView
        // A fresh exact measure and layout at the decor's current size make the views reflect the
        // loaded data before their texts are read and drawn.
        decor.measure(
            View.MeasureSpec.makeMeasureSpec(decor.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(decor.height, View.MeasureSpec.EXACTLY)
        )
        decor.layout(0, 0, decor.width, decor.height)

        val b = home.binding
        println("banner: " + home.bannerBooks.joinToString(" | ") { it.name } + "  (showing: ${texts(b.vpBanner)})")
        println("recommend: " + texts(b.rvRemBookList))
        println("latest: " + texts(b.rvLatestUpdateList))
        println("history: " + texts(b.rvHistoryList) + texts(b.tvHistoryEmpty))
        println("favourites: " + texts(b.rvFavoriteList) + texts(b.tvFavoriteEmpty))

        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        val file = File("target/home-screen.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
