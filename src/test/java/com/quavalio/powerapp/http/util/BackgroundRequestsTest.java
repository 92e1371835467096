/*
 * Runs the app's background requests against the test server and checks what the server then holds
 * for this device or member, and what lands in preferences. Each task is started and waited for
 * with get() or join(); where a task posts back to the main thread, the main looper is idled
 * before its result is checked.
 */
package com.quavalio.powerapp.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.quavalio.powerapp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRequestsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PrefStore prefs = new PrefStore(activity);
    /**
     * A device id set up for this test instance; the server keys below are built from it.
     */
    private final String device = TestSupport.deviceId(activity);

    @Test
    public void pushTokenIsHeldForThisDevice() throws Exception {
        AppUtils.sendPushToken(activity, "token-" + device, true, false);
        // The server's value under token.<device> must equal the token sent.
        assertEquals("token-" + device, TestSupport.awaitServerState("token." + device, "token-" + device));
    }

    @Test
    public void pushOnOffReportIsHeldForThisDevice() throws Exception {
        // get() blocks until the report is done, so the server can be read at once; sending N and
        // then Y shows each report replaces the last.
        new TokenUpdateTask(activity, "N").execute().get();
        assertEquals("N", TestSupport.serverState("alim." + device));
        new TokenUpdateTask(activity, "Y").execute().get();
        assertEquals("Y", TestSupport.serverState("alim." + device));
    }

    @Test
    public void installIsCountedForItsReferrer() throws Exception {
        // The install count may not exist yet (null); either way it must rise by exactly one.
        String before = TestSupport.serverState("install.summer_sale");
        Thread thread = new PushCountThread(activity, "summer_sale", true);
        thread.start();
        thread.join();

        assertEquals("summer_sale", prefs.getString("PREF_REF_VALUE", null));
        // The referrer's day is stored by Korea's calendar in yyyyMMdd form.
        assertEquals(LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE), prefs.getString("PREF_REF_INPUT_TIME", null));
        assertEquals(String.valueOf(before == null ? 1 : Integer.parseInt(before) + 1), TestSupport.serverState("install.summer_sale"));
    }

    @Test
    public void memberNameIsStoredAndUnknownMemberGetsNone() throws Exception {
        List<String> heard = new ArrayList<>();
        new UserNameTask(activity, "minji", () -> heard.add("minji")).execute().get();
        // The callback is posted to the main thread, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("김민지", prefs.getString("PREF_USER_NAME", null));
        assertEquals(List.of("minji"), heard);

        new UserNameTask(activity, "nobody", () -> heard.add("nobody")).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown member stores an empty name, and the callback still runs.
        assertEquals("", prefs.getString("PREF_USER_NAME", null));
        assertEquals(List.of("minji", "nobody"), heard);
    }

    @Test
    public void pushAgreementIsRecordedAndARejectionChangesNothing() throws Exception {
        List<Integer> messages = new ArrayList<>();
        // The session reports through this handler, which records each message's what.
        AppSession.getInstance().init(activity, new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));

        prefs.setString("PREF_USER_ID", "junho");
        assertTrue(new PushAgreeTask(activity, true).execute("Y").get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Y", TestSupport.serverState("push_agree.junho"));
        // An accepted agreement sends one message, 0.
        assertEquals(List.of(0), messages);

        prefs.setString("PREF_USER_ID", "stranger");
        // For an unknown member the task returns false, the server records nothing and no new
        // message is sent.
        assertFalse(new PushAgreeTask(activity, true).execute("Y").get());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TestSupport.serverState("push_agree.stranger"));
        assertEquals(List.of(0), messages);
    }
}
