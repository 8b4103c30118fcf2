/*
 * Lists bookmarks in a RecyclerView and turns raw touch events on each row into three gestures. A
 * short tap opens the bookmark, a long press released in place edits it, and a long press followed
 * by movement starts a drag through the attached ItemTouchHelper. Drag moves are applied to the
 * in-memory list by onItemMove, and getItems exposes the reordered list. Each ViewHolder keeps its
 * own gesture flags and resets them on every down, up and cancel.
 */
package com.elderex.browser.adapter

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.elderex.browser.database.BookmarkEntity
import com.elderex.browser.databinding.ItemBookmarkBinding
import kotlin.math.abs

class BookmarkAdapter(
    private val onItemClick: (BookmarkEntity) -> Unit,
    private val onDeleteClick: (BookmarkEntity) -> Unit,
    private val onEditClick: (BookmarkEntity) -> Unit = {},
    private val onDragEnd: (List<BookmarkEntity>) -> Unit = {}
) : RecyclerView.Adapter<BookmarkAdapter.ViewHolder>() {

    // Must be assigned before dragging can work. While it is null, a long press followed by
    // movement starts no drag, and the release does nothing.
    var itemTouchHelper: ItemTouchHelper? = null

    private var items: List<BookmarkEntity> = emptyList()

    // Replaces the whole list and redraws every row, so no per-item animations run.
    fun submitList(list: List<BookmarkEntity>) {
        items = list
        notifyDataSetChanged()
    }

    fun getItems(): List<BookmarkEntity> = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemBookmarkBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    // Example: with [A, B, C], moving 0 to 2 removes A to get [B, C], then inserts it at index 2
    // to give [B, C, A]. notifyItemMoved then animates only that row.
    fun onItemMove(fromPosition: Int, toPosition: Int) {
        val mutable = items.toMutableList()
        val item = mutable.removeAt(fromPosition)
        mutable.add(toPosition, item)
        items = mutable
        notifyItemMoved(fromPosition, toPosition)
    }

    inner class ViewHolder(private val binding: ItemBookmarkBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Gesture state for the row being touched. It survives rebinding, so ACTION_DOWN resets it
         * before each gesture.
         */
        private var isDragging = false
        private var longPressScheduled = false
        private var longPressActivated = false
        private var downX = 0f
        private var downY = 0f
        /**
         * Kept as one field so removeCallbacks cancels the same instance that postDelayed
         * scheduled. It marks the long press as reached only if no movement or release has cleared
         * longPressScheduled first.
         */
        private val longPressRunnable = Runnable {
            if (!longPressScheduled) return@Runnable
            longPressActivated = true
        }

        fun bind(item: BookmarkEntity) {
            binding.title.text = item.title
            binding.url.text = item.url

            // 短按打开，长按后松开编辑，长按后移动开始拖动
            binding.root.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isDragging = false
                        downX = event.x
                        downY = event.y
                        longPressScheduled = true
                        longPressActivated = false
                        v.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = abs(event.x - downX)
                        val dy = abs(event.y - downY)
                        val slop = ViewConfiguration.getTouchSlop()
                        // Movement past the touch slop rules out a tap or an edit. If the long
                        // press has already fired, it starts a single drag. In either case it
                        // cancels the pending long press, so the release triggers nothing.
                        if (dx > slop || dy > slop) {
                            if (longPressActivated && !isDragging) {
                                isDragging = true
                                itemTouchHelper?.startDrag(this)
                            }
                            longPressScheduled = false
                            v.removeCallbacks(longPressRunnable)
                        }
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        v.removeCallbacks(longPressRunnable)
                        when {
                            // A long press that never moved edits, and a release before the
                            // timeout opens. A drag or an early move has cleared
                            // longPressScheduled, so it falls through with no action.
                            longPressActivated && !isDragging -> onEditClick(item)
                            longPressScheduled && !longPressActivated -> onItemClick(item)
                        }
                        longPressScheduled = false
                        longPressActivated = false
                        isDragging = false
                        true
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        v.removeCallbacks(longPressRunnable)
                        longPressScheduled = false
                        longPressActivated = false
                        isDragging = false
                        true
                    }
                    else -> false
                }
            }

            binding.btnDelete.setOnClickListener { onDeleteClick(item) }
        }
    }
}
