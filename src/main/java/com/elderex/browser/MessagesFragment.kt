/*
 * Shows a list of messages fetched from a server and lets the user reply, quote, delete and
 * mention members from one input box. On resume it opens a long-lived event stream and also
 * fetches once. Each new_message event from a sender other than the user triggers a full refetch.
 * When the stream fails or ends, it falls back to a main-thread polling loop that stops once the
 * stream reads again or the view is hidden. Network work runs on IO or OkHttp threads, and view
 * changes happen on the main thread after checking that the binding still exists.
 */
package com.elderex.browser

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.elderex.browser.adapter.MessageAdapter
import com.elderex.browser.databinding.FragmentMessagesBinding
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class MessagesFragment : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView. Async code checks it for
     * null before touching views, because binding throws once it is cleared.
     */
    private var _binding: FragmentMessagesBinding? = null
    private val binding get() = _binding!!

    /**
     * Set by the host to receive URLs the adapter reports as clicked; while it is null, link
     * clicks do nothing.
     */
    var onOpenUrl: ((String) -> Unit)? = null

    // 程序改写输入框时抑制 TextWatcher 再次触发
    private var suppressAtWatcher = false

    /**
     * Created with the fragment, so it and its current list outlive a recreated view. Each
     * callback routes an adapter action back into this fragment.
     */
    private val msgAdapter = MessageAdapter(
        onLinkClick = { url -> onOpenUrl?.invoke(url) },
        onDeleteMessage = { msgId -> deleteMessage(msgId) },
        onQuoteMessage = { content -> insertQuote(content) },
        onMentionAgent = { name -> mentionAgent(name) }
    )

    /**
     * Used for one-shot fetch and post calls, so a stalled request fails within these timeouts and
     * the caller sees null or false.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    // OkHttp SSE 长连接
    private val sseClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    /**
     * Kept so onDestroyView can cancel the stream; each connectSSE call replaces it.
     */
    private var sseCall: Call? = null
    /**
     * Set only once a stream response is being read. While it is true, connectSSE returns early
     * and poll ticks end their chain.
     */
    private var sseActive = false

    /**
     * Bound to the main looper, so poll ticks and the fetches they start run on the UI thread.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Stops fallbackToPolling from starting a second chain of ticks while one is already
     * scheduled.
     */
    private var pollingEnabled = false

    private val pollRunnable = object : Runnable {
        override fun run() {
            // Each tick reschedules itself 12 s later only while all three conditions hold. Once
            // one fails, the chain stops and pollingEnabled is cleared, so fallbackToPolling can
            // post it again.
            if (pollingEnabled && isVisible && !sseActive) {
                fetchMessages()
                pollHandler.postDelayed(this, 12_000)
            } else pollingEnabled = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMessagesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // stackFromEnd keeps a short list pinned to the bottom of the view.
        binding.messageList.layoutManager =
            LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        binding.messageList.adapter = msgAdapter

        // Pull-to-refresh reuses fetchMessages, which clears the spinner on every outcome.
        binding.swipeRefresh.setOnRefreshListener { fetchMessages() }
        binding.btnSend.setOnClickListener { sendReply() }
        // 输入框提示：@ 可呼叫成员
        binding.replyInput.hint = "输入内容，@ 呼叫成员…"
        // Returning true only for the send action consumes it; other actions keep their default
        // handling.
        binding.replyInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendReply(); true } else false
        }

        // ── @ 即時攔截 ──────────────────────────────
        // TextWatcher：新輸入的字符是 @ 時，立刻彈 picker
        binding.replyInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (suppressAtWatcher) return
                // count=1（新增一個字符）且該字符就是 @
                if (count == 1 && s != null && start in s.indices && s[start] == '@') {
                    // Only a single typed @ opens the picker; pasted text containing @ reports a
                    // count above 1. Example: typing @ after "hi " gives start 3 and count 1.
                    showMentionPicker()
                }
            }
        })
        // 首次進入先拉一次，後續由 SSE 推送即時更新
        fetchMessages()
    }

    /** 彈出選擇框，用戶選中後插入 @名字 到輸入框，游標落在名字和空格之後 */
    private fun showMentionPicker() {
        val agents = arrayOf("@小禾", "@小唯")
        // Picking an entry replaces the @ just typed; dismissing the dialog leaves that @ in
        // place.
        AlertDialog.Builder(requireContext())
            .setTitle("呼叫成员")
            .setItems(agents) { _, which ->
                insertMention(agents[which])
            }
            .show()
    }

    /**
     * 把選中的 mention 插入到輸入框游標位置。
     * 因為 @ 已由 TextWatcher 插入，這裡用 mention（含 @）和空格替換該 @。
     */
    private fun insertMention(mention: String) {
        val et = binding.replyInput
        val text = et.text?.toString() ?: return
        // selectionStart can be -1 when there is no selection, and coercing it keeps the substring
        // bounds valid.
        val cur  = et.selectionStart.coerceIn(0, text.length)
        // 確認游標前一個字符是 @（TextWatcher 已插入）
        val atPos = if (cur > 0 && text[cur - 1] == '@') cur - 1 else return
        // 用 mention（含 @）和空格替換原來的 @
        val before = text.substring(0, atPos)          // 不含 @
        val after  = text.substring(cur)               // 游標後原有內容
        // Example: for text "hi @" with the cursor at 4, atPos is 3, before is "hi " and after is
        // empty. With mention "@X" the result is "hi @X " and newCursor is 3+2+1=6.
        val inserted = "$before$mention $after"
        // The flag is raised around setText and setSelection so the watcher ignores these
        // programmatic changes.
        suppressAtWatcher = true
        et.setText(inserted)
        // 游標放到 mention + 空格之後
        val newCursor = (atPos + mention.length + 1).coerceAtMost(inserted.length)
        et.setSelection(newCursor)
        suppressAtWatcher = false
    }

    /** 由 MessageAdapter 回調呼叫，在游標處插入 @名字（已存在則只聚焦） */
    private fun mentionAgent(name: String) {
        // Blank names are ignored, so a bare "@ " is never inserted.
        if (name.isBlank()) return
        val et = binding.replyInput
        val mention = "@${name} "
        val current = et.text?.toString() ?: ""
        // Insertion is skipped when the mention already appears followed by a space, or when it
        // opens the text; the input is only focused. Example: name X with text "@X hello" passes
        // both tests.
        if (current.contains(mention.trim() + " ") || current.trimStart().startsWith(mention.trim())) {
            et.requestFocus(); return
        }
        val cur = et.selectionStart.coerceIn(0, current.length)
        // Unlike insertMention, this inserts at the cursor and does not consume a typed @.
        val inserted = current.substring(0, cur) + mention + current.substring(cur)
        suppressAtWatcher = true
        et.setText(inserted)
        et.setSelection((cur + mention.length).coerceAtMost(inserted.length))
        suppressAtWatcher = false
        et.requestFocus()
    }

    /**
     * Each resume tries the stream and also fetches, so the list is current before any event
     * arrives.
     */
    override fun onResume() {
        super.onResume()
        connectSSE()          // 优先使用 SSE 长连接
        fetchMessages()       // 立即拉一次
    }

    override fun onPause() {
        super.onPause()
        // SSE 不在此断开，由 onDestroyView 清理
    }

    // ── OkHttp SSE 长连接 ────────────────────────────────
    private fun connectSSE() {
        if (sseActive) return
        val req = Request.Builder()
            .url("https://chat.example/api/messages/stream")
            .header("Accept", "text/event-stream")
            .build()

        val call = sseClient.newCall(req)
        sseCall = call
        // These callbacks run on an OkHttp background thread, so UI work inside them is posted to
        // the activity's UI thread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: java.io.IOException) {
                sseActive = false
                fallbackToPolling()
            }

            override fun onResponse(call: Call, response: Response) {
                sseActive = true
                // With this cleared, the next poll tick ends the polling chain instead of
                // rescheduling.
                pollingEnabled = false
                try {
                    val body = response.body ?: run { sseActive = false; fallbackToPolling(); return }
                    val source = body.source()
                    val sb = StringBuilder()

                    // Reads server-sent events line by line. Data lines accumulate in sb, and a
                    // blank line ends one event, which is then parsed as JSON.
                    while (!source.exhausted()) {
                        val line = source.readUtf8Line() ?: break
                        when {
                            // substring(6) drops the "data: " prefix, and a newline joins
                            // multi-line data.
                            line.startsWith("data: ") -> sb.append(line.substring(6)).append('\n')
                            line.isEmpty() && sb.isNotEmpty() -> {
                                val json = sb.toString().trim()
                                sb.clear()
                                try {
                                    val obj = org.json.JSONObject(json)
                                    if (obj.optString("type") == "new_message") {
                                        val from = obj.getJSONObject("message").optString("from", "")
                                        // Messages from the user are skipped, since sendReply
                                        // already refetches after posting.
                                        if (from != "user") {
                                            // agent 回复，更新消息列表 + 刷新 MainActivity 角标
                                            activity?.runOnUiThread {
                                                fetchMessages()
                                                // Messages are marked read only while the fragment
                                                // is resumed, so events arriving on a hidden screen
                                                // do not clear the badge.
                                                if (isResumed) (activity as? MainActivity)?.markMessagesRead()
                                            }
                                        }
                                    }
                                } catch (_: Exception) {}
                            }
                        }
                    }
                } catch (_: Exception) {}
                // Reached when the stream ends or reading throws. Polling then takes over until
                // the next resume reconnects.
                response.close()
                // 连接断开，降级为轮询
                sseActive = false
                fallbackToPolling()
            }
        })
    }

    /** SSE 失败时降级为轮询 */
    private fun fallbackToPolling() {
        // Posting only when not enabled keeps at most one self-rescheduling runnable in the queue.
        if (pollingEnabled) return
        pollingEnabled = true
        pollHandler.post(pollRunnable)
    }

    fun fetchMessages() {
        if (_binding == null) return
        lifecycleScope.launch {
            val msgs = fetchFromApi()
            // Checked again after the suspend, because the view may be destroyed while the request
            // runs.
            if (_binding == null) return@launch
            // A failed fetch keeps the list on screen and only stops the spinner.
            if (msgs == null) {
                binding.swipeRefresh.isRefreshing = false
                return@launch
            }
            // 内容没变就不刷新，避免闪烁
            val old = msgAdapter.getCurrentList()
            // Only size and last id are compared. Matching values, or two empty lists, count as
            // unchanged and skip submitList.
            if (msgs.size == old.size &&
                (msgs.isEmpty() || old.isNotEmpty() && msgs.last().id == old.last().id)) {
                binding.swipeRefresh.isRefreshing = false
                return@launch
            }
            // 记录当前滚动位置：用户是否在底部附近
            val lm = binding.messageList.layoutManager as LinearLayoutManager
            val lastVisible = lm.findLastVisibleItemPosition()
            // Example: with 10 old items, a last visible position of 8 gives 8 >= 8, so the view
            // is at the bottom; 7 is not. With an empty old list the threshold is -2, so any
            // position counts as bottom.
            val atBottom = lastVisible >= old.size - 2   // 距底部 ≤1 条视为“在底部”
            msgAdapter.submitList(msgs)
            if (msgs.isNotEmpty()) {
                when {
                    // 新消息到来且用户在底部 → 自动跟随
                    msgs.size > old.size && atBottom ->
                        binding.messageList.scrollToPosition(msgs.size - 1)
                    // 用户正在回顾历史，保持视图不跳动
                    lastVisible in 0 until msgs.size ->
                        binding.messageList.scrollToPosition(lastVisible)
                }
            }
            binding.swipeRefresh.isRefreshing = false
            // The empty state and the list are always toggled as opposites.
            binding.emptyState.visibility = if (msgs.isEmpty()) View.VISIBLE else View.GONE
            binding.messageList.visibility = if (msgs.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Returns null on any network or parse failure, or when the body or the messages array is
     * missing, so callers keep the old list.
     */
    private suspend fun fetchFromApi(): List<Message>? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("https://chat.example/api/messages?limit=200")
                .build()
            val body = httpClient.newCall(req).execute().body?.string() ?: return@withContext null
            val arr = org.json.JSONObject(body).optJSONArray("messages") ?: return@withContext null
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                // A missing from defaults to agent, and agent is shown under one fixed display
                // name; other senders pass through unchanged.
                val rawFrom = obj.optString("from", "agent")
                Message(
                    id        = obj.optLong("id"),
                    from      = if (rawFrom == "agent") "小禾" else rawFrom,
                    content   = obj.optString("content", ""),
                    timestamp = obj.optLong("timestamp"),
                    read      = obj.optBoolean("read")
                )
            }
        } catch (_: Exception) { null }
    }

    private fun sendReply() {
        // The text is trimmed, so whitespace-only input sends nothing.
        val text = binding.replyInput.text.toString().trim()
        if (text.isEmpty()) return
        // The input is cleared before the post completes. A failed post puts the text back in front
        // of what is typed since, with a toast, and the refresh runs either way.
        binding.replyInput.setText("")
        lifecycleScope.launch {
            // The _binding check keeps text out of a destroyed view; fetchMessages performs its
            // own check.
            if (!postMessage("user", text) && _binding != null) {
                binding.replyInput.text.insert(0, text)
                Toast.makeText(requireContext(), "发送失败", Toast.LENGTH_SHORT).show()
            }
            fetchMessages()
        }
    }

    private fun deleteMessage(msgId: Long) {
        // Nothing is deleted until the user confirms. The post and the refresh then run in the
        // fragment's lifecycleScope.
        if (_binding == null) return
        AlertDialog.Builder(requireContext())
            .setTitle("删除消息")
            .setMessage("确定删除这条消息吗？")
            .setPositiveButton("删除") { _, _ ->
                lifecycleScope.launch {
                    // postDelete swallows failures, so the refetch is what shows whether the
                    // message is gone.
                    postDelete(msgId)
                    fetchMessages()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 引用消息：将消息内容以引用格式插入输入框光標处，不立即发送，由用户继续编辑后再发出 */
    private fun insertQuote(content: String) {
        if (_binding == null) return
        // Only the first line is quoted, cut to 60 characters. Example: a 100-character single
        // line gives 60 characters plus an ellipsis. A short two-line message gives its first line
        // plus an ellipsis, because the preview is shorter than the content.
        val preview = content.lines().firstOrNull()?.take(60) ?: content.take(60)
        val quoted = if (preview.length < content.length) "$preview\u2026" else preview
        // Wraps the preview in corner brackets and ends with a newline, so the reply starts on its
        // own line.
        val block = "\u300c$quoted\u300d\n"
        val cur = binding.replyInput.selectionStart
        val orig = binding.replyInput.text?.toString() ?: ""
        val newText = orig.substring(0, cur) + block + orig.substring(cur)
        binding.replyInput.setText(newText)
        // Puts the cursor right after the inserted block.
        binding.replyInput.setSelection(cur + block.length)
        binding.replyInput.requestFocus()
    }

    private suspend fun postMessage(from: String, content: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val json = org.json.JSONObject().apply {
                    put("action", "send"); put("from", from); put("content", content)
                }
                val req = Request.Builder()
                    .url("https://chat.example/api/messages")
                    .post(json.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // Returns true only for a successful status, and any exception maps to false. use
                // closes the response.
                httpClient.newCall(req).execute().use { it.isSuccessful }
            } catch (_: Exception) { false }
        }
    }

    /**
     * The result and any errors are ignored; callers refetch to learn the outcome.
     */
    private suspend fun postDelete(msgId: Long) {
        withContext(Dispatchers.IO) {
            try {
                val json = org.json.JSONObject().apply {
                    put("action", "delete"); put("id", msgId)
                }
                val req = Request.Builder()
                    .url("https://chat.example/api/messages")
                    .post(json.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                httpClient.newCall(req).execute().close()
            } catch (_: Exception) {}
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling makes the read loop throw, and onResponse may then call fallbackToPolling. A
        // tick posted that late finds the fragment not visible and ends the chain.
        sseCall?.cancel()
        sseActive = false
        pollingEnabled = false
        // Removes every pending tick, so no poll-driven fetch runs after the view is gone.
        pollHandler.removeCallbacksAndMessages(null)
        // Cleared last; pending coroutines and callbacks test it before touching views.
        _binding = null
    }
}
