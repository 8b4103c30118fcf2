package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.elderex.browser.R

/** View binding for layout fragment_browser, written by hand (there is no Gradle here). */
class FragmentBrowserBinding private constructor(val root: LinearLayout) {
    val webviewContainer: FrameLayout = root.findViewById(R.id.webview_container)
    val urlInput: EditText = root.findViewById(R.id.url_input)
    val btnBack: View = root.findViewById(R.id.btn_back)
    val btnForward: View = root.findViewById(R.id.btn_forward)
    val btnRefresh: View = root.findViewById(R.id.btn_refresh)
    val btnNewTab: View = root.findViewById(R.id.btn_new_tab)
    val btnBookmark: ImageButton = root.findViewById(R.id.btn_bookmark)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val tabScroll: HorizontalScrollView = root.findViewById(R.id.tab_scroll)
    val tabContainer: LinearLayout = root.findViewById(R.id.tab_container)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentBrowserBinding(inflater.inflate(R.layout.fragment_browser, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
