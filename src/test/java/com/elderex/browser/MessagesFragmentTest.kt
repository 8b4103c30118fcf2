package com.elderex.browser

import android.app.AlertDialog
import android.content.ClipboardManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper.getMainLooper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.elderex.browser.adapter.MessageAdapter
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowListPopupWindow

class MessagesFragmentTest : AppTest() {
    private val t = System.nanoTime().toString()
    private lateinit var a: MainActivity
    private val http by lazy { OkHttpClient() }

    private fun api(body: JSONObject? = null): JSONObject {
        val b = Request.Builder().url("https://chat.example/api/messages")
        if (body != null) b.post(body.toString().toRequestBody("application/json".toMediaType()))
        return JSONObject(http.newCall(b.build()).execute().body!!.string())
    }
    private fun post(from: String, c: String) =
        api(JSONObject().put("action", "send").put("from", from).put("content", c))
    private fun listed(): List<JSONObject> =
        api().getJSONArray("messages").let { j -> (0 until j.length()).map { j.getJSONObject(it) } }

    private fun open(): MessagesFragment {
        a = launchMain()
        a.findViewById<View>(R.id.nav_messages).performClick()
        return a.page<MessagesFragment>().also { f ->
            waitUntil { get(f, "sseActive") == true && f.ad.itemCount == listed().size }
        }
    }
    private fun get(o: Any, n: String) = o.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(o)
    private fun call(f: MessagesFragment, n: String, s: String) =
        f.javaClass.getDeclaredMethod(n, String::class.java).apply { isAccessible = true }.invoke(f, s)
    private val MessagesFragment.ad get() = find<RecyclerView>(R.id.message_list).adapter as MessageAdapter
    private fun MessagesFragment.has(c: String) = ad.getCurrentList().any { it.content == c }
    private fun MessagesFragment.row(c: String) = ad.row(ad.getCurrentList().indexOfFirst { it.content == c })
    private fun MessageAdapter.row(i: Int): View =
        createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0).also { bindViewHolder(it, i) }.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun m1_listBubblesEmptyStateAndPullToRefresh() {
        val cs = mapOf("小唯" to R.color.agent_xiaowei, "小兰" to R.color.agent_xiaolan, "agent" to R.color.agent_xiaohe)
        (cs.keys + "user").forEach { post(it, "$it$t") }
        val f = open()
        cs.forEach { (n, col) ->
            val r = f.row("$n$t")
            assertEquals(listOf(true, false, if (n == "agent") "小禾" else n, "刚刚"),
                listOf(r.shown(R.id.agent_msg), r.shown(R.id.user_msg), r.text(R.id.agent_name), r.text(R.id.agent_time)))
            assertEquals(PorterDuffColorFilter(ContextCompat.getColor(a, col), PorterDuff.Mode.SRC_IN),
                r.findViewById<ImageView>(R.id.agent_dot).colorFilter)
        }
        val u = f.row("user$t")
        assertEquals(listOf(false, true, "user$t", "刚刚"),
            listOf(u.shown(R.id.agent_msg), u.shown(R.id.user_msg), u.text(R.id.user_content), u.text(R.id.user_time)))
        Stub.restart()
        waitUntil { f.find<View>(R.id.empty_state).visibility == View.VISIBLE }
        assertEquals(View.GONE, f.find<View>(R.id.message_list).visibility)
        post("user", "r$t")
        (get(f.find<SwipeRefreshLayout>(R.id.swipe_refresh), "mListener") as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { f.has("r$t") }
        assertEquals(View.GONE, f.find<View>(R.id.empty_state).visibility)
    }

    @Test
    fun m2_streamThenPollingEvery12s() {
        val f = open()
        post("小禾", "s$t")
        waitUntil { f.has("s$t") }
        Stub.restart()
        waitUntil { f.ad.itemCount == 0 }
        post("小禾", "p$t")
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12))
        waitUntil { f.has("p$t") }
    }

    @Test
    fun m3_sendPostsAsUserAndIgnoresEmpty() {
        val f = open()
        val et = f.find<EditText>(R.id.reply_input)
        val n = listed().size
        listOf("  ", "m$t").forEach { et.setText(it); f.find<View>(R.id.btn_send).performClick() }
        waitUntil { listed().lastOrNull()?.optString("content") == "m$t" }
        assertEquals("user", listed().last().getString("from"))
        assertEquals(n + 1, listed().size)
    }

    @Test
    fun m4_menuCopiesQuotesAndDeletes() {
        val f = open()
        post("小禾", "c$t")
        post("user", "d$t")
        waitUntil { f.has("c$t") && f.has("d$t") }
        fun menu(c: String, btn: Int, i: Int) {
            f.row(c).findViewById<View>(btn).performClick()
            ShadowListPopupWindow.getLatestListPopupWindow().listView!!.performItemClick(null, i, 0)
        }
        menu("c$t", R.id.btn_agent_menu, 0)
        assertEquals("c$t", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        val et = f.find<EditText>(R.id.reply_input)
        et.setText("ab")
        et.setSelection(1)
        menu("c$t", R.id.btn_agent_menu, 1)
        assertEquals("a「c$t」\nb", et.text.toString())
        menu("d$t", R.id.btn_user_menu, 2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { listed().none { it.getString("content") == "d$t" } && !f.has("d$t") }
    }

    @Test
    fun m5_atOpensPickerAndLongPressMentionsOnce() {
        val f = open()
        val et = f.find<EditText>(R.id.reply_input)
        et.setText("hi ")
        et.setSelection(3)
        et.text.insert(3, "@")
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("@小禾", "@小唯"), d.items.map { it.toString() })
        d.clickOnItem(0)
        assertEquals("hi @小禾 ", et.text.toString())
        post("小唯", "n$t")
        waitUntil { f.has("n$t") }
        et.setText("")
        repeat(2) { f.row("n$t").findViewById<View>(R.id.agent_name).performLongClick() }
        assertEquals("@小唯 ", et.text.toString())
    }

    @Test
    fun m6_linkOpensInBrowser() {
        val f = open()
        val url = "https://x.example/$t"
        post("小禾", "看 $url 吧")
        waitUntil { f.has("看 $url 吧") }
        val tv = f.row("看 $url 吧").findViewById<TextView>(R.id.agent_content)
        (tv.text as Spanned).getSpans(0, tv.length(), ClickableSpan::class.java).single().onClick(tv)
        idle()
        assertEquals(0, a.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        val c = a.findViewById<FrameLayout>(R.id.webview_container)
        val wv = (0 until c.childCount).map { c.getChildAt(it) }.single { it.visibility == View.VISIBLE } as WebView
        assertEquals(url, shadowOf(wv).lastLoadedUrl)
    }

    @Test
    fun m7_agentMessageInFrontClearsBadge() {
        val f = open()
        val nav = a.findViewById<TextView>(R.id.nav_messages)
        a.findViewById<View>(R.id.nav_browser).performClick()
        post("小禾", "b$t")
        waitUntil { f.has("b$t") }
        assertNotNull(nav.compoundDrawablesRelative[2])
        nav.performClick()
        post("小禾", "f$t")
        waitUntil { nav.compoundDrawablesRelative[2] == null }
    }

    @Test
    fun rules_unchangedListIsNotResubmitted() {
        post("user", "q$t")
        val f = open()
        val sr = f.find<SwipeRefreshLayout>(R.id.swipe_refresh)
        var n = 0
        f.ad.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { n++ } })
        fun fetch() { sr.isRefreshing = true; f.fetchMessages(); waitUntil { !sr.isRefreshing } }
        fetch()
        assertEquals(0, n)
        api(JSONObject().put("action", "delete").put("id", f.ad.getCurrentList().last().id))
        post("user", "r$t")
        fetch()
        assertEquals(listOf(1, "r$t"), listOf(n, f.ad.getCurrentList().last().content))
    }

    @Test
    fun rules_mentionQuoteAndTimeText() {
        val f = open()
        val et = f.find<EditText>(R.id.reply_input)
        fun at(s: String, cur: Int, fn: String, arg: String): String {
            et.setText(s); et.setSelection(cur); call(f, fn, arg); return "${et.text}|${et.selectionStart}"
        }
        assertEquals("a@小唯 b|5", at("a@b", 2, "insertMention", "@小唯"))
        assertEquals("ab|1", at("ab", 1, "insertMention", "@小唯"))
        assertEquals("x@小禾 y|5", at("xy", 1, "mentionAgent", "小禾"))
        assertEquals("@小禾|0", at("@小禾", 0, "mentionAgent", "小禾"))
        val l = "a".repeat(60)
        assertEquals(listOf("「$l」\n", "「$l…」\n", "「one…」\n"),
            listOf(l, l + "b", "one\ntwo").map { at("", 0, "insertQuote", it).substringBefore("|") })
        val ts = listOf(150_000L, 5_400_000L, 172_800_000L).map { System.currentTimeMillis() - it }
        val ad = MessageAdapter()
        ad.submitList(ts.map { Message(it, "小禾", "", it, false) })
        assertEquals(listOf("2分钟前", "1小时前", SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(ts[2])),
            (0..2).map { ad.row(it).text(R.id.agent_time) })
    }
}
