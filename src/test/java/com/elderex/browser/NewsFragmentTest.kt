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
        val a = launchMain()
        a.findViewById<View>(R.id.nav_news).performClick()
        val f = a.page<NewsFragment>()
        val chips = f.find<LinearLayout>(R.id.source_chips).children.map { it as TextView }.toList()
        assertEquals(listOf("全部", "综合", "财经", "科技", "国际"), chips.map { it.text.toString() })
        val sr = f.find<SwipeRefreshLayout>(R.id.swipe_refresh)
        val list = f.find<RecyclerView>(R.id.news_list)
        val empty = f.find<TextView>(R.id.empty_state)
        waitUntil { !sr.isRefreshing && list.childCount > 0 }
        val ad = list.adapter!!
        val badges = (0 until ad.itemCount).map { i ->
            ad.createViewHolder(list, 0).also { ad.bindViewHolder(it, i) }.itemView.findViewById<TextView>(R.id.source_badge).text
        }
        assertEquals(31, badges.size)
        assertEquals(listOf("头条热点", "百度热搜", "中国新闻网", "东方财富", "IT之家", "少数派", "Hacker News"), badges.distinct())
        list.getChildAt(0).performClick()
        idle()
        val wv = a.findViewById<ViewGroup>(R.id.webview_container).children.first { it.visibility == View.VISIBLE }
        assertEquals("https://www.toutiao.com/article/toutiao-1", shadowOf(wv as WebView).lastLoadedUrl)
        chips[4].performClick()
        waitUntil { !sr.isRefreshing }
        assertEquals(a.getString(R.string.news_error), empty.text)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun parsesRssAndHotListApi() {
        val src = NewsSource("s", "S", "u")
        val rss = """<rss version="2.0" xmlns:media="http://search.yahoo.com/mrss/"><channel><title>C</title><link>https://c/</link>
            <item><title>T1</title><media:title>M</media:title><link>https://a/1</link>
            <description><![CDATA[<p>Hi <b>you</b></p>]]></description><pubDate>D1</pubDate></item>
            <item><title>T2</title><link>https://a/2</link></item></channel></rss>"""
        assertEquals(listOf(NewsItem("T1", "Hi you", "https://a/1", "D1", "S"), NewsItem("T2", "", "https://a/2", "", "S")),
            NewsLoader.parseRss(rss, src))
        val json = """{"data":[{"title":"A","url":"https://h/1","description":"d","time":"t","hot":5},{"title":"B"},{"title":"C"}]}"""
        assertEquals(listOf(NewsItem("A", "d", "https://h/1", "t", "S", hot = 5), NewsItem("B", "", "", "", "S")),
            NewsLoader.parseApi(json, src.copy(maxItems = 2)))
    }
}
