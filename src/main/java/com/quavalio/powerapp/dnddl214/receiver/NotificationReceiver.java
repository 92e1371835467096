/*
 * Acts only on ACTION_NOTIFICATION_CLICK broadcasts. When MainActivity.appContext is set, it opens
 * PushHistoryActivity directly; otherwise it starts IntroActivity and passes the push key as the
 * noticlick extra.
 */
package com.quavalio.powerapp.dnddl214.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavalio.powerapp.dnddl214.IntroActivity;
import com.quavalio.powerapp.dnddl214.MainActivity;
import com.quavalio.powerapp.dnddl214.PushHistoryActivity;
import com.quavalio.powerapp.http.util.AppConfig;

/**
 * 푸시 알림을 누르면 푸시 목록 화면을 연다. 앱이 실행 중이 아니면 앱을 먼저 시작한다.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppConfig.ACTION_NOTIFICATION_CLICK.equals(intent.getAction())) {
            return;
        }
        Intent screen;
        if (MainActivity.appContext != null) {
            screen = new Intent(context, PushHistoryActivity.class);
        } else {
            screen = new Intent(context, IntroActivity.class).putExtra("noticlick", intent.getStringExtra("push_key"));
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a receiver context, not
        // from an activity.
        context.startActivity(screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
