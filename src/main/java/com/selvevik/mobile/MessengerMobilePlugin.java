/*
 * Connects a Tauri web front end to Android features: runtime permissions, contact and media
 * reads, notification-opened and call-action intents, Telecom call control, diagnostics, log
 * export and APK installation. Commands get an Invoke and either resolve it at once or park it in
 * a pending field before launching one of the activity-result launchers registered in the
 * constructor. Incoming intents become "call_action" or "push_opened" events. Call details are
 * kept in the "messenger_push" SharedPreferences so getPendingCall can hand them to the web side
 * later. Call commands work on the shared TelecomHelper.connections map and the accepted id in
 * CallRegistry.
 */
package com.selvevik.mobile;

import androidx.core.content.ContextCompat;

import androidx.activity.result.contract.ActivityResultContracts;

import kotlin.io.ByteStreamsKt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import androidx.activity.ComponentActivity;

import calls.ActivityCallback;
import calls.CallForegroundController;
import calls.CallRegistry;
import calls.NotificationChannels;
import calls.ResultCallback;
import calls.TelecomConnection;
import calls.TelecomHelper;
import calls.TelecomLog;

import com.google.firebase.messaging.FirebaseMessaging;

import androidx.activity.result.ActivityResultLauncher;

import diagnostics.DiagnosticsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import listeners.TokenTask;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;

import runnables.WebrtcAudioTask;

import tasks.DeviceMediaTask;

import web.WebViewConfigurator;

@TauriPlugin
public final class MessengerMobilePlugin extends Plugin {
    /**
     * Host activity passed to the constructor. It must be a ComponentActivity, because the
     * constructor casts it to register launchers and a lifecycle observer.
     */
    public final Activity activity;

    /**
     * One launcher per system dialog, each registered once in the constructor. PickContact takes
     * no input, the single-permission launchers take a permission name, and the media launcher
     * takes the array from mediaPermissions().
     */
    public final ActivityResultLauncher pickContactLauncher;
    public final ActivityResultLauncher contactsPermissionLauncher;
    public final ActivityResultLauncher notificationPermissionLauncher;
    public final ActivityResultLauncher micPermissionLauncher;
    public final ActivityResultLauncher cameraPermissionLauncher;
    public final ActivityResultLauncher mediaPermissionLauncher;

    /**
     * Invokes parked while a system dialog is open. Each request command stores its Invoke here
     * and returns without resolving it, and a second request before the first result replaces the
     * stored Invoke.
     */
    public Invoke pendingPickInvoke;
    public Invoke pendingContactsInvoke;
    public Invoke pendingNotificationInvoke;
    public Invoke pendingRecordAudioInvoke;
    public Invoke pendingCameraInvoke;
    public Invoke pendingMediaInvoke;

    public Uri lastUri;
    /**
     * Set by load and null until then. While it is null, the diagnostics commands fall back to
     * DiagnosticsConstants.chromeClientName.
     */
    public WebView webView;
    /**
     * Static handle to the most recently constructed plugin, assigned in the constructor.
     */
    public static MessengerMobilePlugin instance;

