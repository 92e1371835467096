/*
 * Handles window events for the first child WebView that MainChromeClient opens over the main
 * page. When that page asks for a new window, this client builds a second child WebView, attaches
 * the second-window clients to it, stacks it in the same container and hands it back through the
 * transport message. When the page closes itself, it removes and destroys the first child and
 * shows the main WebView again. Alerts, confirms and file picks go to dialogs and activity results
 * on the shared MainActivity, whose fields these clients read and write.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.ChildWebView;

/*
*   첫 번째 Child WebView의 ChromeClient. target="_blank"의 경우 두 번째 Child WebView를 띄운다.
* */
class FirstWindowChromeClient extends MainActivity.ChromeClient {
    /**
     * Every MainActivity field used here is reached through this client rather than through a
     * stored activity reference.
     */
    final MainChromeClient parentClient;

    FirstWindowChromeClient(MainChromeClient client, Activity activity) {
        // ChromeClient is an inner class of MainActivity, so this qualified superclass constructor
        // call has to name the enclosing instance.
        client.mainActivity.super(activity);
        parentClient = client;
    }

    @Override
    public void onCloseWindow(WebView window) {
        AppUtils.log(AppUtils.LogLevel.ERROR, "++ onCloseWindow ++");
        super.onCloseWindow(window);

        // The animated image comes back only when the menu setting is exactly "Y" and the image
        // exists; a null setting skips the check without throwing.
        if (parentClient.mainActivity.menuSettingJson != null && parentClient.mainActivity.menuSettingJson.equals("Y") && parentClient.mainActivity.animatedImage != null) {
            parentClient.mainActivity.animatedImage.setVisibility(View.VISIBLE);
        }

        // 드로어 잠금 해제
        parentClient.mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // MainChromeClient.onCreateWindow hid the main WebView and locked the drawer when this
        // child opened, so both are restored here.
        MainActivity.mainWebView.setVisibility(View.VISIBLE);

        FrameLayout fl_activity_child_container = (FrameLayout) parentClient.mainActivity.findViewById(R.id.fl_activity_child_container2);
        // The view leaves the container before destroy() below, because a WebView should be
        // detached before it is destroyed.
        fl_activity_child_container.removeView(parentClient.mainActivity.mChildWebView1);
        parentClient.mainActivity.primaryWebActive = false;

        parentClient.mainActivity.mChildWebView1.destroy();

        AppUtils.log(AppUtils.LogLevel.ERROR, "-- onCloseWindow --");
    }

