package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import com.elderex.browser.R

/** View binding for layout activity_main. */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    val viewPager: ViewPager2 = root.findViewById(R.id.view_pager)
    val navBrowser: Button = root.findViewById(R.id.nav_browser)
    val navBookmarks: Button = root.findViewById(R.id.nav_bookmarks)
    val navMessages: Button = root.findViewById(R.id.nav_messages)
    val navNews: Button = root.findViewById(R.id.nav_news)

    companion object {
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
