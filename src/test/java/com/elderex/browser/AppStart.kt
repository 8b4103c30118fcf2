package com.elderex.browser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: runs the app under Robolectric (its host here) against the stub server and
 * writes a PNG of each page to target/screen-N.png. Not part of the test run (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Stub.server
        val activity = launchMain()
        listOf(R.id.nav_browser, R.id.nav_bookmarks, R.id.nav_messages, R.id.nav_news).forEachIndexed { i, nav ->
            activity.findViewById<View>(nav).performClick()
            repeat(10 * Integer.getInteger("wait", 3)) {
                idle()
                Thread.sleep(100)
            }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen-$i.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote target/screen-$i.png")
        }
    }
}
