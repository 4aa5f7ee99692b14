/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as a Bundle. Keys starting with
 * "gcm.notification." carry the notification payload (title, body); every other key is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Only gcm.notification. keys are skipped here; Firebase's own getData also drops
            // other gcm. and google. keys, from, message_type and collapse_key.
            if (!key.startsWith(NOTIFICATION) && bundle.get(key) instanceof String) data.put(key, bundle.getString(key));
        }
        return data;
    }

    public Notification getNotification() {
        String title = bundle.getString(NOTIFICATION + "title");
        String body = bundle.getString(NOTIFICATION + "body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
