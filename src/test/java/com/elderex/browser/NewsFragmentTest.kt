package com.elderex.browser

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elderex.browser.news.NewsItem
import com.elderex.browser.news.NewsLoader
import com.elderex.browser.news.NewsSource
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NewsFragmentTest : AppTest() {
    @Test
    fun chipsLoadSourcesErrorStateAndItemOpensInBrowser() {
        val activity = launchMain()
        activity.findViewById<View>(R.id.nav_news).performClick()
        val fragment = activity.page<NewsFragment>()
        val chips = fragment.find<LinearLayout>(R.id.source_chips).children.map { it as TextView }.toList()
        assertEquals(listOf("全部", "综合", "财经", "科技", "国际"), chips.map { it.text.toString() })
        val swipeRefresh = fragment.find<SwipeRefreshLayout>(R.id.swipe_refresh)
        val list = fragment.find<RecyclerView>(R.id.news_list)
        val empty = fragment.find<TextView>(R.id.empty_state)
        waitUntil { !swipeRefresh.isRefreshing && list.childCount > 0 }
        val adapter = list.adapter!!
        val badges = (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView.findViewById<TextView>(R.id.source_badge).text
        }
        assertEquals(31, badges.size)
        assertEquals(listOf("头条热点", "百度热搜", "中国新闻网", "东方财富", "IT之家", "少数派", "Hacker News"), badges.distinct())
        list.getChildAt(0).performClick()
        idle()
        val webView = activity.findViewById<ViewGroup>(R.id.webview_container).children.first { it.visibility == View.VISIBLE }
        assertEquals("https://www.toutiao.com/article/toutiao-1", shadowOf(webView as WebView).lastLoadedUrl)
        chips[4].performClick()
        waitUntil { !swipeRefresh.isRefreshing }
        assertEquals(activity.getString(R.string.news_error), empty.text)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun parsesRssAndHotListApi() {
        val source = NewsSource("s", "S", "u")
        val rss = """<rss version="2.0" xmlns:media="http://search.yahoo.com/mrss/"><channel><title>C</title><link>https://c/</link>
            <item><title>T1</title><media:title>M</media:title><link>https://a/1</link>
            <description><![CDATA[<p>Hi <b>you</b></p>]]></description><pubDate>D1</pubDate></item>
            <item><title>T2</title><link>https://a/2</link></item></channel></rss>"""
        assertEquals(listOf(NewsItem("T1", "Hi you", "https://a/1", "D1", "S"), NewsItem("T2", "", "https://a/2", "", "S")),
            NewsLoader.parseRss(rss, source))
        val json = """{"data":[{"title":"A","url":"https://h/1","description":"d","time":"t","hot":5},{"title":"B"},{"title":"C"}]}"""
        assertEquals(listOf(NewsItem("A", "d", "https://h/1", "t", "S", hot = 5), NewsItem("B", "", "", "", "S")),
            NewsLoader.parseApi(json, source.copy(maxItems = 2)))
    }
}
