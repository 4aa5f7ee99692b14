/*
 * Base class for the Robolectric screen tests. Each test gets a fresh MessengerServer with
 * ApiClient pointed at it, Peer devices registered over the same API, and one MainActivity at a
 * time through an ActivityController. Tests move time with until and settle, which idle the main
 * looper in small steps and sleep real time in between, so replies produced on background threads
 * get posted and handled. Services run only through runService, which keeps their controllers, and
 * @After tears down the services, then the activity, then the server.
 */
package com.selvevik.app.ui

import android.app.NotificationManager
import android.app.Service
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.selvevik.app.R
import com.selvevik.app.crypto.KeyManager
import com.selvevik.app.data.ApiClient
import com.selvevik.app.data.Repository
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import server.MessengerServer

/** What the screen tests share: the server stand-in in-process, other devices, MainActivity, waiting. */
abstract class UiTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var server: MessengerServer
    /**
     * This stays null until the first launch, so act and every helper that reads views throw
     * before then.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val services = mutableListOf<ServiceController<out Service>>()
    val act get() = controller!!.get()

    /**
     * Each test gets a new server, and ApiClient's base URL is redirected to it before the app
     * makes any request.
     */
    @Before fun startServer() { server = MessengerServer.start(); ApiClient.baseUrl = server.url() }

    @After fun stop() {
        services.forEach { it.destroy() }
        controller?.pause()?.stop()?.destroy()
        // Logging is switched off again so that a test which enabled it does not leave it on.
        AppLogger.enabled = false
        server.close()
    }

    /** Another device, registered on the server under [nick]. */
    inner class Peer(nick: String) {
        private val k = KeyManager.generateInMemory()
        val id = k.deviceId
        val key = k.privKeyB64
        init {
            // Registration is signed over the device id, public key and nickname joined together,
            // using this peer's private key.
            ApiClient.post("/device/register", JSONObject().put("device_id", id).put("public_key", k.pubKeyB64)
                .put("nickname", nick).put("signature", KeyManager.signWithRaw(key, id + k.pubKeyB64 + nick)))
        }
        /**
         * The ciphertext field carries plain text here, and the signature covers sender, receiver
         * and text joined together.
         */
        fun send(to: String, text: String) = ApiClient.post("/msg/send", JSONObject().put("sender_id", id)
            .put("receiver_id", to).put("ciphertext", text).put("signature", KeyManager.signWithRaw(key, id + to + text)))
        /**
         * This posts a receipt for one message id to path, such as /msg/delivered or /msg/read.
         */
        fun mark(path: String, msgId: Long) =
            ApiClient.post(path, JSONObject().put("device_id", id).put("message_ids", JSONArray().put(msgId)))
        /**
         * This returns the server's messages from this peer to other, which the bubble test uses
         * to read the receipt timestamps.
         */
        fun messagesWith(other: String): JSONArray =
            ApiClient.get("/msg/list?sender_id=$id&receiver_id=$other").getJSONArray("messages")
    }

    /**
     * The app's own device is registered through Repository, and a null result means success.
     */
    fun registerMe(nick: String) = assertNull(Repository.register(app, nick))
    fun me() = KeyManager.getDeviceId(app)!!

    fun newIntent(intent: android.content.Intent) = controller!!.newIntent(intent)
    fun recreate() = controller!!.recreate()
    /** Starts MainActivity (with [intent], as a notification tap does), closing the one before. */
    fun launch(intent: android.content.Intent? = null): MainActivity {
        // The previous activity is paused, stopped and destroyed first, so only one MainActivity
        // is alive.
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return act
    }

    /** Runs the main looper (clock included) until [cond] holds; fails after [ms] of real time. */
    fun until(ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            // Each round advances Robolectric's clock by 20 ms so delayed posts run, and the real
            // sleep lets background threads finish and post their work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            // When the time runs out, this throws IllegalStateException with the timeout in its
            // message.
            check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
            Thread.sleep(10)
        }
    }
    /** Runs the main looper for [ms] of real time, for waits with nothing to watch. */
    fun settle(ms: Long = 700) { val end = System.currentTimeMillis() + ms; until { System.currentTimeMillis() > end } }

    /** Creates and starts the app's last started [cls] service, as the system would. */
    fun <S : Service> runService(cls: Class<S>): S {
        // This drains the queue of start intents until one targets cls. Intents for other services
        // before it are discarded, and NoSuchElementException is thrown if none matches.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == cls.name }
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).also { services += it }.get()
    }

    /** Answers the activity's last permission request as the system would; returns what it asked for. */
    fun answerPermissions(grant: Boolean): Array<String> {
        val req = shadowOf(act).lastRequestedPermission
        // The shadow grants first, so checkSelfPermission agrees with the result handed to the
        // activity.
        if (grant) shadowOf(app).grantPermissions(*req.requestedPermissions)
        ReflectionHelpers.setField(act, "mHasCurrentPermissionsRequest", false)   // the system's dispatch clears it
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { if (grant) PERMISSION_GRANTED else PERMISSION_DENIED })
        return req.requestedPermissions
    }

    fun screen() = act.supportFragmentManager.findFragmentById(R.id.fragment_container)
    fun <T : View> v(id: Int): T = act.findViewById(id)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The rows of the screen's list, each as its texts. */
    fun rows(): List<List<String>> = v<RecyclerView>(R.id.recycler).let { rv ->
        (0 until rv.childCount).map { texts(rv.getChildAt(it)) }
    }
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * This is a depth-first search that returns the first view of cls, counting the given view
     * itself.
     */
    fun <T : View> find(cls: Class<T>, v: View): T? = when {
        cls.isInstance(v) -> cls.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(cls, v.getChildAt(it)) }
        else -> null
    }
}
