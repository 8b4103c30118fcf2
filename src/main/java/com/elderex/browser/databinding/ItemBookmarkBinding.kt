package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.elderex.browser.R

/** View binding for layout item_bookmark. */
class ItemBookmarkBinding private constructor(val root: LinearLayout) {
    val title: TextView = root.findViewById(R.id.title)
    val url: TextView = root.findViewById(R.id.url)
    val btnDelete: View = root.findViewById(R.id.btn_delete)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemBookmarkBinding(inflater.inflate(R.layout.item_bookmark, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
