/*
 * Robolectric tests of Repository, KeyManager and ApiClient against an in-process MessengerServer
 * that is started before each test and closed after it. One context plays several users in turn:
 * user clears KeyManager and registers a new nickname, and become restores an earlier user from
 * its private key. The device id returned by me follows whichever user is current. Sockets opened
 * by events feed server events into a queue and are cancelled in stop.
 */
package com.selvevik.app.data

import com.selvevik.app.crypto.KeyManager
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import server.MessengerServer

/** The app's jobs through Repository and ApiClient against the server stand-in, in-process. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var server: MessengerServer
    /**
     * Every socket that events opens is kept here so stop can cancel it.
     */
    private val sockets = mutableListOf<WebSocket>()

    @Before fun start() { server = MessengerServer.start(); ApiClient.baseUrl = server.url() }
    @After fun stop() { sockets.forEach { it.cancel() }; server.close() }

    /** Registers [nick] as this device's profile; returns its private key. */
    private fun user(nick: String): String {
        KeyManager.clearAll(ctx)
        // register returns null on success and an error message otherwise, as answersErrors shows.
        assertNull(Repository.register(ctx, nick))
        return KeyManager.getPrivateKey(ctx)!!
    }
    private fun become(key: String) = assertNull(Repository.restoreFromKey(ctx, key))
    private fun me() = KeyManager.getDeviceId(ctx)!!
    /**
     * Marks messages as delivered or read for the current device by posting straight to the
     * server, bypassing Repository.
     */
    private fun markAs(path: String, ids: List<Long>) =
        ApiClient.post(path, JSONObject().put("device_id", me()).put("message_ids", JSONArray(ids)))

    /** Opens the event socket the app opens; returns the events it gets. */
    private fun events(deviceId: String, since: Long = 0): LinkedBlockingQueue<JSONObject> {
        val q = LinkedBlockingQueue<JSONObject>()
        // since is a timestamp, and the server replays only events after it. With the default of
        // 0, a message sent before the socket opened is still replayed.
        val req = Request.Builder().url(ApiClient.wsUrl("/ws?device_id=$deviceId&since=$since")).build()
        sockets += ApiClient.http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { q.add(JSONObject(text)) }
        })
        return q
    }
    /**
     * Waits up to 5 s for the next event; if none comes, !! fails with a NullPointerException.
     */
    private fun LinkedBlockingQueue<JSONObject>.next() = poll(5, TimeUnit.SECONDS)!!

    @Test fun registersNickname() {
        val key = user("Алиса")
        assertTrue(KeyManager.isRegistered(ctx))
        assertEquals("Алиса", KeyManager.getNickname(ctx))
        ShadowBuild.setFingerprint("after/an/os/update")   // the stored identity still reads back
        assertEquals(key, KeyManager.getPrivateKey(ctx)); assertEquals("Алиса", KeyManager.getNickname(ctx))
    }

    @Test fun restoresFromPrivateKey() {
        val key = user("Алиса"); val id = me()
        KeyManager.clearAll(ctx)
        // The key is passed with a leading space and a trailing newline, so restoreFromKey has to
        // trim it.
        become(" $key\n")
        assertEquals(id, me()); assertEquals("Алиса", KeyManager.getNickname(ctx))
        val fresh = KeyManager.generateInMemory()
        // A well-formed key that was never registered gets the not-registered message, which is
        // matched by substring.
        assertTrue(Repository.restoreFromKey(ctx, fresh.privKeyB64)!!.contains("никогда не был зарегистрирован"))
        // A profile registered with another public key: this key's signature does not verify.
        val other = KeyManager.generateInMemory()
        ApiClient.post("/device/register", JSONObject().put("device_id", fresh.deviceId).put("public_key", other.pubKeyB64)
            .put("nickname", "Боб").put("signature", KeyManager.signWithRaw(other.privKeyB64, fresh.deviceId + other.pubKeyB64 + "Боб")))
        // The server knows this device id only with another public key, so the error is the
        // wrong-key one.
        assertTrue(Repository.restoreFromKey(ctx, fresh.privKeyB64)!!.startsWith("Неверный ключ"))
        assertTrue(Repository.restoreFromKey(ctx, "не ключ")!!.startsWith("Неверный формат ключа"))
        // None of the failed restores changes the current identity.
        assertEquals(id, me())
    }

    @Test fun findsUserByNickname() {
        user("Боб"); val bob = me()
        user("Алиса")
        // Lookup ignores case: "БОБ" finds "Боб" and returns the stored spelling.
        val found = ApiClient.get("/device/lookup?nickname=" + URLEncoder.encode("БОБ", "UTF-8"))
        assertEquals(listOf(true, bob, "Боб"), listOf(found.getBoolean("found"), found.getString("device_id"), found.getString("nickname")))
        // An unknown nickname answers found false, and optBoolean would also read a missing field
        // as false.
        assertFalse(ApiClient.get("/device/lookup?nickname=X").optBoolean("found"))
        assertEquals("Алиса", ApiClient.get("/device/lookup?device_id=${me()}").getString("nickname"))
    }

    @Test fun sendsAndListsMessages() {
        user("Боб"); val bob = me()
        user("Алиса"); val alice = me()
        assertTrue(Repository.sendMessage(ctx, bob, "привет"))
        assertTrue(Repository.sendMessage(ctx, bob, "как дела?"))
        val msgs = Repository.getMessages(ctx, bob)
        assertEquals(listOf("привет", "как дела?"), msgs.map { it.text })
        val m = msgs[0]
        // A sent message has sender and receiver set and isOutgoing true, with no delivered or
        // read time yet.
        assertEquals(listOf(alice, bob, true, null, null), listOf(m.senderId, m.receiverId, m.isOutgoing, m.deliveredAt, m.readAt))
        // Sending to an unknown receiver returns false instead of throwing.
        assertFalse(Repository.sendMessage(ctx, "нет-такого", "?"))
    }

    @Test fun listsChatsWithUnreadCountAndReceipts() {
        val bobKey = user("Боб"); val bob = me()
        val aliceKey = user("Алиса"); val alice = me()
        Repository.sendMessage(ctx, bob, "привет"); Repository.sendMessage(ctx, bob, "как дела?")
        become(bobKey)
        val inbox = Repository.getChats(ctx).single()
        // Bob's inbox holds one chat with Alice's last message, 2 unread and not outgoing. The
        // timestamp is copied from the result so that only the other fields are compared.
        assertEquals(ChatItem(alice, "Алиса", "как дела?", inbox.timestamp, 2, false), inbox)
        val ids = Repository.getMessages(ctx, alice).map { it.id }
        markAs("/msg/delivered", ids); markAs("/msg/read", ids.take(1))
        // Delivery alone does not count as read: once 1 of the 2 messages is read, unread drops to
        // 1.
        assertEquals(1, Repository.getChats(ctx).single().unreadCount)
        val read = Repository.getMessages(ctx, alice).map { it.readAt != null }
        assertEquals(listOf(true, false), read)
        markAs("/msg/read", ids)
        become(aliceKey)
        val sent = Repository.getChats(ctx).single()
        // Alice's side of the same chat is outgoing with no unread, and once both messages are
        // read it carries delivered and read times.
        assertEquals(listOf(bob, "Боб", 0, true), listOf(sent.peerId, sent.nickname, sent.unreadCount, sent.isOutgoing))
        assertNotNull(sent.deliveredAt); assertNotNull(sent.readAt)
    }

    @Test fun webSocketCarriesMessagesAndReceiptsAndReplaysWhatCameOffline() {
        val bobKey = user("Боб"); val bob = me()
        user("Алиса"); val alice = me()
        Repository.sendMessage(ctx, bob, "пока ты спал")
        val aliceEvents = events(alice)
        val bobEvents = events(bob)
        // The message sent before either socket opened is replayed to Bob, and Alice's own socket
        // also gets a copy.
        val replayed = bobEvents.next()
        assertEquals("new_message", replayed.getString("kind"))
        assertEquals("пока ты спал", replayed.getJSONObject("payload").getString("ciphertext"))
        assertEquals("пока ты спал", aliceEvents.next().getJSONObject("payload").getString("ciphertext"))
        Repository.sendMessage(ctx, bob, "снова")
        val live = bobEvents.next().getJSONObject("payload")
        assertEquals(listOf("снова", "Алиса", alice), listOf(live.getString("ciphertext"), live.getString("from_nickname"), live.getString("sender_id")))
        assertEquals("снова", aliceEvents.next().getJSONObject("payload").getString("ciphertext"))
        become(bobKey)
        // The messages are marked as Bob, the receiver, and the receipts reach Alice, the sender,
        // in the order they were posted.
        markAs("/msg/delivered", listOf(live.getLong("id"))); markAs("/msg/read", listOf(live.getLong("id")))
        assertEquals(listOf("message_delivered", "message_read"), listOf(aliceEvents.next(), aliceEvents.next()).map { it.getString("kind") })
        // Only what came after `since` is replayed; the newest socket takes over the device's events.
        val again = events(bob, since = live.getLong("timestamp"))
        // The pause lets the new socket register with the server before the next send.
        Thread.sleep(300)
        Repository.sendMessage(ctx, alice, "ответ")
        assertEquals("ответ", again.next().getJSONObject("payload").getString("ciphertext"))
        // Once the newer socket has taken over, the older one to Bob receives nothing.
        assertNull(bobEvents.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test fun forwardsCallSignals() {
        user("Боб"); val bob = me()
        user("Алиса"); val alice = me()
        val bobEvents = events(bob)
        // The pause lets Bob's socket register before the signal is posted.
        Thread.sleep(300)
        ApiClient.post("/call/signal", JSONObject().put("from_id", alice).put("to_id", bob).put("kind", "call_offer")
            .put("payload", JSONObject().put("sdp", "v=0")).put("from_nickname", "Алиса")
            .put("signature", KeyManager.signString(ctx, alice + bob + "call_offer")))
        val e = bobEvents.next(); val p = e.getJSONObject("payload")
        // The server adds the sender's id and nickname at payload level and moves the posted
        // payload under data.
        assertEquals(listOf("call_offer", alice, "Алиса", "v=0"),
            listOf(e.getString("kind"), p.getString("from_id"), p.getString("from_nickname"), p.getJSONObject("data").getString("sdp")))
        // A signal with an empty signature comes back as a failed result with the message
        // Unauthorized rather than as an exception.
        val forged = ApiClient.postResult("/call/signal", JSONObject().put("from_id", alice).put("to_id", bob).put("kind", "call_hangup").put("signature", ""))
        assertEquals(false to "Unauthorized", forged)
    }

    @Test fun approvesWebSessionOpenedByWebClient() {
        user("Алиса")
        val session = ApiClient.post("/web/session", JSONObject()).getString("session_id")
        // A session can be approved only once; a second approval and an unknown session id both
        // return false.
        assertTrue(Repository.approveWebSession(ctx, session))
        assertFalse(Repository.approveWebSession(ctx, session))
        assertFalse(Repository.approveWebSession(ctx, "no-such-session"))
    }

    @Test fun answersErrors() {
        user("Алиса")
        KeyManager.clearAll(ctx)
        // Names are unique regardless of case, so "алиса" clashes with the registered "Алиса".
        assertEquals("Это имя уже занято, выберите другое", Repository.register(ctx, "алиса"))
        // Latin letters are refused, and after both failures no identity is stored.
        assertEquals("Имя должно содержать только кириллические буквы", Repository.register(ctx, "Alice"))
        assertFalse(KeyManager.isRegistered(ctx))
        // With an address where no server answers, register returns the connection error message.
        ApiClient.baseUrl = "http://127.0.0.1:1"
        assertEquals("Ошибка регистрации. Проверьте подключение к серверу", Repository.register(ctx, "Борис"))
    }
}
