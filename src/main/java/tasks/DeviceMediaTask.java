/*
 * Runs one device-media request for a plugin invoke and answers it. When kind is 5, the args are
 * cast to ListDeviceMediaArgs and their limit goes to queryMediaItems. Every other kind takes the
 * read path, which casts the args to ReadDeviceMediaArgs and reads the file info for their uri. If
 * the args do not match the kind, the cast throws and the invoke is rejected.
 */
package tasks;

import app.tauri.plugin.Invoke;

import com.selvevik.mobile.ListDeviceMediaArgs;
import com.selvevik.mobile.MessengerMobilePlugin;
import com.selvevik.mobile.ReadDeviceMediaArgs;

/**
 * Reads device media off the main thread and answers the invoke: kind 5 lists the items
 * (ListDeviceMediaArgs), kind 6 reads one item (ReadDeviceMediaArgs).
 */
public final class DeviceMediaTask implements Runnable {
    private final Invoke invoke;
    private final MessengerMobilePlugin plugin;
    private final Object args;
    private final int kind;

    public DeviceMediaTask(Invoke invoke, MessengerMobilePlugin plugin, Object args, int kind) {
        this.invoke = invoke;
        this.plugin = plugin;
        this.args = args;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 5) {
                invoke.resolve(plugin.queryMediaItems(((ListDeviceMediaArgs) args).getLimit()));
            } else {
                invoke.resolve(plugin.readFileInfo(((ReadDeviceMediaArgs) args).getUri()));
            }
        } catch (Exception error) {
            String detail = error.getMessage();
            // A ClassCastException or any other exception with no message falls back to a code
            // chosen by kind, so reject is never given null.
            if (detail == null) {
                detail = kind == 5 ? "media_list_failed" : "media_read_failed";
            }
            invoke.reject(detail);
        }
    }
}
