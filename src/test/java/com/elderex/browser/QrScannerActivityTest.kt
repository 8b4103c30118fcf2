package com.elderex.browser

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.hardware.Camera
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import androidx.viewpager2.widget.ViewPager2
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class QrScannerActivityTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun scanner(intent: Intent? = null) =
        Robolectric.buildActivity(QrScannerActivity::class.java, intent).setup().get()

    /** NV21 640x480, grey, with [text]'s QR code drawn into the Y plane. */
    private fun QrScannerActivity.feed(text: String?) {
        val frame = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        text?.let {
            val matrix = QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300)
            for (y in 0 until 300) for (x in 0 until 300) frame[(y + 90) * 640 + x + 170] = if (matrix[x, y]) 0 else -1
        }
        shadowOf(ReflectionHelpers.getField<Camera>(this, "camera")).invokePreviewCallback(frame)
    }

    @Test
    fun scannedUrlOpensInBrowser() {
        val url = "https://qr.example/page"
        val main = launchMain()
        main.findViewById<View>(R.id.nav_bookmarks).performClick()
        main.page<BookmarksFragment>().find<View>(R.id.btn_qrscan).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(QrScannerActivity::class.java.name, request.intent.component?.className)
        shadowOf(app).grantPermissions(CAMERA)
        val scannerActivity = scanner(request.intent)
        scannerActivity.feed(url)
        assertTrue(scannerActivity.isFinishing)
        val result = shadowOf(scannerActivity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        shadowOf(main).receiveResult(request.intent, result.resultCode, result.resultIntent)
        idle()
        assertEquals(0, main.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        val webView = main.findViewById<ViewGroup>(R.id.webview_container).children.first { it.visibility == View.VISIBLE }
        assertEquals(url, shadowOf(webView as WebView).lastLoadedUrl)
    }

    @Test
    fun noCodeKeepsScanningCloseCancelsDenialFinishes() {
        val denied = scanner()
        denied.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        assertTrue(denied.isFinishing)
        shadowOf(app).grantPermissions(CAMERA)
        val scannerActivity = scanner()
        scannerActivity.feed(null)
        assertFalse(scannerActivity.isFinishing)
        scannerActivity.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(scannerActivity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scannerActivity).resultCode)
    }
}
