/*
 * Checks that each bottom navigation button moves the ViewPager2 to its page (bookmarks 1,
 * messages 2, news 3, browser 0) and that back is first used for WebView history.
 */
package com.elderex.browser

import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun buttonsSwitchPagesAndBackGoesBackInBrowser() {
        val activity = launchMain()
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        listOf(R.id.nav_bookmarks to 1, R.id.nav_messages to 2, R.id.nav_news to 3, R.id.nav_browser to 0).forEach { (id, page) ->
            activity.findViewById<View>(id).performClick()
            assertEquals(page, pager.currentItem)
        }
        val webView = activity.findViewById<FrameLayout>(R.id.webview_container).getChildAt(0) as WebView
        shadowOf(webView).pushEntryToHistory("https://a.example/")
        shadowOf(webView).pushEntryToHistory("https://b.example/")
        // With two history entries, back goes back inside the WebView rather than leaving the app.
        activity.onBackPressed()
        assertEquals("https://a.example/", webView.url)
        // With no history left, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
