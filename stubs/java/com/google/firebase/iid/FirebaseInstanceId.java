/*
 * Stand-in for Firebase Instance ID, which no registry here serves: it issues this app instance
 * one token per sender and scope and keeps it for the process.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final Map<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never throws, unlike Firebase, whose call blocks on the network.
     */
    public synchronized String getToken(String senderId, String scope) throws IOException {
        String key = senderId + "/" + scope;
        if (!tokens.containsKey(key)) {
            tokens.put(key, senderId + ":" + UUID.randomUUID());
        }
        return tokens.get(key);
    }
}
