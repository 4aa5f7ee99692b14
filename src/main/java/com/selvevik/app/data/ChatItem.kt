package com.selvevik.app.data

/** One row of the chat list: the peer and the last message of the chat. */
data class ChatItem(
    val peerId: String,
    val nickname: String,
    val lastMessage: String,
    val timestamp: Long,
    val unreadCount: Int = 0,
    val isOutgoing: Boolean = false,
    val deliveredAt: Long? = null,
    val readAt: Long? = null,
)
