package com.elderex.browser

/** One chat message, as the chat server lists it; timestamp is in milliseconds. */
data class Message(
    val id: Long,
    val from: String,
    val content: String,
    val timestamp: Long,
    val read: Boolean
)
