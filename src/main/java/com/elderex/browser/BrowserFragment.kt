/*
 * Hosts a multi-tab web browser in a fragment, with one WebView per tab kept in a map keyed by tab
 * ID next to a parallel list of Tab records. Only the WebView whose ID equals currentTabId is
 * visible, and WebView callbacks find their tab by looking the view up in the map. Only callbacks
 * for the current tab update the shared URL bar, progress bar, nav buttons and bookmark star. File
 * uploads pass through three activity-result launchers, linked by the pending callback, params and
 * camera URI fields. Bookmarks are read and written through the Room database on lifecycleScope
 * coroutines.
 */
package com.elderex.browser

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.elderex.browser.database.AppDatabase
import com.elderex.browser.database.BookmarkEntity
import com.elderex.browser.databinding.FragmentBrowserBinding
import com.elderex.browser.databinding.ItemTabBinding

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.launch

/**
 * Tabs live only as long as the view: onDestroyView empties both collections, and onViewCreated
 * then opens a fresh tab.
 */
class BrowserFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: FragmentBrowserBinding? = null
    private val binding get() = _binding!!

    // Multi-tab support
    private val tabIdCounter = AtomicLong(1)
    /**
     * Kept in step with webViews: every ID added to or removed from this list is added to or
     * removed from the map as well.
     */
    private val tabs = mutableListOf<Tab>()
    private val webViews = mutableMapOf<Long, WebView>()
    /**
     * -1 means no tab has been selected yet, because IDs from tabIdCounter start at 1.
     */
    private var currentTabId = -1L
    /**
     * Declared for the host to assign, but no shown code invokes it.
     */
    var onExternalUrl: ((String) -> Unit)? = null

    // File chooser for upload
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept from onShowFileChooser until launchFileChooser consumes it, which may happen only after
     * the permission dialog returns.
     */
    private var pendingChooserParams: WebChromeClient.FileChooserParams? = null
    private var pendingCameraUri: Uri? = null

    /**
     * Opens a successful scan's non-blank "scanned_url" extra in a new tab; cancelled or empty
     * results are ignored.
     */
    private val qrScannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val url = result.data?.getStringExtra("scanned_url")
            if (!url.isNullOrBlank()) {
                openUrl(url)
            }
        }
    }

    /**
     * Clears both pending fields before answering, so a later chooser request never sees stale
     * state, and the WebView callback gets exactly one answer.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback
        filePathCallback = null
        val cameraUri = pendingCameraUri
        pendingCameraUri = null

        val data = result.data
        val clip = data?.clipData
        val single = data?.data
        // Picked files come first, so a multi-select of 3 items gives a 3-element array. The
        // camera URI is used only when nothing was picked and the result is OK. Any other case,
        // cancel included, reports null.
        val uris: Array<Uri>? = when {
            clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            single != null -> arrayOf(single)
            // The camera app writes to EXTRA_OUTPUT and usually returns no data Intent, which is
            // why the pre-made URI is used here.
            result.resultCode == android.app.Activity.RESULT_OK && cameraUri != null -> arrayOf(cameraUri)
            else -> null
        }
        callback?.onReceiveValue(uris)
    }

    // After the camera permission answer, show the chooser (with camera only if granted)
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        launchFileChooser(granted)
    }

    /**
     * Whether the upload wants images (so camera option makes sense).
     */
    private fun wantsImageType(params: WebChromeClient.FileChooserParams?): Boolean {
        // A null params object behaves like an empty accept list.
        val types = params?.acceptTypes ?: arrayOf()
        // No declared types is taken to mean any type, so the camera option is offered.
        if (types.isEmpty()) return true
        return types.any { it.startsWith("image/") || it == "*/*" }
    }

    /**
     * Only builds a content URI for a not-yet-existing JPEG in the external cache. If the
     * FileProvider authority cannot resolve the path, the exception turns into null and the
     * chooser opens without a camera entry.
     */
    private fun createCameraUri(): Uri? {
        return try {
            val dir = java.io.File(requireContext().externalCacheDir, "camera")
            if (!dir.exists()) dir.mkdirs()
            // The millisecond timestamp gives each capture its own file name.
            val file = java.io.File(dir, "photo_${System.currentTimeMillis()}.jpg")
            androidx.core.content.FileProvider.getUriForFile(
                requireContext(), "${requireContext().packageName}.fileprovider", file
            )
        } catch (_: Exception) { null }
    }

    /**
     * Launches the file picker. When [withCamera] is true, a camera intent is
     * included among the system chooser's initial intents so the user can pick
     * "take photo".
     */
    private fun launchFileChooser(withCamera: Boolean) {
        // Params are consumed once, so a second call without a new onShowFileChooser falls back to
        // the generic picker.
        val params = pendingChooserParams
        pendingChooserParams = null

        // If createIntent is null or throws, the fallback is a GET_CONTENT picker for any openable
        // type.
        val pickIntent = try {
            params?.createIntent()
                ?: Intent(Intent.ACTION_GET_CONTENT).apply { type = "*/*"; addCategory(Intent.CATEGORY_OPENABLE) }
        } catch (_: Exception) {
            Intent(Intent.ACTION_GET_CONTENT).apply { type = "*/*"; addCategory(Intent.CATEGORY_OPENABLE) }
        }

        // The title string is the chooser's visible heading.
        val chooser = Intent.createChooser(pickIntent, "选择文件")

        if (withCamera) {
            val cameraUri = createCameraUri()
            if (cameraUri != null) {
                // Set only when a camera entry is actually added, so fileChooserLauncher falls
                // back to the camera URI only in that case.
                pendingCameraUri = cameraUri
                val cameraIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The initial intents appear beside the picker apps, and the grant flags let the
                // camera app write to the FileProvider URI.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
            }
        }

        try {
            fileChooserLauncher.launch(chooser)
        } catch (_: Exception) {
            // If the launch fails, the WebView still gets its null answer, so it is not left
            // waiting for a callback.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    private lateinit var db: AppDatabase
    private var isBookmarked = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The database handle is fetched here so it is ready before any tab callback or bookmark
        // action runs.
        _binding = FragmentBrowserBinding.inflate(inflater, container, false)
        db = AppDatabase.getInstance(requireContext())
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUrlBar()
        setupControls()

        // Guarded so a tab list that still has entries is not extended with an extra tab.
        if (tabs.isEmpty()) {
            addNewTab()
        }
    }

    // ───────────────── Tab Management ─────────────────

    fun addNewTab(url: String = "") {
        // getAndIncrement hands out 1, 2, 3 and so on, so IDs are never reused within this
        // fragment instance.
        val tabId = tabIdCounter.getAndIncrement()
        val tab = Tab(tabId, "新标签页", url)
        tabs.add(tab)

        val wv = createWebView()
        webViews[tabId] = wv
        binding.webviewContainer.addView(wv)

        // Switching happens before loadUrl, so the first page events arrive while this tab is
        // already current and they update the URL bar.
        switchToTab(tabId)
        if (url.isNotEmpty()) {
            wv.loadUrl(url)
        }
    }

    /**
     * An unknown ID returns early and leaves the current selection unchanged.
     */
    private fun switchToTab(tabId: Long) {
        val tab = tabs.find { it.id == tabId } ?: return
        currentTabId = tabId

        // Show only current tab's WebView
        webViews.forEach { (id, wv) ->
            wv.visibility = if (id == tabId) View.VISIBLE else View.GONE
        }

        // Update URL bar
        if (tab.url.isNotEmpty()) {
            binding.urlInput.setText(tab.url)
        } else {
            binding.urlInput.setText("")
        }

        // Update nav buttons
        val wv = webViews[tabId]
        // Nav buttons reflect the newly shown WebView's own history, not the previous tab's.
        binding.btnBack.isEnabled = wv?.canGoBack() ?: false
        binding.btnForward.isEnabled = wv?.canGoForward() ?: false

        // Check bookmark status
        checkBookmarkStatus(tab.url)

        // Update tab bar UI
        updateTabBar()
        scrollToCurrentTab()
    }

    /**
     * The last remaining tab is reset instead of removed, so there is always a tab and a WebView
     * to show.
     */
    fun closeTab(tabId: Long) {
        if (tabs.size <= 1) {
            // Don't close last tab, just clear it
            tabs.find { it.id == tabId }?.title = "新标签页"
            tabs.find { it.id == tabId }?.url = ""
            webViews[tabId]?.loadUrl("about:blank")
            updateTabBar()
            binding.urlInput.setText("")
            return
        }

        // The index is taken before removal so the selection can stay at the same position.
        val index = tabs.indexOfFirst { it.id == tabId }
        val wv = webViews[tabId]
        wv?.destroy()
        webViews.remove(tabId)
        wv?.let { binding.webviewContainer.removeView(it) }
        tabs.removeAll { it.id == tabId }

        // Closing the last of [A,B,C] (index 2) leaves size 2, so B at index 1 is shown. Closing A
        // (index 0) shows B, which is now at index 0.
        val newIndex = if (index >= tabs.size) tabs.size - 1 else index
        switchToTab(tabs[newIndex].id)
    }

    /**
     * Every tab's WebView gets the same settings and clients. The client objects capture this
     * fragment, which is how they reach tabs, currentTabId and binding.
     */
    private fun createWebView(): WebView {
        return WebView(requireContext()).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = true
                displayZoomControls = false
                setSupportZoom(true)
                allowFileAccess = false
                allowContentAccess = true
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                cacheMode = WebSettings.LOAD_DEFAULT
                // Drops the "; wv" token and replaces the "Version/x.y" token with the fixed token
                // in the code. For example, "...; wv) ... Version/4.0 Chrome/..." loses "; wv",
                // and "Version/4.0" is replaced.
                userAgentString = (userAgentString ?: "").replace("; wv", "")
                    .replace(Regex("Version/\\d+\\.\\d+"), "HermesBrowser/1.0")
            }
            CookieManager.getInstance().setAcceptCookie(true)
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Created hidden; switchToTab makes it visible once it becomes the current tab.
            visibility = View.GONE

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Background tabs still record their URL here, but only the current tab
                    // touches the shared widgets.
                    val wvTabId = getTabIdForWebView(view)
                    wvTabId?.let { id ->
                        tabs.find { it.id == id }?.url = url ?: ""
                    }
                    // A null ID, from a view no longer in the map, never equals currentTabId, so
                    // such callbacks leave the UI alone.
                    if (wvTabId == currentTabId) {
                        binding.urlInput.setText(url ?: "")
                        binding.progressBar.visibility = View.VISIBLE
                        binding.progressBar.progress = 0
                        checkBookmarkStatus(url ?: "")
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // The title falls back to the tab's previous title when the view reports none,
                    // and the favicon may be null.
                    val wvTabId = getTabIdForWebView(view)
                    wvTabId?.let { id ->
                        tabs.find { it.id == id }?.title = view?.title ?: tabs.find { it.id == id }?.title ?: ""
                        tabs.find { it.id == id }?.favicon = view?.favicon
                    }
                    if (wvTabId == currentTabId) {
                        binding.progressBar.visibility = View.GONE
                        updateNavButtons()
                        updateTabBar()
                    }
                }

                // Returning false lets the WebView load the URL itself, and returning true means
                // an external app took it.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url?.toString() ?: return false

                    // Handle alipay or other intent-based URLs
                    if (url.startsWith("intent://") || url.startsWith("alipays://") ||
                        url.startsWith("alipay") || url.startsWith("weixin://")) {
                        try {
                            // Adding BROWSABLE and clearing component and selector keeps a URL
                            // from naming an explicit target, so only browsable activities can
                            // resolve it.
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                                addCategory(Intent.CATEGORY_BROWSABLE)
                                component = null
                                selector = null
                            }
                            // With a package set, the intent goes straight to that app; without
                            // one, the user chooses an app.
                            if (intent.getPackage() != null) {
                                startActivity(intent)
                            } else {
                                // Let the user pick an app to handle it
                                val fallbackIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                                    addCategory(Intent.CATEGORY_BROWSABLE)
                                    component = null
                                    selector = null
                                }
                                startActivity(Intent.createChooser(fallbackIntent, "打开"))
                            }
                            // If no app can handle the intent, startActivity throws, the catch
                            // below returns false, and the WebView then tries the URL itself.
                            return true
                        } catch (_: Exception) {
                            // If intent fails, load the URL directly
                            return false
                        }
                    }

                    return false
                }

                override fun onReceivedSslError(
                    view: WebView?, handler: SslErrorHandler?, error: SslError?
                ) {
                    // A page whose certificate fails is not loaded, neither over HTTPS nor over HTTP
                    handler?.cancel()
                }

                // Auto-login for specific sites with HTTP Basic Auth
                override fun onReceivedHttpAuthRequest(
                    view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?
                ) {
                    if (host == "auth-site.example" || host == "www.auth-site.example") {
                        handler?.proceed("YOUR_USERNAME", "YOUR_PASSWORD")
                    } else {
                        super.onReceivedHttpAuthRequest(view, handler, host, realm)
                    }
                }
                // ── Basic ad blocking ──
                override fun shouldInterceptRequest(
                    view: WebView?, request: WebResourceRequest?
                ): WebResourceResponse? {
                    // Null means no interception, and the WebView fetches normally.
                    val url = request?.url?.toString() ?: return null
                    if (adHosts.any { url.contains(it, ignoreCase = true) }) {
                        return WebResourceResponse("text/plain", "utf-8", null)
                    }
                    return null
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // Progress from background tabs is dropped, so the single progress bar tracks
                    // only the visible tab.
                    val wvTabId = getTabIdForWebView(view)
                    if (wvTabId == currentTabId) {
                        binding.progressBar.progress = newProgress
                        // 100 hides the bar here as well, in case onPageFinished arrives later or
                        // not at all.
                        if (newProgress == 100) {
                            binding.progressBar.visibility = View.GONE
                        }
                    }
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    // Titles of background tabs are stored too, but the tab bar is only rebuilt
                    // when the current tab changes its title.
                    val wvTabId = getTabIdForWebView(view)
                    wvTabId?.let { id ->
                        tabs.find { it.id == id }?.title = title ?: "新标签页"
                    }
                    if (wvTabId == currentTabId) {
                        updateTabBar()
                    }
                }

                override fun onShowFileChooser(
                    webView: WebView?, callback: ValueCallback<Array<Uri>>?,
                    params: WebChromeClient.FileChooserParams?
                ): Boolean {
                    // Cancel any previous pending callback
                    filePathCallback?.onReceiveValue(null)
                    // Only one upload can be pending, and the previous callback has already been
                    // answered with null above.
                    filePathCallback = callback
                    pendingChooserParams = params

                    var ok = true
                    val wantImages = wantsImageType(params)
                    val hasCameraPerm = androidx.core.content.ContextCompat.checkSelfPermission(
                        requireContext(), android.Manifest.permission.CAMERA
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED

                    try {
                        // With image types accepted and the permission missing, the chooser opens
                        // only after cameraPermissionLauncher returns, and it includes the camera
                        // only if permission was granted. Without image types, no permission is
                        // asked and no camera entry is shown.
                        if (wantImages && !hasCameraPerm) {
                            // Request camera permission first, then show the chooser
                            cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                        } else {
                            launchFileChooser(withCamera = wantImages && hasCameraPerm)
                        }
                    } catch (e: Exception) {
                        filePathCallback = null
                        pendingChooserParams = null
                        ok = false
                    }
                    // True tells the WebView this fragment will answer the callback. False after
                    // an exception lets the WebView treat the request as not handled.
                    return ok
                }
            }

            // 下载支持
            setDownloadListener { url, _, contentDisposition, mimetype, _ ->
                try {
                    // Runs inside apply on the WebView, so context here is the WebView's context.
                    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE)
                            as DownloadManager
                    // 从 URL 或 Content-Disposition 提取文件名
                    val fileName = when {
                        // Any URL containing ".apk" anywhere gets the fixed name in the code,
                        // whatever its headers say.
                        url.contains(".apk") -> "HermesBrowser.apk"
                        // For 'attachment; filename="a/b.pdf"; size=1' this yields "b.pdf". A name
                        // of only dots or blanks becomes "download".
                        contentDisposition != null && contentDisposition.contains("filename=") ->
                            contentDisposition.split("filename=")[1].substringBefore(';').trim('"', ' ')
                                .substringAfterLast('/').takeIf { it.trim('.').isNotBlank() } ?: "download"
                        else -> url.substringAfterLast('/').ifBlank { "download" }
                    }
                    val request = DownloadManager.Request(Uri.parse(url)).apply {
                        setTitle("下载文件")
                        setDescription(fileName)
                        setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                        )
                        // The file goes to the app-specific external files directory, so no
                        // storage permission is requested for it.
                        setDestinationInExternalFilesDir(context, null, fileName)
                        setMimeType(mimetype ?: "application/octet-stream")
                    }
                    dm.enqueue(request)
                    Toast.makeText(context, "开始下载: $fileName", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(context, "下载失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * A linear search by reference over the map. It returns null for a WebView that was destroyed
     * and removed.
     */
    private fun getTabIdForWebView(wv: WebView?): Long? {
        return webViews.entries.find { it.value == wv }?.key
    }

    private fun updateTabBar() {
        // The whole strip is rebuilt on each call, so it always matches the tabs list order, which
        // scrollToCurrentTab relies on when it indexes children.
        binding.tabContainer.removeAllViews()
        tabs.forEach { tab ->
            val tabBinding = ItemTabBinding.inflate(LayoutInflater.from(requireContext()))
            // Titles are cut to the first 15 characters to keep tab chips narrow.
            tabBinding.tabTitle.text = tab.title.take(15)
            tabBinding.root.isSelected = tab.id == currentTabId

            tabBinding.root.setOnClickListener { switchToTab(tab.id) }
            tabBinding.btnCloseTab.setOnClickListener { closeTab(tab.id) }

            binding.tabContainer.addView(tabBinding.root)
        }
    }

    private fun scrollToCurrentTab() {
        // Posted so the new child views are laid out and their left positions are known before
        // scrolling.
        binding.tabScroll.post {
            val idx = tabs.indexOfFirst { it.id == currentTabId }
            if (idx >= 0) {
                val child = binding.tabContainer.getChildAt(idx)
                child?.let {
                    // Scrolls to 50 px before the tab's left edge so some of the previous tab
                    // stays visible.
                    binding.tabScroll.smoothScrollTo(it.left - 50, 0)
                }
            }
        }
    }

    // ───────────────── URL Bar & Navigation ─────────────────

    private fun setupUrlBar() {
        binding.urlInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val current = binding.urlInput.text.toString()
                // Clears a blank-page placeholder so the user types into an empty field.
                if (current == "about:blank" || current.isEmpty()) {
                    binding.urlInput.setText("")
                }
            }
        }

        // Both the IME Go action and a hardware Enter key-down load the typed text. Returning true
        // consumes the event.
        binding.urlInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                loadUrl(v.text.toString())
                true
            } else false
        }

        // Only ACTION_DOWN is handled, so one Enter press loads once and not twice.
        binding.urlInput.setOnKeyListener { _, keyCode, event ->
            if (keyCode == android.view.KeyEvent.KEYCODE_ENTER &&
                event.action == android.view.KeyEvent.ACTION_DOWN) {
                loadUrl(binding.urlInput.text.toString())
                true
            } else false
        }
    }

    private fun setupControls() {
        binding.btnBack.setOnClickListener {
            webViews[currentTabId]?.goBack()
            updateNavButtons()
        }

        binding.btnForward.setOnClickListener {
            webViews[currentTabId]?.goForward()
            updateNavButtons()
        }

        binding.btnRefresh.setOnClickListener {
            webViews[currentTabId]?.reload()
        }

        binding.btnBookmark.setOnClickListener {
            toggleBookmark()
        }

        binding.btnNewTab.setOnClickListener {
            addNewTab()
        }
    }

    // ───────────────── Public API ─────────────────

    fun goBack(): Boolean {
        val wv = webViews[currentTabId]
        // Returns false when there is no history, which leaves the back action to the caller.
        return if (wv?.canGoBack() == true) {
            wv.goBack()
            true
        } else false
    }

    /**
     * Unlike loadUrl, this path passes the string to the WebView without normalizeUrl.
     */
    private fun openUrl(url: String) {
        addNewTab(url)
    }

    fun navigateTo(url: String) {
        // If current tab has content, open in a new tab
        val current = tabs.find { it.id == currentTabId }?.url.orEmpty()
        // A tab that is empty or on about:blank is reused. Any other page is kept, and the URL
        // opens in a new tab.
        if (current.isNotBlank() && current != "about:blank") {
            addNewTab(url)
        } else {
            loadUrl(url)
        }
    }

    /**
     * The tab URL and URL bar are set right away, before onPageStarted reports the final URL after
     * redirects.
     */
    private fun loadUrl(input: String) {
        val url = normalizeUrl(input)
        // Blank input does nothing, so the current page and URL bar stay as they are.
        if (url.isEmpty()) return

        val wv = webViews[currentTabId]
        wv?.loadUrl(url)

        val tab = tabs.find { it.id == currentTabId }
        tab?.url = url

        binding.urlInput.setText(url)
        binding.urlInput.clearFocus()
        hideKeyboard()
    }

    private fun normalizeUrl(input: String): String {
        val s = input.trim()
        if (s.isEmpty()) return ""

        return when {
            s.startsWith("http://") || s.startsWith("https://") -> s
            // Text with a dot and no spaces is taken to be a host name.
            s.contains(".") && !s.contains(" ") -> {
                if (s.startsWith("//")) "http:$s" else "http://$s"
            }
            else -> {
                // Search query

                "https://lite.duckduckgo.com/lite/?q=${java.net.URLEncoder.encode(s, "UTF-8")}"
            }
        }
    }

    private fun updateNavButtons() {
        val wv = webViews[currentTabId]
        binding.btnBack.isEnabled = wv?.canGoBack() ?: false
        binding.btnForward.isEnabled = wv?.canGoForward() ?: false
    }

    /**
     * Results arrive asynchronously, so the star may briefly show the previous page's state.
     * isBookmarked is what toggleBookmark later reads.
     */
    private fun checkBookmarkStatus(url: String) {
        // Blank URLs skip the lookup and leave the star and flag unchanged.
        if (url.isBlank()) return
        lifecycleScope.launch {
            // Any count above zero counts as bookmarked, so duplicate rows for a URL still read as
            // one bookmark.
            isBookmarked = db.bookmarkDao().isBookmarked(url) > 0
            binding.btnBookmark.setImageResource(
                if (isBookmarked) android.R.drawable.btn_star_big_on
                else android.R.drawable.btn_star_big_off
            )
            binding.btnBookmark.setColorFilter(
                if (isBookmarked) android.graphics.Color.parseColor("#FFB300")
                else android.graphics.Color.parseColor("#9E9E9E")
            )
        }
    }

    /**
     * The cached isBookmarked flag decides between insert and delete, so it depends on
     * checkBookmarkStatus having run for this URL.
     */
    private fun toggleBookmark() {
        val url = tabs.find { it.id == currentTabId }?.url ?: return
        if (url.isBlank()) return

        // A tab without a title falls back to using its URL as the bookmark title.
        val title = tabs.find { it.id == currentTabId }?.title ?: url

        lifecycleScope.launch {
            // After adding a bookmark, only the backup below is written; the removal branch also
            // backs up the list without this URL before the delete.
            if (!isBookmarked) {
                db.bookmarkDao().insert(BookmarkEntity(title = title, url = url))
                isBookmarked = true
                showToast("已添加书签")
            } else {
                // Back up first: BookmarksFragment restores the backup whenever the list turns empty
                com.elderex.browser.database.BookmarkBackup.backup(requireContext(), db.bookmarkDao().getAllSync().filter { it.url != url })
                // Deletes every row with this URL, not just one.
                db.bookmarkDao().deleteByUrl(url)
                isBookmarked = false
                showToast("已移除书签")
            }
            // 额外备份
            val currentBookmarks = db.bookmarkDao().getAllSync()
            com.elderex.browser.database.BookmarkBackup.backup(requireContext(), currentBookmarks)
            binding.btnBookmark.setImageResource(
                if (isBookmarked) android.R.drawable.btn_star_big_on
                else android.R.drawable.btn_star_big_off
            )
            binding.btnBookmark.setColorFilter(
                if (isBookmarked) android.graphics.Color.parseColor("#FFB300")
                else android.graphics.Color.parseColor("#9E9E9E")
            )
        }
    }

    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                as android.view.inputmethod.InputMethodManager
        imm.hideSoftInputFromWindow(binding.urlInput.windowToken, 0)
    }

    private fun showToast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clean up ALL webview references to prevent leaks. The tabs go with them, so the next
        // view starts with a new tab.
        webViews.values.forEach { it.destroy() }
        // Both collections are emptied, so getTabIdForWebView returns null for any callback from a
        // destroyed view.
        webViews.clear()
        tabs.clear()
        _binding = null
    }

    companion object {
        /**
         * Each entry is matched as a substring of the full request URL by shouldInterceptRequest,
         * so path fragments work as well as host names.
         */
        private val adHosts = listOf(
            "doubleclick.net", "googlesyndication.com", "googleadservices.com",
            "google-analytics.com", "googletagmanager.com",
            "facebook.com/tr", "adservice.google.com",
            "adsrvr.org", "adnxs.com", "rubiconproject.com",
            "criteo.com", "criteo.net",

        )
    }
}
