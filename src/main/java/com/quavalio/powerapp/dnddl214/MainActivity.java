/*
 * Shows the shop in a WebView once IntroLoader has fetched the shop settings. onCreate sets up the
 * main WebView, the drawer menu and two handlers, then starts IntroLoader, whose result message on
 * ImageResultHandler either calls openShop or shows the mobile-web alert. openShop loads the
 * direct link or the base URL and then the start dialogs. Static fields (mainWebView, appContext,
 * the alert state) can be read from other classes, and appContext stays null until openShop runs.
 * Screens started for a result report back through onActivityResult, keyed by request code, while
 * the page's file chooser callbacks wait in fields until their result arrives.
 */
package com.quavalio.powerapp.dnddl214;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import com.quavalio.powerapp.dnddl214.powerfolder.BookMarkActivity;
import com.quavalio.powerapp.dnddl214.powerfolder.BookmarkDialog;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppSession;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.ChildWebView;
import com.quavalio.powerapp.http.util.IntroLoader;
import com.quavalio.powerapp.http.util.PopupDialog;
import com.quavalio.powerapp.http.util.PrefStore;
import com.quavalio.powerapp.http.util.PushAgreeDialog;
import com.quavalio.powerapp.http.util.TokenUpdateTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 메인 화면. 쇼핑몰 설정을 받아 온 뒤 쇼핑몰 페이지를 웹뷰에 띄운다.
 */
