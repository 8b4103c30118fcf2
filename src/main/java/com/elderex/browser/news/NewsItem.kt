/*
 * One news entry tagged with its source; sourceIcon and hot are optional.
 */
package com.elderex.browser.news

data class NewsItem(
    val title: String,
    val description: String,
    val link: String,
    val pubDate: String,
    val sourceName: String,
    val sourceIcon: String = "",
    val hot: Long = 0
)
