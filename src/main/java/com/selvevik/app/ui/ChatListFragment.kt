/*
 * Shows the user's chats in a list, filters them by a search query, and scans QR codes to approve
 * a web session. loadChats fetches chats on the IO dispatcher into allChats, and both the text
 * watcher and searchUsers filter from that list. A non-empty query also starts a delayed remote
 * nickname lookup, whose single hit is added after the local matches. The view binding and the
 * refresh listener registered with MainActivity live only between onViewCreated and onDestroyView.
 */
package com.selvevik.app.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.selvevik.app.crypto.KeyManager
import com.selvevik.app.data.ApiClient
import com.selvevik.app.data.Repository
import com.selvevik.app.databinding.FragmentChatListBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatListFragment : Fragment() {

    private var _b: FragmentChatListBinding? = null
    /**
     * Non-null accessor, valid only while the view exists; loadChats reads _b instead because its
     * coroutine may finish after the view is gone.
     */
    private val b get() = _b!!

    private val adapter = ChatListAdapter { chat ->
        (activity as? MainActivity)?.showChat(chat.peerId, chat.nickname)
    }

    /**
     * Full unfiltered list from the last loadChats; every filter starts from it, so clearing the
     * query restores all chats.
     */
    private var allChats = listOf<com.selvevik.app.data.ChatItem>()
    /**
     * Each searchUsers call cancels the previous job, so only the latest query's result reaches
     * the adapter.
     */
    private var searchJob: Job? = null

    private val qrLauncher = registerForActivityResult(ScanContract()) { result ->
        val sessionId = result.contents ?: return@registerForActivityResult
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                Repository.approveWebSession(requireContext(), sessionId)
            }
            // The approval result picks the message, and the toast is placed at the top centre, 80
            // px down.
            Toast.makeText(context, if (ok) "Веб-сессия подтверждена!" else "Веб-сессия не подтверждена", Toast.LENGTH_SHORT)
                .apply { setGravity(android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL, 0, 80); show() }
        }
    }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = FragmentChatListBinding.inflate(i, c, false)
        return b.root
    }

    override fun onViewCreated(v: View, s: Bundle?) {
        b.recycler.layoutManager = LinearLayoutManager(context)
        b.recycler.adapter = adapter

        b.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The query is trimmed and lower-cased like the compared fields, so "  Anna "
                // becomes "anna" and matches the nickname "ANNA".
                val q = s?.toString()?.trim()?.lowercase() ?: ""
                if (q.isEmpty()) {
                    // An empty query shows the whole list and starts no network lookup.
                    adapter.submitList(allChats)
                } else {
                    val local = allChats.filter {
                        it.nickname.lowercase().contains(q) || it.peerId.lowercase().contains(q)
                    }
                    adapter.submitList(local)
                    // Local matches appear at once, and the remote result follows after the delay.
                    searchUsers(q)
                }
            }
        })

        // Поиск и скрытие клавиатуры по клавише Enter/Done
        b.searchInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE -> {
                    val q = b.searchInput.text?.toString()?.trim()?.lowercase() ?: ""
                    // On an empty query, Enter only hides the keyboard.
                    if (q.isNotEmpty()) {
                        searchJob?.cancel()
                        searchUsers(q)
                    }
                    // Скрываем клавиатуру
                    val imm = context?.getSystemService(InputMethodManager::class.java)
                    imm?.hideSoftInputFromWindow(b.searchInput.windowToken, 0)
                    // Returning true marks the action as handled.
                    true
                }
                else -> false
            }
        }

        b.fabScan.setOnClickListener {
            qrLauncher.launch(ScanOptions().apply {
                setPrompt("Наведите камеру на QR-код")
                setBeepEnabled(false)
                setOrientationLocked(false)
            })
        }

        // Loads now and again whenever MainActivity asks for a refresh.
        loadChats()
        (activity as? MainActivity)?.setChatListRefreshListener { loadChats() }
    }

    private fun searchUsers(query: String) {
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            // Debounce: typing "an" and then "ann" within 300 ms cancels the first job during this
            // delay, so only "ann" is looked up.
            delay(300)
            val myDeviceId = KeyManager.getDeviceId(requireContext()) ?: return@launch
            try {
                val found = withContext(Dispatchers.IO) {
                    // Пробуем сначала с uppercase
                    val encoded = java.net.URLEncoder.encode(query.uppercase(), "UTF-8")
                    val res = runCatching {
                        ApiClient.get("/device/lookup?nickname=$encoded")
                    }.getOrNull()
                        // Fallback: как ввёл пользователь
                        ?: runCatching {
                            val enc2 = java.net.URLEncoder.encode(query, "UTF-8")
                            ApiClient.get("/device/lookup?nickname=$enc2")
                        }.getOrNull()
                        ?: return@withContext emptyList<com.selvevik.app.data.ChatItem>()

                    if (res.optBoolean("found", false)) {
                        val did = res.optString("device_id", "")
                        val nick = res.optString("nickname", "")
                        // The remote hit is dropped if it is blank, is this device, or is already
                        // a chat, so no entry is duplicated.
                        if (did.isNotEmpty() && did != myDeviceId && allChats.none { it.peerId == did }) {
                            listOf(com.selvevik.app.data.ChatItem(did, nick, "", 0))
                        } else emptyList()
                    } else emptyList()
                }
                // Recomputed from allChats here, so chats loaded during the lookup are included.
                val localMatches = allChats.filter {
                    it.nickname.lowercase().contains(query) || it.peerId.lowercase().contains(query)
                }
                adapter.submitList(localMatches + found)
            } catch (_: Exception) {}
        }
    }

    private fun loadChats() {
        lifecycleScope.launch {
            val chats = withContext(Dispatchers.IO) { Repository.getChats(requireContext()) }
            allChats = chats
            val q = _b?.searchInput?.text?.toString()?.trim()?.lowercase() ?: ""
            // While a query is active, the list is left to the search path, but allChats is still
            // updated for the next filter.
            if (q.isEmpty()) adapter.submitList(chats)
        }
    }

    private fun connectMessageWs() {
    }

    /**
     * Reloads on every resume, for example when returning from a chat.
     */
    override fun onResume() { super.onResume(); loadChats() }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? MainActivity)?.setChatListRefreshListener(null)
        searchJob?.cancel()
        _b = null
    }
}
