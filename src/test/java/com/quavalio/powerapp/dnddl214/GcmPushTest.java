/*
 * Covers the GCM path. GCMIntentService registers a token with the test server. GcmMessageReceiver
 * passes a push to NotificationJobService as a scheduled job, and the job service stores,
 * notifies, hides and shows pushes. The last test sets the JVM's default time zone so local time
 * is half past midnight, inside overnight quiet hours, and tearDown restores the default.
 */
package com.quavalio.powerapp.dnddl214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.quavalio.powerapp.TestSupport;
import com.quavalio.powerapp.dnddl214.receiver.GcmMessageReceiver;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Passing null makes TimeZone fall back to the system default on its next use, undoing the
        // zone the quiet-hours test sets.
        TimeZone.setDefault(null);
    }

    @Test
    public void newRegistrationIsStoredAndPostedOnlyOnce() throws Exception {
        String device = TestSupport.deviceId(app);
        PrefStore prefs = new PrefStore(app);
        GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();

        prefs.setString("PREF_ALIM_VALUE", "Y");
        // With notifications on, the first registration stores the id in PREF_TOKEN_VALUE and
        // sends it with the alim flag. The send runs on another thread, so the test waits for it.
        gcm.onRegistered(app, "gcm-reg-1");
        assertEquals("gcm-reg-1", prefs.getString("PREF_TOKEN_VALUE", null));
        assertEquals("gcm-reg-1", TestSupport.awaitServerState("token." + device, "gcm-reg-1"));
        assertEquals("Y", TestSupport.serverState("alim." + device));

        prefs.setString("PREF_ALIM_VALUE", "N");
        // Registering the same id again sends nothing: the flag is now N, yet the test server
        // still has Y half a second later. A fixed sleep is used because there is no arrival to
        // wait for.
        gcm.onRegistered(app, "gcm-reg-1");
        Thread.sleep(500);
        assertEquals("Y", TestSupport.serverState("alim." + device));
    }

    @Test
    public void gcmMessageReachesTheJobServiceWhichStoresAndNotifiesIt() throws Exception {
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(launcher));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", AppConfig.SENDER_ID).putExtra("type", "powerapp")
                .putExtra("title", URLEncoder.encode("타임 세일", "EUC-KR")).putExtra("message", URLEncoder.encode("두 시간 동안 반값", "EUC-KR"))
                .putExtra("url", "http://dnddl214.shop.example/shopimages/dnddl214/powerapp_time.png").putExtra("key", "00|makepowerapp");

        new GcmMessageReceiver().onReceive(app, push);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The receiver schedules a job for NotificationJobService, seen as the first pending job.
        assertEquals(NotificationJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
        // The job's work is run by hand with the same intent. It stores the decoded push and posts
        // notification 100.
        service.onHandleWork(push);
        assertEquals(List.of("타임 세일: 두 시간 동안 반값"), FirebasePushTest.historyTitles(app));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("타임 세일", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A del_n intent hides the push its key names.
        service.onHandleWork(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("retry", "del_n").putExtra("key", "00|makepowerapp"));
        assertEquals(List.of(), FirebasePushTest.historyTitles(app));

        // with keywords saved, a control message still only changes the push it names
        new PrefStore(app).setString("PREF_ALIM_KEYWORD", "세일");
        service.onHandleWork(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("retry", "del_y").putExtra("key", "00|makepowerapp"));
        assertEquals(List.of("타임 세일: 두 시간 동안 반값"), FirebasePushTest.historyTitles(app));
    }

    @Test
    public void quietHoursAcrossMidnightHoldBackTheBanner() throws Exception {
        // it is half past midnight here, and the user's quiet hours run from 22:00 to 06:00
        int minutesToLocal = (int) (((30 - System.currentTimeMillis() / 60000 % 1440) % 1440 + 1440) % 1440);
        TimeZone.setDefault(new SimpleTimeZone((minutesToLocal > 720 ? minutesToLocal - 1440 : minutesToLocal) * 60000, "night"));
        PrefStore prefs = new PrefStore(app);
        prefs.setString("PREF_ALIM_VALUE", "Y");
        prefs.setString("PREF_MANAGER_START_VALUE", "22:00");
        prefs.setString("PREF_MANAGER_END_VALUE", "06:00");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", AppConfig.SENDER_ID).putExtra("type", "powerapp")
                .putExtra("title", URLEncoder.encode("심야 특가", "EUC-KR")).putExtra("message", URLEncoder.encode("새벽까지", "EUC-KR"))
                .putExtra("url", "http://dnddl214.shop.example/shopimages/dnddl214/powerapp_night.png").putExtra("key", "00|makepowerapp");

        // The push lands inside quiet hours that run from 22:00 over midnight to 06:00, so it is
        // stored but notification 100 never appears.
        Robolectric.buildService(NotificationJobService.class).create().get().onHandleWork(push);
        assertEquals(List.of("심야 특가: 새벽까지"), FirebasePushTest.historyTitles(app));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100));
    }
}
