package com.elderex.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.elderex.browser.R

/** View binding for layout item_message. */
class ItemMessageBinding private constructor(val root: FrameLayout) {
    val agentMsg: View = root.findViewById(R.id.agent_msg)
    val agentDot: ImageView = root.findViewById(R.id.agent_dot)
    val agentName: TextView = root.findViewById(R.id.agent_name)
    val agentContent: TextView = root.findViewById(R.id.agent_content)
    val agentTime: TextView = root.findViewById(R.id.agent_time)
    val btnAgentMenu: View = root.findViewById(R.id.btn_agent_menu)
    val userMsg: View = root.findViewById(R.id.user_msg)
    val userContent: TextView = root.findViewById(R.id.user_content)
    val userTime: TextView = root.findViewById(R.id.user_time)
    val btnUserMenu: View = root.findViewById(R.id.btn_user_menu)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemMessageBinding(inflater.inflate(R.layout.item_message, parent, false) as FrameLayout)
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
