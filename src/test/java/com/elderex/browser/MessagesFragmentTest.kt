/*
 * Robolectric tests for the messages page. api reads or posts JSON to the messages endpoint with
 * OkHttp, so tests seed and inspect server state directly while the fragment shows it. Every
 * content carries this instance's tag, which keeps rows from earlier tests on the same server
 * apart. open() waits until the fragment's private sseActive is true and the adapter holds as many
 * items as the server lists. Private members are reached by reflection, and rows are checked by
 * binding a fresh view holder outside the RecyclerView.
 */
package com.elderex.browser

import android.app.AlertDialog
import android.content.ClipboardManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Handler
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
import org.robolectric.shadows.ShadowToast

class MessagesFragmentTest : AppTest() {
    /**
     * JUnit creates a new instance for each test, so each test gets its own nanoTime suffix.
     */
    private val tag = System.nanoTime().toString()
    private lateinit var activity: MainActivity
    private val http by lazy { OkHttpClient() }

    /**
     * A GET when body is null, otherwise a JSON POST; the call runs synchronously on the test
     * thread and the response body is parsed as one JSON object.
     */
    private fun api(body: JSONObject? = null): JSONObject {
        val builder = Request.Builder().url("https://chat.example/api/messages")
        if (body != null) builder.post(body.toString().toRequestBody("application/json".toMediaType()))
        return JSONObject(http.newCall(builder.build()).execute().body!!.string())
    }
    private fun post(from: String, content: String) =
        api(JSONObject().put("action", "send").put("from", from).put("content", content))
    private fun listed(): List<JSONObject> =
        api().getJSONArray("messages").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    private fun open(): MessagesFragment {
        activity = launchMain()
        activity.findViewById<View>(R.id.nav_messages).performClick()
        return activity.page<MessagesFragment>().also { fragment ->
            waitUntil { get(fragment, "sseActive") == true && fragment.adapter.itemCount == listed().size }
        }
    }
    /**
     * getDeclaredField searches only the object's exact class, so the name must be declared there;
     * it is used for fragment fields and for SwipeRefreshLayout's mListener.
     */
    private fun get(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
    private fun call(fragment: MessagesFragment, method: String, argument: String) =
        fragment.javaClass.getDeclaredMethod(method, String::class.java).apply { isAccessible = true }.invoke(fragment, argument)
    private val MessagesFragment.adapter get() = find<RecyclerView>(R.id.message_list).adapter as MessageAdapter
    private fun MessagesFragment.has(content: String) = adapter.getCurrentList().any { it.content == content }
    private fun MessagesFragment.row(content: String) = adapter.row(adapter.getCurrentList().indexOfFirst { it.content == content })
    /**
     * Every row is built with view type 0 and binding decides which bubble shows, as the agent_msg
     * and user_msg checks below rely on.
     */
    private fun MessageAdapter.row(index: Int): View =
        createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0).also { bindViewHolder(it, index) }.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun listBubblesEmptyStateAndPullToRefresh() {
        val colors = mapOf("小唯" to R.color.agent_xiaowei, "小兰" to R.color.agent_xiaolan, "agent" to R.color.agent_xiaohe)
        (colors.keys + "user").forEach { post(it, "$it$tag") }
        val fragment = open()
        colors.forEach { (name, color) ->
            val row = fragment.row("$name$tag")
            // Agent rows show only the agent bubble and a fresh message's time text; the sender
            // "agent" is displayed as 小禾.
            assertEquals(listOf(true, false, if (name == "agent") "小禾" else name, "刚刚"),
                listOf(row.shown(R.id.agent_msg), row.shown(R.id.user_msg), row.text(R.id.agent_name), row.text(R.id.agent_time)))
            // The agent dot is tinted with the sender's color using SRC_IN.
            assertEquals(PorterDuffColorFilter(ContextCompat.getColor(activity, color), PorterDuff.Mode.SRC_IN),
                row.findViewById<ImageView>(R.id.agent_dot).colorFilter)
        }
        val userRow = fragment.row("user$tag")
        assertEquals(listOf(false, true, "user$tag", "刚刚"),
            listOf(userRow.shown(R.id.agent_msg), userRow.shown(R.id.user_msg), userRow.text(R.id.user_content), userRow.text(R.id.user_time)))
        // After the restart the server lists nothing, so the page falls back to its empty state.
        Stub.restart()
        waitUntil { fragment.find<View>(R.id.empty_state).visibility == View.VISIBLE }
        assertEquals(View.GONE, fragment.find<View>(R.id.message_list).visibility)
        post("user", "r$tag")
        (get(fragment.find<SwipeRefreshLayout>(R.id.swipe_refresh), "mListener") as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { fragment.has("r$tag") }
        assertEquals(View.GONE, fragment.find<View>(R.id.empty_state).visibility)
    }

    @Test
    fun streamThenPollingEvery12s() {
        val fragment = open()
        // While the stream is open, a new post reaches the list without any clock advance.
        post("小禾", "s$tag")
        waitUntil { fragment.has("s$tag") }
        Stub.restart()
        waitUntil { fragment.adapter.itemCount == 0 }
        post("小禾", "p$tag")
        // After the restart new messages arrive only once 12 seconds of looper time pass, i.e. by
        // polling.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12))
        waitUntil { fragment.has("p$tag") }
        val manager = activity.supportFragmentManager
        manager.beginTransaction().hide(fragment).commitNow()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12))
        manager.beginTransaction().show(fragment).commitNow()
        // With the server stopped, leaving and returning to the page must still leave pollRunnable
        // scheduled on pollHandler.
        Stub.server.stop()
        try {
            activity.findViewById<View>(R.id.nav_browser).performClick()
            activity.findViewById<View>(R.id.nav_messages).performClick()
            waitUntil { (get(fragment, "pollHandler") as Handler).hasCallbacks(get(fragment, "pollRunnable") as Runnable) }
        } finally {
            // The restart in finally gives later tests a running server even when this one fails.
            Stub.restart()
        }
    }

    @Test
    fun sendPostsAsUserAndIgnoresEmpty() {
        val fragment = open()
        val input = fragment.find<EditText>(R.id.reply_input)
        val count = listed().size
        // The blank text is ignored, so only one message is added and the count grows by exactly
        // one.
        listOf("  ", "m$tag").forEach {
            input.setText(it)
            fragment.find<View>(R.id.btn_send).performClick()
        }
        waitUntil { listed().lastOrNull()?.optString("content") == "m$tag" }
        assertEquals("user", listed().last().getString("from"))
        assertEquals(count + 1, listed().size)
        Stub.server.stop()
        try {
            input.setText("f$tag")
            fragment.find<View>(R.id.btn_send).performClick()
            // After a failed send the input ends holding the unsent text, along with the failure
            // toast.
            waitUntil { input.text.toString() == "f$tag" }
            assertEquals("发送失败", ShadowToast.getTextOfLatestToast())
        } finally {
            Stub.restart()
        }
    }

    @Test
    fun menuCopiesQuotesAndDeletes() {
        val fragment = open()
        post("小禾", "c$tag")
        post("user", "d$tag")
        waitUntil { fragment.has("c$tag") && fragment.has("d$tag") }
        // Clicks the menu button on a freshly bound row, then the given item of the popup list it
        // opened.
        fun menu(content: String, button: Int, item: Int) {
            fragment.row(content).findViewById<View>(button).performClick()
            ShadowListPopupWindow.getLatestListPopupWindow().listView!!.performItemClick(null, item, 0)
        }
        // Agent menu item 0 copies the content to the clipboard.
        menu("c$tag", R.id.btn_agent_menu, 0)
        assertEquals("c$tag", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        val input = fragment.find<EditText>(R.id.reply_input)
        input.setText("ab")
        input.setSelection(1)
        // Item 1 inserts a quote at the cursor: "ab" with the cursor at 1 becomes a, the quoted
        // content, a newline, then b.
        menu("c$tag", R.id.btn_agent_menu, 1)
        assertEquals("a「c$tag」\nb", input.text.toString())
        // User menu item 2 asks for confirmation; confirming deletes the message on the server and
        // then from the list.
        menu("d$tag", R.id.btn_user_menu, 2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { listed().none { it.getString("content") == "d$tag" } && !fragment.has("d$tag") }
    }

    @Test
    fun atOpensPickerAndLongPressMentionsOnce() {
        val fragment = open()
        val input = fragment.find<EditText>(R.id.reply_input)
        input.setText("hi ")
        input.setSelection(3)
        // Typing "@" at the cursor opens a picker with the two agents.
        input.text.insert(3, "@")
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("@小禾", "@小唯"), picker.items.map { it.toString() })
        picker.clickOnItem(0)
        // The chosen name replaces the typed "@" and adds a trailing space.
        assertEquals("hi @小禾 ", input.text.toString())
        post("小唯", "n$tag")
        waitUntil { fragment.has("n$tag") }
        input.setText("")
        // Two long presses on the agent name leave one mention, not two.
        repeat(2) { fragment.row("n$tag").findViewById<View>(R.id.agent_name).performLongClick() }
        assertEquals("@小唯 ", input.text.toString())
    }

    @Test
    fun linkOpensInBrowser() {
        val fragment = open()
        val url = "https://x.example/$tag"
        post("小禾", "看 $url 吧")
        waitUntil { fragment.has("看 $url 吧") }
        val content = fragment.row("看 $url 吧").findViewById<TextView>(R.id.agent_content)
        (content.text as Spanned).getSpans(0, content.length(), ClickableSpan::class.java).single().onClick(content)
        idle()
        // Clicking it switches the pager to the browser page and loads the URL in the visible
        // WebView.
        assertEquals(0, activity.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        val container = activity.findViewById<FrameLayout>(R.id.webview_container)
        val webView = (0 until container.childCount).map { container.getChildAt(it) }.single { it.visibility == View.VISIBLE } as WebView
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun agentMessageInFrontClearsBadge() {
        val fragment = open()
        val nav = activity.findViewById<TextView>(R.id.nav_messages)
        activity.findViewById<View>(R.id.nav_browser).performClick()
        post("小禾", "b$tag")
        waitUntil { fragment.has("b$tag") }
        // While another page is in front, an agent message sets the end drawable on the messages
        // button as a badge.
        assertNotNull(nav.compoundDrawablesRelative[2])
        nav.performClick()
        post("小禾", "f$tag")
        // With the messages page in front, a new agent message leaves the badge cleared.
        waitUntil { nav.compoundDrawablesRelative[2] == null }
    }

    @Test
    fun unchangedListIsNotResubmitted() {
        post("user", "q$tag")
        val fragment = open()
        val swipeRefresh = fragment.find<SwipeRefreshLayout>(R.id.swipe_refresh)
        var changes = 0
        fragment.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { changes++ } })
        fun fetch() {
            // fetch sets refreshing and waits for fetchMessages to clear it, which is how the test
            // knows the fetch has finished.
            swipeRefresh.isRefreshing = true
            fragment.fetchMessages()
            waitUntil { !swipeRefresh.isRefreshing }
        }
        fetch()
        // Fetching an unchanged list does not call onChanged.
        assertEquals(0, changes)
        api(JSONObject().put("action", "delete").put("id", fragment.adapter.getCurrentList().last().id))
        post("user", "r$tag")
        fetch()
        // After one row is deleted and another posted, a fetch calls onChanged once and the new
        // message comes last.
        assertEquals(listOf(1, "r$tag"), listOf(changes, fragment.adapter.getCurrentList().last().content))
    }

    @Test
    fun mentionQuoteAndTimeText() {
        val fragment = open()
        val input = fragment.find<EditText>(R.id.reply_input)
        // Sets text and cursor, calls the private method by name, and returns the text and new
        // cursor as "text|cursor".
        fun at(text: String, cursor: Int, method: String, argument: String): String {
            input.setText(text)
            input.setSelection(cursor)
            call(fragment, method, argument)
            return "${input.text}|${input.selectionStart}"
        }
        // With "@" just before the cursor, the mention replaces it: "a@b" at 2 becomes "a@小唯 b"
        // with the cursor at 5; with no "@" before the cursor nothing changes.
        assertEquals("a@小唯 b|5", at("a@b", 2, "insertMention", "@小唯"))
        assertEquals("ab|1", at("ab", 1, "insertMention", "@小唯"))
        // mentionAgent inserts "@name " at the cursor, but leaves the text alone when it already
        // holds that mention.
        assertEquals("x@小禾 y|5", at("xy", 1, "mentionAgent", "小禾"))
        assertEquals("@小禾|0", at("@小禾", 0, "mentionAgent", "小禾"))
        val longText = "a".repeat(60)
        // Quotes keep up to 60 characters; a 61st adds an ellipsis, and only the first line of a
        // multi-line text is kept, followed by an ellipsis.
        assertEquals(listOf("「$longText」\n", "「$longText…」\n", "「one…」\n"),
            listOf(longText, longText + "b", "one\ntwo").map { at("", 0, "insertQuote", it).substringBefore("|") })
        // 150,000 ms (2.5 minutes) shows as 2 minutes and 5,400,000 ms (1.5 hours) as 1 hour, both
        // rounded down; 172,800,000 ms (48 hours) shows as a month-day time.
        val times = listOf(150_000L, 5_400_000L, 172_800_000L).map { System.currentTimeMillis() - it }
        val adapter = MessageAdapter()
        adapter.submitList(times.map { Message(it, "小禾", "", it, false) })
        assertEquals(listOf("2分钟前", "1小时前", SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(times[2])),
            (0..2).map { adapter.row(it).text(R.id.agent_time) })
    }
}
