package com.elderex.browser.databinding

import android.view.LayoutInflater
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
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
