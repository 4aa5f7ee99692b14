/*
 * Shows a one-to-one chat with a single peer. It loads stored messages off the main thread, adds a
 * pending entry at once when the user sends, and updates the list as delivery, read and
 * new-message events arrive through listeners registered on MainActivity. The peer id and nickname
 * travel in fragment arguments set by newInstance and read in onCreate. onViewCreated wires the
 * list, the send controls, the initial load and the listeners, and onDestroyView removes the
 * listeners before dropping the binding. Every list change copies adapter.currentList, edits the
 * copy and submits it.
 */
package com.selvevik.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.selvevik.app.data.Repository
import com.selvevik.app.databinding.FragmentChatBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : Fragment() {

    private var _binding: FragmentChatBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, because _binding is null outside
     * the view lifecycle.
     */
    private val b get() = _binding!!
    private lateinit var adapter: MessageAdapter
    internal lateinit var peerId: String
    private lateinit var peerNick: String

    companion object {
        fun newInstance(peerId: String, nickname: String) = ChatFragment().apply {
            arguments = Bundle().apply { putString("peer_id", peerId); putString("nickname", nickname) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
        peerId   = arguments?.getString("peer_id")   ?: ""
        // A missing nickname falls back to the first eight characters of the peer id.
        peerNick = arguments?.getString("nickname")  ?: peerId.take(8)
    }

    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, s: Bundle?): View? {
        _binding = FragmentChatBinding.inflate(inflater, c, false)
        return b.root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(0, com.selvevik.app.R.id.menu_call, 0, "Позвонить")
            .setIcon(android.R.drawable.ic_menu_call)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The call item always starts an audio call, and returning true consumes the selection.
        if (item.itemId == com.selvevik.app.R.id.menu_call) { startCall(false); return true }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the CallActivity intent from peerId and peerNick, with incoming set to false for a
     * call started from this screen.
     */
    private fun startCall(isVideo: Boolean) {
        val i = android.content.Intent(requireContext(), CallActivity::class.java).apply {
            putExtra("peer_id",    peerId)
            putExtra("peer_name",  peerNick)
            putExtra("is_video",   isVideo)
            putExtra("incoming",   false)
        }
        startActivity(i)
    }

    override fun onViewCreated(view: View, s: Bundle?) {
        adapter = MessageAdapter()
        // stackFromEnd anchors items to the bottom, so a short conversation sits next to the
        // input.
        b.recycler.layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
        b.recycler.adapter = adapter

        b.btnSend.setOnClickListener { doSend() }
        b.input.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEND) { doSend(); true } else false
        }

        loadMessages()
        registerMessageCallback()
    }

    private fun registerMessageCallback() {
        (activity as? MainActivity)?.setMessageDeliveredListener { payload ->
            val msgId = payload.optLong("message_id", 0L)
            val deliveredAt = payload.optLong("delivered_at", 0L)
            // Ids of zero or below are ignored. Pending entries carry negative ids, so they are
            // never marked as delivered.
            if (msgId <= 0L) return@setMessageDeliveredListener
            // Unknown ids leave the list untouched. A fresh list is submitted because the adapter
            // diffs by instance.
            val current = adapter.currentList.toMutableList()
            val index = current.indexOfFirst { it.id == msgId }
            if (index >= 0) {
                current[index] = current[index].copy(deliveredAt = deliveredAt)
                adapter.submitList(current.toList())
            }
        }
        (activity as? MainActivity)?.setMessageReadListener { payload ->
            val msgId = payload.optLong("message_id", 0L)
            val readAt = payload.optLong("read_at", 0L)
            // Same rule as the delivered listener: non-positive ids are dropped and only a
            // matching entry gets its readAt replaced.
            if (msgId <= 0L) return@setMessageReadListener
            val current = adapter.currentList.toMutableList()
            val index = current.indexOfFirst { it.id == msgId }
            if (index >= 0) {
                current[index] = current[index].copy(readAt = readAt)
                adapter.submitList(current.toList())
            }
        }
                (activity as? MainActivity)?.setChatMessageListener { payload ->
            val myId = com.selvevik.app.crypto.KeyManager.getDeviceId(requireContext()) ?: return@setChatMessageListener
            val senderId   = payload.optString("sender_id")
            val receiverId = payload.optString("receiver_id")
            // Only messages where the peer is sender or receiver belong to this chat.
            if (senderId != peerId && receiverId != peerId) return@setChatMessageListener
            // A null, zero or negative delivered_at is stored as null, meaning not yet delivered.
            val deliveredAt = if (payload.isNull("delivered_at")) null
                              else { val v = payload.optLong("delivered_at"); if (v > 0) v else null }
            // An id of 0 aborts the whole callback inside the also block, so messages without an
            // id are never shown.
            val msg = com.selvevik.app.data.MessageItem(
                id          = payload.optLong("id", 0L).also { if (it == 0L) return@setChatMessageListener },
                senderId    = senderId,
                receiverId  = receiverId,
                text        = payload.optString("ciphertext", ""),
                timestamp   = payload.optLong("timestamp", System.currentTimeMillis()),
                isOutgoing  = senderId == myId,
                deliveredAt = deliveredAt
            )
            val currentList = adapter.currentList.toMutableList()
            if (msg.isOutgoing) {
                // Matches a pending entry with the same text from this device within 30 seconds.
                // For example, pending at 1000 ms and server timestamp 25000 gives 24000 < 30000,
                // so the first such entry is replaced by the server copy with its real id.
                val pendingIndex = currentList.indexOfFirst { it.isPending && it.text == msg.text && it.senderId == myId && Math.abs(it.timestamp - msg.timestamp) < 30000 }
                if (pendingIndex >= 0) {
                    currentList[pendingIndex] = msg
                    adapter.submitList(currentList.toList())
                    return@setChatMessageListener
                }
            }
            // A message whose id is already listed, such as a repeated event, is not added twice.
            if (currentList.none { it.id == msg.id }) {
                currentList.add(msg)
                adapter.submitList(currentList)
                b.recycler.scrollToPosition(currentList.size - 1)
                (activity as? com.selvevik.app.ui.MainActivity)?.getSystemService(android.app.NotificationManager::class.java)?.cancel(1002)
            }
        }
    }

    private fun loadMessages() {
        lifecycleScope.launch {
            // The repository read runs on the IO dispatcher, and the adapter is updated back on
            // the main thread.
            val msgs = withContext(Dispatchers.IO) {
                Repository.getMessages(requireContext(), peerId)
            }
            adapter.submitList(msgs)
            if (msgs.isNotEmpty())
                b.recycler.scrollToPosition(msgs.size - 1)

            // mark as delivered and read
            val myId = com.selvevik.app.crypto.KeyManager.getDeviceId(requireContext()) ?: return@launch
            // Each post has its own try, so a failed delivered post does not stop the read post,
            // and both failures are silently ignored.
            withContext(Dispatchers.IO) {
                // отметить как доставленные (если ещё не отмечены)
                val undelivered = msgs.filter { !it.isOutgoing && it.deliveredAt == null }
                if (undelivered.isNotEmpty()) {
                    try {
                        val ids = org.json.JSONArray(); undelivered.forEach { ids.put(it.id) }
                        com.selvevik.app.data.ApiClient.post("/msg/delivered",
                            org.json.JSONObject().apply { put("device_id", myId); put("message_ids", ids) })
                    } catch (_: Exception) {}
                }
                // отметить как прочитанные
                val unread = msgs.filter { !it.isOutgoing && it.readAt == null }
                if (unread.isNotEmpty()) {
                    try {
                        val ids = org.json.JSONArray(); unread.forEach { ids.put(it.id) }
                        com.selvevik.app.data.ApiClient.post("/msg/read",
                            org.json.JSONObject().apply { put("device_id", myId); put("message_ids", ids) })
                        // Runs only after the read post returns without an exception, because it
                        // sits inside the same try.
                        Repository.saveReadStatus(requireContext(), peerId)
                    } catch (_: Exception) {}
                }
            }
        }
    }

    private fun doSend() {
        // Null or whitespace-only input sends nothing. The field is cleared before the device id
        // check.
        val text = b.input.text?.toString()?.trim() ?: return
        if (text.isEmpty()) return
        b.input.text?.clear()

        val myId = com.selvevik.app.crypto.KeyManager
            .getDeviceId(requireContext()) ?: return

        // добавить оптимистично (pending)
        val pending = com.selvevik.app.data.MessageItem(
            id         = -System.currentTimeMillis(), // временный отрицательный id
            senderId   = myId,
            receiverId = peerId,
            text       = text,
            timestamp  = System.currentTimeMillis(),
            isOutgoing = true,
            isPending  = true
        )
        // The negative, time-based id keeps the pending entry out of the delivered and read
        // listeners. The entry is later replaced when the chat listener matches the server echo.
        val list = adapter.currentList.toMutableList()
        list.add(pending)
        adapter.submitList(list)
        b.recycler.scrollToPosition(list.size - 1)

        // отправить реально
        lifecycleScope.launch {
            // The pending entry stays in the list until that echo arrives, because nothing here
            // removes or updates it.
            withContext(Dispatchers.IO) {
                Repository.sendMessage(requireContext(), peerId, text)
                Repository.saveOutgoingStatus(requireContext(), peerId)
            }
        }
    }

    /**
     * Listeners are cleared before the binding is nulled, so late events cannot reach b after the
     * view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? MainActivity)?.setChatMessageListener(null)
        (activity as? MainActivity)?.setMessageDeliveredListener(null)
        (activity as? MainActivity)?.setMessageReadListener(null)
        _binding = null
    }
}
