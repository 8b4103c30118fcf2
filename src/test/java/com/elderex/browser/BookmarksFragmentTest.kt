/*
 * Robolectric tests for the bookmarks page. Each UI test first resets the bookmark table and its
 * backup, then launches the main activity, switches to the bookmarks page and drives it through
 * clicks, dialog fields and synthetic touch streams on the RecyclerView. Results are checked
 * against the DAO rows, the latest toast and BookmarkBackup, and saved() requires the backup to
 * equal the table after each change. The helpers share the activity, list and downTime fields, so
 * open() must run before titles, rowY or any touch helper.
 */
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
import com.elderex.browser.database.BookmarkBackup
import com.elderex.browser.database.BookmarkEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.time.Duration

class BookmarksFragmentTest : AppTest() {
    private val context get() = getApplication()
    private val dao get() = AppDatabase.getInstance(context).bookmarkDao()
    private lateinit var activity: MainActivity
    private lateinit var list: RecyclerView
    /**
     * Set on every ACTION_DOWN and reused by the following MOVE and UP events, so the list sees
     * all three as one gesture.
     */
    private var downTime = 0L

    /**
     * Blocking read of all stored rows in the DAO's order; tests compare whole lists, so that
     * order is part of every assertion.
     */
    private fun rows() = runBlocking { dao.getAllSync() }
    private fun bookmark(title: String, order: Int = 0, id: Long = 0) = BookmarkEntity(id, title, "https://$title.example/", order)
    private fun reset(vararg bookmarks: BookmarkEntity) {
        // The backup is cleared first, because launching with an empty table and a backup restores
        // it (restoresAllBackedUpWhenEmpty) and would undo the reset.
        BookmarkBackup.clearBackup(context)
        runBlocking {
            rows().forEach { dao.delete(it) }
            bookmarks.forEach { dao.insert(it) }
        }
    }
    private fun open(vararg bookmarks: BookmarkEntity): BookmarksFragment {
        reset(*bookmarks)
        activity = launchMain()
        activity.findViewById<View>(R.id.nav_bookmarks).performClick()
        val fragment = activity.page<BookmarksFragment>()
        list = fragment.find(R.id.bookmark_list)
        // With no bookmarks a child count of 0 holds at once, so the list turning GONE is what
        // shows the first load has arrived.
        waitUntil { list.childCount == bookmarks.size && (bookmarks.isNotEmpty() || list.visibility == View.GONE) }
        return fragment
    }
    /**
     * Reads laid-out child rows rather than the adapter, so only rows the list has actually bound
     * are counted.
     */
    private fun titles() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    private fun touchEvent(action: Int, touchX: Float, touchY: Float) {
        if (action == ACTION_DOWN) downTime = uptimeMillis()
        list.dispatchTouchEvent(obtain(downTime, uptimeMillis(), action, touchX, touchY, 0))
        // Idles after each event so delayed and posted touch handling runs before the next event
        // is sent.
        idle()
    }
    /**
     * Advances the main looper's clock, which runs delayed callbacks such as the long-press check
     * without real waiting.
     */
    private fun pass(millis: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun rowY(index: Int) = list.getChildAt(index).top + 10f
    /**
     * 50 ms past the long-press timeout, so the pending long press has fired when the move
     * arrives.
     */
    private fun press() = pass(ViewConfiguration.getLongPressTimeout() + 50L)
    // touch on row 0 with a move inside the slop, held past the long-press timeout if [long]
    private fun touch(long: Boolean) {
        touchEvent(ACTION_DOWN, 100f, rowY(0))
        if (long) press()
        touchEvent(ACTION_MOVE, 105f, rowY(0) + 5)
        touchEvent(ACTION_UP, 105f, rowY(0) + 5)
    }
    /**
     * Fills the dialog's EditText children in order and presses OK; fields beyond the given texts
     * keep their prefilled values, e.g. fill("N") on the edit dialog changes only the title and
     * leaves the URL.
     */
    private fun fill(vararg texts: String) {
        val dialog = getLatestAlertDialog()
        val fields = shadowOf(dialog).view as LinearLayout
        texts.forEachIndexed { i, text -> (fields.getChildAt(i) as EditText).setText(text) }
        dialog.getButton(BUTTON_POSITIVE).performClick()
        idle()
    }
    /**
     * Waits for the toast that signals the save, then checks the backup mirrors the table.
     */
    private fun saved(toast: String) {
        waitUntil { getTextOfLatestToast() == toast }
        assertEquals(rows(), BookmarkBackup.restore(context))
    }

    @Test
    fun listsInSavedOrderOrEmptyState() {
        val empty = open().find<View>(R.id.empty_state)
        assertEquals(View.VISIBLE, empty.visibility)
        // Inserted out of order while the page is open: the list updates live and follows
        // sortOrder (a 0, b 1, c 2), not insertion order.
        runBlocking { listOf(bookmark("c", 2), bookmark("a", 0), bookmark("b", 1)).forEach { dao.insert(it) } }
        waitUntil { list.childCount == 3 }
        assertEquals(listOf("a", "b", "c"), titles())
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun addRefusesEmptyUrlAddsSchemeAndTitle() {
        val add = open().find<View>(R.id.btn_add)
        add.performClick()
        fill("t", "")
        assertEquals("网址不能为空", getTextOfLatestToast())
        add.performClick()
        fill("", "site.example")
        saved("已添加书签")
        // The id is taken from the stored row because the database assigns it.
        assertEquals(listOf(BookmarkEntity(rows()[0].id, "http://site.example", "http://site.example")), rows())
    }

    @Test
    fun longPressEditsKeepingId() {
        val original = bookmark("a", 3, 7)
        open(original)
        touch(true)
        // Clearing only the title is refused and the row stays exactly as it was.
        fill("")
        assertEquals("名称和网址不能为空", getTextOfLatestToast())
        assertEquals(listOf(original), rows())
        touch(true)
        fill("N")
        saved("已更新书签")
        // The edit keeps id 7 and sortOrder 3 and changes only the title.
        assertEquals(listOf(original.copy(title = "N")), rows())
    }

    @Test
    fun deleteAfterConfirming() {
        open(bookmark("a"), bookmark("b", 1))
        // Clicks the row's delete button, then answers the confirmation dialog with the given
        // button.
        fun delete(index: Int, answer: Int) {
            list.getChildAt(index).findViewById<View>(R.id.btn_delete).performClick()
            getLatestAlertDialog().getButton(answer).performClick()
            idle()
        }
        // Cancelling on row 0 keeps "a"; confirming on row 1 removes "b".
        delete(0, BUTTON_NEGATIVE)
        delete(1, BUTTON_POSITIVE)
        saved("已删除书签")
        assertEquals(listOf("a"), rows().map { it.title })
        delete(0, BUTTON_POSITIVE) // the last one stays deleted: no restore from a stale backup
        waitUntil { list.visibility == View.GONE }
        // A short real sleep plus idle gives any background restore time to run before the rows
        // are counted.
        Thread.sleep(100)
        idle()
        assertEquals(0, rows().size)
    }

    @Test
    fun longPressDragSavesOrder() {
        // Orders 5, 6, 7 are chosen so the renumbering to 0, 1, 2 after the drop is visible.
        open(bookmark("a", 5), bookmark("b", 6), bookmark("c", 7))
        val startY = rowY(0)
        val rowHeight = list.getChildAt(0).height
        touchEvent(ACTION_DOWN, 100f, startY)
        press()
        touchEvent(ACTION_MOVE, 120f, startY) // sideways past the slop: at density 1 a vertical one is taken by the list
        for (k in 1..2) {
            // Each step crosses one more row boundary (k = 1, then 2), carrying "a" below "c".
            touchEvent(ACTION_MOVE, 120f, startY + rowHeight * k + 5)
            pass(20)
        }
        // Nothing is saved while the finger is still down; the order is written only after
        // release.
        assertEquals(listOf(5, 6, 7), rows().map { it.sortOrder })
        touchEvent(ACTION_UP, 120f, startY + 2 * rowHeight + 5)
        pass(1000)
        waitUntil { rows().map { it.sortOrder } == listOf(0, 1, 2) && BookmarkBackup.hasBackup(context) }
        // "a" moved from first to last, so the saved order is b, c, a with fresh orders 0 to 2.
        assertEquals(listOf("b", "c", "a"), rows().map { it.title })
        assertEquals(rows(), BookmarkBackup.restore(context))
    }

    @Test
    fun restoresAllBackedUpWhenEmpty() {
        val backedUp = listOf(bookmark("a", 0, 1), bookmark("b", 1, 2), bookmark("c", 2, 3))
        reset()
        BookmarkBackup.backup(context, backedUp)
        activity = launchMain()
        // The restore happens on launch with no user action, so the test only waits for its toast.
        waitUntil { getTextOfLatestToast() != null }
        assertEquals("已从备份恢复 3 个书签", getTextOfLatestToast())
        // The restore keeps ids and orders exactly, and the backup is removed once it has been
        // applied.
        assertEquals(backedUp, rows())
        assertFalse(BookmarkBackup.hasBackup(context))
    }

    @Test
    fun recreatedViewListsChangesMadeWhileGone() {
        val fragment = open()
        val manager = activity.supportFragmentManager
        var crash: Throwable? = null
        // Records any exception reaching the test thread's uncaught handler while the fragment has
        // no view, so the failure shows up in the assertion below.
        Thread.currentThread().setUncaughtExceptionHandler { _, exception -> crash = exception }
        manager.beginTransaction().detach(fragment).commitNow()
        runBlocking { dao.insert(bookmark("a")) }
        // Real time for the background insert to reach observers while the view is detached.
        Thread.sleep(500)
        idle()
        Thread.currentThread().uncaughtExceptionHandler = null
        assertNull(crash)
        manager.beginTransaction().attach(fragment).commitNow()
        waitUntil { fragment.find<RecyclerView>(R.id.bookmark_list).adapter!!.itemCount == 1 }
    }

    @Test
    fun tapOpensInBrowser() {
        open(bookmark("a"))
        // A plain tap with no long press switches the pager to the browser page and loads the
        // row's URL in the first WebView.
        touch(false)
        assertEquals(0, activity.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        val webView = activity.findViewById<FrameLayout>(R.id.webview_container).getChildAt(0) as WebView
        assertEquals("https://a.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aboutShowsVersion() {
        open().find<View>(R.id.btn_about).performClick()
        val dialog = shadowOf(getLatestAlertDialog())
        assertEquals("关于", dialog.title)
        assertTrue(dialog.message.contains("版本 1.0.0"))
    }

    @Test
    fun daoOrderReplaceAndBackupRoundTrip() = runBlocking {
        reset()
        // Both "b" (id 5) and "c" (id 9) have sortOrder 1; the expected result lists b before c.
        listOf(bookmark("c", 1, 9), bookmark("b", 1, 5), bookmark("a", 0, 7)).forEach { dao.insert(it) }
        assertEquals(listOf("a", "b", "c"), dao.getAllSync().map { it.title })
        // Inserting with existing id 5 replaces that row in place rather than adding a fourth one.
        dao.insert(bookmark("B", 1, 5))
        val stored = dao.getAllSync()
        assertEquals(listOf("a", "B", "c"), stored.map { it.title })
        BookmarkBackup.backup(context, stored)
        assertTrue(BookmarkBackup.hasBackup(context))
        assertEquals(stored, BookmarkBackup.restore(context))
        BookmarkBackup.clearBackup(context)
        assertFalse(BookmarkBackup.hasBackup(context))
    }
}
