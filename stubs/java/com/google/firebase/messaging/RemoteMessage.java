/* Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): a message read from its extras. */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    public static final String EXTRA_TITLE = "gcm.notification.title";
    public static final String EXTRA_BODY = "gcm.notification.body";
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    /**
     * Null for a data-only message, one without a title and a body.
     */
    public Notification getNotification() {
        if (!extras.containsKey(EXTRA_TITLE) && !extras.containsKey(EXTRA_BODY)) return null;
        return new Notification(extras.getString(EXTRA_TITLE), extras.getString(EXTRA_BODY));
    }

    public static class Notification {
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
