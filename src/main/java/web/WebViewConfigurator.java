/*
 * Each WebView needs its own call to configure, which replaces that view's chrome client and
 * records the client's class name. On every page permission request, the client maps audio capture
 * to RECORD_AUDIO and video capture to CAMERA. It grants only the resources whose Android
 * permission the app already holds. The request, the grant and the deny reasons go into static
 * DiagnosticsConstants fields, and each request overwrites the values of the one before.
 */
package web;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import diagnostics.DiagnosticsConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the page use the microphone and camera the app holds: installs a WebChromeClient that grants
 * them on the page's permission requests and records each decision in DiagnosticsConstants.
 */
public final class WebViewConfigurator {
    private WebViewConfigurator() {}

    public static void configure(WebView webView) {
        MediaChromeClient client = new MediaChromeClient(webView.getContext());
        webView.setWebChromeClient(client);
        // The class name is recorded once, at install time; nothing here updates it if the client
        // is replaced later.
        DiagnosticsConstants.chromeClientName = client.getClass().getName();
    }

    static final class MediaChromeClient extends WebChromeClient {
        private final Context context;

        MediaChromeClient(Context context) {
            this.context = context;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            String[] resources = request.getResources();
            DiagnosticsConstants.requestCount++;
            DiagnosticsConstants.lastResources = String.join(",", resources);
            List<String> grant = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            // Each resource lands in exactly one list. Example: a request for audio and video
            // while only RECORD_AUDIO is held grants audio and records the video resource with the
            // reason "no android.permission.CAMERA".
            for (String resource : resources) {
                String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                        ? Manifest.permission.RECORD_AUDIO
                        : PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA : null;
                if (permission == null) {
                    denied.add(resource + ": unsupported");
                } else if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(resource + ": no " + permission);
                } else {
                    grant.add(resource);
                }
            }
            DiagnosticsConstants.lastGrant = String.join(",", grant);
            DiagnosticsConstants.lastDenyReason = String.join("; ", denied);
            // A partial grant still counts as a grant, so the page gets the held subset; deny is
            // used only when no resource is both supported and held.
            if (grant.isEmpty()) {
                request.deny();
            } else {
                request.grant(grant.toArray(new String[0]));
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Only the cancel reason changes here; the grant and deny fields keep whatever the
            // last onPermissionRequest wrote.
            DiagnosticsConstants.lastCancelReason = "canceled by the page: " + String.join(",", request.getResources());
        }
    }
}
