package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import com.elderex.browser.R

/** View binding for layout activity_qr_scanner. */
class ActivityQrScannerBinding private constructor(val root: FrameLayout) {
    val previewView: SurfaceView = root.findViewById(R.id.preview_view)
    val btnClose: View = root.findViewById(R.id.btn_close)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityQrScannerBinding(inflater.inflate(R.layout.activity_qr_scanner, null, false) as FrameLayout)
    }
}