public class MainActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, which also
     * handles the literal codes 10001 and 10004 for the two file chooser callbacks.
     */
    static final int REQUEST_NETWORK_ERROR = 10002;
    static final int REQUEST_EXIT = 10003;
    static final int REQUEST_PUSH_HISTORY = 10005;

    /**
     * Public and static so other classes can reach the page; each onCreate replaces it with that
     * activity's view.
     */
    public static WebView mainWebView;
    /**
     * Assigned only in openShop, so null means no MainActivity in this process has opened the shop
     * yet; NotificationReceiver uses this to choose between the push list and a fresh start.
     */
    public static Context appContext;
    public static long introStartTime;

    /** 페이지의 alert 와 그 결과 */
    static boolean alertShowing;
    static String alertMessage;
    /**
     * Must be set before showAlertDialog runs, because its OK button calls confirm on it.
     */
    static JsResult alertResult;

    public enum AlertState {
        DEFAULT,
        ALIM_ON_ALERTPOPUP_OPEN
    }

    /**
     * Starts at DEFAULT and changes only through setAlertState.
     */
    private static AlertState alertState = AlertState.DEFAULT;

    public static AlertState getAlertState() {
        return alertState;
    }

    public static void setAlertState(AlertState state) {
        alertState = state;
    }

    DrawerLayout drawerLayout;
    ProgressBar progressBar;
    View animatedImage;
    String menuSettingJson;
    ImageView introImage;

    /** 페이지가 연 새 창과 그 창이 연 새 창 */
    ChildWebView mChildWebView1;
    ChildWebView mChildWebView2;
    /**
     * closeChildWindow checks secondaryWebActive before primaryWebActive, so the window opened
     * last is closed first.
     */
    boolean primaryWebActive;
    boolean secondaryWebActive;
    boolean ignoreNextUrl;
    ValueCallback<String> loginStateCallback;

    /** 파일 선택 결과를 기다리는 페이지 */
    ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Single-Uri chooser callback, answered under request code 10001; mFilePathCallback is
     * answered under 10004.
     */
    ValueCallback<Uri> mFileCallback;

    /** 페이지의 confirm 과 그 결과 */
    String callbackName;
    JsResult pendingJsResult;

    /** 네트워크가 없어 열지 못한 페이지 */
    String mPendingUrl;
    /**
     * Set by openNetworkError so that the REQUEST_NETWORK_ERROR result reloads mPendingUrl in the
     * same view that failed.
     */
    private WebView errorWebView;

    ImageResultHandler imageResultHandler;
    MainHandler mainHandler;

    /** 언어 선택 창과 그 안에서 고른 언어 */
    private Dialog languageDialog;
    /**
     * Pending choice while the dialog is open; it is written to PREF_SAVED_LOCALE only when apply
     * is pressed.
     */
    private String chosenLanguage;

    /**
     * 푸시 선택(알림 동의 창, 페이지의 confirm)의 결과
     */
    public static class MainHandler extends Handler {
        private final MainActivity activity;

        MainHandler(MainActivity activity) {
            // Bound to the main looper so handleMessage runs on the UI thread and can start
            // activities no matter which thread sent the message.
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // AppSession.setPushEnabled stores PREF_ALIM_VALUE before it sends message 0, so the
            // task reads the new value; "N" is the fallback when nothing is stored.
            if (msg.what == 0) {    // 푸시를 켜거나 껐음: 서버에 알린다
                new TokenUpdateTask(activity, new PrefStore(activity).getString("PREF_ALIM_VALUE", "N")).execute();
            } else if (msg.what == 1000) {  // 기기의 앱 알림 설정을 연다
                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            }
        }
    }

    /**
     * 설정을 받아 오는 IntroLoader 와 ImageDownloadTask 의 결과
     */
    public static class ImageResultHandler extends Handler {
        private final MainActivity activity;

        ImageResultHandler(MainActivity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes other than 0, 9999 and 8888 are ignored.
            switch (msg.what) {
                case 0:     // 설정과 이미지가 준비됨
                    activity.openShop();
                    break;
                case 9999:  // 쇼핑몰 도메인을 받아 오지 못함
                case 8888:  // 인증키가 맞지 않음
                    activity.showMobileWebAlert();
                    break;
            }
        }
    }

    /**
     * 페이지가 부르는 앱 기능 (window.Android)
     */
    class AndroidBridge {
        @JavascriptInterface
        public void closeWindow() {
            // JavascriptInterface methods are called on a WebView background thread, so the window
            // is closed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeChildWindow();
                }
            });
        }
    }

    /**
     * 쇼핑몰 페이지와 그 새 창들의 WebChromeClient
     */
    class ChromeClient extends WebChromeClient {
        final Activity hostActivity;

        ChromeClient(Activity hostActivity) {
            this.hostActivity = hostActivity;
        }
    }

    /**
     * 다운로드 주소에서 서버가 주는 파일 이름 (Content-Disposition)
     */
    static class FileNameTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                // HEAD fetches only the headers, not the file body.
                conn.setRequestMethod("HEAD");
                String disposition = conn.getHeaderField("Content-Disposition");
                conn.disconnect();
                if (disposition != null && disposition.contains("filename=")) {
                    // Everything after "filename=" is kept, quotes removed and URL-decoded; for
                    // example attachment; filename="a%20b.pdf" gives "a%20b.pdf", then a%20b.pdf,
                    // then a b.pdf.
                    String name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
                    return URLDecoder.decode(name, "UTF-8");
                }
            } catch (Exception e) {
                AppUtils.log(AppUtils.LogLevel.ERROR, "file name : " + e);
            }
            // Null when the header is missing, has no filename=, or the request or decoding
            // throws.
            return null;
        }
    }

    /**
     * 웹뷰 공통 설정
     */
    static void initWebView(MainActivity activity, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Keeps the WebView's default user agent and adds AppConfig.USER_AGENT after a space.
        settings.setUserAgentString(settings.getUserAgentString() + " " + AppConfig.USER_AGENT);
    }

    /**
     * 네트워크 오류 화면을 띄우고, 다시 시도하면 열지 못한 페이지를 다시 연다.
     */
    static void openNetworkError(MainActivity activity, WebView view) {
        // Stops the failed load so it does not go on behind the error screen.
        view.stopLoading();
        activity.errorWebView = view;
        activity.startActivityForResult(new Intent(activity, NetworkErrorActivity.class), REQUEST_NETWORK_ERROR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppUtils.initImageLoader(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        introImage = (ImageView) findViewById(R.id.intro_image);

        mainWebView = (WebView) findViewById(R.id.main_webview);
        initWebView(this, mainWebView);
        // Lets page scripts open new windows; WebView reports these to the chrome client instead
        // of loading them in place.
        mainWebView.getSettings().setSupportMultipleWindows(true);
        mainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mainWebView.addJavascriptInterface(new AndroidBridge(), "Android");
        mainWebView.setWebChromeClient(new MainChromeClient(this, this));
        // A plain WebViewClient keeps link navigation inside this WebView.
        mainWebView.setWebViewClient(new WebViewClient());

        mainHandler = new MainHandler(this);
        // AppSession needs this handler before anything calls setPushEnabled, because that method
        // posts message 0 to it.
        AppSession.getInstance().init(getApplicationContext(), mainHandler);
        int[] menu = {R.id.menu_push_history, R.id.menu_login, R.id.menu_keyword, R.id.menu_delivery, R.id.menu_add_bookmark,
                R.id.menu_bookmarks, R.id.menu_barcode, R.id.menu_open_source, R.id.menu_language};
        // All nine drawer entries share menuListener, which tells them apart by view id.
        for (int entry : menu) {
            findViewById(entry).setOnClickListener(menuListener);
        }

        imageResultHandler = new ImageResultHandler(this);
        // openShop runs only after IntroLoader sends message 0 to imageResultHandler.
        new IntroLoader(this, introImage, imageResultHandler, AppConfig.DOMAIN_STATUS).execute();
    }

    /** 인트로를 닫고 쇼핑몰 페이지(알림 등에서 받은 주소가 있으면 그 주소)를 연다. */
    void openShop() {
        appContext = this;
        introImage.setVisibility(View.GONE);
        // The barcode entry is visible only when the USE_BARCODE setting is exactly "Y".
        findViewById(R.id.menu_barcode).setVisibility("Y".equals(AppConfig.configMap.get(AppConfig.USE_BARCODE)) ? View.VISIBLE : View.GONE);
        String directLink = getIntent().getStringExtra("direct_link");
        // A direct_link extra in the launching intent takes priority over BASE_URL.
        mainWebView.loadUrl(directLink != null ? directLink : AppConfig.BASE_URL);
        showStartDialogs();
        // Any non-null noticlick extra opens the push list once the shop page has started loading.
        if (getIntent().getStringExtra("noticlick") != null) {     // 알림을 눌러 시작함
            openPushHistory();
        }
    }

    /** 푸시 목록. 그 화면에서 알림을 켜거나 로그인을 요청하면 돌아와서 처리한다. */
    void openPushHistory() {
        startActivityForResult(new Intent(this, PushHistoryActivity.class), REQUEST_PUSH_HISTORY);
    }

    /** 푸시 알림 동의를 아직 하지 않았으면 묻고, 쇼핑몰 팝업을 오늘 보지 않기로 하지 않았으면 띄운다. */
    void showStartDialogs() {
        PrefStore prefs = new PrefStore(this);
        // The agree dialog appears on every start until PREF_AGREE_DIALOG is stored as true; its
        // choice reaches mainHandler.
        if (!prefs.getBoolean("PREF_AGREE_DIALOG", false)) {
            new PushAgreeDialog(this, getLayoutInflater().inflate(R.layout.push_agree_dialog, null), mainHandler).show();
        }
        String today = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
        // The popup appears when USE_POPUP is "Y" and the stored PREF_CHECKONEDAY_VALUE is not
        // today's yyyyMMdd string; a missing value never matches, so a first run shows it.
        if ("Y".equals(AppConfig.configMap.get(AppConfig.USE_POPUP)) && !today.equals(prefs.getString("PREF_CHECKONEDAY_VALUE", ""))) {
            new PopupDialog(this, new PopupDialog.PopupResultListener() {
                @Override
                public void onResult(String result) {
                    // Only "Y" opens the popup page, passing the shop name and popup link from the
                    // settings.
                    if (result.equals("Y")) {
                        startActivity(new Intent(MainActivity.this, PopupWebview.class)
                                .putExtra("mTitle", AppConfig.configMap.get(AppConfig.SHOP_NAME))
                                .putExtra("mUrl", AppConfig.configMap.get(AppConfig.POPUP_LINK)));
                    }
                }
            }).show();
        }
    }

    /** 메뉴(드로어)의 항목 */
    private final View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The drawer is closed for every entry before the entry's action runs.
            drawerLayout.closeDrawers();
            switch (v.getId()) {
                case R.id.menu_push_history:
                    openPushHistory();
                    break;
                case R.id.menu_add_bookmark:    // 보고 있는 페이지를 즐겨찾기에 추가
                    BookmarkDialog bookmark = new BookmarkDialog(MainActivity.this, getLayoutInflater().inflate(R.layout.powerfolder_bookmark_dialog, null));
                    String pageTitle = mainWebView.getTitle();
                    // A null page title is passed as an empty string; the URL is the one the main
                    // page is showing.
                    bookmark.setBookmark(-1, pageTitle == null ? "" : pageTitle, mainWebView.getUrl(), null, true);
                    bookmark.show();
                    break;
                case R.id.menu_barcode:         // 회원 아이디 바코드를 크게 보여 준다
                    try {
                        // Draws the stored PREF_USER_ID (empty if none) as a CODE_128 image of 600
                        // by 200 and hands the bitmap to ResizeBacode in the intent.
                        Bitmap barcode = AppUtils.createQrBitmap(new PrefStore(MainActivity.this).getString("PREF_USER_ID", ""), BarcodeFormat.CODE_128, 600, 200);
                        startActivity(new Intent(MainActivity.this, ResizeBacode.class).putExtra("bitmap", barcode));
                    } catch (WriterException e) {
                        AppUtils.log(AppUtils.LogLevel.ERROR, "barcode : " + e);
                    }
                    break;
                case R.id.menu_open_source:
                    startActivity(new Intent(MainActivity.this, OpenSourceActivity.class));
                    break;
                case R.id.menu_bookmarks:
                    startActivity(new Intent(MainActivity.this, BookMarkActivity.class));
                    break;
                case R.id.menu_delivery:
                    startActivity(new Intent(MainActivity.this, DeliveryActivity.class));
                    break;
                case R.id.menu_keyword:
                    startActivity(new Intent(MainActivity.this, KeywordActivity.class));
                    break;
                case R.id.menu_login:
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    break;
                case R.id.menu_language:
                    // Seeds the pending choice with the saved locale (default "kr") so the dialog
                    // opens with the current language checked.
                    chosenLanguage = new PrefStore(MainActivity.this).getString("PREF_SAVED_LOCALE", "kr");
                    languageDialog = AppUtils.showLanguageDialog(MainActivity.this, languageListener);
                    AppUtils.updateLanguageChecks(MainActivity.this, chosenLanguage);
                    languageDialog.show();
                    break;
            }
        }
    };

    /** 언어 선택 창: 언어를 고르면 표시를 바꾸고, 적용하면 저장한다. */
    private final View.OnClickListener languageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Apply and close return early, which skips the check refresh at the end.
                case R.id.commonLanguageDialog_applyTv:
                    new PrefStore(MainActivity.this).setString("PREF_SAVED_LOCALE", chosenLanguage);
                    languageDialog.dismiss();
                    return;
                case R.id.commonLanguageDialog_closeTv:
                    languageDialog.dismiss();
                    return;
                case R.id.commonLanguageDialog_koreaLayout:
                case R.id.commonLanguageDialog_koreaCheck:
                    chosenLanguage = "kr";
                    break;
                case R.id.commonLanguageDialog_englishLayout:
                case R.id.commonLanguageDialog_usaCheck:
                    chosenLanguage = "en";
                    break;
                case R.id.commonLanguageDialog_chinaLayout:
                case R.id.commonLanguageDialog_chinaCheck:
                    chosenLanguage = "cn";
                    break;
                case R.id.commonLanguageDialog_japanLayout:
                case R.id.commonLanguageDialog_japanCheck:
                    chosenLanguage = "jp";
                    break;
            }
            // Reached for each language row or check box and for any other id, and redraws the
            // checks for chosenLanguage.
            AppUtils.updateLanguageChecks(MainActivity.this, chosenLanguage);
        }
    };

    /** 앱을 쓸 수 없을 때 모바일 웹으로 안내한다. */
    void showMobileWebAlert() {
        // Records that an alert is on screen before it is shown.
        alertShowing = true;
        AppUtils.showAlertDialog(this, AppUtils.getLocalizedString(this, R.string.mobileWebMove_txt), new MobileWebAlertListener(this), true).show();
    }

    /** 페이지의 alert. 확인하면 페이지에 답한다. */
    void showAlertDialog() {
        AppUtils.showAlertDialog(this, alertMessage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.dismissAlertDialog();
                alertResult.confirm();
            }
        }, true).show();
    }

    /** 페이지의 confirm. 누른 버튼을 페이지에 답한다. */
    void showConfirmDialog() {
        AppUtils.showConfirmDialog(this, callbackName, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.dismissConfirmDialog();
                // Only the OK layout confirms; any other button cancels, so the page receives an
                // answer in both cases.
                if (v.getId() == R.id.commonConfirmDialog_okLayout) {
                    pendingJsResult.confirm();
                } else {
                    pendingJsResult.cancel();
                }
            }
        }, true).show();
    }

    /** 열린 새 창 중 위의 것을 닫는다. 닫은 창이 없으면 false. */
    boolean closeChildWindow() {
        // The close goes through the child view's chrome client onCloseWindow, the same path as
        // the page's window.close().
        if (secondaryWebActive) {
            mChildWebView2.close();
        } else if (primaryWebActive) {
            mChildWebView1.close();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a child window, then goes back in the main page's history, and only
        // then asks about exiting.
        if (closeChildWindow()) {
            return;
        }
        if (mainWebView.canGoBack()) {
            mainWebView.goBack();
        } else {
            startActivityForResult(new Intent(this, PopupActivity.class), REQUEST_EXIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10004:     // onShowFileChooser
                if (mFilePathCallback != null) {
                    // Passes null when the pick was cancelled or returned no data, then clears the
                    // callback so a later result is not delivered to it.
                    mFilePathCallback.onReceiveValue(resultCode == RESULT_OK && data != null ? new Uri[]{data.getData()} : null);
                    mFilePathCallback = null;
                }
                break;
            case 10001:     // openFileChooser
                if (mFileCallback != null) {
                    mFileCallback.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
                    mFileCallback = null;
                }
                break;
            case REQUEST_NETWORK_ERROR:
                // Reloads only when both the failed view and its URL are known.
                if (errorWebView != null && mPendingUrl != null) {
                    errorWebView.loadUrl(mPendingUrl);
                }
                break;
            case REQUEST_PUSH_HISTORY:
                // Result 1000 with isNotiSettingY turns push on, which also posts message 0;
                // otherwise a pending login request clears its flag and then opens LoginActivity.
                if (resultCode == 1000 && data != null && data.getBooleanExtra("isNotiSettingY", false)) {
                    AppSession.getInstance().setPushEnabled(true);
                } else if (AppSession.getInstance().isLoginRequired()) {
                    AppSession.getInstance().setLoginRequired(false);
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case REQUEST_EXIT:
                // Finishes only when the exit popup returns RESULT_OK with end set to "Y".
                if (resultCode == RESULT_OK && data != null && "Y".equals(data.getStringExtra("end"))) {
                    finish();
                }
                break;
        }
    }
}
