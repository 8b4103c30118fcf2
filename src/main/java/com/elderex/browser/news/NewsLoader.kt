package com.elderex.browser.news

import android.util.Xml
import java.io.StringReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * 新闻加载：并发拉取各来源（RSS 或热榜 API），失败的来源跳过。
 */
object NewsLoader {

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    private val RSS_FIELDS = setOf("title", "link", "description", "pubDate")
    private val HTML_TAG = Regex("<[^>]*>")

    /**
     * Items keep the order of [sources]. Returns null only when every source failed; with no
     * sources, or only empty feeds, the list is empty.
     */
    suspend fun load(sources: List<NewsSource>): List<NewsItem>? = withContext(Dispatchers.IO) {
        val results = sources.map { async { fetch(it) } }.awaitAll()
        if (results.isNotEmpty() && results.all { it == null }) null else results.filterNotNull().flatten()
    }

    /** null on an IO error, a non-2xx status or a body that does not parse */
    private fun fetch(source: NewsSource): List<NewsItem>? = try {
        httpClient.newCall(Request.Builder().url(source.rssUrl).build()).execute().use { resp ->
            val body = resp.body?.string()
            when {
                !resp.isSuccessful || body == null -> null
                source.type == "api" -> parseApi(body, source)
                else -> parseRss(body, source)
            }
        }
    } catch (_: Exception) { null }

    /** RSS 2.0：每个 <item> 的 title / link / description / pubDate，description 去掉 HTML 标签 */
    internal fun parseRss(xml: String, source: NewsSource): List<NewsItem> {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        val items = mutableListOf<NewsItem>()
        // Non-null only inside an <item>, so the channel's own title and link are skipped.
        var fields: MutableMap<String, String>? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            val f = fields
            when {
                parser.eventType == XmlPullParser.START_TAG && parser.name == "item" ->
                    fields = mutableMapOf()
                // Android's parser resolves namespaces, so <media:title> is "title" in another
                // namespace; only the un-prefixed RSS elements count.
                parser.eventType == XmlPullParser.START_TAG && f != null && parser.namespace.isEmpty() &&
                    parser.name in RSS_FIELDS ->
                    f[parser.name] = parser.nextText().trim()
                parser.eventType == XmlPullParser.END_TAG && parser.name == "item" && f != null -> {
                    items += NewsItem(
                        title = f["title"].orEmpty(),
                        description = f["description"].orEmpty().replace(HTML_TAG, "").trim(),
                        link = f["link"].orEmpty(),
                        pubDate = f["pubDate"].orEmpty(),
                        sourceName = source.name
                    )
                    fields = null
                }
            }
        }
        return items
    }

    /** 热榜 API：{"data":[{"title","url","description","time","hot"}]}，maxItems > 0 时截断 */
    internal fun parseApi(json: String, source: NewsSource): List<NewsItem> {
        val arr = JSONObject(json).getJSONArray("data")
        val items = (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            NewsItem(
                title = obj.optString("title"),
                description = obj.optString("description"),
                link = obj.optString("url"),
                pubDate = obj.optString("time"),
                sourceName = source.name,
                hot = obj.optLong("hot")
            )
        }
        return if (source.maxItems > 0) items.take(source.maxItems) else items
    }
}
