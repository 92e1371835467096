/*
 * Checks the delivery screen. It gets the device's orders from the test server and hands them to
 * its page as a JSON array in one insertData script. It also answers the page's JavaScript alert
 * and confirm with the app's own dialogs. Each test builds the screen anew and calls
 * onPageFinished by hand, since the shadow WebView runs no page, then waits on the main looper for
 * the script. The ANDROID_ID decides which orders come back.
 */
package com.quavalio.powerapp.dnddl214;

import static com.quavalio.powerapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quavalio.powerapp.TestSupport;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.LoadingDialog;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects, in order, the result each JsResult reports back to its receiver.
     */
    private final List<Boolean> answers = new ArrayList<>();
    private WebView page;

    @After
    public void tearDown() {
        // Both dialogs AppUtils shows are dismissed after each test so that none is left for the
        // next.
        AppUtils.dismissAlertDialog();
        AppUtils.dismissConfirmDialog();
    }

    /** the orders the screen hands its page once the page has loaded */
    private JSONArray ordersHandedToThePage() throws Exception {
        DeliveryActivity screen = Robolectric.buildActivity(DeliveryActivity.class).setup().get();
        page = screen.findViewById(R.id.mWebView);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // The orders arrive from background work, so this waits until a script has been evaluated
        // and no LoadingDialog is still showing.
        assertTrue(waitFor(() -> shadowOf(page).getLastEvaluatedJavascript() != null
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing())));
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("javascript:insertData("));
        // The array is the text between javascript:insertData( and the closing parenthesis, the
        // script's last character.
        return new JSONArray(script.substring("javascript:insertData(".length(), script.length() - 1));
    }

    @Test
    public void ordersOfTheLastMonthsAreHandedToThePage() throws Exception {
        String device = TestSupport.deviceId(app);
        JSONArray orders = ordersHandedToThePage();
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://"));
        assertEquals(2, orders.length());
        assertEquals("A1001", orders.getJSONObject(0).getString("order_no"));
        assertEquals("배송중", orders.getJSONObject(0).getString("status"));
        assertEquals("A0977", orders.getJSONObject(1).getString("order_no"));

        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        Calendar from = Calendar.getInstance();
        String today = day.format(from.getTime());
        // The test server records the range from two months back to today as two yyyyMMdd dates
        // joined by ~. Calendar.add turns a day missing from the earlier month into that month's
        // last day.
        from.add(Calendar.MONTH, -2);
        assertEquals(day.format(from.getTime()) + "~" + today, TestSupport.serverState("delivery_range." + device));
    }

    @Test
    public void noOrdersHandThePageAnEmptyList() throws Exception {
        // An ANDROID_ID with no orders on the test server must still produce a script, carrying an
        // empty array.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
        assertEquals(0, ordersHandedToThePage().length());
    }

    @Test
    public void pageDialogsAnswerThePage() throws Exception {
        TestSupport.deviceId(app);
        ordersHandedToThePage();
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();

        chrome.onJsAlert(page, "", "조회 기간은 3개월입니다.", new JsResult(result -> answers.add(result.getResult())));
        assertEquals("조회 기간은 3개월입니다.", LaunchTest.alertText());
        ShadowDialog.getLatestDialog().findViewById(R.id.commonAlertDialog_okLayout).performClick();

        chrome.onJsConfirm(page, "", "배송 문의를 남길까요?", new JsResult(result -> answers.add(result.getResult())));
        ShadowDialog.getLatestDialog().findViewById(R.id.commonConfirmDialog_okLayout).performClick();
        JsResult refused = new JsResult(result -> answers.add(result.getResult()));
        chrome.onJsConfirm(page, "", "배송 문의를 남길까요?", refused);
        ShadowDialog.getLatestDialog().findViewById(R.id.commonConfirmDialog_cancelLayout).performClick();
        // Cancel on the confirm dialog cancels the result, seen through the shadow's wasCancelled.
        // The answers list holds only the two true results from the alert and the first confirm.
        assertTrue(shadowOf(refused).wasCancelled());
        assertEquals(List.of(true, true), answers);
    }
}
