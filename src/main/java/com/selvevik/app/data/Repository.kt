/*
 * Wraps the app's server calls for registration, restoring an account from a private key,
 * approving a web session, listing chats, loading message history and sending messages, and turns
 * JSON replies into ChatItem and MessageItem lists or user-facing Russian error strings. register
 * and restoreFromKey build keys in memory and persist them through KeyManager.saveAll only after
 * the server accepts. The other server calls read the stored device id and return an empty list or
 * false when there is none. A "msg_status" SharedPreferences file holds per-peer out_, delivered_
 * and read_ flags, written by the save*Status methods, which getChats reads when the server omits
 * a field.
 */
package com.selvevik.app.data

import android.content.Context
import com.selvevik.app.crypto.KeyManager
import org.json.JSONArray
import org.json.JSONObject

object Repository {

    // ── Регистрация ───────────────────────────────────────────────────────

    /** Возвращает null при успехе, строку ошибки при неудаче. */
    fun register(ctx: Context, nickname: String): String? {
        // The new keys stay in memory, so a rejected nickname leaves no local account behind.
        val (deviceId, pubKey, privB64) = KeyManager.generateInMemory()
        // The signed text is deviceId, pubKey and nickname joined in that order with no separator;
        // reordering them changes the signature sent.
        val signature = KeyManager.signWithRaw(privB64, deviceId + pubKey + nickname)
        val body = JSONObject().apply {
            put("device_id",  deviceId)
            put("public_key", pubKey)
            put("nickname",   nickname)
            put("signature",  signature)
        }
        // The reply is split into a success flag and a possibly null error text, and saveAll runs
        // only on success.
        val (ok, errMsg) = ApiClient.postResult("/device/register", body)
        // On failure the error text is matched by substring in order: "already taken" or "занято"
        // gives the name-taken message, "Cyrillic" the alphabet message, and null a connection
        // hint; any other text is returned unchanged.
        return if (ok) {
            KeyManager.saveAll(ctx, deviceId, privB64, pubKey, nickname)
            null
        } else when {
            (errMsg?.contains("already taken") == true) || (errMsg?.contains("занято") == true) ->
                "Это имя уже занято, выберите другое"
            errMsg?.contains("Cyrillic") == true ->
                "Имя должно содержать только кириллические буквы"
            errMsg == null -> "Ошибка регистрации. Проверьте подключение к серверу"
            else -> errMsg  // показываем оригинальное сообщение сервера
        }
    }

    // ── Восстановление аккаунта по приватному ключу ───────────────────────

    /**
     * Восстанавливает аккаунт по приватному ключу (из настроек другого устройства).
     * Никнейм берётся с сервера — не нужно вводить вручную.
     *
     * @return null при успехе, строка ошибки при неудаче.
     */
    fun restoreFromKey(ctx: Context, privKeyB64: String): String? {
        // A null result means the key could not be parsed and ends the method with the format
        // message; otherwise it yields the device id, public key and a normalized private key.
        val derived = KeyManager.computeFromPrivateKey(privKeyB64)
            ?: return "Неверный формат ключа. Убедитесь что скопировали его полностью."

        // The normalized key, not the caller's raw input, is what gets signed and saved.
        val (deviceId, pubKey, normalizedPriv) = derived

        // Unlike register, the signed text is only deviceId + pubKey because no nickname is sent.
        val sig = KeyManager.signWithRaw(normalizedPriv, deviceId + pubKey)
        val body = JSONObject().apply {
            put("device_id",  deviceId)
            put("public_key", pubKey)
            put("signature",  sig)
            // nickname не передаём — сервер вернёт сохранённый
        }
        return try {
            // Errors from post are not checked here; the catch below turns them into messages by
            // looking at the exception text.
            val resp = ApiClient.post("/device/register", body)
            if (resp.optBoolean("ok", false)) {
                val nick = resp.optString("nickname", "")
                // An ok reply without a nickname counts as failure and saves nothing, so the
                // device never stores an empty name.
                if (nick.isEmpty()) {
                    "Профиль найден, но имя не получено. Попробуйте ещё раз."
                } else {
                    KeyManager.saveAll(ctx, deviceId, normalizedPriv, pubKey, nick)
                    null   // null = успех
                }
            } else {
                "Ошибка восстановления. Проверьте ключ и подключение к серверу."
            }
        } catch (e: Exception) {
            val msg = e.message ?: ""
            // "nickname required" means the key was never registered, while "401" or
            // "Unauthorized" means a wrong key. Any other text is cut to 100 characters, so a
            // 250-character message shows only its first 100.
            when {
                msg.contains("nickname required") ->
                    "Этот ключ никогда не был зарегистрирован на сервере."
                msg.contains("401") || msg.contains("Unauthorized") ->
                    "Неверный ключ. Скопируйте его заново из настроек."
                else ->
                    "Ошибка восстановления: ${msg.take(100)}"
            }
        }
    }

    // ── Вход через QR (веб-сессия) ────────────────────────────────────────

    fun approveWebSession(ctx: Context, sessionId: String): Boolean {
        // Without a stored device id no request is sent.
        val myId = KeyManager.getDeviceId(ctx) ?: return false
        return try {
            val body = JSONObject().apply {
                put("session_id", sessionId)
                put("device_id",  myId)
            }
            // A missing "ok" field or any exception yields false.
            ApiClient.post("/web/approve", body).optBoolean("ok", false)
        } catch (_: Exception) { false }
    }

    // ── Никнейм ───────────────────────────────────────────────────────────

    fun getNickname(ctx: Context, deviceId: String): String? = null

    // ── Чаты ──────────────────────────────────────────────────────────────

