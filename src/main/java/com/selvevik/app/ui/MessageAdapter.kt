/*
 * Shows chat messages in a RecyclerView, picking an outgoing or incoming layout for each item from
 * its isOutgoing flag. DiffUtil matches items by id, so a message whose state changes is rebound
 * in place. Both holder kinds format the timestamp through one shared formatter. Outgoing holders
 * also append tick marks that show the delivery state.
 */
package com.selvevik.app.ui

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.selvevik.app.data.MessageItem
import com.selvevik.app.databinding.ItemMessageInBinding
import com.selvevik.app.databinding.ItemMessageOutBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MessageAdapter : ListAdapter<MessageItem, MessageAdapter.VH>(DIFF) {

    companion object {
        const val VIEW_IN  = 0
        const val VIEW_OUT = 1

        /**
         * areContentsTheSame relies on MessageItem's ==, so a changed readAt or deliveredAt is
         * only redrawn if equals takes those fields into account.
         */
        val DIFF = object : DiffUtil.ItemCallback<MessageItem>() {
            override fun areItemsTheSame(a: MessageItem, b: MessageItem) = a.id == b.id
            override fun areContentsTheSame(a: MessageItem, b: MessageItem) = a == b
        }

        /**
         * One formatter serves every holder, and its locale is read once when the class loads.
         * HH:mm is 24-hour time, so 2:05 pm becomes "14:05".
         */
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
    }

    override fun getItemViewType(pos: Int) =
        if (getItem(pos).isOutgoing) VIEW_OUT else VIEW_IN

    /**
     * t is the value returned by getItemViewType, and any value other than VIEW_OUT inflates the
     * incoming layout. attachToRoot is false because RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(p: ViewGroup, t: Int): VH =
        if (t == VIEW_OUT) OutVH(ItemMessageOutBinding.inflate(
            LayoutInflater.from(p.context), p, false))
        else InVH(ItemMessageInBinding.inflate(
            LayoutInflater.from(p.context), p, false))

    override fun onBindViewHolder(h: VH, pos: Int) = h.bind(getItem(pos))

    abstract class VH(binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
        abstract fun bind(item: MessageItem)
        // ts is passed to Date, so it is read as epoch milliseconds.
        fun fmtTime(ts: Long) = sdf.format(Date(ts))
    }

    inner class OutVH(val b: ItemMessageOutBinding) : VH(b) {
        override fun bind(item: MessageItem) {
            b.text.text = item.text
            val timeStr = fmtTime(item.timestamp)

            // Три состояния галочек:
            // ✓    (серый)   — ожидает отправки или ещё не доставлено
            // ✓✓   (серые)   — доставлено
            // ✓✓   (синие)   — прочитано
            when {
                // The order of checks decides the state: pending wins even when readAt is set, and
                // read wins over delivered.
                item.isPending -> {
                    // Ожидает отправки — только одна серая галочка
                    b.time.text = "$timeStr ✓"
                    b.time.setTextColor(0xFF6A8399.toInt())
                }
                item.readAt != null -> {
                    // Прочитано — синие двойные галочки
                    val span = SpannableString("$timeStr ✓✓")
                    val readColor = 0xFF6AB3F3.toInt()
                    // The span runs from timeStr.length to the end, covering the space and both
                    // ticks. For "14:05 ✓✓" that is indices 5 to 8, while the time keeps the grey
                    // set below.
                    span.setSpan(
                        ForegroundColorSpan(readColor),
                        timeStr.length,
                        span.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    b.time.text = span
                    b.time.setTextColor(0xFF6A8399.toInt())
                }
                item.deliveredAt != null -> {
                    // Доставлено — серые двойные галочки
                    b.time.text = "$timeStr ✓✓"
                    b.time.setTextColor(0xFF6A8399.toInt())
                }
                else -> {
                    // Ещё не доставлено — одна серая галочка
                    b.time.text = "$timeStr ✓"
                    b.time.setTextColor(0xFF6A8399.toInt())
                }
            }
        }
    }

    /**
     * Incoming messages show only text and time, with no ticks.
     */
    inner class InVH(val b: ItemMessageInBinding) : VH(b) {
        override fun bind(item: MessageItem) {
            b.text.text   = item.text
            b.time.text   = fmtTime(item.timestamp)
        }
    }
}
