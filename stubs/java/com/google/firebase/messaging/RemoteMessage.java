/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a message built from its fields, the
 * sender under "from" and the rest as the message's data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle fields;

    public RemoteMessage(Bundle fields) {
        this.fields = fields;
    }

    public String getFrom() {
        return fields.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : fields.keySet()) {
            // Only "from" is dropped; Firebase also drops its reserved keys.
            if (!key.equals("from")) data.put(key, fields.getString(key));
        }
        return data;
    }
}
