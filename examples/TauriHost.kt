// README example: does Tauri's part for the Android plug-in. It creates MessengerMobilePlugin in an activity
// under Robolectric, invokes a few @Command methods by name with JSON args and prints each answer.
// Run: mvn -q test -Dtest=TauriHost
import android.os.Looper
import androidx.activity.ComponentActivity
import app.tauri.plugin.Invoke
import com.selvevik.mobile.MessengerMobilePlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TauriHost {
    @Test
    fun run() {
        val plugin = MessengerMobilePlugin(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        for ((command, args) in listOf("checkContactsPermission" to "{}", "getFcmToken" to "{}",
                "setNotificationContext" to """{"chatId":"chat-1"}""", "getDeviceDiagnostics" to "{}",
                "openUrl" to """{"url":" "}""", "installApk" to """{"path":"/sdcard/none.apk"}""")) {
            val invoke = Invoke(args)
            plugin.javaClass.getMethod(command, Invoke::class.java).invoke(plugin, invoke)
            shadowOf(Looper.getMainLooper()).idle()
            invoke.await(5000)
            println("$command $args -> " + (invoke.error()?.let { "rejected: $it" } ?: "resolved: ${invoke.data()}"))
        }
    }
}
