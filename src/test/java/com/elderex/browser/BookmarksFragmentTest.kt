package com.elderex.browser

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper.getMainLooper
import android.os.SystemClock.uptimeMillis
import android.view.MotionEvent.*
import android.view.View
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elderex.browser.database.AppDatabase
import com.elderex.browser.database.BookmarkBackup as B
import com.elderex.browser.database.BookmarkEntity as E
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog as dlg
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast
import java.time.Duration

class BookmarksFragmentTest : AppTest() {
    private val ctx get() = getApplication()
    private val dao get() = AppDatabase.getInstance(ctx).bookmarkDao()
    private lateinit var a: MainActivity
    private lateinit var rv: RecyclerView
    private var t0 = 0L

    private fun rows() = runBlocking { dao.getAllSync() }
    private fun e(t: String, o: Int = 0, id: Long = 0) = E(id, t, "https://$t.example/", o)
    private fun reset(vararg b: E) {
        B.clearBackup(ctx)
        runBlocking { rows().forEach { dao.delete(it) }; b.forEach { dao.insert(it) } }
    }
    private fun open(vararg b: E): BookmarksFragment {
        reset(*b)
        a = launchMain()
        a.findViewById<View>(R.id.nav_bookmarks).performClick()
        return a.page<BookmarksFragment>().also { rv = it.find(R.id.bookmark_list); waitUntil { rv.childCount == b.size && (b.isNotEmpty() || rv.visibility == View.GONE) } }
    }
    private fun titles() = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    private fun ev(act: Int, x: Float, y: Float) {
        if (act == ACTION_DOWN) t0 = uptimeMillis()
        rv.dispatchTouchEvent(obtain(t0, uptimeMillis(), act, x, y, 0)); idle()
    }
    private fun pass(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun y(i: Int) = rv.getChildAt(i).top + 10f
    private fun press() = pass(ViewConfiguration.getLongPressTimeout() + 50L)
    // touch on row 0 with a move inside the slop, held past the long-press timeout if [long]
    private fun touch(long: Boolean) {
        ev(ACTION_DOWN, 100f, y(0)); if (long) press(); ev(ACTION_MOVE, 105f, y(0) + 5); ev(ACTION_UP, 105f, y(0) + 5)
    }
    private fun fill(vararg s: String) {
        val d = dlg(); val l = shadowOf(d).view as LinearLayout
        s.forEachIndexed { i, t -> (l.getChildAt(i) as EditText).setText(t) }
        d.getButton(BUTTON_POSITIVE).performClick(); idle()
    }
    private fun saved(t: String) { waitUntil { toast() == t }; assertEquals(rows(), B.restore(ctx)) }

    @Test
    fun listsInSavedOrderOrEmptyState() {
        val empty = open().find<View>(R.id.empty_state)
        assertEquals(View.VISIBLE, empty.visibility)
        runBlocking { listOf(e("c", 2), e("a", 0), e("b", 1)).forEach { dao.insert(it) } }
        waitUntil { rv.childCount == 3 }
        assertEquals(listOf("a", "b", "c"), titles())
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun addRefusesEmptyUrlAddsSchemeAndTitle() {
        val add = open().find<View>(R.id.btn_add)
        add.performClick(); fill("t", "")
        assertEquals("网址不能为空", toast())
        add.performClick(); fill("", "site.example")
        saved("已添加书签")
        assertEquals(listOf(E(rows()[0].id, "http://site.example", "http://site.example")), rows())
    }

    @Test
    fun longPressEditsKeepingId() {
        val b = e("a", 3, 7)
        open(b)
        touch(true); fill("")
        assertEquals("名称和网址不能为空", toast())
        assertEquals(listOf(b), rows())
        touch(true); fill("N")
        saved("已更新书签")
        assertEquals(listOf(b.copy(title = "N")), rows())
    }

    @Test
    fun deleteAfterConfirming() {
        open(e("a"), e("b", 1))
        fun del(i: Int, btn: Int) { rv.getChildAt(i).findViewById<View>(R.id.btn_delete).performClick(); dlg().getButton(btn).performClick(); idle() }
        del(0, BUTTON_NEGATIVE)
        del(1, BUTTON_POSITIVE)
        saved("已删除书签")
        assertEquals(listOf("a"), rows().map { it.title })
        del(0, BUTTON_POSITIVE) // the last one stays deleted: no restore from a stale backup
        waitUntil { rv.visibility == View.GONE }
        Thread.sleep(100)
        idle()
        assertEquals(0, rows().size)
    }

    @Test
    fun longPressDragSavesOrder() {
        open(e("a", 5), e("b", 6), e("c", 7))
        val y0 = y(0); val h = rv.getChildAt(0).height
        ev(ACTION_DOWN, 100f, y0); press()
        ev(ACTION_MOVE, 120f, y0) // sideways past the slop: at density 1 a vertical one is taken by the list
        for (k in 1..2) { ev(ACTION_MOVE, 120f, y0 + h * k + 5); pass(20) }
        assertEquals(listOf(5, 6, 7), rows().map { it.sortOrder })
        ev(ACTION_UP, 120f, y0 + 2 * h + 5); pass(1000)
        waitUntil { rows().map { it.sortOrder } == listOf(0, 1, 2) && B.hasBackup(ctx) }
        assertEquals(listOf("b", "c", "a"), rows().map { it.title })
        assertEquals(rows(), B.restore(ctx))
    }

    @Test
    fun restoresAllBackedUpWhenEmpty() {
        val b = listOf(e("a", 0, 1), e("b", 1, 2), e("c", 2, 3))
        reset(); B.backup(ctx, b)
        a = launchMain()
        waitUntil { toast() != null }
        assertEquals("已从备份恢复 3 个书签", toast())
        assertEquals(b, rows())
        assertFalse(B.hasBackup(ctx))
    }

    @Test
    fun tapOpensInBrowser() {
        open(e("a"))
        touch(false)
        assertEquals(0, a.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        val wv = a.findViewById<FrameLayout>(R.id.webview_container).getChildAt(0) as WebView
        assertEquals("https://a.example/", shadowOf(wv).lastLoadedUrl)
    }

    @Test
    fun aboutShowsVersion() {
        open().find<View>(R.id.btn_about).performClick()
        val d = shadowOf(dlg())
        assertEquals("关于", d.title)
        assertTrue(d.message.contains("版本 1.0.0"))
    }

    @Test
    fun daoOrderReplaceAndBackupRoundTrip() = runBlocking {
        reset()
        listOf(e("c", 1, 9), e("b", 1, 5), e("a", 0, 7)).forEach { dao.insert(it) }
        assertEquals(listOf("a", "b", "c"), dao.getAllSync().map { it.title })
        dao.insert(e("B", 1, 5))
        val r = dao.getAllSync()
        assertEquals(listOf("a", "B", "c"), r.map { it.title })
        B.backup(ctx, r)
        assertTrue(B.hasBackup(ctx))
        assertEquals(r, B.restore(ctx))
        B.clearBackup(ctx)
        assertFalse(B.hasBackup(ctx))
    }
}
