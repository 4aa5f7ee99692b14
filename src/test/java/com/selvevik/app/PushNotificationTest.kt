/*
 * Robolectric tests of push handling. A helper builds MessagingService and feeds it a
 * RemoteMessage made from string pairs. The tests find the posted notifications through
 * NotificationManager by tag and replay their content intents through NotificationClickReceiver.
 * They then check what lands in the notif_bridge SharedPreferences. The last test hosts
 * NotificationBridgePlugin in a BridgeActivity and calls it through the WebView's androidBridge
 * interface, checking that each pending value comes out once and is empty afterwards.
 */
package com.selvevik.app

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import org.robolectric.RuntimeEnvironment
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import com.google.firebase.messaging.RemoteMessage
import com.selvevik.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)

    /**
     * A new service instance is created for every push, so anything carried from one push to the
     * next has to live in statics or system services.
     */
    private fun push(vararg pairs: Pair<String, String>) =
        Robolectric.buildService(MessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))

    /**
     * Message notifications are tagged with their chat id, while the group summary and the call
     * notification have a null tag; that is how active(null) finds them.
     */
    private fun active(tag: String?) = nm.activeNotifications.filter { it.tag == tag }.map { it.notification }

    /**
     * Hands the intent wrapped in the notification's PendingIntent straight to the receiver, as a
     * tap would.
     */
    private fun tap(n: android.app.Notification) =
        NotificationClickReceiver().onReceive(app, shadowOf(n.contentIntent).savedIntent)

    @Test
    fun messagePushIsGroupedUnderSummaryWithFallbacks() {
        push("gcm.notification.title" to "Аня", "gcm.notification.body" to "Привет", "chatId" to "c1")
        // A push with only chatId exercises the fallbacks: the title "Мислят" and an empty body.
        push("chatId" to "c2")
        val first = active("c1").single()
        assertEquals("messages", first.channelId)
        assertEquals("Аня", first.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Привет", first.extras.getString(NotificationCompat.EXTRA_TEXT))
        val fallback = active("c2").single()
        assertEquals("Мислят", fallback.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("", fallback.extras.getString(NotificationCompat.EXTRA_TEXT))
        // With two chats posted there is still a single summary, and it shares the group of the
        // per-chat notifications.
        val summary = active(null).single()
        assertTrue(NotificationCompat.isGroupSummary(summary))
        assertEquals("Новые сообщения", summary.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(first.group, summary.group)
    }

    @Test
    fun callPushPostsFullScreenCallNotification() {
        push("type" to "call", "title" to "Звонок", "callerId" to "u7", "callerName" to "Борис")
        val call = active(null).single()
        assertEquals("calls", call.channelId)
        assertNotNull(call.fullScreenIntent)
        tap(call)
        val prefs = app.getSharedPreferences("notif_bridge", 0)
        assertEquals("u7", prefs.getString("pending_caller_id", null))
        assertEquals("Борис", prefs.getString("pending_caller_name", null))
    }

    @Test
    fun tappingMessageStoresChatCancelsItAndOpensApp() {
        // Setting the static counter back to 1000 mimics a new process, so ids can repeat across
        // chats. The tag is then the only thing that keeps c1 and c2 apart.
        fun restart() = ReflectionHelpers.setStaticField(MessagingService::class.java, "notifIdCounter", 1000)
        restart()
        push("title" to "a", "chatId" to "c1")
        push("title" to "b", "chatId" to "c1")
        restart()                                   // the process is killed and started again
        push("title" to "c", "chatId" to "c2")
        tap(active("c1").first())
        assertEquals("c1", app.getSharedPreferences("notif_bridge", 0).getString("pending_chat_id", null))
        // Tapping c1 removes both c1 notifications but leaves c2 and the summary. sortedBy moves
        // the summary's null tag last.
        assertEquals(listOf("c2", null), nm.activeNotifications.map { it.tag }.sortedBy { it == null })
        tap(active("c2").single())
        // Tapping the last remaining chat also removes the summary.
        assertEquals(0, nm.activeNotifications.size)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // An empty chatId still opens MainActivity, but it leaves the stored pending chat id at
        // c2.
        NotificationClickReceiver().onReceive(app, Intent().putExtra("chatId", ""))
        assertEquals("c2", app.getSharedPreferences("notif_bridge", 0).getString("pending_chat_id", null))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * The plugin is registered before super.onCreate so that the bridge built there includes it.
     */
    class Host : BridgeActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            registerPlugin(NotificationBridgePlugin::class.java)
            super.onCreate(savedInstanceState)
        }
    }

    @Test
    fun bridgePluginReturnsPendingValuesOnce() {
        NotificationBridgePlugin.setPendingChatId(app, "c9")
        NotificationBridgePlugin.setPendingCallData(app, "u1", null)
        // Gives the shadow WebView a package name and version before the bridge starts in setup.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
        val webView = Robolectric.buildActivity(Host::class.java).setup().get().bridge.webView
        var callbackId = 0
        // Posts a Capacitor message with a new callback id such as cb1. It then idles the main
        // looper up to 200 times, 10 ms apart (about 2 s), until the last evaluated JavaScript
        // mentions that id.
        fun call(method: String): String {
            val id = "cb${++callbackId}"
            (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
                """{"type":"message","callbackId":"$id","pluginId":"NotificationBridge","methodName":"$method","options":{}}""")
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                val js = shadowOf(webView).lastEvaluatedJavascript
                if (js != null && js.contains(""""callbackId":"$id"""")) return js
                Thread.sleep(10)
            }
            throw AssertionError("no answer to $method")
        }
        assertTrue(call("getPendingChatId").contains(""""chatId":"c9""""))
        // The first call consumed the value, so the second one answers with an empty chatId.
        assertTrue(call("getPendingChatId").contains(""""chatId":"""""))
        // A null caller name was stored, and it comes back as an empty callerName string.
        assertTrue(call("getPendingCallData").contains(""""callerId":"u1","callerName":"""""))
        assertTrue(call("getPendingCallData").contains(""""callerId":"""""))
    }
}
