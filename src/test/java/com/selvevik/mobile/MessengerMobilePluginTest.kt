/*
 * Tests MessengerMobilePlugin's Tauri commands on a bare ComponentActivity under Robolectric. The
 * commands cover contacts, permissions, device media, pending call intents, notification context,
 * WebView diagnostics, the FCM token, log export, APK install and URL opening. RowsProvider serves
 * Contacts and MediaStore rows from static maps registered under the com.android.contacts and
 * media authorities, and FdImageDecoder lets thumbnails decode from a file descriptor. send
 * invokes a command by reflection and idles the main looper; answer waits for the Invoke to settle
 * and returns its error or data. dialog feeds permission results back through Activity's own
 * dispatch, so the plugin's result launchers receive them.
 */
package com.selvevik.mobile

import android.Manifest.permission.*
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import calls.NotificationChannels
import com.google.firebase.messaging.RemoteMessage
import com.selvevik.app.MessagingService
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.graphics.ImageDecoder
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream

/** Contacts and MediaStore rows for Robolectric, which has neither provider; an item is `<table>/<_id>`. */
class RowsProvider : ContentProvider() {
    /**
     * Both provider instances share these maps, so each test fills them before calling the command
     * that reads them.
     */
    companion object { val tables = HashMap<String, List<Map<String, Any>>>(); val files = HashMap<String, File>() }
    /**
     * An exact path match returns the whole table. Otherwise the parent path names the table and
     * the last segment picks rows by _id: /contacts/1 has no table of its own, so /contacts is
     * filtered to the row whose _id prints as 1.
     */
    private fun rows(uri: Uri) = tables[uri.path] ?: tables[uri.path!!.substringBeforeLast('/')].orEmpty()
        .filter { it["_id"].toString() == uri.lastPathSegment }
    override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(cols).apply {
            // Only the selection contact_id = ? is understood, matched against args[0]; any other
            // selection returns all rows, each projected onto cols with absent columns as null.
            rows(uri).filter { sel != "contact_id = ?" || it["contact_id"] == args!![0] }.forEach { r -> addRow(cols!!.map { r[it] }) }
        }
    /**
     * The row's mime_type becomes the item's type, or null when no row matches.
     */
    override fun getType(uri: Uri) = rows(uri).firstOrNull()?.get("mime_type") as String?
    override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(files[uri.path], ParcelFileDescriptor.MODE_READ_ONLY)
    override fun onCreate() = true
    /**
     * Writes are not served: insert returns null, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

/** Robolectric's legacy ImageDecoder lacks SDK 35's file-descriptor source, which loadThumbnail uses. */
@Implements(ImageDecoder::class, isInAndroidSdk = false)
class FdImageDecoder : ShadowImageDecoder() {
    companion object {
        /**
         * The descriptor is read as a stream and handed to the stream-based native constructor
         * together with a scratch buffer.
         */
        @Implementation @JvmStatic
        fun nCreate(fd: FileDescriptor, length: Long, animated: Boolean, source: ImageDecoder.Source): ImageDecoder =
            nCreate(FileInputStream(fd), ByteArray(8192), animated, source)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FdImageDecoder::class])
class MessengerMobilePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ComponentActivity
    private lateinit var plugin: MessengerMobilePlugin

    @Before fun start() {
        // FileProvider keeps its roots across tests, while each test gets a new cache dir
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // A default activity opens first, and tests that need launch extras call open again.
        open(Intent())
        Robolectric.buildContentProvider(RowsProvider::class.java).create("com.android.contacts")
        Robolectric.buildContentProvider(RowsProvider::class.java).create("media")
    }

