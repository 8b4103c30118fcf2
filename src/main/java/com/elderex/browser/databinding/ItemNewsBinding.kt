package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.elderex.browser.R

/** View binding for layout item_news. */
class ItemNewsBinding private constructor(val root: LinearLayout) {
    val title: TextView = root.findViewById(R.id.title)
    val description: TextView = root.findViewById(R.id.description)
    val time: TextView = root.findViewById(R.id.time)
    val sourceBadge: TextView = root.findViewById(R.id.source_badge)
    val hot: TextView = root.findViewById(R.id.hot)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemNewsBinding(inflater.inflate(R.layout.item_news, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
