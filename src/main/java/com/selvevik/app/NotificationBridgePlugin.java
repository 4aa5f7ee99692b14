/*
 * Passes the target of a tapped notification from native code to the web layer through the
 * notif_bridge preferences file. NotificationClickReceiver calls the static setters before
 * starting MainActivity; the JavaScript side later calls getPendingChatId or getPendingCallData,
 * each of which returns the stored values and clears them once a real value is read, so a pending
 * target is handed over only once.
 */
package com.selvevik.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NotificationBridge")
public class NotificationBridgePlugin extends Plugin {

    private static final String PREFS = "notif_bridge";
    private static final String KEY_CHAT_ID = "pending_chat_id";
    private static final String KEY_CALLER_ID = "pending_caller_id";
    private static final String KEY_CALLER_NAME = "pending_caller_name";

    public static void setPendingChatId(Context context, String chatId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_CHAT_ID, chatId).apply();
    }

    public static void setPendingCallData(Context context, String callerId, String callerName) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
            .putString(KEY_CALLER_ID, callerId)
            .putString(KEY_CALLER_NAME, callerName != null ? callerName : "")
            .apply();
    }

    @PluginMethod
    public void getPendingChatId(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String chatId = prefs.getString(KEY_CHAT_ID, "");
        // An empty string means nothing is pending; the key is cleared only after a real value is
        // read, so a second call returns an empty chatId.
        if (!chatId.isEmpty()) {
            prefs.edit().remove(KEY_CHAT_ID).apply();
        }
        JSObject ret = new JSObject();
        ret.put("chatId", chatId);
        call.resolve(ret);
    }

    @PluginMethod
    public void getPendingCallData(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String callerId = prefs.getString(KEY_CALLER_ID, "");
        String callerName = prefs.getString(KEY_CALLER_NAME, "");
        if (!callerId.isEmpty()) {
            prefs.edit().remove(KEY_CALLER_ID).remove(KEY_CALLER_NAME).apply();
        }
        JSObject ret = new JSObject();
        ret.put("callerId", callerId);
        ret.put("callerName", callerName);
        call.resolve(ret);
    }
}
