/*
 * Stand-in for Tauri's Android Plugin base class (the host that loads Tauri plug-ins is not served).
 * The host creates the plug-in with its activity, calls load(webView) once the page's WebView exists
 * (which calls the a(WebView) hook) and b(Intent) on a new intent. c(event, data) hands an event to
 * the page: it is kept in events (for a host to read) and dispatched on the WebView, if one is loaded,
 * as a DOM CustomEvent named after the event with the data as its detail.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public abstract class Plugin {
    /** Every event handed to the page, in order: {"event": name, "data": data}. */
    public final List<JSObject> events = new CopyOnWriteArrayList<>();
    private WebView page;

    public Plugin(Activity activity) {
    }

    /** Called by the host when the page's WebView is ready. */
    public final void load(WebView webView) {
        page = webView;
        a(webView);
    }

    /** Hook: the page's WebView is ready. */
    public void a(WebView webView) {
    }

    /** Hook: the activity received a new intent. */
    public void b(Intent intent) {
    }

    /** Hands an event to the page. */
    public void c(String event, JSObject data) {
        JSObject entry = new JSObject();
        entry.put("event", event);
        entry.put("data", data);
        events.add(entry);
        WebView webView = page;
        if (webView != null) {
            String js = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
                    + ", {detail: " + data + "}))";
            new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(js, null));
        }
    }
}
