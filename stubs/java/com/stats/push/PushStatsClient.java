/*
 * Stand-in for the push statistics SDK (com.stats.push), which no registry serves. It only keeps
 * what the app hands it (the launch it was set up with, the pushes opened) so that the app's code
 * runs; nothing is reported anywhere.
 */
package com.stats.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PushStatsClient {

    private static PushStatsClient instance;

    private String shopId;
    private String deviceId;
    private String launchTime;
    private boolean debugMode;
    private final List<String> openedPushes = new ArrayList<>();

    public static synchronized PushStatsClient getInstance() {
        if (instance == null) {
            instance = new PushStatsClient();
        }
        return instance;
    }

    public void init(Context context, boolean debugMode, String deviceId, String deviceInfo, String shopId,
                     String appKey, String launchTime) {
        this.debugMode = debugMode;
        this.deviceId = deviceId;
        this.shopId = shopId;
        this.launchTime = launchTime;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void sendPushOpen(Context context, String pushKey) {
        openedPushes.add(pushKey);
    }
}
