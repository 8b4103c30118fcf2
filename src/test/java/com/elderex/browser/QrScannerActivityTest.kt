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

    private fun scanner(i: Intent? = null) =
        Robolectric.buildActivity(QrScannerActivity::class.java, i).setup().get()

    /** NV21 640x480, grey, with [text]'s QR code drawn into the Y plane. */
    private fun QrScannerActivity.feed(text: String?) {
        val f = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        text?.let {
            val m = QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300)
            for (y in 0 until 300) for (x in 0 until 300) f[(y + 90) * 640 + x + 170] = if (m[x, y]) 0 else -1
        }
        shadowOf(ReflectionHelpers.getField<Camera>(this, "camera")).invokePreviewCallback(f)
    }

    @Test
    fun scannedUrlOpensInBrowser() {
        val url = "https://qr.example/page"
        val main = launchMain()
        main.findViewById<View>(R.id.nav_bookmarks).performClick()
        main.page<BookmarksFragment>().find<View>(R.id.btn_qrscan).performClick()
        val req = shadowOf(main).nextStartedActivityForResult
        assertEquals(QrScannerActivity::class.java.name, req.intent.component?.className)
        shadowOf(app).grantPermissions(CAMERA)
        val s = scanner(req.intent)
        s.feed(url)
        assertTrue(s.isFinishing)
        val r = shadowOf(s)
        assertEquals(Activity.RESULT_OK, r.resultCode)
        shadowOf(main).receiveResult(req.intent, r.resultCode, r.resultIntent)
        idle()
        assertEquals(0, main.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        val wv = main.findViewById<ViewGroup>(R.id.webview_container).children.first { it.visibility == View.VISIBLE }
        assertEquals(url, shadowOf(wv as WebView).lastLoadedUrl)
    }

    @Test
    fun noCodeKeepsScanningCloseCancelsDenialFinishes() {
        val d = scanner()
        d.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        assertTrue(d.isFinishing)
        shadowOf(app).grantPermissions(CAMERA)
        val s = scanner()
        s.feed(null)
        assertFalse(s.isFinishing)
        s.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(s.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).resultCode)
    }
}
