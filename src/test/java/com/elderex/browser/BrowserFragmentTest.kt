/*
 * Robolectric tests for the browser page. setUp launches the main activity and takes its
 * BrowserFragment, and each test drives the URL bar, tab strip, toolbar buttons or the selected
 * WebView's shadowed clients directly. currentWebView picks the single visible WebView in the
 * container, so every check follows whichever tab is selected. request builds a fixed main-frame
 * GET so the WebViewClient callbacks can be called without a real load.
 */
package com.elderex.browser

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.*
import android.widget.*
import androidx.viewpager2.widget.ViewPager2
import com.elderex.browser.database.AppDatabase
import com.elderex.browser.database.BookmarkBackup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

class BrowserFragmentTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var fragment: BrowserFragment
    /**
     * Getters look the views up on every access, so they still point at current views after the
     * fragment's view is recreated.
     */
    private val urlBar get() = fragment.find<EditText>(R.id.url_input)
    private val tabs get() = fragment.find<LinearLayout>(R.id.tab_container)
    private fun currentWebView() = fragment.find<FrameLayout>(R.id.webview_container).let { container ->
        (0 until container.childCount).map { container.getChildAt(it) as WebView }.single { it.visibility == View.VISIBLE }
    }
    private fun button(id: Int) = fragment.find<View>(id)
    private fun currentClient() = shadowOf(currentWebView()).webViewClient
    /**
     * Types the text and fires the IME GO action as the keyboard would, then idles so the load
     * runs.
     */
    private fun go(text: String) {
        urlBar.setText(text)
        urlBar.onEditorAction(EditorInfo.IME_ACTION_GO)
        idle()
    }
    /**
     * With id 0 returns the tab view itself; otherwise the child with that id inside the tab at
     * that index.
     */
    private fun tab(index: Int, id: Int = 0) = tabs.getChildAt(index).let { if (id == 0) it else it.findViewById<View>(id) }
    private fun title(index: Int) = (tab(index, R.id.tab_title) as TextView).text.toString()
    /**
     * Only the URL varies; frame, redirect, gesture, method and headers are fixed answers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Also called a second time by starAddsAndRemovesBookmark after closeApp to start the app
     * afresh.
     */
    @Before fun setUp() {
        activity = launchMain()
        fragment = activity.page()
    }

    @Test fun urlBarLoadsAddressesAndSearches() {
        val search = "https://lite.duckduckgo.com/lite/?q="
        listOf("https://a.example/p" to "https://a.example/p", " b.example/x " to "http://b.example/x",
            "//c.example" to "http://c.example", "cats & dogs" to search + "cats+%26+dogs", "see a.b" to search + "see+a.b").forEach { (typed, loaded) ->
            go(typed)
            assertEquals(loaded, currentWebView().url)
            assertEquals(loaded, urlBar.text.toString())
        }
        // Blank input loads nothing, so the last loaded URL is still the previous search.
        go(" ")
        assertEquals(search + "see+a.b", shadowOf(currentWebView()).lastLoadedUrl)
    }

    @Test fun tabsOpenSwitchCloseAndFollowTitles() {
        go("https://a.example/")
        val firstWebView = currentWebView()
        button(R.id.btn_new_tab).performClick()
        // A new tab is selected at once and starts with an empty URL bar.
        val secondWebView = currentWebView()
        assertEquals(2, tabs.childCount)
        assertTrue(tab(1).isSelected)
        assertEquals("", urlBar.text.toString())
        shadowOf(secondWebView).webChromeClient.onReceivedTitle(secondWebView, "Bee".repeat(6))
        // The 18-character title is cut to its first 15 characters with no ellipsis.
        assertEquals("BeeBeeBeeBeeBee", title(1))
        tab(0).performClick()
        assertSame(firstWebView, currentWebView())
        assertTrue(tab(0).isSelected)
        assertFalse(tab(1).isSelected)
        // Switching back restores the first tab's WebView and puts its URL back into the bar.
        assertEquals("https://a.example/", urlBar.text.toString())
        button(R.id.btn_new_tab).performClick()
        tab(2, R.id.btn_close_tab).performClick() // last closed: its left neighbour
        assertSame(secondWebView, currentWebView())
        // Closing a tab that is not selected leaves the current one selected.
        tab(0, R.id.btn_close_tab).performClick()
        assertSame(secondWebView, currentWebView())
        assertEquals(1, tabs.childCount)
        // A closed tab's WebView is destroyed, not just hidden.
        assertTrue(shadowOf(firstWebView).wasDestroyCalled())
        go("https://b.example/")
        // Closing the only tab does not remove it: its WebView goes to about:blank, the bar
        // empties and the title resets to the new-tab label.
        tab(0, R.id.btn_close_tab).performClick()
        assertSame(secondWebView, currentWebView())
        assertEquals("about:blank", secondWebView.url)
        assertEquals("", urlBar.text.toString())
        assertEquals("新标签页", title(0))
    }

    @Test fun recreatedViewStartsWithATabThatLoads() {
        val manager = activity.supportFragmentManager
        manager.beginTransaction().detach(fragment).commitNow()
        // After detach and attach the fragment builds a new tab in the new view, and go() must
        // load into it.
        manager.beginTransaction().attach(fragment).commitNow()
        go("https://a.example/")
        assertEquals("https://a.example/", currentWebView().url)
    }

    @Test fun backForwardRefreshFollowHistory() {
        val webView = currentWebView()
        val shadow = shadowOf(webView)
        val back = button(R.id.btn_back)
        val forward = button(R.id.btn_forward)
        // Both history buttons start disabled on a WebView with no history.
        assertFalse(back.isEnabled || forward.isEnabled)
        shadow.pushEntryToHistory("https://a.example/")
        shadow.pushEntryToHistory("https://b.example/")
        // With two history entries the buttons are re-evaluated through the client's
        // onPageFinished: back enabled, forward not.
        shadow.webViewClient.onPageFinished(webView, "https://b.example/")
        assertTrue(back.isEnabled)
        assertFalse(forward.isEnabled)
        back.performClick()
        assertEquals(1, shadow.goBackInvocations)
        assertEquals("https://a.example/", webView.url)
        // After one goBack the states flip at once, with no further onPageFinished call.
        assertFalse(back.isEnabled)
        assertTrue(forward.isEnabled)
        forward.performClick()
        assertEquals(1, shadow.goForwardInvocations)
        assertEquals("https://b.example/", webView.url)
        button(R.id.btn_refresh).performClick()
        assertEquals(1, shadow.reloadInvocations)
    }

    @Test fun starAddsAndRemovesBookmark() {
        closeApp() // cleared before the app starts, so the list page's first (empty) load comes before the star
        // clearAllTables is run on a worker thread and joined, since Room refuses it on the main
        // thread.
        val dao = AppDatabase.getInstance(activity).also { database -> thread { database.clearAllTables() }.join() }.bookmarkDao()
        setUp()
        // Waits for the list page's first empty load, so that load cannot land after the star and
        // overwrite its result.
        waitUntil { activity.page<BookmarksFragment>().find<View>(R.id.bookmark_list).visibility == View.GONE }
        val url = "https://a.example/"
        fun saved() = BookmarkBackup.restore(activity)
        go(url)
        val webView = currentWebView()
        // Supplies a page title so the saved bookmark takes "A" as its title.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "A")
        val star = fragment.find<ImageButton>(R.id.btn_bookmark)
        // Star state is read from the resource the drawable was created from: on means the page is
        // bookmarked.
        fun starOn() = shadowOf(star.drawable).createdFromResId == android.R.drawable.btn_star_big_on
        star.performClick()
        waitUntil { starOn() }
        // One click stores the bookmark both in the backup and in the DAO.
        assertEquals(listOf("A" to url), saved().map { it.title to it.url })
        assertEquals(listOf(url), runBlocking { dao.getAllSync() }.map { it.url })
        star.performClick()
        waitUntil { !starOn() }
        Thread.sleep(100) // lets the list page restore, if it would
        idle()
        // After unstarring, the backup exists but is empty, so an empty table is not refilled from
        // it.
        assertTrue(BookmarkBackup.hasBackup(activity) && saved().isEmpty())
        assertEquals(0, runBlocking { dao.isBookmarked(url) })
    }

    @Test fun urlsFromOtherPagesOpenInBrowser() {
        activity.findViewById<View>(R.id.nav_bookmarks).performClick()
        // The bookmarks page's onOpenUrl callback is the route other pages use to open links in
        // the browser.
        val open = activity.page<BookmarksFragment>().onOpenUrl!!
        open("https://a.example/")
        idle()
        assertEquals(0, activity.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        // The first URL loads in the initial tab, so the tab count stays at 1.
        assertEquals(1, tabs.childCount)
        assertEquals("https://a.example/", currentWebView().url)
        open("https://b.example/")
        idle()
        // The second URL opens a new tab, which becomes selected and fills the URL bar.
        assertEquals(2, tabs.childCount)
        assertEquals("https://b.example/", currentWebView().url)
        assertEquals("https://b.example/", urlBar.text.toString())
    }

    @Test fun adHostsGetEmptyResponses() {
        val client = currentClient()
        val webView = currentWebView()
        listOf("https://ad.doubleclick.net/x.js", "https://www.facebook.com/tr?id=1", "https://STATIC.Criteo.NET/a.js").forEach {
            // Blocked URLs get a non-null response with no data and a text/plain type; the
            // mixed-case host shows that matching ignores case.
            val response = client.shouldInterceptRequest(webView, request(it))!!
            assertNull(response.data)
            assertEquals("text/plain", response.mimeType)
        }
        // Returning null lets the WebView load normally; the same host with another path passes,
        // so blocking depends on the path as well as the host.
        listOf("https://a.example/", "https://www.facebook.com/me").forEach { assertNull(client.shouldInterceptRequest(webView, request(it))) }
    }

    @Test fun appLinksGoToAppsOrChooser() {
        val client = currentClient()
        val webView = currentWebView()
        val shadowActivity = shadowOf(activity)
        // A non-web scheme is handled by the app (true) and opened through a chooser that wraps an
        // intent carrying the original URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("weixin://dl/scan")))
        val chooser = shadowActivity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("weixin://dl/scan", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://pay/x#Intent;scheme=alipays;package=com.eg.pay;end")))
        val appIntent = shadowActivity.nextStartedActivity
        assertEquals("com.eg.pay", appIntent.`package`)
        assertEquals("alipays://pay/x", appIntent.dataString)
        // Ordinary https links stay in the WebView and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://a.example/")))
        assertNull(shadowActivity.nextStartedActivity)
    }

    @Test fun downloadsAreEnqueuedWithDerivedNames() {
        val listener = shadowOf(currentWebView()).downloadListener
        val downloadManager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val site = "https://d.example/"
        listOf(
            Triple(site + "app.apk", "attachment; filename=x.bin", "HermesBrowser.apk"),
            Triple(site + "get?id=1", "attachment; filename=\"r.pdf\"", "r.pdf"),
            Triple(site + "get?id=2", "attachment; filename=\"docs/q.pdf\"", "q.pdf"),
            Triple(site + "f/a.zip", null, "a.zip"),
            Triple(site, null, "download")
        ).forEachIndexed { index, (url, contentDisposition, name) ->
            listener.onDownloadStart(url, "UA", contentDisposition, "application/pdf", 1)
            // Each download start enqueues exactly one request, so after case index i there are i
            // + 1.
            assertEquals(index + 1, downloadManager.requestCount)
            val request = shadowOf(downloadManager.getRequest(index.toLong()))
            assertEquals(url, request.uri.toString())
            // Files go to the app's own external files directory under the derived name.
            assertEquals(java.io.File(activity.getExternalFilesDir(null), name).path, request.destination.path)
            assertEquals("开始下载: $name", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun fileChooserAsksCameraThenOffersItAndReturnsPick() {
        val webView = currentWebView()
        val chromeClient = shadowOf(webView).webChromeClient
        val shadowActivity = shadowOf(activity)
        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // The chooser must carry exactly one initial intent, a camera capture, and its output URI
        // is where a taken photo will be written.
        fun photo(chooser: Intent) = (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent)
            .also { assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.action) }.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The first request for the file chooser asks for CAMERA before any chooser is shown.
        assertTrue(chromeClient.onShowFileChooser(webView, { chosen = it }, params))
        idle()
        val permissionRequest = shadowActivity.lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), permissionRequest.requestedPermissions)
        // Clears earlier starts so the next started-for-result activity is the chooser launched
        // after the grant.
        shadowActivity.clearNextStartedActivities()
        shadowOf(activity.application).grantPermissions(CAMERA)
        // intArrayOf(0) is PERMISSION_GRANTED, matching the grant made on the shadow application
        // just above.
        activity.onRequestPermissionsResult(permissionRequest.requestCode, arrayOf(CAMERA), intArrayOf(0))
        idle()
        val chooser = shadowActivity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // The camera output URI comes from the app's FileProvider authority.
        assertEquals("com.elderex.browser.fileprovider", photo(chooser).authority)
        val pick = Uri.parse("content://media/1")
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, Intent().setData(pick))
        idle()
        // A result carrying data returns the picked URI to the page's callback.
        assertArrayEquals(arrayOf(pick), chosen)
        chromeClient.onShowFileChooser(webView, { chosen = it }, params) // permitted: a taken photo
        idle()
        val secondChooser = shadowActivity.nextStartedActivityForResult.intent
        shadowActivity.receiveResult(secondChooser, Activity.RESULT_OK, null)
        idle()
        // A result with no data returns the camera output URI instead, i.e. the taken photo.
        assertArrayEquals(arrayOf(photo(secondChooser)), chosen)
    }

    @Test fun tlsErrorCancelsMixedContentBlockedAndAuthAnswersListedHost() {
        go("https://a.example/p")
        val webView = currentWebView()
        val client = currentClient()
        var cancelled = false
        client.onReceivedSslError(webView, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        // The TLS error is cancelled and the WebView keeps its current URL.
        assertTrue(cancelled)
        assertEquals("https://a.example/p", webView.url)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.settings.mixedContentMode)
        val answers = mutableListOf<String>()
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String?, password: String?) { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        // Auth is answered for the listed host and its www subdomain and cancelled for any other
        // host.
        listOf("auth-site.example", "www.auth-site.example", "other.example").forEach { client.onReceivedHttpAuthRequest(webView, handler, it, "r") }
        assertEquals(listOf("proceed", "proceed", "cancel"), answers)
    }
}
