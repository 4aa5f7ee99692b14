package com.selvevik.app.data

/** One message of a chat; [isPending] marks one shown before the server took it. */
data class MessageItem(
    val id: Long,
    val senderId: String,
    val receiverId: String,
    val text: String,
    val timestamp: Long,
    val isOutgoing: Boolean,
    val isPending: Boolean = false,
    val deliveredAt: Long? = null,
    val readAt: Long? = null,
)
