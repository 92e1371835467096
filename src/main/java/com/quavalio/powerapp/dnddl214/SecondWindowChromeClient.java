/*
 * WebChromeClient for the second child panel, reaching all shared state through
 * owner.parentClient.mainActivity. Closing the window shows mChildWebView1 again, then removes and
 * destroys mChildWebView2. JavaScript alerts and confirms are parked in activity fields for the
 * activity's own dialogs to answer. File choosers store the WebView's callback and open an image
 * picker, whose result has to be delivered back under the matching request code.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.quavalio.powerapp.http.util.AppUtils;

/*
*   두 번째 Child WebView의 ChromeClient.
* */
class SecondWindowChromeClient extends MainActivity.ChromeClient {

    /**
     * Parent chrome client; its parentClient field leads to the activity.
     */
    final FirstWindowChromeClient owner;

    SecondWindowChromeClient(FirstWindowChromeClient owner, Activity activity) {
        // ChromeClient is an inner class of MainActivity, so its constructor must be
        // qualified with the enclosing activity instance.
        owner.parentClient.mainActivity.super(activity);
        this.owner = owner;
    }

    @Override
    public void onCloseWindow(WebView window) { // 자식 웹뷰 닫을 때
        AppUtils.log(AppUtils.LogLevel.ERROR, "++ onCloseWindow2 ++");
        super.onCloseWindow(window);

        // The first panel is made visible before the second is torn down. The second view is taken
        // out of its container before destroy() is called on it.
        owner.parentClient.mainActivity.mChildWebView1.setVisibility(View.VISIBLE);
        FrameLayout fl_activity_child_container2 = (FrameLayout) owner.parentClient.mainActivity.findViewById(R.id.fl_activity_child_container2);
        fl_activity_child_container2.removeView(owner.parentClient.mainActivity.mChildWebView2);
        owner.parentClient.mainActivity.mChildWebView2.destroy();
        // This is cleared last, after mChildWebView2 is destroyed. Code reading the flag never sees
        // it true for a panel already gone.
        owner.parentClient.mainActivity.secondaryWebActive = false;

        AppUtils.log(AppUtils.LogLevel.ERROR, "-- onCloseWindow2 --");
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

        // A one-character alert message is confirmed at once, with no dialog.
        if (message.length() == 1) {
            result.confirm();
            return true;
        }

        // Message and result go into static MainActivity fields, so one pending alert is held at a
        // time. Returning true keeps the WebView from showing its own dialog, and the page waits
        // until the activity's dialog confirms the stored JsResult.
        MainActivity.alertMessage = message;
        MainActivity.alertResult = result;
        owner.parentClient.mainActivity.showAlertDialog();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // The confirm text is stored as callbackName and the JsResult as pendingJsResult, and
        // showConfirmDialog works from those two fields.
        owner.parentClient.mainActivity.callbackName = message;
        owner.parentClient.mainActivity.pendingJsResult = result;
        owner.parentClient.mainActivity.showConfirmDialog();

        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        AppUtils.log(AppUtils.LogLevel.ERROR, "++onShowFileChooser++");
        owner.parentClient.mainActivity.mFilePathCallback = filePathCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        owner.parentClient.mainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 10004);
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "");
    }

    /**
     * The one- and three-argument overloads both end here with an empty accept type, which this
     * method does not use. The single-Uri callback goes to mFileCallback and the picker uses
     * request code 10001.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        owner.parentClient.mainActivity.mFileCallback = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        owner.parentClient.mainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 10001);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        openFileChooser(uploadMsg, "");
    }
}
