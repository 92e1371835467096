/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry here serves.
 * The push host is not rebuilt: a push is delivered by calling the service's own entry points,
 * onMessageReceived and onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
