/*
 * Feeds messages straight into MyFirebaseMessagingService.onMessageReceived and checks the effect
 * on the push history, the badge count, notification 100 and the test server. Shop pushes are
 * stored, and saved keywords decide only whether they are notified. Messages carrying retry hide,
 * show or replace the push their key names. Setup puts the launcher in front, as on a real
 * delivery, and the helpers render history rows and the notification as title: text strings for
 * comparison.
 */
package com.quavalio.powerapp.dnddl214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.quavalio.powerapp.TestSupport;
import com.quavalio.powerapp.database.PushDatabase;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppSession;
import com.quavalio.powerapp.http.util.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebasePushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private MyFirebaseMessagingService service;

    /** the device's launcher is in front, as when a push arrives */
    @Before
    public void setUp() {
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(launcher));
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        // AppConfig.configMap is static, so it is cleared after each test.
        AppConfig.configMap = null;
    }

    /** a message as the push host delivers it: title and text EUC-KR URL-encoded */
    static RemoteMessage message(String... fields) throws Exception {
        Bundle bundle = new Bundle();
        for (int i = 0; i < fields.length; i += 2) {
            boolean encoded = fields[i].equals("title") || fields[i].equals("message");
            bundle.putString(fields[i], encoded ? URLEncoder.encode(fields[i + 1], "EUC-KR") : fields[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private RemoteMessage shopPush(String title, String text) throws Exception {
        // Every shop push carries the key 00|makepowerapp and differs only in title and text.
        return message("from", AppConfig.SENDER_ID, "type", "powerapp", "title", title, "message", text,
                "url", "http://dnddl214.shop.example/shopimages/dnddl214/powerapp_sale.png", "key", "00|makepowerapp", "load_url", "event.html");
    }

    /** the titles the history's first page shows, newest first */
    static List<String> historyTitles(Context context) {
        PushDatabase db = new PushDatabase(context).open();
        Cursor cursor = db.queryPushHistoryPage("0");
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) titles.add(cursor.getString(cursor.getColumnIndex("title")) + ": " + cursor.getString(cursor.getColumnIndex("msg")));
        cursor.close();
        db.close();
        return titles;
    }

    private String notifiedTitle() {
        Notification notification = shadowOf(notifications).getNotification(100);
        // Null means nothing is posted under id 100, the id the pushes in these tests are notified
        // under.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void shopPushIsStoredCountedAndNotified() throws Exception {
        service.onMessageReceived(shopPush("주말 특가", "전 품목 20% 할인"));

        assertEquals(List.of("주말 특가: 전 품목 20% 할인"), historyTitles(app));
        assertEquals(1, new PrefStore(app).getInt("PREF_BADGE_COUNT", 0));
        assertEquals("주말 특가: 전 품목 20% 할인", notifiedTitle());

        // the history screen was left open in the app's task, and another app is in front
        ActivityManager.RunningTaskInfo appTask = new ActivityManager.RunningTaskInfo();
        appTask.topActivity = new ComponentName(app, PushHistoryActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(appTask));
        // The history screen is on top of the app's task but its top flag is cleared, and the
        // second push must still be notified. cancelAll first makes notifiedTitle report only that
        // push.
        AppSession.getInstance().setPushHistoryTop(false);     // as the screen's onPause leaves it
        notifications.cancelAll();
        service.onMessageReceived(shopPush("마감 임박", "오늘 자정까지"));
        assertEquals("마감 임박: 오늘 자정까지", notifiedTitle());
    }

    @Test
    public void savedKeywordsDecideWhichPushesAreNotified() throws Exception {
        // Keywords are comma separated. A push is notified only when its text holds one, here 운동화,
        // yet every push goes into the history, newest first.
        new PrefStore(app).setString("PREF_ALIM_KEYWORD", "운동화,가방");

        service.onMessageReceived(shopPush("신상품 입고", "가벼운 운동화가 들어왔습니다"));
        assertEquals("신상품 입고: 가벼운 운동화가 들어왔습니다", notifiedTitle());

        notifications.cancelAll();
        service.onMessageReceived(shopPush("배송 안내", "오늘 출고됩니다"));
        assertNull(notifiedTitle());
        assertEquals(List.of("배송 안내: 오늘 출고됩니다", "신상품 입고: 가벼운 운동화가 들어왔습니다"), historyTitles(app));
    }

    @Test
    public void controlPushesHideShowAndReplaceAPush() throws Exception {
        service.onMessageReceived(message("from", AppConfig.SENDER_ID, "type", "powerapp", "title", "쿠폰 도착", "message", "3천원 쿠폰",
                "url", "http://dnddl214.shop.example/shopimages/dnddl214/powerapp_coupon.png", "key", "31|makepowerapp"));

        // del_n hides the push its key names, del_y shows it again, and re replaces its text. None
        // of these carries from or type.
        service.onMessageReceived(message("retry", "del_n", "key", "31|makepowerapp"));
        assertEquals(List.of(), historyTitles(app));
        service.onMessageReceived(message("retry", "del_y", "key", "31|makepowerapp"));
        assertEquals(List.of("쿠폰 도착: 3천원 쿠폰"), historyTitles(app));
        service.onMessageReceived(message("retry", "re", "key", "31|makepowerapp", "title", "쿠폰 도착", "message", "5천원 쿠폰으로 바뀌었습니다",
                "url", "http://dnddl214.shop.example/shopimages/dnddl214/powerapp_coupon.png"));
        assertEquals(List.of("쿠폰 도착: 5천원 쿠폰으로 바뀌었습니다"), historyTitles(app));

        // with keywords saved, a control message still only changes the push it names
        new PrefStore(app).setString("PREF_ALIM_KEYWORD", "쿠폰");
        // The badge count is read first to show that a control message adds nothing to it even
        // when keywords are saved.
        int badge = new PrefStore(app).getInt("PREF_BADGE_COUNT", 0);
        service.onMessageReceived(message("retry", "del_n", "key", "31|makepowerapp"));
        assertEquals(List.of(), historyTitles(app));
        assertEquals(badge, new PrefStore(app).getInt("PREF_BADGE_COUNT", 0));
    }

    /** the screen a tap on the notification opens */
    private Intent tap() throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        shadowOf(notifications).getNotification(100).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappingTheNotificationOpensThePushHistoryOnlyOnceTheShopIsOpen() throws Exception {
        new PrefStore(app).setBoolean("PREF_AGREE_DIALOG", true);
        // Clearing MainActivity.appContext makes the tap behave as in a process that has not
        // opened the shop. The tap then goes to IntroActivity with the push key as noticlick.
        MainActivity.appContext = null;     // a process that has not opened the shop yet
        LaunchTest.startBehindEndDate(new Intent());
        service.onMessageReceived(shopPush("주말 특가", "전 품목 20% 할인"));
        Intent opened = tap();
        assertEquals(IntroActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("00|makepowerapp", opened.getStringExtra("noticlick"));

        // After the alert is closed the shop is still unopened, so a second tap also goes to
        // IntroActivity. Once openShop has run, the tap opens the push history.
        ShadowDialog.getLatestDialog().findViewById(R.id.commonAlertDialog_okLayout).performClick();
        assertEquals(IntroActivity.class.getName(), tap().getComponent().getClassName());

        LaunchTest.openShop();
        assertEquals(PushHistoryActivity.class.getName(), tap().getComponent().getClassName());
    }

    @Test
    public void newTokenIsStoredAndRegistered() throws Exception {
        String device = TestSupport.deviceId(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String token = FirebaseInstanceId.getInstance().getToken(AppConfig.SENDER_ID, "FCM");

        service.onNewToken(token);
        assertEquals(token, new PrefStore(app).getString("PREF_TOKEN_VALUE", null));
        // The token is sent on another thread, so the test waits for the test server to hold it
        // under the device's key.
        assertEquals(token, TestSupport.awaitServerState("token." + device, token));
    }
}
