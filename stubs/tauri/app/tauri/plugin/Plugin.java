/*
 * Stand-in for Tauri's Android Plugin base class (the host that loads Tauri plug-ins is not served).
 * The host creates the plug-in with its activity, hands it the page's WebView with attachPage (which
 * calls load) and calls onNewIntent on a new intent. trigger(event, data) hands an event to the page:
 * it is kept in events (for a host to read) and dispatched on the WebView, if one is attached, as a
 * DOM CustomEvent named after the event with the data as its detail.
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
    public final void attachPage(WebView webView) {
        page = webView;
        load(webView);
    }

    /** Hook: the page's WebView is ready. */
    public void load(WebView webView) {
    }

    /** Hook: the activity received a new intent. */
    public void onNewIntent(Intent intent) {
    }

    /** Hands an event to the page. */
    public void trigger(String event, JSObject data) {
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
