/*
 * Runs the app's single screen: it swaps fragments in one container depending on whether
 * KeyManager reports a registration, subscribes to MessengerService's static callbacks and also
 * keeps its own WebSocket to the server. Socket events go two ways. Call signals go to CallManager
 * and may raise a call notification and CallActivity. New messages update the nickname cache and
 * the stored last timestamp, send a delivery ack and show a notification. Fragments register
 * listener lambdas through the setters, and both event paths call them on the UI thread. onDestroy
 * clears the service callbacks and closes the socket, and the close and failure handlers reconnect
 * only while the activity is alive.
 */
package com.selvevik.app.ui

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.lifecycle.lifecycleScope
import com.selvevik.app.R
import com.selvevik.app.call.CallManager
import com.selvevik.app.crypto.KeyManager
import com.selvevik.app.data.ApiClient
import com.selvevik.app.data.Repository
import com.selvevik.app.databinding.ActivityMainBinding
import com.selvevik.mobile.MessengerCallForegroundService as CallForegroundService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Fragments reach this activity to swap screens and to register the listeners below, so its public
 * show and set methods are their interface to it.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate; every show method writes the toolbar title through it, so none
     * may run before onCreate.
     */
    private lateinit var binding: ActivityMainBinding

    // Global WebSocket
    private var globalWs: WebSocket? = null

    // Callbacks для UI
    private var chatMessageListener:      ((JSONObject) -> Unit)? = null
    /**
     * Each listener is null until a fragment sets it; a null listener makes the matching event a
     * no-op for the UI. Both the service callbacks and the socket listener invoke them only inside
     * runOnUiThread.
     */
    private var chatListRefreshListener:  (() -> Unit)? = null
    private var messageDeliveredListener: ((JSONObject) -> Unit)? = null
    private var messageReadListener:      ((JSONObject) -> Unit)? = null
    /**
     * Passing null detaches a listener; the latest setter call replaces any earlier one.
     */
    fun setChatMessageListener(l: ((JSONObject) -> Unit)?)      { chatMessageListener = l }
    fun setChatListRefreshListener(l: (() -> Unit)?)            { chatListRefreshListener = l }
    fun setMessageDeliveredListener(l: ((JSONObject) -> Unit)?) { messageDeliveredListener = l }
    fun setMessageReadListener(l: ((JSONObject) -> Unit)?)      { messageReadListener = l }

    // device_id → nickname (кэш для мгновенного показа уведомлений)
    val nicknameCache: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /**
     * NOTIF_ID_CALL is both the call notification id and its PendingIntent request code.
     * NOTIF_ID_MSG is one fixed id, so each message notification replaces the one before it.
     */
    private val NOTIF_ID_CALL = 1001
    private val NOTIF_ID_MSG  = 1002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // A null bundle means a fresh start, so the first fragment must be chosen here; on
        // recreation the fragment manager restores the fragments and only the socket has to be
        // reopened.
        if (savedInstanceState == null) {
            if (KeyManager.isRegistered(this)) {
                showChatList()
                // Runs after showChatList, so a chat named by the launch intent is added above the
                // list on the back stack and Back returns to the list.
                openChatFrom(intent)
                startGlobalWs()
                preloadNicknames()
            } else {
                showSetup()
            }
        } else if (KeyManager.isRegistered(this)) startGlobalWs()   // recreated: the old one closed it
    }

    /**
     * Подгружает никнеймы из списка чатов при старте.
     */
    private fun preloadNicknames() {
        // Reads chats on Dispatchers.IO and fills the cache back on the main thread; entries with
        // empty nicknames are skipped, and any failure leaves the cache as it was.
        lifecycleScope.launch {
            try {
                val chats = withContext(Dispatchers.IO) {
                    Repository.getChats(this@MainActivity)
                }
                chats.forEach { chat ->
                    if (chat.nickname.isNotEmpty()) nicknameCache[chat.peerId] = chat.nickname
                }
            } catch (_: Exception) {}
        }
    }

    // ─── Запуск MessengerService + UI callbacks ──────────────────────────────

    fun startGlobalWs() {
        // Запускаем сервис
        MessengerService.start(this)

        // Подписываемся на события сервиса для обновления UI текущего Activity
        val act = this
        // The callbacks are static fields on MessengerService, so each call overwrites the
        // previous activity's handlers. Every handler moves to the UI thread before it touches the
        // cache or the listeners.
        MessengerService.onNewMessage = { payload ->
            act.runOnUiThread {
                // The nickname is cached only when non-empty, so an empty from_nickname never
                // replaces a known name.
                val senderId = payload.optString("sender_id")
                val nick = payload.optString("from_nickname").takeIf { it.isNotEmpty() }
                if (nick != null) act.nicknameCache[senderId] = nick
                act.chatMessageListener?.invoke(payload)
                act.chatListRefreshListener?.invoke()
            }
        }
        MessengerService.onCallSignal = { kind, payload ->
            act.runOnUiThread { act.handleCallSignal(kind, payload) }
        }
        MessengerService.onDelivered = { payload ->
            act.runOnUiThread {
                act.messageDeliveredListener?.invoke(payload)
                act.chatListRefreshListener?.invoke()
            }
        }
        MessengerService.onMessageRead = { payload ->
            act.runOnUiThread {
                act.messageReadListener?.invoke(payload)
                act.chatListRefreshListener?.invoke()
            }
        }
        MessengerService.onChatRefresh = {
            act.runOnUiThread { act.chatListRefreshListener?.invoke() }
        }

        // Загружаем персистентный кэш никнеймов
        getSharedPreferences("nick_cache", MODE_PRIVATE)
            .all.forEach { (k, v) -> if (v is String) nicknameCache[k] = v }

        // Переподключаем global WS
        globalWs?.close(1000, null)
        // With no device id the method returns after closing the old socket and setting the
        // callbacks, so no new socket is opened.
        val deviceId = KeyManager.getDeviceId(this) ?: return
        // last_msg_ts is written in the new_message branch below, so a reconnect sends the
        // timestamp of the newest message seen, or 0 when none is stored.
        val lastTs = getSharedPreferences("msnr_ws", MODE_PRIVATE).getLong("last_msg_ts", 0L)
        val req = Request.Builder()
            .url(ApiClient.wsUrl("/ws?device_id=$deviceId&since=$lastTs"))
            .build()
        // A new client is built on each connect. Pings every 20 s check the link, and a read
        // timeout of 0 disables the read timeout so an idle socket is not dropped.
        globalWs = OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
            .newWebSocket(req, object : WebSocketListener() {
            // OkHttp calls this off the main thread, so UI work is posted with runOnUiThread. Any
            // return inside the when ends the whole handler, and the outer catch silently drops
            // malformed frames.
            override fun onMessage(ws: WebSocket, text: String) {
                try {
                    val event = JSONObject(text)
                    when (event.optString("kind")) {
                        "call_offer" -> {
                            val payload = event.optJSONObject("payload") ?: return
                            // The offer reaches CallManager before the ignore checks below, so
                            // renegotiation offers and offers during an active call are still
                            // handled there.
                            CallManager.handleSignal(this@MainActivity, "call_offer", payload)
                            val fromId = payload.optString("from_id")
                            val data   = payload.optJSONObject("data") ?: JSONObject()
                            val video  = data.optBoolean("video", false)
                            // Кэшируем никнейм из WS-события
                            val nick = payload.optString("from_nickname").takeIf { it.isNotEmpty() }
                            if (nick != null) nicknameCache[fromId] = nick
                            // Order is cache, then payload nickname, then the id's first 8
                            // characters; e.g. an unknown sender "a1b2c3d4e5f6" with no nickname
                            // is shown as "a1b2c3d4".
                            val name = nicknameCache[fromId] ?: nick ?: fromId.take(8)

                            // Игнорируем re-negotiate offer и offer во время активного звонка
                            val isRenegotiate = data.optBoolean("renegotiate", false)
                            val alreadyInCall = CallManager.callState == CallManager.CallState.ACTIVE
                            // A renegotiation, or an offer while CallManager is ACTIVE, gets no
                            // notification and no new call screen.
                            if (isRenegotiate || alreadyInCall) return

                            // The call is announced twice: by a full-screen notification and,
                            // below, by starting CallActivity directly with the same extras.
                            showIncomingCallNotification(fromId, name, video)
                            runOnUiThread {
                                // Skips the direct launch while this activity is finishing; the
                                // notification has already been posted.
                                if (!isFinishing)
                                    startActivity(Intent(this@MainActivity, CallActivity::class.java).apply {
                                        putExtra("peer_id",   fromId)
                                        putExtra("peer_name", name)
                                        putExtra("is_video",  video)
                                        putExtra("incoming",  true)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    })
                            }
                        }
                        "call_answer", "ice_candidate" ->
                            CallManager.handleSignal(this@MainActivity, event.optString("kind"),
                                event.optJSONObject("payload") ?: return)

                        "call_hangup", "call_reject" -> {
                            // If the payload is missing the return comes before the cancel, so the
                            // call notification stays up.
                            CallManager.handleSignal(this@MainActivity, event.optString("kind"),
                                event.optJSONObject("payload") ?: return)
                            cancelCallNotification()
                        }
                        "new_message" -> {
                            val payload   = event.optJSONObject("payload") ?: return
                            // Without a device id the whole message event is dropped, including
                            // the UI update and the notification.
                            val myId      = KeyManager.getDeviceId(this@MainActivity) ?: return
                            val senderId  = payload.optString("sender_id")
                            val receiverId= payload.optString("receiver_id")
                            val msgId     = payload.optLong("id", 0)
                            val msgTs     = payload.optLong("timestamp", 0)

                            // ── Входящий статус сообщения ────────────────────────
                            val myIdForStatus = KeyManager.getDeviceId(this@MainActivity)
                            // The incoming status is saved only for messages from other senders.
                            if (myIdForStatus != null && senderId != myIdForStatus)
                                Repository.saveIncomingStatus(this@MainActivity, senderId)

                            // Кэшируем никнейм из WS-события
                            val nick = payload.optString("from_nickname").takeIf { it.isNotEmpty() }
                            // Own messages never write to the cache, so our own nickname is not
                            // stored under our id.
                            if (nick != null && senderId.isNotEmpty() && senderId != myId)
                                nicknameCache[senderId] = nick

                            // Stored for every message with a positive timestamp, own ones
                            // included; this is the value the next connect sends as since.
                            if (msgTs > 0)
                                getSharedPreferences("msnr_ws", MODE_PRIVATE)
                                    .edit().putLong("last_msg_ts", msgTs).apply()

                            // Ack «доставлено» — только для входящих, своих не шлём
                            if (receiverId == myId && msgId > 0) {
                                // The ack is sent on a plain thread because it is a blocking
                                // network call. Failures are swallowed and not retried.
                                Thread {
                                    try {
                                        ApiClient.post("/msg/delivered", JSONObject().apply {
                                            put("device_id", myId)
                                            put("message_ids", JSONArray().apply { put(msgId) })
                                        })
                                    } catch (_: Exception) {}
                                }.start()
                            }

                            // Two separate posts run in order, so the open chat gets the message
                            // before the chat list refreshes.
                            runOnUiThread { chatMessageListener?.invoke(payload) }
                            runOnUiThread { chatListRefreshListener?.invoke() }

                            // Уведомление о сообщении — показываем всем, кроме своих
                            if (senderId != myId) {
                                // The notification shows the payload's ciphertext field as it is;
                                // the fallback text is used only when that key is absent.
                                val msgText = payload.optString("ciphertext", "Новое сообщение")
                                // Checked again here because the nickname cached above is already
                                // in the map.
                                val senderName = nicknameCache[senderId] ?: nick
                                if (senderName != null) {
                                    showMessageNotification(senderId, senderName, msgText)
                                } else {
                                    // Имя ещё не в кэше — подгружаем никнейм и показываем уведомление
                                    Thread {
                                        // Runs on its own thread because the lookup is a blocking
                                        // call. A non-empty result goes into memory and into
                                        // nick_cache, which startGlobalWs loads on later connects.
                                        val fetched = try {
                                            ApiClient.get("/device/lookup?device_id=$senderId")
                                                .optString("nickname", "").also { n ->
                                                    if (n.isNotEmpty()) {
                                                        nicknameCache[senderId] = n
                                                        getSharedPreferences("nick_cache", MODE_PRIVATE)
                                                            .edit().putString(senderId, n).apply()
                                                    }
                                                }
                                        } catch (_: Exception) { "" }
                                        // An empty result or a failed lookup falls back to the
                                        // sender id's first 8 characters.
                                        val finalName = fetched.ifEmpty { senderId.take(8) }
                                        runOnUiThread { showMessageNotification(senderId, finalName, msgText) }
                                    }.start()
                                }
                            }
                        }
                        "message_delivered" -> {
                            // Only delivery events come through this socket; read receipts reach
                            // the UI only through MessengerService.onMessageRead.
                            val payload = event.optJSONObject("payload") ?: return
                            runOnUiThread { messageDeliveredListener?.invoke(payload) }
                        }
                    }
                } catch (_: Exception) {}
            }
            // Retries after 3 s on the main looper. The isFinishing and isDestroyed checks stop
            // the loop once the activity is gone.
            override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) {
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    if (!isFinishing && !isDestroyed) startGlobalWs()
                }, 3000)
            }
            // A closed socket reconnects after 1 s under the same liveness check as onFailure.
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    if (!isFinishing && !isDestroyed) startGlobalWs()
                }, 1000)
            }
        })
    }

    /**
     * Carries the same extras as the direct launch, so tapping the notification opens the same
     * incoming-call screen.
     */
    private fun showIncomingCallNotification(fromId: String, name: String, isVideo: Boolean) {
        val intent = Intent(this, CallActivity::class.java).apply {
            putExtra("peer_id",   fromId)
            putExtra("peer_name", name)
            putExtra("is_video",  isVideo)
            putExtra("incoming",  true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // The fixed request code with FLAG_UPDATE_CURRENT means a newer call replaces the extras
        // of the pending intent.
        val pi = PendingIntent.getActivity(this, NOTIF_ID_CALL, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val title = if (isVideo) "Входящий видеозвонок" else "Входящий звонок"

        val notif = NotificationCompat.Builder(this, "calls")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(title)
            .setContentText(name)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(pi, true)   // показывает поверх всего
            .setAutoCancel(true)
            .setOngoing(true)
            .build()

        val nm = getSystemService(NotificationManager::class.java)
        // On Android O and later the channel must exist before notify. Creating it again with the
        // same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(android.app.NotificationChannel("calls", "Звонки", NotificationManager.IMPORTANCE_MAX))
        nm.notify(NOTIF_ID_CALL, notif)
    }

    /**
     * Cancels by the same id used in showIncomingCallNotification; it is called for hangup and
     * reject from both event paths.
     */
    fun cancelCallNotification() {
        getSystemService(NotificationManager::class.java).cancel(NOTIF_ID_CALL)
    }

    /** Уведомление о новом сообщении в канале "messages_v2" */
    private fun showMessageNotification(senderId: String, senderName: String, text: String) {
        // Shows nothing when no device id is stored.
        KeyManager.getDeviceId(this) ?: return
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_chat_id",   senderId)
            putExtra("open_chat_name", senderName)
        }
        // The request code comes from the sender id, so each sender gets its own pending intent
        // with its own extras, even though all senders share one notification id.
        val pi = PendingIntent.getActivity(this, senderId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Кастомный звук на Android 7 и ниже
        val msgSound = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Android O the sound is set on each notification; from O on it comes from the
            // channel instead.
            try { android.net.Uri.parse("android.resource://$packageName/raw/msg_notify") }
            catch (_: Exception) { null }
        } else null

        // Android keeps a channel's sound as first created, so changing the sound here does not
        // affect a "messages_v2" channel that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                android.app.NotificationChannel("messages_v2", "Сообщения", NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(android.net.Uri.parse("android.resource://$packageName/raw/msg_notify"),
                        android.app.Notification.AUDIO_ATTRIBUTES_DEFAULT) })

        val builder = NotificationCompat.Builder(this, "messages_v2")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(senderName)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pi)
            .setAutoCancel(true)

        // On O and later this would be ignored in favour of the channel sound, so it is set only
        // on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && msgSound != null)
            builder.setSound(msgSound)

        getSystemService(NotificationManager::class.java).notify(NOTIF_ID_MSG, builder.build())
    }

    // Обрабатываем тап по уведомлению — открываем нужный чат
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With FLAG_ACTIVITY_SINGLE_TOP, a tap on a message notification while this activity is on
        // top arrives here instead of creating a new instance.
        openChatFrom(intent)
    }

    /** Opens the chat that a notification's intent names; started with one, onCreate does too. */
    private fun openChatFrom(intent: Intent) {
        // Intents without open_chat_id are ignored; a missing name falls back to the id's first 8
        // characters.
        val chatId   = intent.getStringExtra("open_chat_id") ?: return
        val chatName = intent.getStringExtra("open_chat_name") ?: chatId.take(8)
        // When not registered the chat is not opened, so a stale notification cannot bypass setup.
        if (KeyManager.isRegistered(this)) showChat(chatId, chatName)
    }

    // ─── Обработка сигналов звонка ───────────────────────────────────────────

    fun handleCallSignal(kind: String, payload: JSONObject) {
        // Entry point for call signals from MessengerService; it repeats the socket's call
        // handling. Every kind goes to CallManager first.
        CallManager.handleSignal(this, kind, payload)
        if (kind == "call_offer") {
            val data         = payload.optJSONObject("data") ?: JSONObject()
            val isRenegotiate = data.optBoolean("renegotiate", false)
            val alreadyInCall = CallManager.callState == CallManager.CallState.ACTIVE
            // Same filter as the socket path: renegotiation offers or offers during an ACTIVE call
            // open no new UI.
            if (isRenegotiate || alreadyInCall) return  // не открываем новый UI
            val fromId  = payload.optString("from_id")
            val nick    = payload.optString("from_nickname").takeIf { it.isNotEmpty() }
            if (nick != null) nicknameCache[fromId] = nick
            val name  = nicknameCache[fromId] ?: nick ?: fromId.take(8)
            val video = data.optBoolean("video", false)
            showIncomingCallNotification(fromId, name, video)
            runOnUiThread {
                if (!isFinishing)
                    startActivity(Intent(this, CallActivity::class.java).apply {
                        putExtra("peer_id",   fromId)
                        putExtra("peer_name", name)
                        putExtra("is_video",  video)
                        putExtra("incoming",  true)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    })
            }
        }
        // Runs for any kind, so hangup and reject always clear the call notification.
        if (kind in listOf("call_hangup", "call_reject")) cancelCallNotification()
    }

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    override fun onDestroy() {
        // After this isDestroyed is true, which stops pending reconnect posts from starting a new
        // socket.
        super.onDestroy()
        // Отписываемся от сервиса, но не прерываем его работу
        MessengerService.onNewMessage   = null
        // Clearing the static callbacks means the service no longer holds lambdas that reference
        // this activity; the service itself keeps running.
        MessengerService.onCallSignal   = null
        MessengerService.onDelivered    = null
        MessengerService.onMessageRead  = null
        MessengerService.onChatRefresh  = null
        // Closes with the normal closure code 1000.
        globalWs?.close(1000, null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The settings item lives in the overflow menu only.
        menu.add(0, R.id.menu_settings, 0, "Настройки")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_settings) {
            // The item is reported as handled even when not registered, but settings open only for
            // a registered device.
            if (KeyManager.isRegistered(this)) showSettings(); true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Shown near the top, 80 px below the top edge, horizontally centered.
     */
    fun showToast(msg: String, long: Boolean = false) {
        Toast.makeText(this, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).apply {
            setGravity(android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL, 0, 80)
        }.show()
    }

    /**
     * Replaces the container without adding to the back stack, so Back from setup leaves the
     * activity.
     */
    fun showSetup() {
        binding.toolbar.title = "Настройка"
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, SetupFragment())
            .commit()
    }

    fun showRegister() {
        binding.toolbar.title = "Messenger"
        // Rebuilds the options menu so the settings item reflects the new screen.
        invalidateOptionsMenu()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, RegisterFragment())
            .commit()
    }

    /**
     * Replaces without adding to the back stack, making the chat list the root screen that
     * settings and chats return to.
     */
    fun showChatList() {
        binding.toolbar.title = "Мессенджер"
        invalidateOptionsMenu()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ChatListFragment())
            .commit()
        // Запускаем foreground-сервис
        try {
            val svc = Intent(this, CallForegroundService::class.java)
            // The action tells the foreground service to start in foreground mode. Any exception
            // from starting it is swallowed so the list still appears.
            svc.action = "com.selvevik.app.START_FOREGROUND"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(svc) else startService(svc)
        } catch (_: Exception) {}
    }

    /**
     * Added to the back stack, so Back returns to the previous screen.
     */
    fun showSettings() {
        binding.toolbar.title = "Настройки"
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, SettingsFragment())
            .addToBackStack(null).commit()
    }

    /**
     * Added to the back stack above the list, so Back returns to the chat list.
     */
    fun showChat(peerId: String, nickname: String) {
        binding.toolbar.title = nickname
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ChatFragment.newInstance(peerId, nickname))
            .addToBackStack(null).commit()
    }
}
