package com.selvevik.app.ui

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selvevik.app.data.ChatItem
import com.selvevik.app.databinding.ItemChatBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rows of the chat list: nickname, last message, its time and unread count. An outgoing last
 * message gets the ticks MessageAdapter draws: ✓ sent, grey ✓✓ delivered, blue ✓✓ read.
 */
class ChatListAdapter(private val onClick: (ChatItem) -> Unit) :
    ListAdapter<ChatItem, ChatListAdapter.VH>(DIFF) {

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<ChatItem>() {
            override fun areItemsTheSame(a: ChatItem, b: ChatItem) = a.peerId == b.peerId
            override fun areContentsTheSame(a: ChatItem, b: ChatItem) = a == b
        }
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
    }

    override fun onCreateViewHolder(p: ViewGroup, t: Int) =
        VH(ItemChatBinding.inflate(LayoutInflater.from(p.context), p, false))

    override fun onBindViewHolder(h: VH, pos: Int) = h.bind(getItem(pos))

    inner class VH(val b: ItemChatBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: ChatItem) {
            b.root.setOnClickListener { onClick(item) }
            b.tvName.text = item.nickname
            b.tvLastMessage.text = item.lastMessage
            // A user found by the search has no messages yet (timestamp 0): no time, no ticks.
            val time = if (item.timestamp > 0) sdf.format(Date(item.timestamp)) else ""
            b.tvTime.setTextColor(0xFF6A8399.toInt())
            b.tvTime.text = when {
                !item.isOutgoing || item.timestamp <= 0 -> time
                // Read wins over delivered; only the ticks turn blue.
                item.readAt != null -> SpannableString("$time ✓✓").apply {
                    setSpan(ForegroundColorSpan(0xFF6AB3F3.toInt()), time.length, length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                item.deliveredAt != null -> "$time ✓✓"
                else -> "$time ✓"
            }
            b.tvUnread.text = item.unreadCount.toString()
            b.tvUnread.visibility = if (item.unreadCount > 0) View.VISIBLE else View.GONE
        }
    }
}
