/*
 * Acts as the chrome client of the main WebView. Its main task is onCreateWindow: when the page
 * opens a window, it locks the drawer, builds the first child WebView with its own clients, hides
 * the main view and returns the child through the transport message. It also sends alerts and
 * confirms to MainActivity dialogs and turns push on or off from one-character confirms. It passes
 * page progress to the shared bar and starts image pickers whose results come back through the
 * activity.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quavalio.powerapp.http.util.AppSession;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.ChildWebView;

/*
*   WebView 내에서 target="_blank"의 경우 새 Child WebView를 띄운다.
* */
class MainChromeClient extends MainActivity.ChromeClient {
    /**
     * The first-window clients reach the activity and its shared fields through this field.
     */
    final MainActivity mainActivity;

    MainChromeClient(MainActivity activity, Activity hostActivity) {
        // The superclass constructor call is qualified because ChromeClient is an inner class of
        // MainActivity, with activity as its enclosing instance.
        activity.super(hostActivity);
        mainActivity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (message.length() == 1) {	// 1byte alert는 화면에 보여줄 필요가 없음
            result.confirm();
            return true;
        }
        MainActivity.alertMessage = message;
        MainActivity.alertResult = result;
        mainActivity.showAlertDialog();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // A one-character confirm toggles push: "N" turns it off and any other character, such as
        // "Y", turns it on. The result is confirmed at once, so no dialog appears.
        if (message.length() == 1) {	// 1byte confirm이 호출되면 push를 켜고 끄기 위한 메시지이므로 화면에 보여줄 필요가 없음
            if (message.equals("N")) {
                AppUtils.log(AppUtils.LogLevel.ERROR, message);
                AppSession.getInstance().setPushEnabled(false);
            }
            else {
                AppSession.getInstance().setPushEnabled(true);
                AppUtils.log(AppUtils.LogLevel.ERROR, message);
            }
            result.confirm();
            return true;
        }
        // The page script stays blocked until the confirm dialog answers pendingJsResult.
        mainActivity.callbackName = message;
        mainActivity.pendingJsResult = result;
        mainActivity.showConfirmDialog();
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        AppUtils.log(AppUtils.LogLevel.ERROR, "++ onCreateWindow ++");
        AppUtils.log(AppUtils.LogLevel.ERROR, "onCreateView Url : " + view.getUrl());

        mainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);    // 차일드 웹뷰 사용 시 드로어 모드를 변경하지 못하도록 락 모드 변경
        // FirstWindowChromeClient.onCloseWindow clears this flag and unlocks the drawer again.
        mainActivity.primaryWebActive = true;
        mainActivity.mChildWebView1 = new ChildWebView(mainActivity);
        mainActivity.mChildWebView1.getSettings().setAllowFileAccess(true);
        mainActivity.mChildWebView1.getSettings().setDatabaseEnabled(true);
        mainActivity.mChildWebView1.getSettings().setJavaScriptEnabled(true);
        mainActivity.mChildWebView1.getSettings().setDomStorageEnabled(true);
        mainActivity.mChildWebView1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Multiple windows stay on here so that window requests from the first child reach
        // FirstWindowChromeClient.onCreateWindow.
        mainActivity.mChildWebView1.getSettings().setSupportMultipleWindows(true);
        mainActivity.mChildWebView1.getSettings().setAppCacheEnabled(true);
        mainActivity.mChildWebView1.getSettings().setUseWideViewPort(true);
        mainActivity.mChildWebView1.getSettings().setLoadWithOverviewMode(true);
        mainActivity.mChildWebView1.getSettings().setBuiltInZoomControls(true);
        mainActivity.mChildWebView1.getSettings().setDisplayZoomControls(false);
        mainActivity.mChildWebView1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mainActivity.mChildWebView1.getSettings().setAllowFileAccess(true);
        mainActivity.mChildWebView1.getSettings().setAllowFileAccessFromFileURLs(false);
        mainActivity.mChildWebView1.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // This call comes after the explicit settings, so any setting it also changes ends with
        // its value.
        MainActivity.initWebView(mainActivity, mainActivity.mChildWebView1);

        mainActivity.mChildWebView1.setDownloadListener(new FirstWindowDownloadListener(this));

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mainActivity.mChildWebView1.getSettings().setTextZoom(100);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.log(AppUtils.LogLevel.ERROR, "++ mChildWebView onCloseWindow ++");

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(mainActivity.mChildWebView1, true);
            mainActivity.mChildWebView1.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mainActivity.mChildWebView1.addJavascriptInterface(mainActivity.new AndroidBridge(), "Android");

        // These clients keep this object to reach the activity and to build the second child's
        // clients.
        mainActivity.mChildWebView1.setWebChromeClient(new FirstWindowChromeClient(this, mainActivity));
        mainActivity.mChildWebView1.setWebViewClient(new FirstWindowViewClient(this));

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

        // The main view is hidden, not removed, so its page survives until the child closes and
        // shows it again.
        MainActivity.mainWebView.setVisibility(View.GONE);

        FrameLayout fl_activity_child_container = (FrameLayout) mainActivity.findViewById(R.id.fl_activity_child_container2);
        fl_activity_child_container.addView(mainActivity.mChildWebView1);
        // The child must be set on the transport before sendToTarget makes WebView load into it.
        transport.setWebView(mainActivity.mChildWebView1);
        resultMsg.sendToTarget();
        AppUtils.log(AppUtils.LogLevel.ERROR, "-- onCreateWindow --");
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // This only logs. The first child is closed by FirstWindowChromeClient, which is that
        // view's chrome client.
        AppUtils.log(AppUtils.LogLevel.ERROR, "-- onCloseWindow --");
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // newProgress runs from 0 to 100 and is passed straight to the bar; a null bar is skipped.
        if (mainActivity.progressBar != null) {
            mainActivity.progressBar.setProgress(newProgress);
        }
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        AppUtils.log(AppUtils.LogLevel.ERROR, "++onShowFileChooser++");
        // The result comes back to onActivityResult under request code 10004, and returning true
        // marks the chooser as handled.
        mainActivity.mFilePathCallback = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        mainActivity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10004);

        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mainActivity.mFileCallback = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        mainActivity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10001);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        openFileChooser(uploadMsg, "");
    }
}
