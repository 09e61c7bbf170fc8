// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message's data. A test or the start
// delivers one by handing it to the app's service's onMessageReceived, as the push service does.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
