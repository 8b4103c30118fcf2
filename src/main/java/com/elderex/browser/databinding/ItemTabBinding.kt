package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.elderex.browser.R

/** View binding for layout item_tab. */
class ItemTabBinding private constructor(val root: LinearLayout) {
    val tabTitle: TextView = root.findViewById(R.id.tab_title)
    val btnCloseTab: View = root.findViewById(R.id.btn_close_tab)

    companion object {
        fun inflate(inflater: LayoutInflater) = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemTabBinding(inflater.inflate(R.layout.item_tab, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
