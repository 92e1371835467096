/*
 * Drives the push history screen under Robolectric against stored pushes: each test writes rows
 * into the local push database, opens a fresh screen, waits until its loading dialog is gone and
 * the list has an adapter, then reads rows straight from that adapter. The tests cover paging,
 * maps for location pushes, server changes for a returning user, the first-visit time, benefit
 * claims with and without login, edit-and-delete, sharing and the notification banner.
 * Preferences, the static app config and the default time zone outlive a single test, so setUp
 * sets them and tearDown resets them.
 */
package com.quavalio.powerapp.dnddl214;

import static com.quavalio.powerapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavalio.powerapp.TestSupport;
import com.quavalio.powerapp.database.LocalPush;
import com.quavalio.powerapp.database.LocalPushDao;
import com.quavalio.powerapp.database.PushDatabase;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppSession;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.LoadingDialog;
import com.quavalio.powerapp.http.util.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushHistoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);
    /**
     * Replaced by every call to open(), so rows(), row() and titles() read the screen opened last.
     */
    private PushHistoryActivity history;

    @Before
    public void setUp() throws Exception {
        TestSupport.deviceId(app);
        prefs.setBoolean("PREF_AGREE_DIALOG", true);
        // Push is on (Y) by default; the banner test switches it to N to make the setting banner
        // appear.
        prefs.setString("PREF_ALIM_VALUE", "Y");
        // The first-visit time defaults to a moment after all test pushes; the returning-user test
        // moves it back so the server's changes apply, and the first-visit test clears it.
        prefs.setString("PREF_INIT_PUSHHISTORY_TIME", "2099-01-01 00:00:00");
        // Opening the shop first loads the app's settings; any alert it left showing is dismissed
        // so later dialog lookups find only this test's dialogs.
        LaunchTest.openShop();
        AppUtils.dismissAlertDialog();
    }

    @After
    public void tearDown() {
        // configMap is static, and the default zone is set by the first-visit test;
        // setDefault(null) restores the zone the JVM started with.
        AppConfig.configMap = null;
        TimeZone.setDefault(null);
        AppUtils.dismissAlertDialog();
        AppUtils.dismissConfirmDialog();
    }

    private void store(String key, String title, String msg, String image, String link, String date) {
        PushDatabase db = new PushDatabase(app).open();
        // The database takes its arguments in a different order from this helper: message before
        // title, then image, date, key and link, with the trailing flags fixed for every stored
        // push.
        db.insertPushHistory(msg, title, image, date, key, link, null, "Y", "N");
        db.close();
    }

    /** the screen once its login check, sync and benefit list are done */
    private PushHistoryActivity open() throws Exception {
        // Each call builds a new activity, and setup() takes it through create, start and resume.
        history = Robolectric.buildActivity(PushHistoryActivity.class).setup().get();
        // Loading is asynchronous: the screen counts as ready once no LoadingDialog is showing and
        // the list has an adapter, and the assert fails if that never happens within waitFor.
        assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing())
                && ((ListView) history.findViewById(R.id.lv_list)).getAdapter() != null));
        return history;
    }

    private ListAdapter rows() {
        return ((ListView) history.findViewById(R.id.lv_list)).getAdapter();
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a fresh row on each call, so checks and
        // clicks see its current data.
        return rows().getView(position, null, history.findViewById(R.id.lv_list));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Collects the titles of all rows the adapter holds, in list order.
        for (int i = 0; i < rows().getCount(); i++) titles.add(text(row(i), R.id.tv_title));
        return titles;
    }

    @Test
    public void historyShowsNewestFirstAndLoadsMoreOnScroll() throws Exception {
        open();
        // With nothing stored, the empty message is shown.
        assertEquals(View.VISIBLE, history.findViewById(R.id.activityPushHistory_tvEmptyMessage).getVisibility());
        assertEquals("받은 알림이 없습니다.", text(history.getWindow().getDecorView(), R.id.activityPushHistory_tvEmptyMessage));

        // Twelve pushes with keys 61 to 72 and days 11 to 22 of one month, so push 12 is the
        // newest; only it has an image URL.
        for (int i = 1; i <= 12; i++) {
            store((60 + i) + "|makepowerapp", "알림 " + i, "내용 " + i, i == 12 ? "http://dnddl214.shop.example/shopimages/dnddl214/powerapp_new.png" : "",
                    "event.html", "2026/12/" + (10 + i) + " 09:00:00");
        }
        // Reopened so the screen reads the newly stored rows.
        open();
        // The first page holds 10 of the 12 pushes.
        assertEquals(10, rows().getCount());
        View newest = row(0);
        assertEquals("알림 12", text(newest, R.id.tv_title));
        assertEquals("내용 12", text(newest, R.id.tv_contact));
        assertEquals("2026/12/22 09:00:00", text(newest, R.id.tv_date));
        // The image arrives asynchronously, so the check waits; row 1 has no image URL and its
        // image view is hidden.
        assertTrue(waitFor(() -> row(0).findViewById(R.id.small_pushimg).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, row(1).findViewById(R.id.small_pushimg).getVisibility());

        ListView list = history.findViewById(R.id.lv_list);
        // A touch scroll is reported first, as when the user starts it; onScroll then says rows 5
        // to 9 of 10 are on screen, so the last loaded row is visible and the remaining 2 pushes
        // are appended, giving 12 with the oldest last.
        history.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        history.onScroll(list, 5, 5, 10);
        assertEquals(12, rows().getCount());
        assertEquals("알림 1", text(row(11), R.id.tv_title));
    }

    @Test
    public void locationPushOpensItsMap() throws Exception {
        store("location", "매장 행사", "명동점 오픈 기념 행사", "", "", "2026/12/01 10:00:00");
        PushDatabase db = new PushDatabase(app).open();
        android.database.Cursor cursor = db.queryAllPushHistory();
        cursor.moveToFirst();
        // The push's database _id is what links it to the place stored below.
        long pushId = cursor.getLong(cursor.getColumnIndex("_id"));
        cursor.close();
        db.close();
        open();     // its place not stored yet: no map to show
        assertEquals(View.GONE, row(0).findViewById(R.id.btn_location).getVisibility());

        LocalPushDao places = new LocalPushDao(app).open();
        // A place for that push, with its coordinates and a description.
        places.insert(new LocalPush.Builder(pushId, 37.5636, 126.9826).withDescription("명동점").build());
        places.close();

        // Reopened so the row sees the stored place.
        open();
        row(0).findViewById(R.id.btn_location).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        // The tap starts a web screen; building it from that intent shows the page the user would
        // get.
        CommonWebView screen = Robolectric.buildActivity(CommonWebView.class, map).setup().get();
        WebView page = screen.findViewById(R.id.common_webview);
        assertEquals("http://app-server.example/api/map.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://app-server.example/api/map.html");
        // Once the page finishes loading, the screen passes the coordinates as strings and the
        // description, prefixed with the shop name, to the page's script.
        assertEquals("javascript:getLocationUpdate('37.5636','126.9826', 'Program Shop 명동점')", shadowOf(page).getLastEvaluatedJavascript());

        // a photo for the page's file input: choosing none still answers the page
        List<Uri> chosen = new ArrayList<>();
        // openFileChooser is looked up on WebChromeClient and invoked on the page's own client, so
        // that client's override runs; the callback collects whatever it is handed.
        WebChromeClient.class.getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(shadowOf(page).getWebChromeClient(), (ValueCallback<Uri>) chosen::add, "image/*", "");
        // Cancelling the picker started by that call returns no data.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // The page still gets exactly one answer, null.
        assertEquals(Collections.singletonList(null), chosen);
    }

    @Test
    public void openingAppliesTheServersChangesOnceForAReturningUser() throws Exception {
        // An earlier first-visit time marks a returning user, for whom opening applies the
        // server's changes.
        prefs.setString("PREF_INIT_PUSHHISTORY_TIME", "2025-05-01 00:00:00");
        store("52|makepowerapp", "지난 이벤트", "종료된 이벤트", "", "", "2025/05/01 10:00:00");
        store("53|makepowerapp", "감사 쿠폰", "쿠폰을 확인하세요", "", "", "2025/05/01 11:00:00");
        open();
        // After the first open one stored push is gone and a push from the server is listed first.
        assertEquals(List.of("봄 신상품 도착", "감사 쿠폰"), titles());
        open();
        // Opening again yields the same list, so the changes are not applied twice and nothing is
        // duplicated.
        assertEquals(List.of("봄 신상품 도착", "감사 쿠폰"), titles());
    }

    @Test
    public void firstVisitIsKeptInKoreasTimeWhereverTheDeviceIs() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "f0e1d2c3b4a59687");
        // The device clock runs in a zone far from Korea.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        // An empty time marks a first visit, which the screen records on opening.
        prefs.setString("PREF_INIT_PUSHHISTORY_TIME", "");
        open();
        // Only the hour is compared: the stored value must start with Seoul's current date and
        // hour in yyyy-MM-dd HH form, not with the device zone's.
        String korea = ZonedDateTime.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH"));
        assertTrue(prefs.getString("PREF_INIT_PUSHHISTORY_TIME", "").startsWith(korea));
    }

    @Test
    public void benefitIsReceivedWhenLoggedInAndAsksToLogInOtherwise() throws Exception {
        store("31|makepowerapp", "쿠폰 혜택", "알림에서 쿠폰을 받으세요", "", "", "2026/12/01 10:00:00");
        open();
        // Not logged in, tapping receive asks the user to log in.
        row(0).findViewById(R.id.btn_receive).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(AppUtils.getLocalizedString(history, R.string.doLoginForBenifitSimple_txt), text(ask.getWindow().getDecorView(), R.id.commonConfirmDialog_title));
        ask.findViewById(R.id.commonConfirmDialog_okLayout).performClick();
        // Confirming closes the history and flags the session for login.
        assertTrue(history.isFinishing());
        assertTrue(AppSession.getInstance().isLoginRequired());
        // The session is a singleton, so the flag is cleared before the next steps.
        AppSession.getInstance().setLoginRequired(false);

        // the member logs in; the shop's site keeps that login in its cookie
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_id)).setText("minji");
        ((EditText) login.findViewById(R.id.edit_pwd)).setText("shop1234");
        login.findViewById(R.id.btn_auth).performClick();
        assertTrue(waitFor(login::isFinishing));
        // The key from the login result's extra goes into the cookie for the base URL before the
        // history is reopened.
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, "login_key=" + shadowOf(login).getNextStartedActivity().getStringExtra("msecurekey"));

        open();
        // Logged in, the receive button stays visible.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.btn_receive).getVisibility());
        row(0).findViewById(R.id.btn_receive).performClick();
        // The grant is confirmed by an alert; the button then hides and the stored push is marked
        // check_yn Y.
        assertTrue(waitFor(() -> "혜택이 지급되었습니다.".equals(LaunchTest.alertText())));
        assertEquals(View.GONE, row(0).findViewById(R.id.btn_receive).getVisibility());
        PushDatabase db = new PushDatabase(app).open();
        android.database.Cursor cursor = db.queryAllPushHistory();
        cursor.moveToFirst();
        assertEquals("Y", cursor.getString(cursor.getColumnIndex("check_yn")));
        cursor.close();
        db.close();
    }

    @Test
    public void editDeletesExactlyTheSelectedRows() throws Exception {
        store("71|makepowerapp", "첫째", "1", "", "", "2026/12/01 10:00:00");
        store("72|makepowerapp", "둘째", "2", "", "", "2026/12/02 10:00:00");
        store("73|makepowerapp", "셋째", "3", "", "", "2026/12/03 10:00:00");
        open();
        // Edit mode comes first; deleting with nothing selected only shows a toast.
        history.findViewById(R.id.pushHistoryActivity_tvEdit).performClick();
        history.findViewById(R.id.pushHistoryActivity_tvDelete).performClick();
        assertEquals(AppUtils.getLocalizedString(history, R.string.pushHistoryActivity_selectDeleteTxt), ShadowToast.getTextOfLatestToast());

        // Rows are newest first, so rows 0 and 2 are the third and first push, which leaves the
        // second.
        row(0).findViewById(R.id.pushHistoryActivity_rowTvCheck).performClick();
        row(2).findViewById(R.id.pushHistoryActivity_rowTvCheck).performClick();
        history.findViewById(R.id.pushHistoryActivity_tvDelete).performClick();
        // The toast starts with the number of rows deleted, here 2.
        assertEquals("2 " + AppUtils.getLocalizedString(history, R.string.pushHistoryActivity_deleteCompleteTxxt), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("둘째"), titles());
    }

    @Test
    public void facebookSharesThePushesLink() throws Exception {
        store("12|makepowerapp", "겨울 세일", "최대 50%", "", "winter.html", "2026/12/01 10:00:00");
        open();
        row(0).findViewById(R.id.pushHistoryActivity_rowTvShareImageView).performClick();
        // The share icon opens a popup, and its Facebook entry is tapped.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.facebook_linear).performClick();

        Intent share = shadowOf(history).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The shared URL is the push's link resolved under the base URL's m/ path, URL-encoded as
        // the sharer's u parameter.
        assertEquals("https://www.facebook.com/sharer.php?u=" + URLEncoder.encode(AppConfig.BASE_URL + "m/winter.html", "UTF-8"), share.getStringExtra("url"));

        // the shared page hands a link of an app the device lacks to that app: the user is told to install it
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        WebView page = screen.findViewById(R.id.webView);
        // checkActivities(true) makes starting an intent that no activity resolves fail, as on a
        // device without the app.
        shadowOf(app).checkActivities(true);
        // The page's move to an app scheme is intercepted (true) and turned into a toast asking
        // the user to install that app.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fb://share?href=winter"));
        assertEquals(AppUtils.getLocalizedString(screen, R.string.launchAfterAppInstall_txt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSettingBannerAsksToTurnPushOn() throws Exception {
        prefs.setString("PREF_ALIM_VALUE", "N");
        open();
        // Push off (N) shows the notification setting banner.
        assertEquals(View.VISIBLE, history.findViewById(R.id.pushHistoryActivity_notiSettingLayout).getVisibility());
        history.findViewById(R.id.pushHistoryActivity_ivSetting).performClick();
        // Tapping its icon ends the screen with result code 1000 and isNotiSettingY true, leaving
        // the change to the caller.
        assertEquals(1000, shadowOf(history).getResultCode());
        assertTrue(shadowOf(history).getResultIntent().getBooleanExtra("isNotiSettingY", false));
        assertTrue(history.isFinishing());
        assertNotNull(history);
    }
}
