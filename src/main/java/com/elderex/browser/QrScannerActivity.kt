@file:Suppress("DEPRECATION") // android.hardware.Camera

package com.elderex.browser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.widget.Toast
import com.elderex.browser.databinding.ActivityQrScannerBinding
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.IOException

/**
 * 扫一扫：后置摄像头预览 + ZXing 逐帧识别二维码
 *
 * 识别成功后以 RESULT_OK 返回，extra "scanned_url" 为二维码文本。
 */
class QrScannerActivity : Activity(), SurfaceHolder.Callback {

    private lateinit var binding: ActivityQrScannerBinding
    private var camera: Camera? = null
    private var surfaceReady = false
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.qr_scan_title)

        binding.btnClose.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        binding.previewView.holder.addCallback(this)

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        }
    }

    override fun onPause() {
        super.onPause()
        releaseCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            Toast.makeText(this, "需要相机权限", Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    // ===================== 相机 =====================

    /**
     * The preview callback is set as soon as the camera opens, so frames are decoded whether or not
     * the surface exists yet. startPreview may run before the surface: the preview starts once
     * surfaceCreated supplies it.
     */
    private fun startCamera() {
        if (camera != null) return
        val cam = try { Camera.open() } catch (_: RuntimeException) { null }
        if (cam == null) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        camera = cam
        val size = cam.parameters.previewSize
        cam.setDisplayOrientation(90) // 竖屏
        cam.setPreviewCallback { data, _ -> decodeFrame(data, size.width, size.height) }
        if (surfaceReady) setDisplay(cam, binding.previewView.holder)
        cam.startPreview()
    }

    private fun setDisplay(cam: Camera, holder: SurfaceHolder) {
        try { cam.setPreviewDisplay(holder) } catch (_: IOException) {}
    }

    private fun releaseCamera() {
        val cam = camera ?: return
        camera = null
        cam.setPreviewCallback(null)
        cam.stopPreview()
        cam.release()
    }

    /** data is an NV21 frame: its first w*h bytes are the luminance plane ZXing reads. */
    private fun decodeFrame(data: ByteArray?, w: Int, h: Int) {
        if (data == null || camera == null) return
        val text = try {
            val source = PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false)
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (_: ReaderException) {
            return // 本帧没有可识别的二维码，继续扫描
        }
        Toast.makeText(this, R.string.qr_scan_success, Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK, Intent().putExtra("scanned_url", text))
        releaseCamera()
        finish()
    }

    // ===================== SurfaceHolder.Callback =====================

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        camera?.let { setDisplay(it, holder) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
    }

    companion object {
        private const val REQUEST_CAMERA = 1
    }
}
