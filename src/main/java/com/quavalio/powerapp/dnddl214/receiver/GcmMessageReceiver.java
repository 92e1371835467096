/*
 * Hands each received broadcast intent to NotificationJobService through
 * JobIntentService.enqueueWork, so the work runs as a queued job instead of inside onReceive.
 */
package com.quavalio.powerapp.dnddl214.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.quavalio.powerapp.dnddl214.NotificationJobService;

/**
 * GCM 메시지를 NotificationJobService 에 넘긴다.
 */
public class GcmMessageReceiver extends BroadcastReceiver {

    /**
     * JobIntentService expects a fixed job id for each service class on every enqueue.
     */
    private static final int JOB_ID = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, NotificationJobService.class, JOB_ID, intent);
    }
}
