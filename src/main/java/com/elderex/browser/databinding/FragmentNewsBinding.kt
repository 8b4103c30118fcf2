package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elderex.browser.R

/** View binding for layout fragment_news. */
class FragmentNewsBinding private constructor(val root: LinearLayout) {
    val sourceChips: LinearLayout = root.findViewById(R.id.source_chips)
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val newsList: RecyclerView = root.findViewById(R.id.news_list)
    val emptyState: TextView = root.findViewById(R.id.empty_state)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentNewsBinding(inflater.inflate(R.layout.fragment_news, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
