/*
 * Runs as a foreground service that keeps one WebSocket to the server open and dispatches the JSON
 * events it receives. start and stop send intents to onStartCommand. START connects once per
 * service instance, STOP calls stopSelf, and onDestroy clears isRunning, drops pending reconnects
 * and closes the socket. handleMessage switches on each frame's kind, saves sender nicknames and
 * the last message timestamp in SharedPreferences, posts the companion's UI callbacks to the main
 * looper, and shows message notifications or opens CallActivity. Failures and closes schedule
 * another connect through the main-thread handler for as long as isRunning stays true.
 */
package com.selvevik.app.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.selvevik.app.call.CallManager
import com.selvevik.app.crypto.KeyManager
import com.selvevik.app.data.ApiClient
import com.selvevik.app.data.Repository
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Фоновый Foreground Service.
 * Держит WebSocket-соединение и переподключается при обрыве.
 * Останавливается только через явный STOP.
 */
class MessengerService : Service() {

    /**
     * Shared hooks that screens assign and the service invokes, each only inside a main-looper
     * post, so a null callback just skips that UI update.
     */
    companion object {
        /**
         * onStartCommand compares against ACTION_STOP only, so a null or unknown action is treated
         * like START.
         */
        const val ACTION_START = "START"
        const val ACTION_STOP  = "STOP"
        /**
         * Fixed id of the ongoing foreground notification; message notifications use ids from 0 to
         * 9999, so they cannot replace it.
         */
        private const val NOTIF_ID = 3001

        /**
         * Receives the raw payload of every new_message event, including the service's own
         * outgoing messages.
         */
        var onNewMessage: ((JSONObject) -> Unit)? = null
        var onDelivered: ((JSONObject) -> Unit)? = null
        /** Колбэк для событий сигналинга звонков */
        var onCallSignal: ((kind: String, payload: JSONObject) -> Unit)? = null
        /**
         * Receives the payload of message_read events; onDelivered gets message_delivered payloads
         * the same way.
         */
        var onMessageRead: ((JSONObject) -> Unit)? = null
        /**
         * Вызывается при изменении данных чата (новое сообщение, доставлено, прочитано).
         */
        var onChatRefresh: (() -> Unit)? = null

        /**
         * From API 26 the service must be launched with startForegroundService, and onCreate calls
         * startForeground at once to satisfy that; older versions use startService.
         */
        fun start(ctx: Context) {
            val intent = Intent(ctx, MessengerService::class.java).apply {
                action = ACTION_START
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
        }

        /**
         * Sends STOP through startService instead of stopService, so onStartCommand logs it and
         * calls stopSelf.
         */
        fun stop(ctx: Context) {
            val intent = Intent(ctx, MessengerService::class.java).apply {
                action = ACTION_STOP
            }
            ctx.startService(intent)
        }
    }

    /**
     * Socket from the latest connect call; onDestroy closes it with normal-closure code 1000.
     */
    private var ws: WebSocket? = null
    /**
     * Prevents a second connect when START arrives again, and stops reconnects once onDestroy
     * clears it.
     */
    private var isRunning = false
    /**
     * Delayed reconnects run connect on the main thread, and onDestroy removes every pending one
     * with removeCallbacksAndMessages(null).
     */
    private var reconnectHandler = Handler(Looper.getMainLooper())
    /**
     * Concurrent map because OkHttp listener threads and nickname lookup threads write it while
     * other threads read it.
     */
    private val nicknameCache: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()  // deviceId → nickname
    /**
     * Incremented on every connect and reset in onOpen, so after three failed attempts the next
     * log reads attempt #4.
     */
    private var reconnectCount = 0  // счётчик переподключений для логов

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AppLogger.init(this)
        startForegroundNotification()
        AppLogger.app("MessengerService создан")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                AppLogger.app("MessengerService остановлен вручную")
                stopSelf()
                return START_NOT_STICKY
            }
            else -> {}
        }

        // Only the first START after onCreate opens the socket; later START commands just return
        // START_STICKY.
        if (!isRunning) {
            isRunning = true
            AppLogger.app("MessengerService запущен, подключаемся к WS...")
            connect()
        }
        // START_STICKY — при убийстве системой перезапустит сервис автоматически
        return START_STICKY
    }

    /**
     * isRunning is cleared before the socket closes, so the onClosed that follows and any queued
     * scheduleReconnect do not reconnect.
     */
    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        reconnectHandler.removeCallbacksAndMessages(null)
        ws?.close(1000, null)
        AppLogger.app("MessengerService уничтожен")
    }

    // ─── Foreground Notification ──────────────────────────────────────────────

    private fun startForegroundNotification() {
        // bg_service is created with minimum importance and no sound or badge, so the ongoing
        // notification stays quiet.
        val nm = getSystemService(NotificationManager::class.java)
        // Канал для foreground-уведомления: минимальная важность, без звука
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                "bg_service",
                "Фоновая работа",
                NotificationManager.IMPORTANCE_MIN
            ).apply { setShowBadge(false); setSound(null, null) }
            nm.createNotificationChannel(ch)
        }
        val notif = NotificationCompat.Builder(this, "bg_service")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Messenger")
            .setContentText("Ожидание звонков...")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // Must happen in onCreate, soon after startForegroundService, before any connect work.
        startForeground(NOTIF_ID, notif)
    }

    // ─── WebSocket ────────────────────────────────────────────────────────────

    private fun connect() {
        // Without a device id, connect returns without scheduling a retry.
        val deviceId = KeyManager.getDeviceId(this) ?: run {
            AppLogger.app("WS: device_id не найден, подключение отменено")
            return
        }
        // Читаем сохранённый timestamp последнего сообщения
        val lastTs = getSharedPreferences("msnr_ws", Context.MODE_PRIVATE)
            .getLong("last_msg_ts", 0L)
        // since is 0 until a new_message with a positive timestamp has been stored under
        // last_msg_ts.
        val url = ApiClient.wsUrl("/ws?device_id=$deviceId&since=$lastTs")
        reconnectCount++
        AppLogger.app("WS: подключаемся (попытка #$reconnectCount)")

        // Загружаем имена из постоянного кеша
        val prefs = getSharedPreferences("nick_cache", Context.MODE_PRIVATE)
        // Copies every String entry of nick_cache into memory on each connect, overwriting
        // in-memory names with stored ones; other value types are ignored.
        prefs.all.forEach { (k, v) -> if (v is String) nicknameCache[k] = v }

        // OkHttp calls these listener methods on its own threads, so handleMessage and the cache
        // writes run off the main thread.
        ws = ApiClient.http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                reconnectCount = 0
                AppLogger.app("WS: соединение установлено ✓")
                Log.i("MessengerService", "WS connected")
            }

            // Only text frames are handled; the preview logs at most 200 characters.
            override fun onMessage(webSocket: WebSocket, text: String) {
                AppLogger.msg("WS входящее: ${text.take(200)}")
                handleMessage(text)
            }

            // Any failure, including a refused handshake, retries after 5 seconds through
            // scheduleReconnect.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                AppLogger.app("WS: ошибка: ${t.message} HTTP=${response?.code}, переподключение через 5с")
                scheduleReconnect(5000L)
            }

            // A close while running reconnects after 2 seconds; a close caused by onDestroy does
            // not, because isRunning is already false.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                AppLogger.app("WS: закрыто code=$code reason=$reason")
                if (isRunning) scheduleReconnect(2000L)
            }
        })
    }

    /**
     * isRunning is checked both when the retry is posted and when it runs, so a stop in between
     * cancels the connect.
     */
    private fun scheduleReconnect(delayMs: Long) {
        if (!isRunning) return
        reconnectHandler.postDelayed({
            if (isRunning) connect()
        }, delayMs)
    }

    private fun handleMessage(text: String) {
        // Malformed JSON is dropped silently. A missing kind becomes an empty string and lands in
        // the else branch, and a missing payload becomes an empty object, so every opt call
        // returns its default.
        val event = try { JSONObject(text) } catch (_: Exception) { return }
        val kind = event.optString("kind")
        val p = event.optJSONObject("payload") ?: JSONObject()
        AppLogger.msg("WS событие: kind=$kind")

        when (kind) {
            "new_message" -> {
                val fromId = p.optString("sender_id")
                val toId = p.optString("receiver_id")
                // If the own device id is missing, the whole event is dropped before any caching,
                // acknowledgement or UI update.
                val myId = KeyManager.getDeviceId(this) ?: return
                // A missing id reads as 0, which skips the delivered acknowledgement below.
                val msgId = p.optLong("id", 0L)
                val ts = p.optLong("timestamp", 0L)
                // An empty from_nickname becomes null, so it never overwrites a cached name.
                val fromNickname = p.optString("from_nickname").takeIf { it.isNotEmpty() }
                // Первые 50 символов шифртекста — текст уведомления
                val cipherPreview = p.optString("ciphertext", "").take(50)
                AppLogger.msg("Новое сообщение id=$msgId от=$fromId ($fromNickname) текст='$cipherPreview'")

                // Обновляем кеш имён сразу
                if (fromNickname != null && fromId.isNotEmpty()) {
                    // The memory cache and nick_cache are updated together, so the name survives a
                    // service restart.
                    nicknameCache[fromId] = fromNickname
                    // Сохраняем в постоянный кеш
                    getSharedPreferences("nick_cache", Context.MODE_PRIVATE)
                        .edit().putString(fromId, fromNickname).apply()
                }
                // Запоминаем timestamp последнего сообщения для параметра since
                if (ts > 0L) getSharedPreferences("msnr_ws", Context.MODE_PRIVATE)
                    .edit().putLong("last_msg_ts", ts).apply()

                // Если это входящее для нас — отправляем delivered и сохраняем статус отправителя
                if (toId == myId && msgId > 0) {
                    // Runs only when this device is the receiver and the id is positive.
                    AppLogger.msg("Отправляем delivered msgId=$msgId")
                    // Separate thread so the HTTP round trip does not hold up the WebSocket
                    // thread; a failure is only logged and never retried.
                    Thread {
                        try {
                            val body = JSONObject().apply {
                                put("device_id", myId)
                                // message_ids is an array holding the single id, e.g. [42].
                                put("message_ids", JSONArray().put(msgId))
                            }
                            ApiClient.post("/msg/delivered", body)
                            AppLogger.msg("delivered OK msgId=$msgId")
                        } catch (e: Exception) {
                            AppLogger.msg("ОШИБКА delivered msgId=$msgId: ${e.message}")
                        }
                    }.start()
                    // Called right after the acknowledgement thread starts, without waiting for it
                    // to succeed.
                    Repository.saveIncomingStatus(this, fromId)
                }

                // Обновляем UI в main thread
                Handler(Looper.getMainLooper()).post {
                    // Both callbacks run in one main-thread post, so the chat list refreshes after
                    // onNewMessage for each new_message.
                    onNewMessage?.invoke(p)
                    onChatRefresh?.invoke()   // обновляем список чатов всегда
                }

                // Показываем локальное уведомление если сообщение от другого
                if (fromId != myId) {
                    // The cached name wins over the payload nickname; it is a var because the
                    // lookup thread below may replace it.
                    var name = nicknameCache[fromId] ?: fromNickname
                    AppLogger.msg("Уведомление: cachedName=$name")
                    if (name != null) {
                        showMessageNotification(fromId, name, cipherPreview)
                    } else {
                        // Имени нет — запрашиваем с сервера
                        AppLogger.msg("Имя не в кеше, запрашиваем с сервера sender=$fromId")
                        // Looks the name up off the main thread, then posts the notification back
                        // to the main looper.
                        Thread {
                            try {
                                val lookup = ApiClient.get("/device/lookup?device_id=$fromId")
                                val nick = lookup.optString("nickname", "")
                                if (nick.isNotEmpty()) {
                                    nicknameCache[fromId] = nick
                                    name = nick
                                    AppLogger.msg("Имя с сервера: $nick")
                                }
                            } catch (e: Exception) {
                                AppLogger.msg("ОШИБКА запроса имени: ${e.message}")
                            }
                            // Falls back to the first 8 characters of the sender id, e.g.
                            // "a1b2c3d4e5" becomes "a1b2c3d4".
                            val finalName = name ?: fromId.take(8)
                            Handler(Looper.getMainLooper()).post {
                                showMessageNotification(fromId, finalName, cipherPreview)
                            }
                        }.start()
                    }
                }
            }

            "message_delivered" -> {
                // message_id is read only for the log, with 0 when absent.
                AppLogger.msg("message_delivered: msgId=${p.optLong("message_id", 0L)}")
                Handler(Looper.getMainLooper()).post {
                    onDelivered?.invoke(p)
                    onChatRefresh?.invoke()   // обновляем список чатов
                }
            }

            "message_read" -> {
                AppLogger.msg("message_read: msgId=${p.optLong("message_id", 0L)}")
                Handler(Looper.getMainLooper()).post {
                    onMessageRead?.invoke(p)
                    onChatRefresh?.invoke()   // обновляем список чатов
                }
            }

            // Звонки — пробрасываем подписчику onCallSignal, без него — в CallManager
            "call_offer", "call_answer", "ice_candidate", "call_reject", "call_hangup" -> {
                AppLogger.msg("Звонок: kind=$kind")
                Handler(Looper.getMainLooper()).post {
                    // If onCallSignal is set, invoke returns Unit and CallManager is skipped; only
                    // when it is null does the elvis hand the signal to CallManager.
                    onCallSignal?.invoke(kind, p) ?: CallManager.handleSignal(this, kind, p)
                }
                // Входящий звонок (call_offer без renegotiate) — открываем CallActivity
                if (kind == "call_offer") {
                    // A missing data object counts as a new voice call, because both flags default
                    // to false.
                    val callData = p.optJSONObject("data") ?: JSONObject()
                    val isRenegotiate = callData.optBoolean("renegotiate", false)
                    if (!isRenegotiate) {
                        val fromId  = p.optString("from_id")
                        val fromNick = p.optString("from_nickname").takeIf { it.isNotEmpty() }
                        val isVideo = callData.optBoolean("video", false)
                        // Name priority is the cached nickname, then the payload nickname, then
                        // the first 8 characters of from_id.
                        val peerName = nicknameCache[fromId] ?: fromNick ?: fromId.take(8)
                        AppLogger.msg("Входящий звонок от $peerName ($fromId) video=$isVideo")
                        // Posted after the signal runnable above, so on the main looper the offer
                        // is dispatched before CallActivity starts.
                        Handler(Looper.getMainLooper()).post {
                            val intent = Intent(this, CallActivity::class.java).apply {
                                putExtra("peer_id",  fromId)
                                putExtra("peer_name", peerName)
                                putExtra("is_video",  isVideo)
                                putExtra("incoming",  true)
                                // NEW_TASK is needed to start an activity from a service context;
                                // SINGLE_TOP delivers to an existing CallActivity already on top
                                // instead of stacking another.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            }
                            startActivity(intent)
                        }
                    }
                }
            }

            else -> AppLogger.msg("Неизвестное WS событие: kind=$kind")
        }
    }

    /**
     * Builds a notification that opens MainActivity on the sender's chat, using the channel for
     * sound on API 26+ and the builder below that.
     */
    private fun showMessageNotification(senderId: String, senderName: String, text: String) {
        val channelId = "messages_v2"
        AppLogger.msg("showNotification: от=$senderName channel=$channelId SDK=${Build.VERSION.SDK_INT}")
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_chat_id", senderId)
            putExtra("open_chat_name", senderName)
        }
        // Using the sender id's hash as request code gives each sender its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras on every message.
        val pi = PendingIntent.getActivity(
            this, senderId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val soundUri = try {
            Uri.parse("android.resource://$packageName/raw/msg_notify")
        } catch (e: Exception) {
            AppLogger.msg("ОШИБКА: не удалось получить URI звука")
            null
        }
        // messages_v2 is recreated on every call; on API 26+ its sound is fixed when first
        // created, so changing soundUri later has no effect on that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(channelId, "Сообщения", NotificationManager.IMPORTANCE_HIGH)
                    .apply { setSound(soundUri, android.app.Notification.AUDIO_ATTRIBUTES_DEFAULT) })
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(senderName)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pi)
            .setAutoCancel(true)
        // На API < 26 настраиваем звук напрямую через builder
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && soundUri != null) {
            builder.setSound(soundUri)
            AppLogger.msg("Звук через builder (API<26)")
        } else {
            AppLogger.msg("Звук через канал (API>=26) soundUri=$soundUri")
        }
        // Milliseconds modulo 10000 gives ids from 0 to 9999, e.g. 1700000012345 becomes 2345, so
        // successive messages usually get separate notifications.
        val notifId = (System.currentTimeMillis() % 10000).toInt()
        getSystemService(NotificationManager::class.java).notify(notifId, builder.build())
        AppLogger.msg("Уведомление показано notifId=$notifId")
    }
}
