package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elderex.browser.R

/** View binding for layout fragment_messages. */
class FragmentMessagesBinding private constructor(val root: LinearLayout) {
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val messageList: RecyclerView = root.findViewById(R.id.message_list)
    val emptyState: View = root.findViewById(R.id.empty_state)
    val replyInput: EditText = root.findViewById(R.id.reply_input)
    val btnSend: View = root.findViewById(R.id.btn_send)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentMessagesBinding(inflater.inflate(R.layout.fragment_messages, parent, false) as LinearLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
