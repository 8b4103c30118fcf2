/*
 * Holds a fixed, ordered list of news sources and derives the category names from that list. The
 * category list and each filtered list follow the source order. The name 全部 returns every source
 * unfiltered. Nothing here fetches anything; the entries only say where each source lives and how
 * it is read.
 */
package com.elderex.browser.news

object NewsSourceConfig {

    /**
     * Order matters, because categories and filtered results follow it. API entries cap results at
     * 10 or 20 items, while RSS entries fall back to type rss and a cap of 0.
     */
    val sources: List<NewsSource> = listOf(
        // ─── 热搜 API ─────────────────────────────────────────
        NewsSource("toutiao", "头条热点",   "https://hotnews.example/api/hotnews?source=toutiao",   "综合", "api", 10),
        NewsSource("baidu",   "百度热搜",   "https://hotnews.example/api/hotnews?source=baidu",      "综合", "api", 10),
        NewsSource("weibo",   "微博热搜",   "https://hotnews.example/api/hotnews?source=weibo",      "综合", "api", 10),

        // ─── 国内新闻 RSS ──────────────────────────────────────
        NewsSource("chinanews",  "中国新闻网", "https://www.chinanews.com/rss/scroll-news.xml", "综合"),

        // ─── 国内财经 API ─────────────────────────────────────
        NewsSource("eastmoney", "东方财富",   "https://hotnews.example/api/hotnews?source=eastmoney",  "财经", "api", 20),
        NewsSource("yicai",     "第一财经",   "https://hotnews.example/api/hotnews?source=yicai",      "财经", "api", 20),

        // ─── 国内科技 RSS ──────────────────────────────────────
        NewsSource("ithome",   "IT之家",  "https://www.ithome.com/rss",              "科技"),
        NewsSource("sspai",    "少数派",  "https://sspai.com/feed",                  "科技"),
        NewsSource("ifanr",    "爱范儿",  "https://www.ifanr.com/feed",             "科技"),
        NewsSource("oschina",  "开源中国", "https://www.oschina.net/news/rss",       "科技"),

        // ─── 国际新闻 RSS ──────────────────────────────────────
        NewsSource("npr",         "NPR",              "https://feeds.npr.org/1001/rss.xml",       "国际"),
        NewsSource("hackernews",  "Hacker News",     "https://hnrss.org/frontpage",               "科技"),
        NewsSource("arstechnica",  "Ars Technica",    "https://feeds.arstechnica.com/arstechnica/index", "科技"),
        NewsSource("theverge",    "The Verge",       "https://www.theverge.com/rss/index.xml",    "科技"),
    )

    /**
     * Built once on first access. Because distinct keeps the first occurrence, this list yields
     * 综合, 财经, 科技, 国际 in that order, and 全部 is never among them.
     */
    val categories: List<String> by lazy { sources.map { it.category }.distinct() }

    /**
     * Matching is exact string equality, so an unknown category gives an empty list; for example,
     * 国际 gives only the NPR entry.
     */
    fun getSourcesByCategory(category: String): List<NewsSource> {
        return if (category == "全部") sources else sources.filter { it.category == category }
    }
}
