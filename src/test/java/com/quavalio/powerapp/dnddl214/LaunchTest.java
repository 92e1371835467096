/*
 * These tests cover the launch path. First the intro screen handles permissions, then MainActivity
 * loads settings and stops at the restriction alert, and then the ready message makes the main web
 * view load the shop or a direct link. The static helpers alertText, startBehindEndDate and
 * openShop are reused by the other test classes to reach an open shop. Tests change the static
 * AppConfig.BASE_URL and configMap, and tearDown puts them back so each test starts from the
 * shop's address with no loaded settings.
 */
package com.quavalio.powerapp.dnddl214;

import static com.quavalio.powerapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Package-visible so other tests can wait for the same alert; the text, line break included,
     * must match the dialog title exactly.
     */
    static final String RESTRICTION = "어플 서비스 이용에 제한이 있습니다.\n쇼핑몰 고객센터로 문의 주세요.";
    private static final String SHOP = "http://dnddl214.shop.example/";
    private static final String PRODUCT = "http://dnddl214.shop.example/m/product.html?id=7";

    @After
    public void tearDown() {
        AppConfig.BASE_URL = SHOP;
        AppConfig.configMap = null;
    }

    /** the text of the app's alert dialog when one is showing */
    static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown, when the latest one is closed, or when it lacks the
        // alert title view, so callers can poll it until the text appears.
        TextView title = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.commonAlertDialog_title);
        return title == null ? null : title.getText().toString();
    }

    /** MainActivity started as the launch starts it, run until its loader stops at the shop's end date */
    static MainActivity startBehindEndDate(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The settings load finishes later than setup, so this polls for the alert; failing here
        // means the load never reached the end-date check.
        assertTrue(waitFor(() -> RESTRICTION.equals(alertText())));
        return activity;
    }

    /** MainActivity behind the end-date check, handed the loader's ready message */
    static MainActivity openShop() throws Exception {
        MainActivity activity = LaunchTest.startBehindEndDate(new Intent());
        // Message 0 is sent in place of the loader's ready message; idling the main looper runs
        // the handler so the web view load happens before returning.
        activity.imageResultHandler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void grantedLaunchGoesToMainWithTheDirectLink() {
        // With both permissions already granted, the intro skips its permission prompt and moves
        // straight on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra("direct_link", PRODUCT);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();

        // Pops the intent the intro started; the direct_link extra must pass through unchanged.
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(PRODUCT, main.getStringExtra("direct_link"));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void refusedPermissionsEndTheLaunch() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.ok_txt).performClick();
        // Lets delayed main-looper work run so the permission request is made; its request code
        // 128 is the one onRequestPermissionsResult is then called with.
        shadowOf(intro.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(128, shadowOf(intro).getLastRequestedPermission().requestCode);

        intro.onRequestPermissionsResult(128, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(intro.getString(R.string.loginActivityNoAgreeUsePermissionStr), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
        // The only started activity is the permission request itself; the null that follows shows
        // MainActivity was never started after the refusal.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(intro).getNextStartedActivity().getAction());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void settingsLoadEndsAtTheRestrictionAlertWhoseOkClosesTheApp() throws Exception {
        MainActivity activity = startBehindEndDate(new Intent());
        // configMap holds the settings the load fetched, keyed by AppConfig constants.
        assertEquals("Program Shop", AppConfig.configMap.get(AppConfig.SHOP_NAME));
        assertEquals("2025-06-30", AppConfig.configMap.get(AppConfig.END_DATE));

        ShadowDialog.getLatestDialog().findViewById(R.id.commonAlertDialog_okLayout).performClick();
        assertTrue(activity.isFinishing());
        // Closing the app from the alert happens before any page load, so the main web view has no
        // loaded URL.
        assertNull(shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
    }

    @Test
    public void readyMessageOpensTheShopOrTheDirectLink() throws Exception {
        MainActivity activity = startBehindEndDate(new Intent());
        activity.imageResultHandler.sendEmptyMessage(0);
        shadowOf(activity.getMainLooper()).idle();
        // Without a direct_link extra the shop's base address is loaded.
        assertEquals(SHOP, shadowOf(MainActivity.mainWebView).getLastLoadedUrl());

        activity = startBehindEndDate(new Intent().putExtra("direct_link", PRODUCT));
        activity.imageResultHandler.sendEmptyMessage(0);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(PRODUCT, shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
    }

    @Test
    public void settingsAnswering403FallBackToTheCheckedDomain() throws Exception {
        // Starting from an old domain, the load must end on the shop's domain: it is saved as
        // PREF_NEW_DOMAIN, becomes BASE_URL, and the settings still load.
        AppConfig.BASE_URL = "http://old-dnddl214.shop.example/";
        startBehindEndDate(new Intent());
        assertEquals(SHOP, new PrefStore(RuntimeEnvironment.getApplication()).getString("PREF_NEW_DOMAIN", null));
        assertEquals(SHOP, AppConfig.BASE_URL);
        assertEquals("Program Shop", AppConfig.configMap.get(AppConfig.SHOP_NAME));
    }
}
