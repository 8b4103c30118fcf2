package com.elderex.browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.elderex.browser.adapter.NewsAdapter
import com.elderex.browser.databinding.FragmentNewsBinding
import com.elderex.browser.news.NewsLoader
import com.elderex.browser.news.NewsSourceConfig
import kotlinx.coroutines.launch

/**
 * 新闻页
 *
 * 顶部分类标签（全部 + 各分类），下拉刷新当前分类，点击新闻通过回调在浏览页打开。
 */
class NewsFragment : Fragment() {

    private var _binding: FragmentNewsBinding? = null
    /** Valid only between onCreateView and onDestroyView. */
    private val binding get() = _binding!!

    /** 外部注入的打开 URL 回调 */
    var onOpenUrl: ((String) -> Unit)? = null

    private val newsAdapter = NewsAdapter { item -> onOpenUrl?.invoke(item.link) }

    private var currentCategory = ""

    /** Bumped by every load; a result whose number is no longer current is dropped. */
    private var loadSeq = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentNewsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.newsList.layoutManager = LinearLayoutManager(requireContext())
        binding.newsList.adapter = newsAdapter
        binding.swipeRefresh.setOnRefreshListener { loadNews() }

        val all = getString(R.string.source_all)
        (listOf(all) + NewsSourceConfig.categories).forEach { addChip(it) }
        selectCategory(all)
    }

    // ===================== 分类标签 =====================

    private fun addChip(category: String) {
        val pad = (12 * resources.displayMetrics.density).toInt()
        val chip = TextView(requireContext()).apply {
            text = category
            textSize = 15f
            setPadding(pad, pad / 2, pad, pad / 2)
            setOnClickListener { selectCategory(category) }
        }
        binding.sourceChips.addView(chip)
    }

    private fun selectCategory(category: String) {
        currentCategory = category
        for (i in 0 until binding.sourceChips.childCount) {
            val chip = binding.sourceChips.getChildAt(i) as TextView
            chip.isSelected = chip.text == category
            val color = if (chip.isSelected) R.color.hermes_primary else R.color.hermes_text_secondary
            chip.setTextColor(ContextCompat.getColor(requireContext(), color))
        }
        binding.swipeRefresh.isRefreshing = true
        loadNews()
    }

    // ===================== 加载 =====================

    private fun loadNews() {
        val seq = ++loadSeq
        val sources = NewsSourceConfig.getSourcesByCategory(currentCategory)
        // The view's scope is cancelled in onDestroyView, so binding is valid when this resumes.
        viewLifecycleOwner.lifecycleScope.launch {
            val items = NewsLoader.load(sources)
            // 加载期间切换了分类或又触发了刷新：丢弃这次的旧结果
            if (seq != loadSeq) return@launch
            binding.swipeRefresh.isRefreshing = false
            newsAdapter.submitList(items.orEmpty())
            binding.newsList.scrollToPosition(0)
            binding.emptyState.text = getString(if (items == null) R.string.news_error else R.string.news_empty)
            binding.emptyState.visibility = if (items.isNullOrEmpty()) View.VISIBLE else View.GONE
            binding.newsList.visibility = if (items.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
