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
    private lateinit var a: MainActivity
    private lateinit var f: BrowserFragment
    private val bar get() = f.find<EditText>(R.id.url_input)
    private val tabs get() = f.find<LinearLayout>(R.id.tab_container)
    private fun wv() = f.find<FrameLayout>(R.id.webview_container).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) as WebView }.single { it.visibility == View.VISIBLE } }
    private fun v(id: Int) = f.find<View>(id)
    private fun client() = shadowOf(wv()).webViewClient
    private fun go(s: String) { bar.setText(s); bar.onEditorAction(EditorInfo.IME_ACTION_GO); idle() }
    private fun tab(i: Int, id: Int = 0) = tabs.getChildAt(i).let { if (id == 0) it else it.findViewById<View>(id) }
    private fun title(i: Int) = (tab(i, R.id.tab_title) as TextView).text.toString()
    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Before fun setUp() { a = launchMain(); f = a.page() }

    @Test fun urlBarLoadsAddressesAndSearches() {
        val s = "https://lite.duckduckgo.com/lite/?q="
        listOf("https://a.example/p" to "https://a.example/p", " b.example/x " to "http://b.example/x",
            "//c.example" to "http://c.example", "cats & dogs" to s + "cats+%26+dogs", "see a.b" to s + "see+a.b").forEach { (i, o) ->
            go(i); assertEquals(o, wv().url); assertEquals(o, bar.text.toString())
        }
        go(" ")
        assertEquals(s + "see+a.b", shadowOf(wv()).lastLoadedUrl)
    }

    @Test fun tabsOpenSwitchCloseAndFollowTitles() {
        go("https://a.example/"); val w1 = wv()
        v(R.id.btn_new_tab).performClick()
        val w2 = wv()
        assertEquals(2, tabs.childCount); assertTrue(tab(1).isSelected); assertEquals("", bar.text.toString())
        shadowOf(w2).webChromeClient.onReceivedTitle(w2, "Bee".repeat(6))
        assertEquals("BeeBeeBeeBeeBee", title(1))
        tab(0).performClick()
        assertSame(w1, wv()); assertTrue(tab(0).isSelected); assertFalse(tab(1).isSelected)
        assertEquals("https://a.example/", bar.text.toString())
        v(R.id.btn_new_tab).performClick()
        tab(2, R.id.btn_close_tab).performClick() // last closed: its left neighbour
        assertSame(w2, wv())
        tab(0, R.id.btn_close_tab).performClick()
        assertSame(w2, wv()); assertEquals(1, tabs.childCount); assertTrue(shadowOf(w1).wasDestroyCalled())
        go("https://b.example/")
        tab(0, R.id.btn_close_tab).performClick()
        assertSame(w2, wv()); assertEquals("about:blank", w2.url); assertEquals("", bar.text.toString()); assertEquals("新标签页", title(0))
    }

    @Test fun backForwardRefreshFollowHistory() {
        val w = wv(); val s = shadowOf(w)
        val b = v(R.id.btn_back); val fw = v(R.id.btn_forward)
        assertFalse(b.isEnabled || fw.isEnabled)
        s.pushEntryToHistory("https://a.example/"); s.pushEntryToHistory("https://b.example/")
        s.webViewClient.onPageFinished(w, "https://b.example/")
        assertTrue(b.isEnabled); assertFalse(fw.isEnabled)
        b.performClick()
        assertEquals(1, s.goBackInvocations); assertEquals("https://a.example/", w.url); assertFalse(b.isEnabled); assertTrue(fw.isEnabled)
        fw.performClick()
        assertEquals(1, s.goForwardInvocations); assertEquals("https://b.example/", w.url)
        v(R.id.btn_refresh).performClick()
        assertEquals(1, s.reloadInvocations)
    }

    @Test fun starAddsAndRemovesBookmark() {
        closeApp() // cleared before the app starts, so the list page's first (empty) load comes before the star
        val dao = AppDatabase.getInstance(a).also { d -> thread { d.clearAllTables() }.join() }.bookmarkDao()
        setUp(); waitUntil { a.page<BookmarksFragment>().find<View>(R.id.bookmark_list).visibility == View.GONE }
        val u = "https://a.example/"
        fun saved() = BookmarkBackup.restore(a)
        go(u); val w = wv(); shadowOf(w).webChromeClient.onReceivedTitle(w, "A")
        val star = f.find<ImageButton>(R.id.btn_bookmark)
        fun on() = shadowOf(star.drawable).createdFromResId == android.R.drawable.btn_star_big_on
        star.performClick()
        waitUntil { on() }
        assertEquals(listOf("A" to u), saved().map { it.title to it.url })
        assertEquals(listOf(u), runBlocking { dao.getAllSync() }.map { it.url })
        star.performClick()
        waitUntil { !on() }; Thread.sleep(100); idle() // lets the list page restore, if it would
        assertTrue(BookmarkBackup.hasBackup(a) && saved().isEmpty())
        assertEquals(0, runBlocking { dao.isBookmarked(u) })
    }

    @Test fun urlsFromOtherPagesOpenInBrowser() {
        a.findViewById<View>(R.id.nav_bookmarks).performClick()
        val open = a.page<BookmarksFragment>().onOpenUrl!!
        open("https://a.example/"); idle()
        assertEquals(0, a.findViewById<ViewPager2>(R.id.view_pager).currentItem); assertEquals(1, tabs.childCount); assertEquals("https://a.example/", wv().url)
        open("https://b.example/"); idle()
        assertEquals(2, tabs.childCount)
        assertEquals("https://b.example/", wv().url); assertEquals("https://b.example/", bar.text.toString())
    }

    @Test fun adHostsGetEmptyResponses() {
        val c = client(); val w = wv()
        listOf("https://ad.doubleclick.net/x.js", "https://www.facebook.com/tr?id=1", "https://STATIC.Criteo.NET/a.js").forEach {
            val r = c.shouldInterceptRequest(w, req(it))!!
            assertNull(r.data); assertEquals("text/plain", r.mimeType)
        }
        listOf("https://a.example/", "https://www.facebook.com/me").forEach { assertNull(c.shouldInterceptRequest(w, req(it))) }
    }

    @Test fun appLinksGoToAppsOrChooser() {
        val c = client(); val w = wv(); val sa = shadowOf(a)
        assertTrue(c.shouldOverrideUrlLoading(w, req("weixin://dl/scan")))
        val ch = sa.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, ch.action)
        assertEquals("weixin://dl/scan", ch.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        assertTrue(c.shouldOverrideUrlLoading(w, req("intent://pay/x#Intent;scheme=alipays;package=com.eg.pay;end")))
        val i = sa.nextStartedActivity
        assertEquals("com.eg.pay", i.`package`); assertEquals("alipays://pay/x", i.dataString)
        assertFalse(c.shouldOverrideUrlLoading(w, req("https://a.example/")))
        assertNull(sa.nextStartedActivity)
    }

    @Test fun downloadsAreEnqueuedWithDerivedNames() {
        val l = shadowOf(wv()).downloadListener
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java)); val d = "https://d.example/"
        listOf(
            Triple(d + "app.apk", "attachment; filename=x.bin", "HermesBrowser.apk"),
            Triple(d + "get?id=1", "attachment; filename=\"r.pdf\"", "r.pdf"),
            Triple(d + "f/a.zip", null, "a.zip"),
            Triple(d, null, "download")
        ).forEachIndexed { n, (u, cd, name) ->
            l.onDownloadStart(u, "UA", cd, "application/pdf", 1)
            assertEquals(n + 1, dm.requestCount)
            val r = shadowOf(dm.getRequest(n.toLong()))
            assertEquals(u, r.uri.toString()); assertTrue(r.destination.path!!.endsWith("/$name"))
            assertEquals("开始下载: $name", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun fileChooserAsksCameraThenOffersItAndReturnsPick() {
        val w = wv(); val cc = shadowOf(w).webChromeClient; val sa = shadowOf(a)
        var got: Array<Uri>? = null
        val p = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        fun photo(ch: Intent) = (ch.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent)
            .also { assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.action) }.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertTrue(cc.onShowFileChooser(w, { got = it }, p)); idle()
        val pr = sa.lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), pr.requestedPermissions); sa.clearNextStartedActivities()
        shadowOf(a.application).grantPermissions(CAMERA)
        a.onRequestPermissionsResult(pr.requestCode, arrayOf(CAMERA), intArrayOf(0)); idle()
        val ch = sa.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, ch.action)
        assertEquals(Intent.ACTION_GET_CONTENT, ch.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals("com.elderex.browser.fileprovider", photo(ch).authority)
        val pick = Uri.parse("content://media/1")
        sa.receiveResult(ch, Activity.RESULT_OK, Intent().setData(pick)); idle()
        assertArrayEquals(arrayOf(pick), got)
        cc.onShowFileChooser(w, { got = it }, p); idle() // permitted: a taken photo
        val ch2 = sa.nextStartedActivityForResult.intent
        sa.receiveResult(ch2, Activity.RESULT_OK, null); idle()
        assertArrayEquals(arrayOf(photo(ch2)), got)
    }

    @Test fun tlsErrorRetriesHttpAndAuthAnswersListedHost() {
        go("https://a.example/p"); val w = wv(); val c = client()
        var cancelled = false
        c.onReceivedSslError(w, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        assertTrue(cancelled); assertEquals("http://a.example/p", w.url)
        val got = mutableListOf<String>()
        val h = object : HttpAuthHandler() {
            override fun proceed(u: String?, p: String?) { got += "proceed" }
            override fun cancel() { got += "cancel" }
        }
        listOf("auth-site.example", "www.auth-site.example", "other.example").forEach { c.onReceivedHttpAuthRequest(w, h, it, "r") }
        assertEquals(listOf("proceed", "proceed", "cancel"), got)
    }
}
