package com.selvevik.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.selvevik.app.data.Repository
import com.selvevik.app.databinding.FragmentRegisterBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers a new user under the nickname typed in; shown by MainActivity.showRegister (first
 * start, after logout). On success the chat list opens and the global WebSocket starts; otherwise
 * the error that Repository.register made of the server's answer is shown as a toast.
 */
class RegisterFragment : Fragment() {

    private var _b: FragmentRegisterBinding? = null
    private val b get() = _b!!

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = FragmentRegisterBinding.inflate(i, c, false)
        return b.root
    }

    override fun onViewCreated(v: View, s: Bundle?) {
        b.btnRegister.setOnClickListener { register() }
    }

    private fun register() {
        val nickname = b.etNickname.text?.toString()?.trim() ?: ""
        // An empty nickname sends nothing.
        if (nickname.isEmpty()) return
        // Disabled while the request runs, so a second tap cannot register a second key pair.
        b.btnRegister.isEnabled = false
        lifecycleScope.launch {
            val err = withContext(Dispatchers.IO) { Repository.register(requireContext(), nickname) }
            _b?.btnRegister?.isEnabled = true
            val act = activity as? MainActivity ?: return@launch
            if (err == null) {
                act.showChatList()
                act.startGlobalWs()
            } else act.showToast(err, long = true)
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
