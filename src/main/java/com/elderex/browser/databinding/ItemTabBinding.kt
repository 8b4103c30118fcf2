package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.elderex.browser.R

/** View binding for layout item_tab. */
class ItemTabBinding private constructor(val root: LinearLayout) {
    val tabTitle: TextView = root.findViewById(R.id.tab_title)
    val btnCloseTab: View = root.findViewById(R.id.btn_close_tab)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ItemTabBinding(inflater.inflate(R.layout.item_tab, null, false) as LinearLayout)
    }
}
