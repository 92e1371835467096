/*
 * Stand-in for the legacy GCM client library's GCMBaseIntentService, which no registry serves.
 * The GCM host is not rebuilt: the intents it would send, handed to this IntentService, reach
 * onRegistered (a REGISTRATION with its registration_id) or onMessage (anything else).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Unlike the library, REGISTRATION errors and unregistrations also reach onRegistered
        // here.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            onRegistered(getApplicationContext(), intent.getStringExtra("registration_id"));
        } else {
            onMessage(getApplicationContext(), intent);
        }
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
