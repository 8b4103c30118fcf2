package com.elderex.browser

import android.app.DownloadManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageButton
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class UpdateManagerTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun reset() { UpdateManager.hasPendingUpdate = false }

    private fun clickUpdate(): ImageButton {
        val a = launchMain()
        a.findViewById<View>(R.id.nav_bookmarks).performClick()
        return a.page<BookmarksFragment>().find<ImageButton>(R.id.btn_update).apply { performClick() }
    }

    private fun assertIcon(b: ImageButton, c: Int) =
        assertEquals(PorterDuffColorFilter(app.getColor(c), PorterDuff.Mode.SRC_ATOP), b.colorFilter)

    private fun waitToast(t: String) = waitUntil { ShadowToast.getTextOfLatestToast() == t }

    @Test
    fun newVersionDialogGreenIconDownloadThenInstall() {
        val b = clickUpdate()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val msg = shadowOf(d).message.toString()
        listOf("1.1.0", "1 KB", "  修复若干问题\n  新增扫码").forEach { assertTrue(msg, it in msg) }
        assertTrue(UpdateManager.hasPendingUpdate)
        assertIcon(b, R.color.icon_green)
        d.getButton(BUTTON_POSITIVE).performClick()
        idle()
        val dm = app.getSystemService(DownloadManager::class.java)
        val req = shadowOf(dm).getRequest(0)
        assertEquals("https://update.example/download/app-update.apk", shadowOf(req).uri.toString())
        shadowOf(req).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
    }

    @Test
    fun sameVersionUpToDateGreyIcon() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        UpdateManager.hasPendingUpdate = true
        val b = clickUpdate()
        waitToast("当前已是最新版本")
        assertFalse(UpdateManager.hasPendingUpdate)
        assertIcon(b, android.R.color.darker_gray)
    }

    @Test
    fun rulesAndFailures() {
        val info = UpdateManager.UpdateInfo(2, "1.1.0", "1 KB", "", "")
        assertTrue(UpdateManager.hasNewVersion(1, info))
        assertFalse(UpdateManager.hasNewVersion(2, info))
        assertFalse(UpdateManager.hasNewVersion(3, info))
        runBlocking {
            assertNull(UpdateManager.checkUpdate("https://update.example/nope"))
            assertNull(UpdateManager.checkUpdate("https://nohost.invalid/api/update"))
        }
        UpdateManager.hasPendingUpdate = true
        Stub.server.stop()
        try {
            val b = clickUpdate()
            waitToast("检查更新失败，请检查网络")
            assertTrue(UpdateManager.hasPendingUpdate)
            assertIcon(b, R.color.icon_green)
        } finally { Stub.restart() }
    }
}