    private fun open(intent: Intent) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java, intent).setup().get()
        // The plugin is rebuilt along with the activity, so reopening starts from a new plugin
        // object.
        plugin = MessengerMobilePlugin(activity)
    }

    /** Invokes a @Command by name with JSON args, as Tauri does, and returns the invoke. */
    private fun send(command: String, args: String = "{}"): Invoke {
        val method = plugin.javaClass.getMethod(command, Invoke::class.java)
        // The test fails if the method exists but is not a Tauri @Command.
        assertTrue(method.isAnnotationPresent(Command::class.java))
        // A single idle starts the work posted to the main thread; the Invoke may still be pending
        // afterwards, as it is for permission requests.
        return Invoke(args).also { method.invoke(plugin, it); shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The answer: the rejection message or the resolved JSON. */
    private fun answer(invoke: Invoke): String {
        // This waits up to 10 s of real time for a resolve or a reject, then idles again so
        // follow-up posts run.
        assertTrue(invoke.await(10_000)); shadowOf(Looper.getMainLooper()).idle()
        return invoke.error() ?: invoke.data().toString()
    }

    private fun call(command: String, args: String = "{}") = answer(send(command, args))

    /** The user answers the last permission dialog; the result comes back as the system returns it. */
    private fun dialog(vararg results: Int) = shadowOf(activity).lastRequestedPermission.let {
        // The result goes through Activity's private dispatchRequestPermissionsResult with the
        // extras a system reply carries, so it reaches the AndroidX launcher. results uses
        // PackageManager codes: 0 for granted and -1 for denied.
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, it.requestCode, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", it.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    @Test fun contacts() {
        // Contact 1 has two phone rows with differently spaced names, plus an email row and a
        // contacts row for the picker.
        RowsProvider.tables["/data/phones"] = listOf(
            mapOf("contact_id" to "1", "display_name" to " Анна ", "data1" to "+7 (900) 123-45-67"),
            mapOf("contact_id" to "1", "display_name" to "Анна", "data1" to "8 900 000"))
        RowsProvider.tables["/data/emails"] = listOf(mapOf("contact_id" to "1", "data1" to " anna@example.org "))
        RowsProvider.tables["/contacts"] = listOf(mapOf("_id" to 1L, "display_name" to "Анна"))
        // Listing is refused before READ_CONTACTS is granted.
        assertEquals("permission_required", call("listDeviceContacts"))
        assertEquals("""{"granted":false}""", call("checkContactsPermission"))
        val request = send("requestContactsPermission")
        shadowOf(app).grantPermissions(READ_CONTACTS)
        dialog(0)
        assertEquals("""{"granted":true}""", answer(request))
        // The expected merge is one contact named Анна with both numbers reduced to digits and an
        // optional leading +, kept in row order, and the email trimmed.
        val contact = """{"display_name":"Анна","phones":["+79001234567","8900000"],"emails":["anna@example.org"]}"""
        assertEquals("""{"contacts":[$contact]}""", call("listDeviceContacts"))
        val pick = send("pickDeviceContact")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        // The picker returns the contact URI, which RowsProvider resolves to the /contacts row
        // with _id 1.
        activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")))
        assertEquals(contact, answer(pick))
    }

    @Test fun permissions() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // The permission is already granted, so the request resolves at once and no dialog is
        // recorded.
        assertEquals("""{"granted":true}""", call("requestRecordAudioPermission"))
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals("""{"granted":false}""", call("checkCameraPermission"))
        val camera = send("requestCameraPermission")
        dialog(-1)
        assertEquals("""{"granted":false}""", answer(camera))
        assertEquals("""{"granted":false}""", call("checkNotificationPermission"))
        val notifications = send("requestNotificationPermission")
        // The answer follows the returned result 0 even though the shadow never granted the
        // permission.
        dialog(0)
        assertEquals("""{"granted":true}""", answer(notifications))
        val media = send("requestMediaPermission")
        // Media access asks for three permissions in one dialog.
        assertEquals(3, shadowOf(activity).lastRequestedPermission.requestedPermissions.size)
        dialog(0, 0, 0)
        assertEquals("""{"granted":true}""", answer(media))
    }

    @Test fun media() {
        // A real 40×30 PNG is written so the thumbnail can actually decode.
        val photo = File(app.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        RowsProvider.files["/external/file/7"] = photo
        RowsProvider.tables["/external/file"] = listOf(
            mapOf("_id" to 7L, "_display_name" to "photo.png", "mime_type" to "image/png", "_size" to photo.length(), "date_modified" to 300L, "media_type" to 1),
            mapOf("_id" to 5L, "_display_name" to "", "mime_type" to "", "_size" to 0L, "date_modified" to 200L, "media_type" to 0),
            mapOf("_id" to 4L, "_display_name" to "song.mp3", "mime_type" to "", "_size" to 99L, "date_modified" to 100L, "media_type" to 0),
            mapOf("_id" to 3L, "_display_name" to "clip.mp4", "mime_type" to "video/mp4", "_size" to 9L, "date_modified" to 50L, "media_type" to 3))
        assertEquals("permission_required", call("listDeviceMedia"))
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO)
        // With limit 2 the items are the photo and song.mp3; the nameless, zero-size row with id 5
        // is not among them.
        val items = JSONObject(call("listDeviceMedia", """{"limit":2}""")).getJSONArray("items")
        assertEquals(2, items.length())
        val image = items.getJSONObject(0)
        assertEquals("image" to "content://media/external/file/7", image.getString("kind") to image.getString("uri"))
        assertTrue(image.getString("thumbnailBase64").isNotEmpty())
        val song = items.getJSONObject(1)
        // The song's empty mime is reported as audio/mpeg with kind audio, and it gets no
        // thumbnail.
        assertEquals(listOf("audio", "audio/mpeg", "false"),
            listOf(song.getString("kind"), song.getString("mime"), song.has("thumbnailBase64").toString()))
        // Reading goes through openFile and returns the name, mime, size and base64 bytes, which
        // must equal the file.
        val read = JSONObject(call("readDeviceMedia", """{"uri":"content://media/external/file/7"}"""))
        assertEquals(listOf("photo.png", "image/png", photo.length().toString()),
            listOf(read.getString("name"), read.getString("mime"), read.getString("size")))
        assertArrayEquals(photo.readBytes(), Base64.decode(read.getString("base64"), 0))
    }

    @Test fun callOpenedWhileClosedReachesThePageOnce() {
        open(Intent().putExtra("push_opened", true).putExtra("type", "call").putExtra("call_id", "c9")
            .putExtra("from_user_id", "u2").putExtra("caller_name", "Борис").putExtra("call_kind", "video"))
        // Opening with push extras records a push_opened event that carries the call fields.
        assertEquals("push_opened", plugin.events.last().getString("event"))
        assertEquals("video", plugin.events.last().getJSONObject("data").getString("call_kind"))
        val pending = JSONObject(call("getPendingCall"))
        assertEquals(listOf("true", "c9", "u2", "Борис", "video"),
            listOf("call_open", "call_id", "from_user_id", "caller_name", "call_kind").map { pending.getString(it) })
        // A pending call is handed out once, and the second read is empty.
        assertEquals("{}", call("getPendingCall"))
        val page = WebView(activity)
        plugin.attachPage(page)
        // With a page attached, an accept action arriving in a new intent is sent to the page as
        // JavaScript and also stored.
        plugin.onNewIntent(Intent().putExtra("call_action", "com.selvevik.mobile.CALL_ACCEPT").putExtra("call_id", "c10").putExtra("from_user_id", "u3"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("\"call_action\""))
        val accepted = JSONObject(call("getPendingCall"))
        assertEquals("com.selvevik.mobile.CALL_ACCEPT" to "c10", accepted.getString("call_action") to accepted.getString("call_id"))
        // The stored action keeps only call_action and call_id, and it is gone after one read.
        assertFalse(accepted.has("caller_name") || accepted.has("call_kind"))
        assertFalse(JSONObject(call("getPendingCall")).has("call_action"))
    }

    @Test fun notificationContext() {
        call("setNotificationContext", """{"chatId":"chat-1"}""")
        assertEquals("chat-1", NotificationChannels.activeChatId)
        // Each push builds a new MessagingService and delivers a data message for chat-1.
        val push = { Robolectric.buildService(MessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("chatId", "chat-1") })) }
        push()
        // While chat-1 is the active chat, its push posts nothing.
        assertEquals(0, app.getSystemService(NotificationManager::class.java).activeNotifications.size)
        // A blank chatId clears the context to null, after which the same push posts two
        // notifications.
        call("setNotificationContext", """{"chatId":"  "}""")
        assertNull(NotificationChannels.activeChatId)
        push()
        assertEquals(2, app.getSystemService(NotificationManager::class.java).activeNotifications.size)
    }

    @Test fun diagnostics() {
        val page = WebView(activity)
        plugin.attachPage(page)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val device = JSONObject(call("getDeviceDiagnostics"))
        // The diagnostics report SDK 35, RECORD_AUDIO as granted, and the WebChromeClient class
        // that attachPage installed.
        assertEquals(listOf("35", "true", "web.WebViewConfigurator\$MediaChromeClient"),
            listOf("sdkInt", "nativeRecordAudio", "chromeClient").map { device.getString(it) })
        var granted: List<String>? = null
        // A page asking for both microphone and camera is granted only the microphone because
        // CAMERA is not granted. The mic diagnostics record that grant, a request count and a deny
        // reason naming CAMERA.
        page.webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://app.local")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() {}
        })
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
        val mic = JSONObject(call("getWebViewMicDiag"))
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, mic.getString("lastGrant"))
        assertTrue(mic.getInt("requestCount") >= 1 && mic.getString("lastDenyReason").contains(CAMERA))
    }

    @Test fun fcmToken() {
        // The stored token is cleared so the first call must fetch a token and save it as
        // fcm_token.
        app.getSharedPreferences("messenger_push", 0).edit().clear().commit()
        val fetched = JSONObject(call("getFcmToken")).getString("token")
        assertTrue(fetched.isNotBlank())
        assertEquals(fetched, app.getSharedPreferences("messenger_push", 0).getString("fcm_token", null))
        // A stored token is returned unchanged.
        app.getSharedPreferences("messenger_push", 0).edit().putString("fcm_token", "cached-1").commit()
        assertEquals("""{"token":"cached-1"}""", call("getFcmToken"))
    }

    @Test fun exportDevLog() {
        // Empty content is rejected; otherwise the text is written to a file whose path is
        // returned and shared through a chooser with a stream URI.
        assertEquals("empty_log", call("exportDevLog", """{"content":""}"""))
        val path = JSONObject(call("exportDevLog", """{"content":"line 1"}""")).getString("path")
        assertEquals("line 1", File(path).readText())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertNotNull(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test fun installApk() {
        val apk = File(app.filesDir, "update.apk")
        // Each step meets one rejection in turn: a blank path, a missing file, 1000 bytes as too
        // small, 5,000,000 zero bytes without the PK zip header, and then a valid header but no
        // install permission.
        assertEquals("path_required", call("installApk", """{"path":" "}"""))
        assertEquals("apk_not_found", call("installApk", """{"path":"${apk.path}"}"""))
        apk.writeBytes(ByteArray(1000))
        assertEquals("apk_too_small", call("installApk", """{"path":"${apk.path}"}"""))
        apk.writeBytes(ByteArray(5_000_000))
        assertEquals("apk_invalid", call("installApk", """{"path":"${apk.path}"}"""))
        apk.writeBytes(ByteArray(5_000_000).also { it[0] = 'P'.code.toByte(); it[1] = 'K'.code.toByte() })
        assertEquals("install_permission_required", call("installApk", """{"path":"${apk.path}"}"""))
        // Without that permission, the plugin opens the unknown-sources settings screen.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With the permission, the call resolves empty and starts an install intent typed as an
        // APK.
        assertEquals("{}", call("installApk", """{"path":"${apk.path}"}"""))
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
    }

    @Test fun openUrl() {
        // A blank URL is rejected, and a valid one starts an activity with that URL as its data.
        assertEquals("url required", call("openUrl", """{"url":" "}"""))
        assertEquals("{}", call("openUrl", """{"url":"https://example.org/a"}"""))
        assertEquals("https://example.org/a", shadowOf(activity).nextStartedActivity.dataString)
    }
}
