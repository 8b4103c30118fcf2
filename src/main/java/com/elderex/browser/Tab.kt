package com.elderex.browser

import android.graphics.Bitmap

/** One browser tab: its page's title, address and icon. */
data class Tab(
    val id: Long,
    var title: String,
    var url: String,
    var favicon: Bitmap? = null
)
