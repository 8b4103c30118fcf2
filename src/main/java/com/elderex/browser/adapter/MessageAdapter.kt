/*
 * Renders a chat in which each row shows either an agent bubble or a user bubble, chosen by
 * whether the sender is "user". Message text gets clickable spans for http and https URLs, which
 * report the URL through onLinkClick. Each bubble's menu button opens a popup to copy, quote or
 * delete the message. Agent bubbles also colour a dot by agent name, and a long press on the name
 * or dot is reported through onMentionAgent. Null callbacks are simply skipped.
 */
package com.elderex.browser.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.PorterDuff
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elderex.browser.Message
import com.elderex.browser.R
import com.elderex.browser.databinding.ItemMessageBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class MessageAdapter(
    private val onLinkClick: ((String) -> Unit)? = null,
    private val onDeleteMessage: ((Long) -> Unit)? = null,
    private val onQuoteMessage: ((String) -> Unit)? = null,
    private val onMentionAgent: ((String) -> Unit)? = null
) : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

    private var items: List<Message> = emptyList()
    /**
     * Matches http or https in any letter case, followed by URL characters. A match counts only
     * where it is directly followed by whitespace, one of the listed punctuation or
     * closing-bracket characters, or the end of the text.
     */
    private val urlPattern: Pattern = Pattern.compile(
        "https?://[\\w\\-._~:/?#\\[\\]@!\$&'*+,;=%]+(?=[\\s.,;:!?)\\]>]|$)",
        Pattern.CASE_INSENSITIVE
    )

    fun getCurrentList(): List<Message> = items

    fun submitList(list: List<Message>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * Each URL gets its own ClickableSpan that captures that match's text. The spans respond to
     * taps only because bind also sets LinkMovementMethod on the TextView.
     */
    private fun makeLinkifyText(text: String): SpannableString {
        val span = SpannableString(text)
        val matcher = urlPattern.matcher(text)
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            val url = matcher.group()
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onLinkClick?.invoke(url)
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return span
    }

    inner class ViewHolder(private val b: ItemMessageBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(m: Message) {
            // Any sender other than exactly "user" is treated as an agent. The other bubble is set
            // to GONE so a reused row never shows both.
            val isAgent = m.from != "user"

            b.agentMsg.visibility = if (isAgent) View.VISIBLE else View.GONE
            b.userMsg.visibility = if (isAgent) View.GONE else View.VISIBLE

            if (isAgent) {
                b.agentName.text = m.from
                b.agentContent.text = makeLinkifyText(m.content)
                b.agentTime.text = formatTime(m.timestamp)
                b.agentContent.movementMethod = LinkMovementMethod.getInstance()

                // 圆点颜色按 Agent 区分
                val agentColor = when (m.from) {
                    "小兰" -> ContextCompat.getColor(b.root.context, R.color.agent_xiaolan)
                    "小唯" -> ContextCompat.getColor(b.root.context, R.color.agent_xiaowei)
                    "小禾" -> ContextCompat.getColor(b.root.context, R.color.agent_xiaohe)
                    else -> ContextCompat.getColor(b.root.context, R.color.agent_xiaohe)
                }
                // SRC_IN recolours the dot image while keeping its shape.
                b.agentDot.setColorFilter(agentColor, PorterDuff.Mode.SRC_IN)

                // 菜单 — 点击弹出
                b.btnAgentMenu.setOnClickListener { v -> showMessageMenu(v, m) }

                // 长按名字或圆点 = @这个Agent
                val mentionLongClick = View.OnLongClickListener {
                    onMentionAgent?.invoke(m.from)
                    true
                }
                b.agentName.setOnLongClickListener(mentionLongClick)
                b.agentDot.setOnLongClickListener(mentionLongClick)
            } else {
                b.userContent.text = makeLinkifyText(m.content)
                b.userTime.text = formatTime(m.timestamp)
                b.userContent.movementMethod = LinkMovementMethod.getInstance()
                b.btnUserMenu.setOnClickListener { v -> showMessageMenu(v, m) }
            }
        }

        /**
         * A new popup is built on each tap, with a fixed width of 600 pixels. The chosen row's
         * position maps to copy, quote and delete in the same order as the labels, and the popup
         * is dismissed after any choice.
         */
        private fun showMessageMenu(anchor: View, msg: Message) {
            val ctx = anchor.context
            val items = arrayOf("复制", "引用", "删除")
            val popup = ListPopupWindow(ctx)
            popup.setAdapter(ArrayAdapter(ctx, android.R.layout.simple_list_item_1, items))
            popup.anchorView = anchor
            popup.width = 600
            popup.isModal = true
            popup.setOnItemClickListener { _, _, pos, _ ->
                when (pos) {
                    0 -> copyText(ctx, msg.content)
                    1 -> onQuoteMessage?.invoke(msg.content)
                    2 -> onDeleteMessage?.invoke(msg.id)
                }
                popup.dismiss()
            }
            popup.show()
        }

        private fun copyText(ctx: Context, text: String) {
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("消息", text))
        }

        /**
         * Shows relative time in whole units, rounding down. A difference of 150,000 ms shows 2
         * minutes ago, and 7,200,000 ms shows 2 hours ago. A day or more shows month-day
         * hour:minute. A future timestamp gives a negative difference and shows the just-now text.
         */
        private fun formatTime(ts: Long): String {
            val diff = System.currentTimeMillis() - ts
            return when {
                diff < 60_000 -> "刚刚"
                diff < 3600_000 -> "${diff / 60_000}分钟前"
                diff < 86400_000 -> "${diff / 3600_000}小时前"
                else -> SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ts))
            }
        }
    }
}
