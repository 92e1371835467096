/*
 * These tests cover MainActivity's web views: JavaScript alerts and confirms shown as app dialogs,
 * child windows opened from the page, links that launch apps, the file chooser, downloads, the
 * offline error screen and the back-press prompt. Each test opens the shop through LaunchTest,
 * then calls the WebChromeClient, WebViewClient or DownloadListener the app attached to a view,
 * read back from the view's shadow, as the web engine would. openWindow imitates a page opening a
 * window: the opener's chrome client gets a transport message and fills it with a new WebView, the
 * first window from the main page and a second from the first. Results from started screens are
 * delivered back with receiveResult.
 */
package com.quavalio.powerapp.dnddl214;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainWebViewTest {

    /**
     * Collects the value each confirmed JsResult carries; a cancelled result is checked through
     * wasCancelled instead, as it adds nothing here.
     */
    private final List<Boolean> answers = new ArrayList<>();
    private MainActivity activity;

    @After
    public void tearDown() {
        // Clears the settings loaded by openShop so later tests start without them.
        AppConfig.configMap = null;
    }

    private MainActivity openShop() throws Exception {
        return activity = LaunchTest.openShop();
    }

    private JsResult jsResult() {
        return new JsResult(result -> answers.add(result.getResult()));
    }

    private WebChromeClient chrome(WebView view) {
        return shadowOf(view).getWebChromeClient();
    }

    /** the page opens a window: the main page's chrome client makes the first child window */
    private WebView openWindow() {
        return openWindow(MainActivity.mainWebView);
    }

    /** a window opened by the given page: from the first child window, the second */
    private WebView openWindow(WebView opener) {
        // The transport belongs to the opener and travels to onCreateWindow inside the message;
        // the client puts the new window into it.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        chrome(opener).onCreateWindow(opener, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        // Runs the posted message so the transport holds the new window before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return transport.getWebView();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pageAlertAndConfirmUseTheAppsDialogs() throws Exception {
        openShop();
        WebChromeClient chrome = chrome(MainActivity.mainWebView);

        // The page's alert text becomes the app alert's title, and its OK answers the JsResult.
        chrome.onJsAlert(MainActivity.mainWebView, AppConfig.BASE_URL, "품절된 상품입니다.", jsResult());
        assertEquals("품절된 상품입니다.", LaunchTest.alertText());
        ShadowDialog.getLatestDialog().findViewById(R.id.commonAlertDialog_okLayout).performClick();

        chrome.onJsConfirm(MainActivity.mainWebView, AppConfig.BASE_URL, "장바구니에 담을까요?", jsResult());
        ShadowDialog.getLatestDialog().findViewById(R.id.commonConfirmDialog_okLayout).performClick();
        JsResult refused = jsResult();
        chrome.onJsConfirm(MainActivity.mainWebView, AppConfig.BASE_URL, "장바구니에 담을까요?", refused);
        // Cancel on the confirm dialog cancels the result rather than confirming it.
        ShadowDialog.getLatestDialog().findViewById(R.id.commonConfirmDialog_cancelLayout).performClick();
        assertTrue(shadowOf(refused).wasCancelled());
        // Alert OK and confirm OK each confirmed once; the cancelled confirm added nothing.
        assertEquals(List.of(true, true), answers);

        int dialogs = ShadowDialog.getShownDialogs().size();
        // The messages "N" and "Y" are taken as push settings: they are stored and confirmed with
        // no dialog, so the dialog count stays the same.
        chrome.onJsConfirm(MainActivity.mainWebView, AppConfig.BASE_URL, "N", jsResult());
        assertEquals("N", new PrefStore(activity).getString("PREF_ALIM_VALUE", null));
        chrome.onJsConfirm(MainActivity.mainWebView, AppConfig.BASE_URL, "Y", jsResult());
        assertEquals("Y", new PrefStore(activity).getString("PREF_ALIM_VALUE", null));
        assertEquals(List.of(true, true, true, true), answers);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void newWindowCoversThePageUntilItCloses() throws Exception {
        openShop();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        WebView child = openWindow();
        // The first window opened from the main page is kept as mChildWebView1.
        assertEquals(activity.mChildWebView1, child);
        for (WebView window : new WebView[]{child, openWindow(child)}) {
            // Both levels of child window must refuse file-URL access and mixed content.
            assertFalse(window.getSettings().getAllowFileAccessFromFileURLs());
            assertFalse(window.getSettings().getAllowUniversalAccessFromFileURLs());
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, window.getSettings().getMixedContentMode());
        }
        // Closing the second window leaves the first in the child container, with the main page
        // still hidden and the drawer locked.
        chrome(activity.mChildWebView2).onCloseWindow(activity.mChildWebView2);
        assertEquals(child, ((android.view.ViewGroup) activity.findViewById(R.id.fl_activity_child_container2)).getChildAt(0));
        assertEquals(View.GONE, MainActivity.mainWebView.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

        // the page's script calls window.Android.closeWindow()
        ((MainActivity.AndroidBridge) shadowOf(child).getJavascriptInterface("Android")).closeWindow();
        // The bridge call's work runs on the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.fl_activity_child_container2)).getChildCount());
        assertEquals(View.VISIBLE, MainActivity.mainWebView.getVisibility());
        // With no child window left, the main page shows again and the drawer unlocks.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));

        child = openWindow();
        // Closing the only window through the chrome client also restores the main page, and
        // closeChildWindow then has nothing to close and returns false.
        chrome(child).onCloseWindow(child);
        assertEquals(View.VISIBLE, MainActivity.mainWebView.getVisibility());
        assertFalse(activity.closeChildWindow());
    }

    @Test
    public void appLinksInAWindowOpenTheirApps() throws Exception {
        openShop();
        WebView child = openWindow();
        WebViewClient client = shadowOf(child).getWebViewClient();

        client.onPageStarted(child, "tel:0212345678", null);
        // tel and market links are started as view intents instead of loading in the window.
        assertEquals(Uri.parse("tel:0212345678"), nextStarted().getData());
        client.onPageStarted(child, "market://details?id=com.example.pay", null);
        assertEquals(Uri.parse("market://details?id=com.example.pay"), nextStarted().getData());

        String payApp = "intent://pay?order=7#Intent;scheme=examplepay;package=com.example.pay;end";
        // An intent: link is parsed into the target app's scheme and marked browsable before being
        // started.
        client.onPageStarted(child, payApp, null);
        Intent started = nextStarted();
        assertEquals("examplepay", started.getScheme());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // links to apps the device lacks, in either window, ask for the app instead
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (WebView window : new WebView[]{child, openWindow(child)}) {
            for (String link : new String[]{"https://m.youtube.com/watch?v=sale", "market://details?id=com.example.pay"}) {
                shadowOf(window).getWebViewClient().onPageStarted(window, link, null);
                // Each unhandled link, in either window, shows the install toast; the link is the
                // failure message, and reset clears the toast before the next check.
                assertEquals(link, AppUtils.getLocalizedString(activity, R.string.launchAfterAppInstall_txt), ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        }

        // with no app for it, the store page of its package
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // Registers a store activity for market links only, so the pay app itself still cannot be
        // resolved.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, market);
        client.onPageStarted(child, payApp, null);
        // The intent: link then falls back to the store page for the package it names.
        assertEquals(Uri.parse("market://details?id=com.example.pay"), nextStarted().getData());
    }

    @Test
    public void fileChooserIsAnsweredWithTheChosenFileOrNothing() throws Exception {
        openShop();
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        WebChromeClient chrome = chrome(MainActivity.mainWebView);

        // Each chooser call starts a picker activity whose result is passed to the callback.
        chrome.onShowFileChooser(MainActivity.mainWebView, callback, null);
        Intent chooser = nextStarted();
        Uri photo = Uri.parse("content://media/external/images/media/31");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        chrome.onShowFileChooser(MainActivity.mainWebView, callback, null);
        // A cancelled pick still answers the callback, with null.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);

        assertEquals(2, chosen.size());
        assertArrayEquals(new Uri[]{photo}, chosen.get(0));
        assertNull(chosen.get(1));
    }

    @Test
    public void downloadTakesTheNameTheServerGives() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openShop();
        WebView child = openWindow();

        // The request must take the file name the server gives for this address rather than a name
        // from its path.
        shadowOf(child).getDownloadListener().onDownloadStart("http://dnddl214.shop.example/m/download.html?no=12",
                "Mozilla/5.0", null, "application/pdf", 8);

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("catalog_12.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getTitle().toString());
        assertEquals(activity.getString(R.string.downloading_txt), ShadowToast.getTextOfLatestToast());

        // a server slow to give the name: either window waits a few seconds, then names the file from its address
        CountDownLatch testOver = new CountDownLatch(1);
        // Port 0 lets the system pick a free local port.
        ServerSocket slow = new ServerSocket(0);
        new Thread(() -> {
            while (!slow.isClosed()) {
                // Calls are handled one at a time and each waits on the latch before answering, so
                // no reply arrives while the loop below runs.
                try (Socket call = slow.accept()) {
                    testOver.await(20, TimeUnit.SECONDS);
                    call.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Disposition: attachment; filename=\"late.pdf\"\r\n\r\n".getBytes());
                } catch (Exception e) {
                    // accept fails once the socket is closed at the end, which ends the thread.
                    return;
                }
            }
        }).start();
        WebView[] windows = {child, openWindow(child)};
        for (int i = 0; i < windows.length; i++) {
            long start = System.currentTimeMillis();
            // i is 0 for the first window and 1 for the second, so the addresses end in
            // catalog_0.pdf and catalog_1.pdf.
            shadowOf(windows[i]).getDownloadListener().onDownloadStart("http://localhost:" + slow.getLocalPort() + "/m/catalog_" + i + ".pdf",
                    "Mozilla/5.0", null, "application/pdf", 8);
            // The listener must stop waiting for the server's name within five seconds.
            assertTrue(System.currentTimeMillis() - start < 5000);
            // Request 0 is the earlier download, so window i's request sits at i + 1; its title is
            // the last path segment of its address.
            assertEquals("catalog_" + i + ".pdf", shadowOf(shadowOf(downloads).getRequest(i + 1)).getTitle().toString());
        }
        // Releases the server thread and closes the socket so the thread ends with the test.
        testOver.countDown();
        slow.close();
    }

    @Test
    public void offlineWindowShowsTheErrorScreenAndRetryLoadsThePage() throws Exception {
        openShop();
        WebView child = openWindow();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both networks report available but not connected, so the device looks offline.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, false));

        String page = "http://dnddl214.shop.example/m/event.html";
        // Starting a page while offline opens the error screen instead.
        shadowOf(child).getWebViewClient().onPageStarted(child, page, null);
        Intent error = nextStarted();
        assertEquals(NetworkErrorActivity.class.getName(), error.getComponent().getClassName());

        NetworkErrorActivity screen = Robolectric.buildActivity(NetworkErrorActivity.class, error).setup().get();
        screen.findViewById(R.id.activityNetworkError_btnRetry).performClick();
        assertTrue(screen.isFinishing());
        // The retry closes the error screen, and its result, here cancelled, makes the window
        // reload the page that failed.
        shadowOf(activity).receiveResult(error, Activity.RESULT_CANCELED, null);
        assertEquals(page, shadowOf(child).getLastLoadedUrl());
    }

    @Test
    public void backOnTheFirstPageAsksBeforeLeaving() throws Exception {
        openShop();
        // Back on the first page starts a prompt screen instead of leaving.
        activity.onBackPressed();
        Intent ask = nextStarted();
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, ask).setup().get();
        WebView notice = popup.findViewById(R.id.webview2);
        // The prompt's own web view uses the same app alert, and answering it leaves the prompt
        // open.
        chrome(notice).onJsAlert(notice, "", "오늘의 특가를 확인하세요.", jsResult());
        ShadowDialog.getLatestDialog().findViewById(R.id.commonAlertDialog_okLayout).performClick();
        assertEquals(List.of(true), answers);
        assertFalse(popup.isFinishing());
        popup.findViewById(R.id.btn_no).performClick();
        // The prompt's result code and intent are handed back to the main screen; "no" keeps it
        // open.
        shadowOf(activity).receiveResult(ask, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ask = nextStarted();
        popup = Robolectric.buildActivity(PopupActivity.class, ask).setup().get();
        popup.findViewById(R.id.btn_ok).performClick();
        shadowOf(activity).receiveResult(ask, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // OK on the prompt closes MainActivity.
        assertTrue(activity.isFinishing());
    }
}
