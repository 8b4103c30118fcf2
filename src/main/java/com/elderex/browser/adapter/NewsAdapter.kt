package com.elderex.browser.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elderex.browser.databinding.ItemNewsBinding
import com.elderex.browser.news.NewsItem

class NewsAdapter(
    private val onItemClick: (NewsItem) -> Unit
) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

    private var items: List<NewsItem> = emptyList()

    fun submitList(list: List<NewsItem>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemNewsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    inner class ViewHolder(private val binding: ItemNewsBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: NewsItem) {
            binding.title.text = item.title
            binding.description.text = item.description
            binding.time.text = item.pubDate
            binding.sourceBadge.text = item.sourceName
            // 热度只有热榜 API 才有，RSS 条目为 0 时隐藏
            binding.hot.text = "🔥 ${item.hot}"
            binding.hot.visibility = if (item.hot > 0) View.VISIBLE else View.GONE
            binding.root.setOnClickListener { onItemClick(item) }
        }
    }
}
