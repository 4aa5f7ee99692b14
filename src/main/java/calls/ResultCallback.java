/*
 * Hands an activity result to the plug-in invoke that was waiting for it, and the constructor's
 * kind picks which pending field of MessengerMobilePlugin to take. Each branch clears that field
 * before answering, so a later result of the same kind finds null and is dropped. Kind 0 resolves
 * with the contact read from the returned Uri, and every other kind resolves with a granted flag.
 */
package calls;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.selvevik.mobile.MessengerMobilePlugin;

import java.util.Map;

/**
 * Result of one of the plug-in's launchers, chosen by kind: 0 picked contact, 1 contacts,
 * 2 notifications, 3 microphone, 4 camera, 5 media permissions. Answers the invoke that waited for it.
 */
public final class ResultCallback implements ActivityResultCallback {
    private final MessengerMobilePlugin plugin;
    private final int kind;

    public ResultCallback(MessengerMobilePlugin plugin, int kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        Invoke invoke;
        switch (kind) {
            case 0:
                // The field is cleared before the null check, so it ends up empty on every path
                // through this branch, including a failed contact read.
                invoke = plugin.pendingPickInvoke;
                plugin.pendingPickInvoke = null;
                if (invoke == null) {
                    return;
                }
                if (result == null) {
                    invoke.reject("pick_cancelled");
                    return;
                }
                try {
                    invoke.resolve(plugin.readContactFromUri((Uri) result));
                } catch (Exception error) {
                    invoke.reject("contact_read_failed");
                }
                return;
            case 1:
                invoke = plugin.pendingContactsInvoke;
                plugin.pendingContactsInvoke = null;
                break;
            case 2:
                invoke = plugin.pendingNotificationInvoke;
                plugin.pendingNotificationInvoke = null;
                break;
            case 3:
                invoke = plugin.pendingRecordAudioInvoke;
                plugin.pendingRecordAudioInvoke = null;
                break;
            case 4:
                invoke = plugin.pendingCameraInvoke;
                plugin.pendingCameraInvoke = null;
                break;
            // Any kind outside 0 to 4 is treated as the media permissions request.
            default:
                invoke = plugin.pendingMediaInvoke;
                plugin.pendingMediaInvoke = null;
                break;
        }
        if (invoke == null) {
            return;
        }
        boolean granted;
        if (result instanceof Map) {
            Map<?, ?> grants = (Map<?, ?>) result;
            // A grant map counts as granted only if it is non-empty and holds no false:
            // {CAMERA=true} gives true, while {} or {A=true, B=false} gives false. A non-map
            // result must equal Boolean.TRUE.
            granted = !grants.isEmpty() && !grants.containsValue(Boolean.FALSE);
        } else {
            granted = Boolean.TRUE.equals(result);
        }
        JSObject js = new JSObject();
        js.put("granted", granted);
        invoke.resolve(js);
    }
}