    fun getChats(ctx: Context): List<ChatItem> {
        val myId  = KeyManager.getDeviceId(ctx) ?: return emptyList()
        val prefs = ctx.getSharedPreferences("msg_status", Context.MODE_PRIVATE)
        // A single malformed entry, for example one without peer_id, throws inside map and empties
        // the whole list.
        return try {
            val list = ApiClient.get("/msg/chats?device_id=$myId")
                .optJSONArray("chats") ?: return emptyList()
            (0 until list.length()).map { i ->
                val o      = list.getJSONObject(i)
                val peerId = o.getString("peer_id")

                // Являюсь ли я отправителем последнего сообщения?
                val iSentLast = if (o.has("last_sender_id")) {
                    val ls = o.optString("last_sender_id")
                    // A present, non-empty last_sender_id decides by comparing it with myId; an
                    // empty one falls back to the local out_ flag.
                    if (ls.isNotEmpty()) ls == myId else prefs.getBoolean("out_$peerId", false)
                } else {
                    prefs.getBoolean("out_$peerId", false)
                }

                // Если сервер не прислал отметку — берём локально сохранённый статус
                val deliveredAt = if (!o.isNull("last_delivered_at")) {
                    // Values of 0 or less count as unknown. When the field is missing or JSON
                    // null, the local flag gives 1L, so callers testing for non-null see the chat
                    // as delivered.
                    val v = o.optLong("last_delivered_at"); if (v > 0) v else null
                } else {
                    if (prefs.getBoolean("delivered_$peerId", false)) 1L else null
                }
                // Same rule as deliveredAt, using the read_ flag.
                val readAt = if (!o.isNull("last_read_at")) {
                    val v = o.optLong("last_read_at"); if (v > 0) v else null
                } else {
                    if (prefs.getBoolean("read_$peerId", false)) 1L else null
                }

                // The nickname default applies only when the key is absent, so peer "abcdef1234"
                // shows as "abcdef12".
                ChatItem(
                    peerId      = peerId,
                    nickname    = o.optString("nickname", peerId.take(8)),
                    lastMessage = o.optString("last_ciphertext", ""),
                    timestamp   = o.optLong("timestamp", 0L),
                    unreadCount = o.optInt("unread_count", 0),
                    isOutgoing  = iSentLast,
                    deliveredAt = deliveredAt,
                    readAt      = readAt,
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Marks the last message as mine and resets read_ to false. delivered_ takes the argument,
     * false by default.
     */
    fun saveOutgoingStatus(ctx: Context, peerId: String, delivered: Boolean = false) {
        ctx.getSharedPreferences("msg_status", Context.MODE_PRIVATE).edit()
            .putBoolean("out_$peerId", true)
            .putBoolean("delivered_$peerId", delivered)
            .putBoolean("read_$peerId", false)
            .apply()
    }

    /**
     * Clears out_ and delivered_ but leaves read_ as it was.
     */
    fun saveIncomingStatus(ctx: Context, peerId: String) {
        ctx.getSharedPreferences("msg_status", Context.MODE_PRIVATE).edit()
            .putBoolean("out_$peerId", false)
            .putBoolean("delivered_$peerId", false)
            .apply()
    }

    /**
     * Touches only delivered_, so the chat's direction is unchanged.
     */
    fun saveDeliveredStatus(ctx: Context, peerId: String) {
        ctx.getSharedPreferences("msg_status", Context.MODE_PRIVATE).edit()
            .putBoolean("delivered_$peerId", true).apply()
    }

    /**
     * Touches only read_, so the chat's direction is unchanged.
     */
    fun saveReadStatus(ctx: Context, peerId: String) {
        ctx.getSharedPreferences("msg_status", Context.MODE_PRIVATE).edit()
            .putBoolean("read_$peerId", true).apply()
    }

    // ── Сообщения ─────────────────────────────────────────────────────────

    fun getMessages(ctx: Context, peerId: String): List<MessageItem> {
        val myId = KeyManager.getDeviceId(ctx) ?: return emptyList()
        return try {
            // Only 50 messages are requested.
            val list = ApiClient.get("/msg/list?sender_id=$myId&receiver_id=$peerId&limit=50")
                .optJSONArray("messages") ?: return emptyList()
            (0 until list.length()).map { i ->
                val o = list.getJSONObject(i)
                // getLong and getString throw on a missing field, which empties the whole result.
                // isNull is also true for an absent key, so delivered_at and read_at become null
                // then; otherwise optLong may still return 0.
                MessageItem(
                    id          = o.getLong("id"),
                    senderId    = o.getString("sender_id"),
                    receiverId  = o.getString("receiver_id"),
                    text        = o.getString("ciphertext"),
                    timestamp   = o.getLong("timestamp"),
                    isOutgoing  = o.getString("sender_id") == myId,
                    deliveredAt = if (o.isNull("delivered_at")) null else o.optLong("delivered_at"),
                    readAt      = if (o.isNull("read_at")) null else o.optLong("read_at"),
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    fun sendMessage(ctx: Context, peerId: String, text: String): Boolean {
        val myId = KeyManager.getDeviceId(ctx) ?: return false
        val ciphertext = text
        return try {
            // The signature uses the stored key and covers myId, peerId and the text joined in
            // that order.
            val sig = KeyManager.signString(ctx, myId + peerId + ciphertext)
            val body = JSONObject().apply {
                put("sender_id",   myId)
                put("receiver_id", peerId)
                put("ciphertext",  ciphertext)
                put("signature",   sig)
            }
            // A missing "ok" field or any exception yields false.
            ApiClient.post("/msg/send", body).optBoolean("ok", false)
        } catch (_: Exception) { false }
    }
}
