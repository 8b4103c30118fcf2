/*
 * Describes one feed: its URL, category, rss or api type and item cap.
 */
package com.elderex.browser.news

data class NewsSource(
    val id: String,
    val name: String,
    val rssUrl: String,
    val category: String = "综合",
    val type: String = "rss", // rss / api
    val maxItems: Int = 0  // API 返回条数限制
)
