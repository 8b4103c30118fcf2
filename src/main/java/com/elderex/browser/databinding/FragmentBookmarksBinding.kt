package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.elderex.browser.R

/** View binding for layout fragment_bookmarks. */
class FragmentBookmarksBinding private constructor(val root: LinearLayout) {
    val bookmarkList: RecyclerView = root.findViewById(R.id.bookmark_list)
    val emptyState: View = root.findViewById(R.id.empty_state)
    val btnAdd: View = root.findViewById(R.id.btn_add)
    val btnAbout: View = root.findViewById(R.id.btn_about)
    val btnUpdate: ImageButton = root.findViewById(R.id.btn_update)
    val btnQrscan: View = root.findViewById(R.id.btn_qrscan)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentBookmarksBinding(inflater.inflate(R.layout.fragment_bookmarks, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
