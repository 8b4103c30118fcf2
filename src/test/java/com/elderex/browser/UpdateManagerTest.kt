package com.elderex.browser

import android.app.DownloadManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageButton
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
        val activity = launchMain()
        activity.findViewById<View>(R.id.nav_bookmarks).performClick()
        return activity.page<BookmarksFragment>().find<ImageButton>(R.id.btn_update).apply { performClick() }
    }

    private fun assertIcon(button: ImageButton, color: Int) =
        assertEquals(PorterDuffColorFilter(app.getColor(color), PorterDuff.Mode.SRC_ATOP), button.colorFilter)

    private fun waitToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun newVersionDialogGreenIconDownloadThenInstall() {
        val button = clickUpdate()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        listOf("1.1.0", "1 KB", "  修复若干问题\n  新增扫码").forEach { assertTrue(message, it in message) }
        assertTrue(UpdateManager.hasPendingUpdate)
        assertIcon(button, R.color.icon_green)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        idle()
        val downloadManager = app.getSystemService(DownloadManager::class.java)
        val request = shadowOf(downloadManager).getRequest(0)
        assertEquals("https://update.example/download/app-update.apk", shadowOf(request).uri.toString())
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun sameVersionUpToDateGreyIcon() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        UpdateManager.hasPendingUpdate = true
        val button = clickUpdate()
        waitToast("当前已是最新版本")
        assertFalse(UpdateManager.hasPendingUpdate)
        assertIcon(button, android.R.color.darker_gray)
    }

    @Test
    fun rulesAndFailures() {
        val info = UpdateManager.UpdateInfo(2, "1.1.0", "1 KB", "", "")
        assertTrue(UpdateManager.hasNewVersion(1, info))
        assertFalse(UpdateManager.hasNewVersion(2, info))
        assertFalse(UpdateManager.hasNewVersion(3, info))
        UpdateManager.hasPendingUpdate = true
        Stub.server.stop()
        try {
            val button = clickUpdate()
            waitToast("检查更新失败，请检查网络")
            assertTrue(UpdateManager.hasPendingUpdate)
            assertIcon(button, R.color.icon_green)
        } finally { Stub.restart() }
    }
}