    /**
     * WebView calls this for target="_blank" or window.open in the first child, which has multiple
     * windows enabled. Returning true tells WebView that a window was supplied.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        AppUtils.log(AppUtils.LogLevel.ERROR, "++ onCreateWindow2 ++");
        AppUtils.log(AppUtils.LogLevel.ERROR, "onCreateView2 Url : " + view.getUrl());

        // The loading animation is stopped and hidden so that it cannot show over the second
        // child.
        if (parentClient.mainActivity.animatedImage != null) {
            parentClient.mainActivity.animatedImage.clearAnimation();

            Animation animation = parentClient.mainActivity.animatedImage.getAnimation();
            if (animation != null) {
                animation.cancel();
            }
            parentClient.mainActivity.animatedImage.setVisibility(View.GONE);
        }

        parentClient.mainActivity.secondaryWebActive = true;
        parentClient.mainActivity.mChildWebView2 = new ChildWebView(parentClient.mainActivity);
        parentClient.mainActivity.mChildWebView2.getSettings().setAllowFileAccess(true);
        parentClient.mainActivity.mChildWebView2.getSettings().setDatabaseEnabled(true);
        parentClient.mainActivity.mChildWebView2.getSettings().setJavaScriptEnabled(true);
        parentClient.mainActivity.mChildWebView2.getSettings().setDomStorageEnabled(true);
        parentClient.mainActivity.mChildWebView2.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With multiple windows off, links and window.open in the second child load in place, and
        // no third window is requested.
        parentClient.mainActivity.mChildWebView2.getSettings().setSupportMultipleWindows(false);
        parentClient.mainActivity.mChildWebView2.getSettings().setAppCacheEnabled(true);
        parentClient.mainActivity.mChildWebView2.getSettings().setLoadWithOverviewMode(true);
        parentClient.mainActivity.mChildWebView2.getSettings().setUseWideViewPort(true);
        parentClient.mainActivity.mChildWebView2.getSettings().setBuiltInZoomControls(true);
        parentClient.mainActivity.mChildWebView2.getSettings().setDisplayZoomControls(false);
        parentClient.mainActivity.mChildWebView2.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        parentClient.mainActivity.mChildWebView2.getSettings().setAllowFileAccess(true);
        parentClient.mainActivity.mChildWebView2.getSettings().setAllowFileAccessFromFileURLs(false);
        parentClient.mainActivity.mChildWebView2.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // This call comes after the explicit settings above, so any setting it also changes ends
        // with its value.
        MainActivity.initWebView(parentClient.mainActivity, parentClient.mainActivity.mChildWebView2);

        parentClient.mainActivity.mChildWebView2.setDownloadListener(new SecondWindowDownloadListener(this));

        // A text zoom of 100 keeps page text at its authored size whatever the system font scale
        // is.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            parentClient.mainActivity.mChildWebView2.getSettings().setTextZoom(100);
        }

        // Third-party cookies and mixed-content mode are per-WebView settings that exist from API
        // 21. Blocking mixed content stops an HTTPS page from loading HTTP subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.log(AppUtils.LogLevel.ERROR, "++ mChildWebView2 onCloseWindow ++");

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(parentClient.mainActivity.mChildWebView2, true);
            parentClient.mainActivity.mChildWebView2.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // This is the same "Android" bridge name the other WebViews use, so scripts reach
        // window.Android in the same way.
        parentClient.mainActivity.mChildWebView2.addJavascriptInterface(parentClient.mainActivity.new AndroidBridge(), "Android");

        parentClient.mainActivity.mChildWebView2.setWebChromeClient(new SecondWindowChromeClient(this, parentClient.mainActivity));
        parentClient.mainActivity.mChildWebView2.setWebViewClient(new SecondWindowViewClient(this));

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

        // The first child stays in the container underneath, because a FrameLayout draws later
        // children on top.
        MainActivity.mainWebView.setVisibility(View.GONE);

        FrameLayout fl_activity_child_container = (FrameLayout) parentClient.mainActivity.findViewById(R.id.fl_activity_child_container2);
        fl_activity_child_container.addView(parentClient.mainActivity.mChildWebView2);
        // The view must be set on the transport before sendToTarget; the message then makes
        // WebView load the requested page into it.
        transport.setWebView(parentClient.mainActivity.mChildWebView2);
        resultMsg.sendToTarget();
        AppUtils.log(AppUtils.LogLevel.ERROR, "-- onCreateWindow2 --");
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // A one-character message is confirmed at once with no dialog. For example, alert("1")
        // never shows.
        if (message.length() == 1) {	// 1byte alert는 화면에 보여줄 필요가 없음
            result.confirm();
            return true;
        }
        // The page script stays blocked until showAlertDialog confirms or cancels this result.
        MainActivity.alertMessage = message;
        MainActivity.alertResult = result;
        parentClient.mainActivity.showAlertDialog();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Every message, even a one-character one, goes to the dialog; the push toggle in
        // MainChromeClient.onJsConfirm does not happen in this window.
        parentClient.mainActivity.callbackName = message;
        parentClient.mainActivity.pendingJsResult = result;
        parentClient.mainActivity.showConfirmDialog();
        return true;
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        AppUtils.log(AppUtils.LogLevel.ERROR, "++onShowFileChooser++");
        // The callback waits on the activity until onActivityResult receives request code 10004.
        // Returning true tells WebView the chooser is handled.
        parentClient.mainActivity.mFilePathCallback = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        parentClient.mainActivity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10004);

        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        parentClient.mainActivity.mFileCallback = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        parentClient.mainActivity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10001);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        openFileChooser(uploadMsg, "");
    }
}