    /**
     * Registers the six launchers, publishes the instance, prepares notification channels and
     * Telecom, and starts an FCM token fetch. It handles the launch intent last, so a cold start
     * from a notification still produces an event.
     */
    public MessengerMobilePlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        ComponentActivity host = (ComponentActivity) activity;
        // Each key includes hashCode(), so two plugin instances on the same activity do not
        // collide in its result registry. Each ResultCallback gets this plugin and its own index,
        // 0 through 5 in the order below.
        this.pickContactLauncher = host.getActivityResultRegistry().register("messenger_pick_contact_" + hashCode(),
                new ActivityResultContracts.PickContact(), new ResultCallback(this, 0));
        this.contactsPermissionLauncher = host.getActivityResultRegistry().register("messenger_request_contacts_" + hashCode(),
                new ActivityResultContracts.RequestPermission(), new ResultCallback(this, 1));
        this.notificationPermissionLauncher = host.getActivityResultRegistry().register("messenger_request_notifications_" + hashCode(),
                new ActivityResultContracts.RequestPermission(), new ResultCallback(this, 2));
        this.micPermissionLauncher = host.getActivityResultRegistry().register("messenger_request_mic_" + hashCode(),
                new ActivityResultContracts.RequestPermission(), new ResultCallback(this, 3));
        this.cameraPermissionLauncher = host.getActivityResultRegistry().register("messenger_request_camera_" + hashCode(),
                new ActivityResultContracts.RequestPermission(), new ResultCallback(this, 4));
        this.mediaPermissionLauncher = host.getActivityResultRegistry().register("messenger_request_media_" + hashCode(),
                new ActivityResultContracts.RequestMultiplePermissions(), new ResultCallback(this, 5));
        // Assigned only after every final launcher field is set, so code that reads the static
        // instance sees them filled.
        MessengerMobilePlugin.instance = this;
        NotificationChannels.init(activity);
        TelecomHelper.setup(activity.getApplicationContext());
        // Requests the current FCM token at start-up. The listener gets the tag "init" in place of
        // an Invoke, so no command waits on this result.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenTask(
                9, "init", this));
        NotificationChannels.pluginAttached = true;
        host.getLifecycle().addObserver(new ActivityCallback(this));
        // Runs after the launchers, the notification channels and the Telecom setup above, so a
        // launch intent is handled with all of them in place.
        handleIntent(activity.getIntent());
    }

    /**
     * Called with the web view once it exists. It keeps the view for the diagnostics commands and
     * changes two settings before handing it to WebViewConfigurator.
     */
    @Override
    public final void load(WebView webView) {
        this.webView = webView;
        // Lets media elements start playing from script without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // MIXED_CONTENT_ALWAYS_ALLOW lets an HTTPS page load HTTP subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Runs after the two settings above, so any value it sets for them wins.
        WebViewConfigurator.configure(webView);
    }

    /**
     * The activity's stored intent is replaced first, so later getIntent() calls return this
     * intent rather than the launch one.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        this.activity.setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Turns an intent into at most one event. A "call_action" extra takes priority and returns
     * early; otherwise only intents with push_opened=true emit "push_opened", and intents with
     * neither are ignored.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // NotificationChannels handles the action natively first. The same action, plus whichever
        // call fields are present, is then forwarded to the web side.
        String callAction = intent.getStringExtra("call_action");
        if (callAction != null) {
            NotificationChannels.handleCallAction(this.activity, callAction, intent);
            JSObject js = new JSObject();
            js.put("call_action", callAction);
            js.put("type", "call");
            // Copies only the call fields the intent actually carries; absent extras are left out
            // of the payload rather than sent as empty strings.
            for (String key : CollectionsKt.listOf(new String[]{
                    "call_id",
                    "from_user_id",
                    "call_kind",
                    "sdp",
                    "caller_name",
                    "avatar_url"
            })) {
                String value = intent.getStringExtra(key);
                if (value != null) {
                    js.put(key, value);
                }
            }
            // When the intent has no usable call_id, values saved in preferences by an earlier
            // notification tap fill the payload. Any stored value overwrites the same key copied
            // from the intent.
            if (StringsKt.isBlank(js.getString("call_id"))) {
                putPendingCallExtras(js);
            }
            // Stops the call alert with no specific call id before the web side is told about the
            // action.
            CallForegroundController.stopAlert(this.activity, null, true);
            trigger("call_action", js);
            // Removed after the event fires. Handling the same intent again, as the constructor
            // does through getIntent() after onNewIntent stored it, then does not repeat the
            // action.
            intent.removeExtra("call_action");
            return;
        }
        // Only intents flagged push_opened continue; the extra defaults to false.
        if (!intent.getBooleanExtra("push_opened", false)) {
            return;
        }
        JSObject js = new JSObject();
        // Copies whichever of these keys exist; absent keys are left out of the payload.
        for (String key : CollectionsKt.listOf(new String[]{
                "type",
                "chat_id",
                "message_id",
                "call_id",
                "from_user_id",
                "sender_id",
                "call_kind",
                "sdp",
                "caller_name",
                "avatar_url"
        })) {
            String value = intent.getStringExtra(key);
            if (value != null) {
                js.put(key, value);
            }
        }
        // optString gives "" when type is missing, so only an explicit "call" type enters the call
        // branch. Every push-opened intent, call or not, still reaches the trigger below.
        String type = js.optString("type");
        if ("call".equals(type)) {
            if (StringsKt.isBlank(js.getString("call_id"))) {
                putPendingCallExtras(js);
            }
            // The scratch Intent carries each field as a string before the values are written to
            // preferences; optString supplies "" for keys that are missing from the payload.
            Intent fillExtras = new Intent();
            fillExtras.putExtra("call_id", js.optString("call_id"));
            fillExtras.putExtra("from_user_id", js.optString("from_user_id"));
            fillExtras.putExtra("call_kind", js.optString("call_kind"));
            fillExtras.putExtra("sdp", js.optString("sdp"));
            fillExtras.putExtra("caller_name", js.optString("caller_name"));
            fillExtras.putExtra("avatar_url", js.optString("avatar_url"));
            String callId = fillExtras.getStringExtra("call_id");
            if (callId == null) {
                callId = "";
            }
            String fromUserId = fillExtras.getStringExtra("from_user_id");
            if (fromUserId == null) {
                fromUserId = "";
            }
            // Remember the opened call so the web side can pick it up later.
            if (!(StringsKt.isBlank(callId) || StringsKt.isBlank(fromUserId))) {
                // Stored only when both call id and caller id are non-blank. pending_call_open is
                // set so getPendingCall reports the call even before it is accepted. Missing
                // optional fields are stored as "" rather than removed, which replaces values left
                // over from an older call.
                SharedPreferences.Editor editor = this.activity.getSharedPreferences("messenger_push", Context.MODE_PRIVATE).edit().putBoolean("pending_call_open", true)
                        .putString("pending_call_id", callId).putString("pending_from_user_id", fromUserId);
                String sdp = fillExtras.getStringExtra("sdp");
                if (sdp == null) {
                    sdp = "";
                }
                editor.putString("pending_call_sdp", sdp);
                String callKind = fillExtras.getStringExtra("call_kind");
                if (callKind == null) {
                    callKind = "";
                }
                editor.putString("pending_call_kind", callKind);
                String callerName = fillExtras.getStringExtra("caller_name");
                if (callerName == null) {
                    callerName = "";
                }
                editor.putString("pending_caller_name", callerName);
                String avatar = fillExtras.getStringExtra("avatar_url");
                if (avatar == null) {
                    avatar = "";
                }
                // apply() writes to disk asynchronously, but the in-memory preferences already
                // hold the values, so a getPendingCall right after sees them.
                editor.putString("pending_caller_avatar", avatar).apply();
            }
        }
        // Fires for every push-opened intent, after any preference write above.
        trigger("push_opened", js);
    }

    /**
     * Copies each stored pending call field into the payload, overwriting the same key. Keys with
     * no stored value are left as they are. Stored names map to payload keys, for example
     * pending_caller_avatar to avatar_url and pending_from_user_id to from_user_id.
     */
    public final void putPendingCallExtras(JSObject js) {
        SharedPreferences sp = this.activity.getSharedPreferences("messenger_push", Context.MODE_PRIVATE);
        String storedCallId = sp.getString("pending_call_id", null);
        if (storedCallId != null) {
            js.put("call_id", storedCallId);
        }
        String fromUserId = sp.getString("pending_from_user_id", null);
        if (fromUserId != null) {
            js.put("from_user_id", fromUserId);
        }
        String callKind = sp.getString("pending_call_kind", null);
        if (callKind != null) {
            js.put("call_kind", callKind);
        }
        String sdp = sp.getString("pending_call_sdp", null);
        if (sdp != null) {
            js.put("sdp", sdp);
        }
        String callerName = sp.getString("pending_caller_name", null);
        if (callerName != null) {
            js.put("caller_name", callerName);
        }
        String avatar = sp.getString("pending_caller_avatar", null);
        if (avatar != null) {
            js.put("avatar_url", avatar);
        }
    }

    /**
     * Parks the Invoke and opens the system contact picker. The PickContact contract takes no
     * input, hence null.
     */
    @Command
    public final void pickDeviceContact(Invoke invoke) {
        this.pendingPickInvoke = invoke;
        this.pickContactLauncher.launch(null);
    }

    /**
     * Resolves {granted:true} at once when READ_CONTACTS is already held; otherwise parks the
     * Invoke until the dialog result arrives.
     */
    @Command
    public final void requestContactsPermission(Invoke invoke) {
        if (hasContactsPermission()) {
            JSObject js = new JSObject();
            js.put("granted", true);
            invoke.resolve(js);
            return;
        }
        this.pendingContactsInvoke = invoke;
        this.contactsPermissionLauncher.launch("android.permission.READ_CONTACTS");
    }

    /**
     * Reads on the calling thread. Any exception from collectContacts is reported as
     * contacts_read_failed, without its message.
     */
    @Command
    public final void listDeviceContacts(Invoke invoke) {
        if (!hasContactsPermission()) {
            invoke.reject("permission_required");
            return;
        }
        try {
            invoke.resolve(collectContacts());
        } catch (Exception error) {
            invoke.reject("contacts_read_failed");
        }
    }

    @Command
    public final void checkContactsPermission(Invoke invoke) {
        JSObject js = new JSObject();
        js.put("granted", hasContactsPermission());
        invoke.resolve(js);
    }

    /**
     * Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so granted is
     * reported true without a dialog.
     */
    @Command
    public final void requestNotificationPermission(Invoke invoke) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject js = new JSObject();
            js.put("granted", true);
            invoke.resolve(js);
            return;
        }
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            JSObject js = new JSObject();
            js.put("granted", true);
            invoke.resolve(js);
            return;
        }
        this.pendingNotificationInvoke = invoke;
        this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
    }

    @Command
    public final void checkNotificationPermission(Invoke invoke) {
        JSObject js = new JSObject();
        // Uses the same rule as requestNotificationPermission: always true below API 33, the
        // actual grant from 33 on.
        js.put("granted", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this.activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED);
        invoke.resolve(js);
    }

    @Command
    public final void checkRecordAudioPermission(Invoke invoke) {
        int result = ContextCompat.checkSelfPermission(this.activity, "android.permission.RECORD_AUDIO");
        boolean granted = result == PackageManager.PERMISSION_GRANTED;
        Log.i("MessengerMobilePlugin", "checkRecordAudioPermission granted=" + granted);
        JSObject js = new JSObject();
        js.put("granted", granted);
        invoke.resolve(js);
    }

    /**
     * Follows the same parking pattern as the other request commands. The log lines record whether
     * the system dialog had to be shown.
     */
    @Command
    public final void requestRecordAudioPermission(Invoke invoke) {
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            Log.i("MessengerMobilePlugin", "requestRecordAudioPermission already granted");
            JSObject js = new JSObject();
            js.put("granted", true);
            invoke.resolve(js);
            return;
        }
        Log.i("MessengerMobilePlugin", "requestRecordAudioPermission launching system dialog");
        this.pendingRecordAudioInvoke = invoke;
        this.micPermissionLauncher.launch("android.permission.RECORD_AUDIO");
    }

    @Command
    public final void checkCameraPermission(Invoke invoke) {
        boolean granted = ContextCompat.checkSelfPermission(this.activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
        JSObject js = new JSObject();
        js.put("granted", granted);
        invoke.resolve(js);
    }

    /**
     * Resolves at once when CAMERA is held; otherwise parks the Invoke and opens the camera
     * permission dialog.
     */
    @Command
    public final void requestCameraPermission(Invoke invoke) {
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            JSObject js = new JSObject();
            js.put("granted", true);
            invoke.resolve(js);
            return;
        }
        this.pendingCameraInvoke = invoke;
        this.cameraPermissionLauncher.launch("android.permission.CAMERA");
    }

    /**
     * Uses the same all-or-nothing check as requestMediaPermission and the two media readers.
     */
    @Command
    public final void checkMediaPermission(Invoke invoke) {
        JSObject js = new JSObject();
        js.put("granted", hasMediaPermission());
        invoke.resolve(js);
    }

    /**
     * Requests the full set from mediaPermissions(), even when only some of those permissions are
     * missing.
     */
    @Command
    public final void requestMediaPermission(Invoke invoke) {
        if (hasMediaPermission()) {
            JSObject js = new JSObject();
            js.put("granted", true);
            invoke.resolve(js);
            return;
        }
        this.pendingMediaInvoke = invoke;
        this.mediaPermissionLauncher.launch(mediaPermissions());
    }

    /**
     * Arguments are parsed before the permission check. The query runs on a new thread through
     * DeviceMediaTask with selector 5, so this method returns without resolving the Invoke.
     */
    @Command
    public final void listDeviceMedia(Invoke invoke) {
        ListDeviceMediaArgs args = invoke.parseArgs(ListDeviceMediaArgs.class);
        if (!hasMediaPermission()) {
            invoke.reject("permission_required");
            return;
        }
        new Thread(new DeviceMediaTask(invoke, this, args, 5)).start();
    }

    /**
     * Works like listDeviceMedia, but builds DeviceMediaTask with ReadDeviceMediaArgs and selector
     * 6.
     */
    @Command
    public final void readDeviceMedia(Invoke invoke) {
        ReadDeviceMediaArgs args = invoke.parseArgs(ReadDeviceMediaArgs.class);
        if (!hasMediaPermission()) {
            invoke.reject("permission_required");
            return;
        }
        new Thread(new DeviceMediaTask(invoke, this, args, 6)).start();
    }

    /**
     * Hands a stored call to the web side. The payload is built from preferences, then the
     * one-shot pending_call_action and pending_call_open flags are removed while the call fields
     * stay stored.
     */
    @Command
    public final void getPendingCall(Invoke invoke) {
        SharedPreferences sp = this.activity.getSharedPreferences("messenger_push", Context.MODE_PRIVATE);
        String action = sp.getString("pending_call_action", null);
        boolean callOpen = sp.getBoolean("pending_call_open", false);
        String pendingCallId = sp.getString("pending_call_id", null);
        String fromUserId = sp.getString("pending_from_user_id", null);
        String acceptedCallId = CallRegistry.acceptedCallId;
        // accepted is true when CallRegistry holds an accepted id and the pending id is missing,
        // blank or equal to it. For example, accepted "c1" with pending "c1" gives true, accepted
        // "c1" with pending "c2" gives false, and nothing accepted gives false.
        boolean accepted = !(acceptedCallId == null || (pendingCallId != null && !StringsKt.isBlank(pendingCallId) && !acceptedCallId.equals(pendingCallId)));
        JSObject js = new JSObject();
        // Resolves an empty object when there is no action, no open flag, and no accepted call
        // with both a non-blank call id and a non-blank caller id.
        if (action == null || StringsKt.isBlank(action)) {
            if (!callOpen && (!accepted || pendingCallId == null || StringsKt.isBlank(pendingCallId) || fromUserId == null || StringsKt.isBlank(fromUserId))) {
                invoke.resolve(js);
                return;
            }
        }
        if (action != null && !StringsKt.isBlank(action)) {
            js.put("call_action", action);
        }
        if (callOpen) {
            js.put("call_open", true);
        }
        // From here on, type is always "call", and every stored field that exists is added,
        // including ones that played no part in the early return.
        js.put("type", "call");
        String storedCallId = sp.getString("pending_call_id", null);
        if (storedCallId != null) {
            js.put("call_id", storedCallId);
        }
        String storedFromUserId = sp.getString("pending_from_user_id", null);
        if (storedFromUserId != null) {
            js.put("from_user_id", storedFromUserId);
        }
        String pendingCallKind = sp.getString("pending_call_kind", null);
        if (pendingCallKind != null) {
            js.put("call_kind", pendingCallKind);
        }
        String pendingSdp = sp.getString("pending_call_sdp", null);
        if (pendingSdp != null) {
            js.put("sdp", pendingSdp);
        }
        String pendingCallerName = sp.getString("pending_caller_name", null);
        if (pendingCallerName != null) {
            js.put("caller_name", pendingCallerName);
        }
        String pendingCallerAvatar = sp.getString("pending_caller_avatar", null);
        if (pendingCallerAvatar != null) {
            js.put("avatar_url", pendingCallerAvatar);
        }
        // Two separate edits clear the one-shot flags. The call id, caller and sdp stay stored, so
        // a later call returns them again while the accepted id still matches.
        this.activity.getSharedPreferences("messenger_push", Context.MODE_PRIVATE).edit().remove("pending_call_action").apply();
        this.activity.getSharedPreferences("messenger_push", Context.MODE_PRIVATE).edit().remove("pending_call_open").apply();
        invoke.resolve(js);
    }

    /**
     * A null or blank chat id clears NotificationChannels.activeChatId; any other value is stored
     * as is.
     */
    @Command
    public final void setNotificationContext(Invoke invoke) {
        SetNotificationContextArgs args = invoke.parseArgs(SetNotificationContextArgs.class);
        boolean blank = true;
        String chatId = args.getChatId();
        if (chatId != null && !StringsKt.isBlank(chatId)) {
            blank = false;
        }
        NotificationChannels.activeChatId = blank ? null : chatId;
        invoke.resolve(new JSObject());
    }

    /**
     * Passes the parsed call fields and the application context to TelecomHelper and returns its
     * boolean as reported.
     */
    @Command
    public final void reportIncomingCall(Invoke invoke) {
        TelecomIncomingArgs args = invoke.parseArgs(TelecomIncomingArgs.class);
        boolean reported = TelecomHelper.reportIncomingCall(this.activity.getApplicationContext(), args.getCallId(), args.getFromUserId(), args.getCallerName(), args.getSdp(), args.getAvatarUrl());
        JSObject js = new JSObject();
        js.put("reported", reported);
        invoke.resolve(js);
    }

    /**
     * Runs the same TelecomHelper.setup call the constructor makes and returns its result as
     * ready.
     */
    @Command
    public final void setupTelecom(Invoke invoke) {
        boolean ready = TelecomHelper.setup(this.activity.getApplicationContext());
        JSObject js = new JSObject();
        js.put("ready", ready);
        invoke.resolve(js);
    }

    /**
     * Places an outgoing call through TelecomManager using the phone account held by
     * TelecomHelper. started is true only when placeCall returned without throwing, not when the
     * call connected.
     */
    @Command
    public final void startTelecomOutgoingCall(Invoke invoke) {
        TelecomOutgoingArgs args = invoke.parseArgs(TelecomOutgoingArgs.class);
        TelecomLog.log("PLUGIN_START_OUTGOING", "callId=" + args.getCallId() + " peer=" + args.getPeerUserId());
        Context context = this.activity.getApplicationContext();
        String callId = args.getCallId();
        String peerUserId = args.getPeerUserId();
        String displayName = args.getDisplayName();
        String REJECT = "OUTGOING_PLACE_CALL_FAIL";
        TelecomLog.log("OUTGOING_CALL_START", "callId=" + callId + " peer=" + peerUserId + " name=" + displayName);
        boolean started;
        // Below API 26 (O), or before a phone account handle exists, no call is placed and started
        // is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || TelecomHelper.phoneAccountHandle == null) {
            TelecomLog.log("OUTGOING_CALL_ABORT", "telecom not ready");
            started = false;
        } else {
            PhoneAccountHandle accountHandle = TelecomHelper.phoneAccountHandle;
            if (accountHandle == null) {
                started = false;
            } else {
                // The account handle goes under the Telecom extra key, and the messenger_ keys
                // carry the call id, the peer id and the display name.
                Bundle extras = new Bundle();
                extras.putParcelable("android.telecom.extra.PHONE_ACCOUNT_HANDLE", accountHandle);
                extras.putString("messenger_call_id", callId);
                extras.putString("messenger_from_user_id", peerUserId);
                extras.putString("messenger_caller_name", displayName);
                extras.putBoolean("messenger_outgoing", true);
                // A copy of the bundle is nested as EXTRA_OUTGOING_CALL_EXTRAS. Copying first
                // keeps the nested bundle from containing itself.
                extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, new Bundle(extras));
                try {
                    TelecomManager tm = context.getSystemService(TelecomManager.class);
                    if (tm == null) {
                        TelecomLog.log(REJECT, "TelecomManager null");
                        started = false;
                    } else {
                        // placeCall takes the address as a URI, so the peer id is wrapped with the
                        // tel scheme.
                        Uri address = Uri.fromParts("tel", peerUserId, null);
                        TelecomLog.log(
                                "OUTGOING_PLACE_CALL_INVOKE",
                                "callId=" + callId + " address=" + address + " extrasKeys=" + extras.keySet());
                        tm.placeCall(address, extras);
                        TelecomLog.log("OUTGOING_PLACE_CALL_OK", "callId=" + callId);
                        started = true;
                    }
                } catch (SecurityException se) {
                    TelecomLog.log(REJECT, "SecurityException: " + se.getMessage());
                    started = false;
                } catch (Exception ex) {
                    TelecomLog.log(REJECT, ex.getClass().getSimpleName() + ": " + ex.getMessage());
                    started = false;
                }
            }
        }
        JSObject js = new JSObject();
        js.put("started", started);
        invoke.resolve(js);
    }

    /**
     * A blank call id is turned into null before the alert is stopped. The false flag here differs
     * from the true that handleIntent passes.
     */
    @Command
    public final void stopIncomingCallAlert(Invoke invoke) {
        TelecomCallIdArgs args = invoke.parseArgs(TelecomCallIdArgs.class);
        Context app = this.activity.getApplicationContext();
        String callId = args.getCallId();
        CallForegroundController.stopAlert(app, StringsKt.isBlank(callId) ? null : callId, false);
        invoke.resolve(new JSObject());
    }

    /**
     * Marks a call active in the app registry and, when a Telecom connection exists for the id, in
     * Telecom as well. Always resolves an empty object.
     */
    @Command
    public final void setTelecomCallActive(Invoke invoke) {
        TelecomCallIdArgs args = invoke.parseArgs(TelecomCallIdArgs.class);
        String callId = args.getCallId();
        TelecomLog.log("SET_CALL_ACTIVE", "callId=" + callId);
        ConcurrentHashMap<String, TelecomConnection> connections = TelecomHelper.connections;
        TelecomConnection conn = connections.get(callId);
        // With no connection, the alert is still stopped and the call marked accepted, but only if
        // TelecomHelper.appContext has been set.
        if (conn == null) {
            TelecomLog.log(
                    "SET_CALL_ACTIVE_MISS",
                    "no connection for callId=" + callId + " keys=" + connections.keySet());
            Context appContext = TelecomHelper.appContext;
            if (appContext != null) {
                CallForegroundController.stopAlert(appContext, callId, false);
                CallRegistry.markAccepted(callId);
            }
        } else {
            // The steps run in order: stop the alert, mark accepted, setActive, then start the
            // call service. The connection's own callId is used for the alert, the registry and
            // the service, not the argument.
            Context context = conn.context;
            String connectionCallId = conn.callId;
            String alertCallId = StringsKt.isBlank(connectionCallId) ? null : connectionCallId;
            CallForegroundController.stopAlert(context, alertCallId, false);
            CallRegistry.markAccepted(conn.callId);
            conn.setActive();
            TelecomLog.onCallActive(context);
            TelecomLog.startCallService(context, conn.callId, conn.displayName);
            TelecomLog.logCall("ACTIVATE_FROM_APP", conn.callId, "");
            TelecomLog.logCall("SET_ACTIVE_DONE", callId, "");
        }
        invoke.resolve(new JSObject());
    }

    /**
     * Delegates to TelecomHelper.endCall with the application context, then resolves an empty
     * object.
     */
    @Command
    public final void endTelecomCall(Invoke invoke) {
        TelecomCallIdArgs args = invoke.parseArgs(TelecomCallIdArgs.class);
        Context context = this.activity.getApplicationContext();
        TelecomHelper.endCall(context, args.getCallId());
        invoke.resolve(new JSObject());
    }

    /**
     * Acts only on API 28 (P) and later, and only when a connection exists for the id. Either way
     * the command resolves.
     */
    @Command
    public final void setTelecomMuted(Invoke invoke) {
        TelecomMutedArgs args = invoke.parseArgs(TelecomMutedArgs.class);
        String callId = args.getCallId();
        boolean muted = args.getMuted();
        TelecomConnection conn = TelecomHelper.connections.get(callId);
        if (conn != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // setMuted is resolved at runtime; failures are ignored.
            try {
                Method setMutedMethod = TelecomConnection.class.getMethod("setMuted", boolean.class);
                setMutedMethod.invoke(conn, muted);
            } catch (Exception ignored) {
            }
        }
        invoke.resolve(new JSObject());
    }

    /**
     * Routes audio two ways: through AudioManager (TelecomLog.routeSpeaker, then
     * setSpeakerphoneOn), and on API 26+ through the connection's audio route, speaker or
     * earpiece. With no connection for the id nothing changes, but the command still resolves.
     */
    @Command
    public final void setTelecomSpeaker(Invoke invoke) {
        TelecomSpeakerArgs args = invoke.parseArgs(TelecomSpeakerArgs.class);
        String callId = args.getCallId();
        boolean speaker = args.getSpeaker();
        TelecomConnection conn = TelecomHelper.connections.get(callId);
        if (conn != null) {
            Context ctx = conn.context;
            Object systemService = ctx.getSystemService(Context.AUDIO_SERVICE);
            AudioManager audioManager = systemService instanceof AudioManager ? (AudioManager) systemService : null;
            if (audioManager != null) {
                TelecomLog.routeSpeaker(audioManager, speaker);
                audioManager.setSpeakerphoneOn(speaker);
                TelecomLog.log("AUDIO_SPEAKER", "speaker=" + speaker);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                conn.setAudioRoute(speaker ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
            }
        }
        invoke.resolve(new JSObject());
    }

    /**
     * The work runs on a new thread through WebrtcAudioTask built with selector 13; this method
     * does not resolve the Invoke itself.
     */
    @Command
    public final void prepareWebrtcAudio(Invoke invoke) {
        new Thread(new WebrtcAudioTask(13, this, invoke)).start();
    }

    /**
     * A non-blank token cached under fcm_token is returned at once, and only its length is logged.
     * Otherwise a fresh token fetch receives this Invoke through TokenTask with selector 8.
     */
    @Command
    public final void getFcmToken(Invoke invoke) {
        SharedPreferences sp = this.activity.getSharedPreferences("messenger_push", Context.MODE_PRIVATE);
        String token = sp.getString("fcm_token", null);
        if (token != null && !StringsKt.isBlank(token)) {
            Log.i("MessengerMobilePlugin", "getFcmToken cached len=" + token.length());
            JSObject js = new JSObject();
            js.put("token", token);
            invoke.resolve(js);
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenTask(
                8, invoke, this));
    }

    /**
     * Collects device and WebView facts. chromeClient is the class name of the web view's current
     * WebChromeClient, or DiagnosticsConstants.chromeClientName when the view or client is absent.
     */
    @Command
    public final void getDeviceDiagnostics(Invoke invoke) {
        String chromeName;
        WebView currentWebView = this.webView;
        WebChromeClient wcc;
        if (currentWebView != null
                && (wcc = currentWebView.getWebChromeClient()) != null) {
            chromeName = wcc.getClass().getName();
        } else {
            chromeName = null;
        }
        JSObject js = new JSObject();
        js.put("model", Build.MODEL);
        js.put("manufacturer", Build.MANUFACTURER);
        js.put("device", Build.DEVICE);
        js.put("androidVersion", Build.VERSION.RELEASE);
        int sdkInt = Build.VERSION.SDK_INT;
        js.put("sdkInt", sdkInt);
        String webViewPackage = "";
        // WebView.getCurrentWebViewPackage exists from API 26. Below that, or on any error,
        // webviewPackage stays "". Despite the key name, it holds the package's versionName.
        if (sdkInt >= Build.VERSION_CODES.O) {
            try {
                PackageInfo pkg = WebView.getCurrentWebViewPackage();
                if (pkg != null) {
                    String version = pkg.versionName;
                    if (version != null) {
                        webViewPackage = version;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        js.put("webviewPackage", webViewPackage);
        js.put("chromeClient", chromeName == null ? DiagnosticsConstants.chromeClientName : chromeName);
        // Reports whether the app itself holds RECORD_AUDIO, which is separate from any grant
        // given to the web page.
        js.put("nativeRecordAudio", ContextCompat.checkSelfPermission(this.activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED);
        invoke.resolve(js);
    }

    /**
     * Reads the request count and the last grant, resources, deny reason and cancel reason kept as
     * statics in DiagnosticsConstants. It adds the same chromeClient and nativeRecordAudio fields
     * as getDeviceDiagnostics.
     */
    @Command
    public final void getWebViewMicDiag(Invoke invoke) {
        String chromeClient;
        WebView wv = this.webView;
        WebChromeClient wcc;
        if (wv != null
                && (wcc = wv.getWebChromeClient()) != null) {
            chromeClient = wcc.getClass().getName();
        } else {
            chromeClient = null;
        }
        JSObject js = new JSObject();
        js.put("lastGrant", DiagnosticsConstants.lastGrant);
        js.put("requestCount", DiagnosticsConstants.requestCount);
        js.put("lastResources", DiagnosticsConstants.lastResources);
        js.put("lastDenyReason", DiagnosticsConstants.lastDenyReason);
        js.put("lastCancelReason", DiagnosticsConstants.lastCancelReason);
        js.put("chromeClient", chromeClient == null ? DiagnosticsConstants.chromeClientName : chromeClient);
        js.put("nativeRecordAudio", ContextCompat.checkSelfPermission(this.activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED);
        invoke.resolve(js);
    }

    /**
     * Writes the given text to a new cache file and offers it through a share chooser. The Invoke
     * resolves with the file's path once the chooser has been started.
     */
    @Command
    public final void exportDevLog(Invoke invoke) {
        Activity host = this.activity;
        String content = invoke.parseArgs(ExportDevLogArgs.class).getContent();
        // Empty content is rejected before any file is created.
        if (content.length() == 0) {
            invoke.reject("empty_log");
            return;
        }
        try {
            // currentTimeMillis in the name gives each export its own file; earlier exports stay
            // in the cache directory.
            File file = new File(host.getCacheDir(), "messenger-dev-" + System.currentTimeMillis() + ".log");
            FileOutputStream fos = new FileOutputStream(file);
            // On a write failure the stream is closed with the error attached and the original
            // error is rethrown; on success the stream is closed just below.
            try {
                fos.write(content.getBytes(kotlin.text.Charsets.UTF_8));
            } catch (Throwable writeError) {
                CloseableKt.closeFinally(fos, writeError);
                throw writeError;
            }
            fos.close();
            // The authority is the package name plus .fileprovider. It must match a FileProvider
            // declared for the app with a path covering the cache directory, or getUriForFile
            // throws.
            Uri logUri = FileProvider.getUriForFile(host, host.getPackageName() + ".fileprovider", file);
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.STREAM", logUri);
            shareIntent.putExtra("android.intent.extra.SUBJECT", "Messenger dev logs");
            // Grants read access to the content URI to whichever app the user picks.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            host.startActivity(Intent.createChooser(shareIntent, "Экспорт логов"));
            JSObject js = new JSObject();
            js.put("path", file.getAbsolutePath());
            invoke.resolve(js);
        } catch (Exception ex) {
            // Any failure, including a FileProvider path mismatch, rejects with the exception
            // message, or export_failed when there is none.
            Log.e("MessengerWebPerm", "exportDevLog FAIL", ex);
            String detail = ex.getMessage();
            if (detail == null) {
                detail = "export_failed";
            }
            invoke.reject(detail);
        }
    }

    /**
     * Validates the path and copies the APK into the cache through copyApkToCache. It then either
     * sends the user to the unknown-sources setting or opens the system installer on the copy.
     */
    @Command
    public final void installApk(Invoke invoke) {
        File installFile;
        InstallApkArgs args = invoke.parseArgs(InstallApkArgs.class);
        // Surrounding whitespace is trimmed first. An empty result rejects with path_required; a
        // path that is not a regular file rejects with apk_not_found.
        String path = StringsKt.trim(args.getPath()).toString();
        if (path.length() == 0) {
            invoke.reject("path_required");
            return;
        }
        File apkFile = new File(path);
        if (!apkFile.isFile()) {
            invoke.reject("apk_not_found");
            return;
        }
        Throwable error;
        try {
            // The copy and its checks run before the install-permission check, so a rejection with
            // install_permission_required still leaves install-ready.apk in place.
            installFile = copyApkToCache(apkFile);
            int sdkInt = Build.VERSION.SDK_INT;
            Activity host = this.activity;
            // From API 26, installing packages needs the user's per-app permission. Without it,
            // the settings screen for this package opens and the command rejects, so the web side
            // has to call again after the user returns.
            if (sdkInt >= Build.VERSION_CODES.O && !host.getPackageManager().canRequestPackageInstalls()) {
                Intent intentSettings = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                intentSettings.setData(Uri.parse("package:" + host.getPackageName()));
                intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                host.startActivity(intentSettings);
                invoke.reject("install_permission_required");
                return;
            }
            // The cached copy, not the original path, is shared with the installer through the
            // FileProvider with read permission.
            Uri apkUri = FileProvider.getUriForFile(host, host.getPackageName() + ".fileprovider", installFile);
            Intent i = new Intent("android.intent.action.VIEW");
            i.setDataAndType(apkUri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            host.startActivity(i);
            // Resolves once the installer activity has started; the install's outcome is not
            // reported back.
            invoke.resolve(new JSObject());
            return;
        } catch (Exception ex) {
            error = ex;
        }
        // The messages thrown by copyApkToCache (apk_too_small, apk_invalid, apk_copy_failed)
        // become the rejection text; a null message becomes install_failed.
        String detail = error.getMessage();
        if (detail == null) {
            detail = "install_failed";
        }
        invoke.reject(detail);
    }

    /**
     * Opens the URL with an ACTION_VIEW intent. A blank url rejects with "url required". Failures
     * such as no matching activity reject with the exception message, or open_url_failed when
     * there is none.
     */
    @Command
    public final void openUrl(Invoke invoke) {
        OpenUrlArgs args = invoke.parseArgs(OpenUrlArgs.class);
        String url = args.getUrl();
        if (StringsKt.isBlank(url)) {
            invoke.reject("url required");
            return;
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            this.activity.startActivity(intent);
            invoke.resolve();
        } catch (Exception ex) {
            String errMsg = ex.getMessage();
            if (errMsg == null) {
                errMsg = "open_url_failed";
            }
            invoke.reject(errMsg);
        }
    }

    /**
     * Checks that the source looks like a large ZIP and copies it to
     * cache/updates/install-ready.apk, replacing any earlier copy, then checks the copy's size.
     * Every call targets that same file.
     */
    public final File copyApkToCache(File source) throws IOException {
        // Files under 5,000,000 bytes are refused: a 4,999,999-byte file throws apk_too_small,
        // while a 5,000,000-byte file passes.
        if (source.length() < 5000000L) {
            throw new IllegalStateException("apk_too_small");
        }
        // Only the first four bytes are read. A read that returns fewer than four also counts as
        // invalid, and only the first two bytes are compared.
        byte[] header = new byte[4];
        FileInputStream sourceStream = new FileInputStream(source);
        try {
            // An APK is a ZIP archive and starts with "PK".
            if (sourceStream.read(header) < 4 || header[0] != 80 || header[1] != 75) {
                throw new IllegalStateException("apk_invalid");
            }
        } catch (Throwable error) {
            CloseableKt.closeFinally(sourceStream, error);
            throw error;
        }
        sourceStream.close();
        File updatesDir = new File(
                this.activity.getCacheDir(),
                "updates");
        // The mkdirs result is ignored; a failure there shows up when the output stream is opened.
        updatesDir.mkdirs();
        File targetFile = new File(updatesDir, "install-ready.apk");
        if (!source.exists()) {
            throw new kotlin.io.NoSuchFileException(source, null, "The source file doesn't exist.");
        }
        // An earlier install-ready.apk is deleted first. If the delete fails,
        // FileAlreadyExistsException is thrown rather than overwriting the file.
        if (targetFile.exists() && !targetFile.delete()) {
            throw new kotlin.io.FileAlreadyExistsException(
                    source,
                    targetFile,
                    "Tried to overwrite the destination, but failed to delete it.");
        }
        // A directory source would only create an empty target directory. installApk checks
        // isFile() before calling, so from there the copy branch runs.
        if (source.isDirectory()) {
            if (!targetFile.mkdirs()) {
                throw new kotlin.io.FileSystemException(source, targetFile, "Failed to create target directory.");
            }
        } else {
            File targetDir = targetFile.getParentFile();
            if (targetDir != null) {
                targetDir.mkdirs();
            }
            FileInputStream fis = new FileInputStream(source);
            try {
                FileOutputStream fos = new FileOutputStream(targetFile);
                try {
                    // Copies with an 8 KiB buffer. The nested catches close the output stream,
                    // then the input stream, attaching any error before rethrowing it.
                    ByteStreamsKt.copyTo(fis, fos, 8192);
                } catch (Throwable copyError) {
                    CloseableKt.closeFinally(fos, copyError);
                    throw copyError;
                }
                fos.close();
            } catch (Throwable fisError) {
                CloseableKt.closeFinally(fis, fisError);
                throw fisError;
            }
            fis.close();
        }
        // A copy that ends up below the same 5,000,000-byte floor throws apk_copy_failed.
        if (targetFile.length() < 5000000L) {
            throw new IllegalStateException("apk_copy_failed");
        }
        return targetFile;
    }

    /**
     * Checks READ_CONTACTS only. The contact check, request and listing commands all rely on this
     * test.
     */
    public final boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 33, only READ_EXTERNAL_STORAGE counts. From 33 on, every permission from
     * mediaPermissions() must be granted, so holding images and video but not audio returns false.
     */
    public final boolean hasMediaPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        }
        String[] permissions = mediaPermissions();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same list is used for both the check and the request, so both always cover the same set
     * for the running API level.
     */
    public static String[] mediaPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] {
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO",
                    "android.permission.READ_MEDIA_AUDIO"
            };
        }
        return new String[] { "android.permission.READ_EXTERNAL_STORAGE" };
    }

    /**
     * Lists up to limit items from the external Files collection, newest modification first, as an
     * object with an items array. Each item holds id, content URI, name, MIME type, size, kind,
     * modification time and, for images and videos, an optional JPEG thumbnail.
     */
    public final JSObject queryMediaItems(int limit) throws IOException {
        String displayName;
        String mime;
        String createdThumbnail;
        long size;
        JSObject js = new JSObject();
        JSONArray items = new JSONArray();
        Uri collection = MediaStore.Files.getContentUri("external");
        String[] projection = { "_id", "_display_name", "mime_type", "_size", "date_modified", "media_type" };
        // The four selection arguments are MediaStore media type codes: 1 image, 3 video, 2 audio
        // and 0 none, so non-media files are included too.
        String selection = "(media_type=? OR media_type=? OR media_type=? OR media_type=?)";
        String[] args = { "1", "3", "2", "0" };
        Cursor cursor = this.activity.getContentResolver().query(collection, projection, selection, args,
                "date_modified DESC");
        if (cursor != null) {
            try {
                int idColumn = cursor.getColumnIndexOrThrow("_id");
                int nameColumn = cursor.getColumnIndexOrThrow("_display_name");
                int mimeColumn = cursor.getColumnIndexOrThrow("mime_type");
                int sizeColumn = cursor.getColumnIndexOrThrow("_size");
                int modifiedColumn = cursor.getColumnIndexOrThrow("date_modified");
                int typeColumn = cursor.getColumnIndexOrThrow("media_type");
                // The limit is checked after moveToNext. A limit of 0 or less returns an empty
                // array, and rows skipped below do not count toward the limit.
                while (cursor.moveToNext() && items.length() < limit) {
                    long id = cursor.getLong(idColumn);
                    displayName = cursor.getString(nameColumn);
                    if (displayName == null) {
                        displayName = "";
                    }
                    // A null or blank name becomes file-<id>, for example file-42.
                    if (StringsKt.isBlank(displayName)) {
                        displayName = "file-" + id;
                    }
                    mime = cursor.getString(mimeColumn);
                    if (mime == null) {
                        mime = "";
                    }
                    // A missing MIME type is guessed from the name's extension by mimeTypeFor.
                    if (StringsKt.isBlank(mime)) {
                        mime = mimeTypeFor(displayName);
                    }
                    size = cursor.getLong(sizeColumn);
                    // Negative sizes are clamped to 0, and zero-size rows are skipped entirely, so
                    // empty or unsized entries never appear.
                    if (size < 0) {
                        size = 0;
                    }
                    if (size <= 0) {
                        continue;
                    }
                    // date_modified is in seconds since the epoch and is passed through unchanged.
                    long modified = cursor.getLong(modifiedColumn);
                    int mediaType = cursor.getInt(typeColumn);
                    // The media_type column decides kind first; only other types, such as 0, fall
                    // back to the MIME prefix. For example, media_type 0 with video/mp4 gives
                    // video, and with application/pdf gives document.
                    String kind = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? "image"
                            : mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? "audio"
                            : mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "video"
                            : mime.startsWith("image/") ? "image" : mime.startsWith("video/") ? "video"
                            : mime.startsWith("audio/") ? "audio" : "document";
                    // Each item's URI is the Files collection URI with the row id appended.
                    Uri uri = Uri.withAppendedPath(collection, String.valueOf(id));
                    JSObject item = new JSObject();
                    item.put("id", String.valueOf(id));
                    item.put("uri", uri.toString());
                    item.put("name", displayName);
                    item.put("mime", mime);
                    item.put("size", size);
                    item.put("kind", kind);
                    item.put("modified", modified);
                    // A thumbnail is made for every image and video row on this thread, so a
                    // larger limit costs one decode per item.
                    createdThumbnail = createThumbnail(uri, kind);
                    if (createdThumbnail != null) {
                        item.put("thumbnailBase64", createdThumbnail);
                    }
                    items.put(item);
                }
            } catch (Throwable error) {
                CloseableKt.closeFinally(cursor, error);
                throw error;
            }
            cursor.close();
        }
        js.put("items", items);
        return js;
    }

    /**
     * Returns a base64 JPEG at quality 72 with no line breaks for image or video kinds. It returns
     * null for any other kind or on any failure, and the item is then sent without
     * thumbnailBase64.
     */
    public final String createThumbnail(Uri uri, String kind) {
        if (!kind.equals("image")
                && !kind.equals("video")) {
            return null;
        }
        try {
            // Below API 29 (Q), MediaStore.Images.Media.getBitmap decodes the full image at its
            // own size. From Q on, loadThumbnail asks the provider for about 220 by 220 pixels.
            Bitmap bmp = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    ? MediaStore.Images.Media.getBitmap(this.activity.getContentResolver(), uri)
                    : this.activity.getContentResolver().loadThumbnail(uri, new Size(220, 220), null);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 72, output);
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Lower-cases the name with Locale.ROOT and matches the extension suffix, so Photo.JPG gives
     * image/jpeg. Names with an unknown extension, or none, get application/octet-stream.
     */
    public static String mimeTypeFor(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) {
            return "video/mp4";
        }
        if (lower.endsWith(".mov")) {
            return "video/quicktime";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lower.endsWith(".m4a")) {
            return "audio/mp4";
        }
        if (lower.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (lower.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    /**
     * Reads one contact's display name, phones and emails from a contact URI. An empty or missing
     * row yields display_name "" with empty arrays.
     */
    public final JSObject readContactFromUri(Uri uri) throws IOException {
        JSObject contact = new JSObject();
        JSONArray phones = new JSONArray();
        JSONArray emails = new JSONArray();
        Context context = this.activity;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id", "display_name" }, null,
                null, null);
        String name = "";
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Columns are read by position in the projection: 0 is _id and 1 is
                    // display_name.
                    name = cursor.getString(1);
                    if (name == null) {
                        name = "";
                    }
                    String contactId = cursor.getString(0);
                    // data1 holds the number in the Phone table and the address in the Email
                    // table; both lookups filter by this contact's id.
                    Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[] { "data1" }, "contact_id = ?", new String[] { contactId },
                            null);
                    if (phoneCursor != null) {
                        try {
                            while (phoneCursor.moveToNext()) {
                                String number = phoneCursor.getString(0);
                                if (number == null) {
                                    number = "";
                                } else {
                                    // Keep only digits and '+'.
                                    StringBuilder filtered = new StringBuilder();
                                    // For example, +1 (555) 010-9999 becomes +15550109999, while a
                                    // value made only of punctuation filters to empty.
                                    int length = number.length();
                                    for (int i = 0; i < length; i++) {
                                        char ch = number.charAt(i);
                                        if (Character.isDigit(ch) || ch == '+') {
                                            filtered.append(ch);
                                        }
                                    }
                                    number = filtered.toString();
                                }
                                // Blank results are skipped, but repeated numbers are not removed
                                // here, unlike in collectContacts.
                                if (!StringsKt.isBlank(number)) {
                                    phones.put(number);
                                }
                            }
                        } catch (Throwable phoneError) {
                            CloseableKt.closeFinally(phoneCursor, phoneError);
                            throw phoneError;
                        }
                        phoneCursor.close();
                    }
                    Cursor emailCursor = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            new String[] { "data1" }, "contact_id = ?", new String[] { contactId },
                            null);
                    if (emailCursor != null) {
                        try {
                            while (emailCursor.moveToNext()) {
                                String email = emailCursor.getString(0);
                                // Emails are trimmed but not filtered, and blank ones are dropped.
                                email = email == null ? "" : StringsKt.trim(email).toString();
                                if (!StringsKt.isBlank(email)) {
                                    emails.put(email);
                                }
                            }
                        } catch (Throwable emailError) {
                            CloseableKt.closeFinally(emailCursor, emailError);
                            throw emailError;
                        }
                        emailCursor.close();
                    }
                }
            } catch (Throwable error) {
                CloseableKt.closeFinally(cursor, error);
                throw error;
            }
            cursor.close();
        }
        contact.put("display_name", name);
        contact.put("phones", phones);
        contact.put("emails", emails);
        return contact;
    }

    /**
     * Builds the uri, name, MIME type, size and the whole file as base64 for one content URI. The
     * metadata query refines the first guesses taken from the URI itself.
     */
    public final JSObject readFileInfo(String rawUri) throws IOException {
        Uri uri = Uri.parse(rawUri);
        String lastPathSegment = uri.getLastPathSegment();
        // First guesses: the last path segment, or file, for the name; the resolver's type, or an
        // extension guess, for the MIME type.
        String name = lastPathSegment == null ? "file" : lastPathSegment;
        Context context = this.activity;
        String type = context.getContentResolver().getType(uri);
        String mime = type == null ? mimeTypeFor(name) : type;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "_display_name", "mime_type", "_size" },
                null, null,
                null);
        long reportedSize;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int nameColumn = cursor.getColumnIndex("_display_name");
                    int typeColumn = cursor.getColumnIndex("mime_type");
                    int sizeColumn = cursor.getColumnIndex("_size");
                    // getColumnIndex returns -1 for columns the provider lacks, so each field is
                    // optional. Non-blank cursor values replace the guesses.
                    if (nameColumn >= 0) {
                        String nextName = cursor.getString(nameColumn);
                        if (nextName == null) {
                            nextName = "";
                        }
                        if (!StringsKt.isBlank(nextName)) {
                            name = nextName;
                        }
                    }
                    if (typeColumn >= 0) {
                        String nextMime = cursor.getString(typeColumn);
                        if (nextMime == null) {
                            nextMime = "";
                        }
                        if (!StringsKt.isBlank(nextMime)) {
                            mime = nextMime;
                        }
                    }
                    // Negative or missing sizes become 0, which later means the payload length is
                    // used instead.
                    if (sizeColumn >= 0) {
                        reportedSize = cursor.getLong(sizeColumn);
                        if (reportedSize < 0L) {
                            reportedSize = 0L;
                        }
                    } else {
                        reportedSize = 0L;
                    }
                } else {
                    reportedSize = 0L;
                }
            } catch (Throwable error) {
                CloseableKt.closeFinally(cursor, error);
                throw error;
            }
            cursor.close();
        } else {
            reportedSize = 0L;
        }
        // The entire stream is read into memory, and the base64 string adds about a third more, so
        // memory use grows with the file size.
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IllegalStateException("empty_media_stream");
        }
        byte[] payload;
        try {
            // available() only sizes the starting buffer, which is at least 8192 bytes and grows
            // as needed.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(8192, input.available()));
            ByteStreamsKt.copyTo(input, bytes, 8192);
            payload = bytes.toByteArray();
        } catch (Throwable error) {
            CloseableKt.closeFinally(input, error);
            throw error;
        }
        input.close();
        // For example, a provider reporting _size 0 with a 1234-byte stream gives size 1234, while
        // a reported 5000 is kept even if the stream is shorter.
        long size = reportedSize <= 0L ? payload.length : reportedSize;
        JSObject info = new JSObject();
        info.put("uri", rawUri);
        info.put("name", name);
        info.put("mime", mime);
        info.put("size", size);
        info.put("base64", Base64.encodeToString(payload, Base64.NO_WRAP));
        return info;
    }

    /**
     * Builds the full contact list from two provider scans, phones and then emails, joined by
     * contact id. Only contacts with at least one phone row are listed; contacts that have only
     * emails never appear.
     */
    public final JSObject collectContacts() throws IOException {
        // contact id -> (display name, phone list)
        LinkedHashMap<String, kotlin.Pair<String, List<String>>> contactsById = new LinkedHashMap<>();
        // Maps contact id to its distinct trimmed emails, in first-seen order.
        LinkedHashMap<String, List<String>> emailsById = new LinkedHashMap<>();
        Context context = this.activity;
        // Rows arrive sorted by display_name and the LinkedHashMap keeps first-seen order, so
        // contacts come out ordered by the name on their first phone row.
        Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {"contact_id", "display_name", "data1"}, null, null, "display_name ASC");
        if (phoneCursor != null) {
            try {
                int contactIdIndex = phoneCursor.getColumnIndex("contact_id");
                int nameIndex = phoneCursor.getColumnIndex("display_name");
                int numberIndex = phoneCursor.getColumnIndex("data1");
                while (phoneCursor.moveToNext()) {
                    String contactId = phoneCursor.getString(contactIdIndex);
                    // Rows without a contact id are skipped.
                    if (contactId == null) {
                        continue;
                    }
                    String rawName = phoneCursor.getString(nameIndex);
                    String name;
                    if (rawName != null) {
                        name = StringsKt.trim(rawName).toString();
                    } else {
                        name = null;
                    }
                    if (name == null) {
                        name = "";
                    }
                    String rawNumber = phoneCursor.getString(numberIndex);
                    String number;
                    if (rawNumber != null) {
                        // Keep only digits and '+'.
                        StringBuilder digits = new StringBuilder();
                        int length = rawNumber.length();
                        for (int index = 0; index < length; index++) {
                            char ch = rawNumber.charAt(index);
                            if (Character.isDigit(ch) || ch == '+') {
                                digits.append(ch);
                            }
                        }
                        number = digits.toString();
                    } else {
                        number = null;
                    }
                    if (number == null) {
                        number = "";
                    }
                    // A contact entry is created on its first row; later rows add numbers to the
                    // same list.
                    kotlin.Pair<String, List<String>> existing = contactsById.get(contactId);
                    if (existing == null) {
                        existing = new kotlin.Pair<>(name, new ArrayList<String>());
                        contactsById.put(contactId, existing);
                    }
                    List<String> numbers = existing.getSecond();
                    // Pair is immutable, so a blank name is replaced by storing a new pair that
                    // reuses the same number list.
                    if (StringsKt.isBlank(existing.getFirst()) && !StringsKt.isBlank(name)) {
                        contactsById.put(contactId, new kotlin.Pair<>(name, numbers));
                    }
                    // Numbers are deduplicated after filtering, so +1 555-0100 and +15550100 both
                    // become +15550100 and are kept once. Blank results are dropped.
                    if (!StringsKt.isBlank(number) && !numbers.contains(number)) {
                        numbers.add(number);
                    }
                }
            } catch (Throwable phoneError) {
                CloseableKt.closeFinally(phoneCursor, phoneError);
                throw phoneError;
            }
            phoneCursor.close();
        }
        Cursor emailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] {"contact_id", "data1"}, null, null, null);
        if (emailCursor != null) {
            try {
                int contactIdIndex = emailCursor.getColumnIndex("contact_id");
                int emailIndex = emailCursor.getColumnIndex("data1");
                while (emailCursor.moveToNext()) {
                    String contactId = emailCursor.getString(contactIdIndex);
                    if (contactId == null) {
                        continue;
                    }
                    String rawEmail = emailCursor.getString(emailIndex);
                    String email;
                    if (rawEmail != null) {
                        email = StringsKt.trim(rawEmail).toString();
                    } else {
                        email = null;
                    }
                    if (email == null) {
                        email = "";
                    }
                    if (!StringsKt.isBlank(email)) {
                        List<String> list = emailsById.get(contactId);
                        if (list == null) {
                            list = new ArrayList<>();
                            emailsById.put(contactId, list);
                        }
                        // Emails are compared exactly after trimming, so addresses that differ
                        // only in letter case are both kept.
                        if (!list.contains(email)) {
                            list.add(email);
                        }
                    }
                }
            } catch (Throwable emailError) {
                CloseableKt.closeFinally(emailCursor, emailError);
                throw emailError;
            }
            emailCursor.close();
        }
        JSONArray contacts = new JSONArray();
        for (Map.Entry<String, kotlin.Pair<String, List<String>>> entry : contactsById.entrySet()) {
            String contactId = entry.getKey();
            kotlin.Pair<String, List<String>> value = entry.getValue();
            String displayName = value.getFirst();
            List<String> numbers = value.getSecond();
            // Entries with a blank name and no numbers, such as contacts whose numbers all
            // filtered to empty, are left out.
            if (StringsKt.isBlank(displayName) && numbers.isEmpty()) {
                continue;
            }
            JSObject contact = new JSObject();
            contact.put("display_name", displayName);
            JSONArray phoneArray = new JSONArray();
            for (String number : numbers) {
                phoneArray.put(number);
            }
            contact.put("phones", phoneArray);
            JSONArray emailArray = new JSONArray();
            // Emails are attached by contact id; a contact with no email rows gets an empty array.
            List<String> emails = emailsById.get(contactId);
            if (emails != null) {
                for (String email : emails) {
                    emailArray.put(email);
                }
            }
            contact.put("emails", emailArray);
            contacts.put(contact);
        }
        JSObject result = new JSObject();
        result.put("contacts", contacts);
        return result;
    }
}
