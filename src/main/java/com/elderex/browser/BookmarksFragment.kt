/*
 * Shows the bookmark rows that a Room DAO flow emits in a RecyclerView, and lets the user open,
 * add, edit, delete and drag-reorder them through AlertDialogs and an ItemTouchHelper. Each add,
 * edit, delete or reorder runs in a coroutine, writes through the DAO, then reads all rows with
 * getAllSync and passes them to BookmarkBackup, so the backup follows the table. When the flow
 * emits an empty list and a backup exists, the backed-up rows are inserted again. The page also
 * offers an about dialog, an update check through UpdateManager and a QR scan whose URL goes to
 * the onOpenUrl callback. db must be set in onCreateView before onViewCreated starts the observer,
 * and the binding is valid only until onDestroyView.
 */
package com.elderex.browser

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elderex.browser.adapter.BookmarkAdapter
import com.elderex.browser.database.AppDatabase
import com.elderex.browser.database.BookmarkBackup
import com.elderex.browser.database.BookmarkEntity
import com.elderex.browser.databinding.FragmentBookmarksBinding
import kotlinx.coroutines.launch

/**
 * 书签管理页
 *
 * 功能：列表展示 + 添加 + 编辑 + 删除 + 拖拽排序
 * 数据来源：Room 数据库
 * 备份：每次修改后自动备份，列表为空时从备份恢复
 */
class BookmarksFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no view tree while
     * its view is gone.
     */
    private var _binding: FragmentBookmarksBinding? = null

    /**
     * The non-null assertion throws when this is read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onCreateView; every DAO call in this class depends on it being set first.
     */
    private lateinit var db: AppDatabase

    /**
     * Built once per fragment instance, so it outlives view re-creation; its four lambdas send row
     * click, delete, edit and drag-finish events back to this class.
     */
    private val bookmarkAdapter = BookmarkAdapter(
        { bookmark -> onBookmarkClick(bookmark) },
        { bookmark -> onDeleteBookmark(bookmark) },
        { bookmark -> onEditBookmark(bookmark) },
        { bookmarks -> onDragEnd(bookmarks) }
    )

    /** 外部注入的打开 URL 回调 */
    var onOpenUrl: ((String) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _binding = FragmentBookmarksBinding.inflate(inflater, container, false)

        db = AppDatabase.getInstance(requireContext())

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.bookmarkList.layoutManager = LinearLayoutManager(requireContext())
        binding.bookmarkList.adapter = bookmarkAdapter

        // 拖拽排序 —— 注册 ItemTouchHelper
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            // Moves the row only in the adapter's list while the finger is down; the database is
            // written once the drag ends in clearView.
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                bookmarkAdapter.onItemMove(vh.adapterPosition, target.adapterPosition)
                return true
            }
            // The adapter's touch listener starts drags itself; a drag started here on every long
            // press would take the gesture away from the row, so a long press could not edit.
            override fun isLongPressDragEnabled() = false
            // Swipe directions are 0, so no swipe reaches this; the override exists because the
            // callback declares it abstract.
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}
            // clearView runs when the dragged row is released, so the adapter's current order is
            // read here and saved through onDragEnd.
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                val bookmarks = bookmarkAdapter.getItems()
                onDragEnd(bookmarks)
            }
        })
        touchHelper.attachToRecyclerView(binding.bookmarkList)
        // The adapter is given the helper so it can start drags from its own rows.
        bookmarkAdapter.itemTouchHelper = touchHelper

        binding.btnAbout.setOnClickListener { showAboutDialog() }
        binding.btnAdd.setOnClickListener { showAddBookmarkDialog() }
        binding.btnUpdate.setOnClickListener { checkForUpdate() }
        // The scan result returns through qrScannerLauncher, which is registered as a field so it
        // exists before the fragment starts.
        binding.btnQrscan.setOnClickListener { qrScannerLauncher.launch(Intent(requireContext(), QrScannerActivity::class.java)) }
        // The tint comes from the shared UpdateManager flag, so an update found earlier still
        // shows green on a new view.
        refreshUpdateIcon()

        observeBookmarks()
    }

    // ===================== 书签列表 =====================

    private fun observeBookmarks() {
        // The view's scope ends in onDestroyView, so the collector never outlives the binding and
        // each new view has one collector.
        viewLifecycleOwner.lifecycleScope.launch {
            // collect runs each block to the end before the next emission, so the restore below
            // inserts every backed-up row even though each insert makes the DAO emit again.
            db.bookmarkDao().getAll().collect { bookmarks ->
                bookmarkAdapter.submitList(bookmarks)
                // Exactly one of the empty state and the list is visible: with 3 rows the list
                // shows, with 0 the empty state shows.
                binding.emptyState.visibility =
                    if (bookmarks.isEmpty()) View.VISIBLE else View.GONE
                binding.bookmarkList.visibility =
                    if (bookmarks.isNotEmpty()) View.VISIBLE else View.GONE

                // ★ 列表为空且存在备份 → 从备份恢复
                if (bookmarks.isNotEmpty()) return@collect
                // Restore is tried only for an empty list with a stored backup; each guard ends
                // this emission early.
                if (!BookmarkBackup.hasBackup(requireContext())) return@collect
                val restored = BookmarkBackup.restore(requireContext())
                // If the backup holds no rows, nothing is inserted and the backup is left in
                // place.
                if (restored.isEmpty()) return@collect
                // The inserts later make the flow emit a non-empty list, which stops at the first
                // guard, so the restore does not run again.
                restored.forEach { db.bookmarkDao().insert(it) }
                // The backup is removed once its rows are back in the table; the next add, edit,
                // delete or reorder writes a new one.
                BookmarkBackup.clearBackup(requireContext())
                Toast.makeText(requireContext(), "已从备份恢复 ${restored.size} 个书签", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ===================== 交互 =====================

    private fun onBookmarkClick(bookmark: BookmarkEntity) {
        // 点击 → 通过回调打开书签 URL
        onOpenUrl?.invoke(bookmark.url)
    }

    /**
     * Nothing is written unless the user confirms with the positive button.
     */
    private fun onDeleteBookmark(bookmark: BookmarkEntity) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除书签")
            .setMessage("确定删除「${bookmark.title}」吗？")
            .setPositiveButton("删除") { _, _ ->
                lifecycleScope.launch {
                    // The backup drops the row before the delete: the list may turn empty first, and
                    // the page restores from the backup when it is empty. The last one saves an
                    // empty list.
                    BookmarkBackup.backup(requireContext(), db.bookmarkDao().getAllSync().filter { it.id != bookmark.id })
                    // The delete makes the flow emit a new list, which updates the adapter without
                    // a direct call here.
                    db.bookmarkDao().delete(bookmark)
                    // 删除后自动备份
                    val all = db.bookmarkDao().getAllSync()
                    // This second backup records the table as it is after the delete.
                    BookmarkBackup.backup(requireContext(), all)
                    Toast.makeText(requireContext(), "已删除书签", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ===================== 添加书签弹窗 =====================

    private fun showAddBookmarkDialog() {
        // The dialog body is built in code: 16 dp of padding is converted to pixels by the screen
        // density, so 32 px at density 2.0.
        val layout = LinearLayout(requireContext()).apply {
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            orientation = LinearLayout.VERTICAL
        }

        val titleInput = EditText(requireContext()).apply {
            hint = "书签名称"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val urlInput = EditText(requireContext()).apply {
            hint = "网址（如 site.example）"
            // The URI input type only changes the keyboard; the text is still checked and
            // completed on save.
            inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (8 * resources.displayMetrics.density).toInt() }
        }

        layout.addView(titleInput)
        layout.addView(urlInput)

        AlertDialog.Builder(requireContext())
            .setTitle("新建书签")
            .setView(layout)
            .setPositiveButton("保存") { _, _ ->
                var url = urlInput.text.toString().trim()
                val title = titleInput.text.toString().trim()
                // An empty URL blocks the save, while an empty title is allowed and falls back to
                // the URL below.
                if (url.isEmpty()) {
                    Toast.makeText(requireContext(), "网址不能为空", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://$url"
                }
                // The DAO work runs in a coroutine on the fragment's lifecycle scope, not in the
                // click handler itself.
                lifecycleScope.launch {
                    val entity = BookmarkEntity(
                        title = title.ifBlank { url },
                        url = url
                    )
                    db.bookmarkDao().insert(entity)
                    // 添加后自动备份
                    val all = db.bookmarkDao().getAllSync()
                    BookmarkBackup.backup(requireContext(), all)
                    Toast.makeText(requireContext(), "已添加书签", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ===================== 编辑书签弹窗 =====================

    private fun onEditBookmark(bookmark: BookmarkEntity) {
        val layout = LinearLayout(requireContext()).apply {
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            orientation = LinearLayout.VERTICAL
        }

        val titleInput = EditText(requireContext()).apply {
            setText(bookmark.title)
            hint = "书签名称"
            // Puts the cursor after the prefilled title, so typing appends to it.
            setSelection(text.length)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val urlInput = EditText(requireContext()).apply {
            setText(bookmark.url)
            hint = "网址"
            inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (8 * resources.displayMetrics.density).toInt() }
        }

        layout.addView(titleInput)
        layout.addView(urlInput)

        AlertDialog.Builder(requireContext())
            .setTitle("编辑书签")
            .setView(layout)
            .setPositiveButton("保存") { _, _ ->
                val title = titleInput.text.toString().trim()
                val url = urlInput.text.toString().trim()
                // Unlike adding, editing requires both fields and does not add a missing scheme to
                // the URL.
                if (title.isEmpty() || url.isEmpty()) {
                    Toast.makeText(requireContext(), "名称和网址不能为空", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                lifecycleScope.launch {
                    // copy keeps the original id and the other fields and replaces only title and
                    // url.
                    db.bookmarkDao().insert(bookmark.copy(title = title, url = url))
                    val all = db.bookmarkDao().getAllSync()
                    BookmarkBackup.backup(requireContext(), all)
                    Toast.makeText(requireContext(), "已更新书签", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ===================== 拖拽排序后保存顺序 =====================

    private fun onDragEnd(bookmarks: List<BookmarkEntity>) {
        // Saves positions in list order: for rows A, B, C with C dragged to the top, C gets
        // sortOrder 0, A gets 1 and B gets 2.
        lifecycleScope.launch {
            // 逐个更新 sortOrder
            bookmarks.forEachIndexed { index, bookmark ->
                db.bookmarkDao().updateSortOrder(bookmark.id, index)
            }
            // 备份新顺序
            val all = db.bookmarkDao().getAllSync()
            // Backs up only after every sortOrder update, so the backup holds the full new order.
            BookmarkBackup.backup(requireContext(), all)
        }
    }

    // ===================== 版本检查 =====================

    private fun refreshUpdateIcon() {
        // Green marks an update found by checkForUpdate and not cleared by a later up-to-date
        // check; gray is shown otherwise.
        val color = if (UpdateManager.hasPendingUpdate)
            R.color.icon_green
        else
            android.R.color.darker_gray
        binding.btnUpdate.setColorFilter(ContextCompat.getColor(requireContext(), color))
    }

    private fun showAboutDialog() {
        // A failed package lookup leaves pi null, and the version text falls back to "1.0.0".
        val pi = try { requireContext().packageManager.getPackageInfo(requireContext().packageName, 0) } catch (_: Exception) { null }
        val ver = pi?.versionName ?: "1.0.0"

        // 从 Manifest meta-data 读取备案号
        val appInfo = try { requireContext().packageManager.getApplicationInfo(requireContext().packageName, android.content.pm.PackageManager.GET_META_DATA) } catch (_: Exception) { null }
        // Both filing lines come from manifest meta-data, with fixed text used when a key or the
        // meta-data is missing.
        val icp = appInfo?.metaData?.getString("icp_filing") ?: "浙ICP备00000000号"
        val psb = appInfo?.metaData?.getString("psb_filing") ?: "浙公网安备00000000000000号"

        // Message order: description, a blank line, the version line, a blank line, then the two
        // filing lines.
        val msg = buildString {
            append(getString(R.string.about_desc))
            appendLine()
            appendLine()
            appendLine("版本 $ver")
            appendLine()
            appendLine(icp)
            append(psb)
        }

        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.about_title))
            .setMessage(msg)
            .setPositiveButton(getString(R.string.about_ok), null)
            .show()
    }

    private fun checkForUpdate() {
        val pi = try { requireContext().packageManager.getPackageInfo(requireContext().packageName, 0) } catch (_: Exception) { null }
        // longVersionCode is narrowed to Int for hasNewVersion; if the package lookup fails, the
        // current code counts as 1.
        val currentCode = pi?.longVersionCode?.toInt() ?: 1

        lifecycleScope.launch {
            Toast.makeText(requireContext(), "正在检查更新…", Toast.LENGTH_SHORT).show()
            val info = UpdateManager.checkUpdate()

            // A null result is treated as a failed check, not as "no update".
            if (info == null) {
                Toast.makeText(requireContext(), "检查更新失败，请检查网络", Toast.LENGTH_SHORT).show()
                return@launch
            }

            if (UpdateManager.hasNewVersion(currentCode, info)) {
                val notesText = buildString {
                    appendLine("发现新版本: ${info.version}")
                    appendLine("大小: ${info.size}")
                    appendLine()
                    appendLine("更新内容:")
                    // Each line of the release notes is indented by two spaces in the dialog.
                    info.notes.split("\n").forEach { appendLine("  $it") }
                }
                // 标记有新版本待安装 → 图标变绿
                UpdateManager.hasPendingUpdate = true
                refreshUpdateIcon()
                AlertDialog.Builder(requireContext())
                    .setTitle("有新版本可用")
                    .setMessage(notesText)
                    .setPositiveButton("立即更新") { _, _ ->
                        UpdateManager.downloadAndInstall(requireContext(), info.downloadUrl)
                    }
                    .setNegativeButton("稍后再说", null)
                    .show()
            } else {
                // An up-to-date result clears the flag set by an earlier check.
                UpdateManager.hasPendingUpdate = false
                refreshUpdateIcon()
                Toast.makeText(requireContext(), "当前已是最新版本", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ===================== QR Scanner =====================

    private val qrScannerLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Only a RESULT_OK result with a non-blank "scanned_url" extra is passed on; a cancel
            // or an empty scan does nothing.
            val url = result.data?.getStringExtra("scanned_url")
            if (!url.isNullOrBlank()) {
                onOpenUrl?.invoke(url)
            }
        }
    }

    // ===================== Cleanup =====================

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference, while the adapter field is kept for the next view.
        _binding = null
    }
}
