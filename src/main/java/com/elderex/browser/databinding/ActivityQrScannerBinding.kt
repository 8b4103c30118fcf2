package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elderex.browser.R

/** View binding for layout activity_qr_scanner. */
class ActivityQrScannerBinding private constructor(val root: FrameLayout) {
    val previewView: SurfaceView = root.findViewById(R.id.preview_view)
    val scanFrame: View = root.findViewById(R.id.scan_frame)
    val btnClose: View = root.findViewById(R.id.btn_close)

    companion object {
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ActivityQrScannerBinding(inflater.inflate(R.layout.activity_qr_scanner, parent, false) as FrameLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
