// README example: does the Capacitor host's part. It starts Capacitor's bridge with NotificationBridgePlugin
// under Robolectric, calls both plug-in methods as the page would (androidBridge.postMessage) and prints
// the answers the bridge hands back to the page. Run: mvn -q test -Dtest=CapacitorHost
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import com.selvevik.app.NotificationBridgePlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class CapacitorHost {
    class Host : BridgeActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            registerPlugin(NotificationBridgePlugin::class.java)
            super.onCreate(savedInstanceState)
        }
    }

    @Test
    fun run() {
        // what a tapped notification leaves behind (NotificationClickReceiver)
        NotificationBridgePlugin.setPendingChatId(RuntimeEnvironment.getApplication(), "chat-42")
        NotificationBridgePlugin.setPendingCallData(RuntimeEnvironment.getApplication(), "caller-7", "Борис")
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
        val webView = Robolectric.buildActivity(Host::class.java).setup().get().bridge.webView
        val page = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        for ((n, method) in listOf("getPendingChatId", "getPendingCallData", "getPendingChatId").withIndex()) {
            page.postMessage("""{"type":"message","callbackId":"$n","pluginId":"NotificationBridge","methodName":"$method","options":{}}""")
            var answer: String? = null
            while (answer?.contains("\"callbackId\":\"$n\"") != true) {
                Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle()
                answer = shadowOf(webView).lastEvaluatedJavascript
            }
            println("$method -> $answer")
        }
    }
}
