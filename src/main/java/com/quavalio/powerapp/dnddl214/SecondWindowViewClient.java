/*
 * Decides what the second child panel, mChildWebView2, does with each page it starts to load, and
 * runs a script when a page finishes. onPageStarted may return early: when ignoreNextUrl is set,
 * or when there is no network, in which case it keeps the URL in mPendingUrl and opens the error
 * screen. Otherwise it either lets the load go on with the progress bar shown, or stops the panel
 * and hands the URL to another app, a store page or an install notice. Each intent parsed from a
 * URL and then started goes through parseBrowsableIntent. onPageFinished rewrites popup-close
 * links and hides the progress bar.
 */
package com.quavalio.powerapp.dnddl214;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quavalio.powerapp.http.util.AppUtils;

import java.net.URISyntaxException;

/*
*   두 번째 Child WebView의 WebViewClient.
* */
class SecondWindowViewClient extends WebViewClient {

    /**
     * Parent chrome client; owner.parentClient.mainActivity holds the panels, the progress bar and
     * the shared flags.
     */
    final FirstWindowChromeClient owner;

    SecondWindowViewClient(FirstWindowChromeClient owner) {
        this.owner = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String script = "";
        AppUtils.log(AppUtils.LogLevel.ERROR, "mChildWebView onPageFinish : " + url);

        // API 19 and 20 get links rewritten to call window.close(). Every other level calls
        // window.Android.closeWindow(), which needs an object exposed to the page under the name
        // Android. In both cases an anchor changes only when its href equals
        // "javascript:popup_close();" exactly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            script = "javascript:aTagArr = document.getElementsByTagName(\"a\");" +
                    "for(var i = 0; i < aTagArr.length; i++){" +
                    "var hrefValue =aTagArr[i].href;" +
                    "if(hrefValue==\"javascript:popup_close();\"){" +
                    "aTagArr[i].href=\"javascript:window.close();\"" +
                    "}" +
                    "}";
        } else {
            script = "javascript:aTagArr = document.getElementsByTagName(\"a\");" +
                    "for(var i = 0; i < aTagArr.length; i++){" +
                    "var hrefValue =aTagArr[i].href;" +
                    "if(hrefValue==\"javascript:popup_close();\"){" +
                    "aTagArr[i].href=\"javascript:window.Android.closeWindow();\"" +
                    "}" +
                    "}";
        }

        // The script runs on mChildWebView2, the panel this client serves, rather than on the view
        // passed in.
        AppUtils.evaluateScript(owner.parentClient.mainActivity.mChildWebView2, script, owner.parentClient.mainActivity.loginStateCallback);

        // Hidden only if the activity has one; onPageStarted shows it again for loads that go on.
        if (owner.parentClient.mainActivity.progressBar != null) {
            owner.parentClient.mainActivity.progressBar.setVisibility(View.GONE);
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // While ignoreNextUrl is set nothing runs here, not even super.onPageStarted or the
        // progress bar.
        if (owner.parentClient.mainActivity.ignoreNextUrl) {
            return;
        }
        // When offline, the URL is kept in mPendingUrl and the error screen opens on this view
        // instead of the load continuing.
        if (!AppUtils.isNetworkConnected(owner.parentClient.mainActivity)) {
            owner.parentClient.mainActivity.mPendingUrl = url;
            MainActivity.openNetworkError(owner.parentClient.mainActivity, view);
            return;
        }
        // A shortcut intent URL with this marker stops and resets the panel, then its intent is
        // started, with the install notice if no app takes it. The bare shortcut scheme is handled
        // by the last else branch.
        if (url.startsWith("intent://addshortcut") && url.contains("naversearchapp")) {
            owner.parentClient.mainActivity.mChildWebView2.stopLoading();
            owner.parentClient.mainActivity.mChildWebView2.resetState();
            try {
                Intent shortCutIntent = parseBrowsableIntent(url);
                owner.parentClient.mainActivity.startActivity(shortCutIntent);
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(owner.parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
            } catch (URISyntaxException ue) {
                ue.printStackTrace();
            }
            return;
        } else if (!url.startsWith("naversearchapp://addshortcut")) {
            //네이버 앱 검색창 만들기 링크 분기처리
            if (!url.contains("com.kakao.story")
                    && !url.contains("kakaolink://send")
                    && !url.contains("intent://plusfriend")
                    && !url.contains("storylink://posting")
                    && !url.contains("kakaostory://")
                    && !url.startsWith("market://details?id=")) {
                // Only URLs with none of the six markers tested above get here; URLs with any of
                // them go to the else branch further down, which stops the panel first. A URL
                // containing this text is stopped, opened through the package set on the intent,
                // and the panel is reset.
                if (url.contains("youtube.com")) {
                    owner.parentClient.mainActivity.mChildWebView2.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.setPackage("com.google.android.youtube");
                    AppUtils.startApp(owner.parentClient.mainActivity, intent);
                    owner.parentClient.mainActivity.mChildWebView2.resetState();
                } else if (url.startsWith("intent://")) {
                    owner.parentClient.mainActivity.mChildWebView2.stopLoading();
                    try {
                        Intent intent = parseBrowsableIntent(url);
                        owner.parentClient.mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // When no app handles the intent, three payment markers map to fixed store
                        // pages. Anything else is parsed again to read its package.
                        Intent intent;
                        if (url.contains("com.hanaskcard.paycla")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hanaskcard.paycla"));
                            AppUtils.startApp(owner.parentClient.mainActivity, intent);
                        } else if (url.contains("com.skp.android.paypin")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin"));
                            AppUtils.startApp(owner.parentClient.mainActivity, intent);
                        } else if (url.indexOf("intent://citispayapp") > -1) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.citibank.cardapp"));
                            AppUtils.startApp(owner.parentClient.mainActivity, intent);
                        } else {
                            try {
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                // An intent with no package makes getPackage() return null. The
                                // exception from equals then lands in the catch below, which shows
                                // the install notice. The four listed packages also get the notice
                                // instead of a store page.
                                if (intent.getPackage().equals("com.kakao.talk") ||
                                        intent.getPackage().equals("com.kakao.story") ||
                                        intent.getPackage().equals("jp.naver.line.android") ||
                                        intent.getPackage().equals("com.nhn.android.band")) {
                                    owner.parentClient.mainActivity.mChildWebView2.stopLoading();
                                    Toast.makeText(owner.parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // Open the Play Store app
                                marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                                owner.parentClient.mainActivity.startActivity(marketIntent);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                owner.parentClient.mainActivity.mChildWebView2.stopLoading();
                                Toast.makeText(owner.parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        ex.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // The panel stops, so it does not also load the phone or message scheme.
                if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                    owner.parentClient.mainActivity.mChildWebView2.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    AppUtils.startApp(owner.parentClient.mainActivity, intent);
                    return;
                }
                // Only loads that passed every check above reach here; they show the progress bar
                // and continue in the WebView.
                AppUtils.log(AppUtils.LogLevel.ERROR, "mChildWebView onPageStarted : " + url);

                if (owner.parentClient.mainActivity.progressBar != null) {
                    owner.parentClient.mainActivity.progressBar.setVisibility(View.VISIBLE);
                }
                super.onPageStarted(view, url, favicon);
            } else {
                AppUtils.log(AppUtils.LogLevel.ERROR, "mChildWebView onPageStarted : " + url);
                owner.parentClient.mainActivity.mChildWebView2.stopLoading();
                // Store links open directly. The two intent: schemes after this are started as
                // browsable intents, with the install notice if no app takes them.
                if (url.startsWith("market://details?id=")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    AppUtils.startApp(owner.parentClient.mainActivity, intent);
                    return;
                } else if (url.startsWith("intent:kakaolink://send")) {
                    try {
                        Intent intent = parseBrowsableIntent(url);
                        owner.parentClient.mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(owner.parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                    } catch (URISyntaxException ue) {
                        ue.printStackTrace();
                    }
                    return;
                } else if (url.startsWith("intent:storylink://posting")) {
                    try {
                        Intent intent = parseBrowsableIntent(url);
                        owner.parentClient.mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(owner.parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                    } catch (URISyntaxException ue) {
                        ue.printStackTrace();
                    }
                    return;
                }
                // Other URLs are parsed for their package. If that package has a launch intent,
                // the URL's own intent is started. Otherwise a store page for the package is
                // prepared, and a missing package or one of the four listed packages gets the
                // install notice instead.
                String packageName = null;
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    packageName = intent.getPackage();
                    if (owner.parentClient.mainActivity.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                        intent = parseBrowsableIntent(url);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + packageName));
                        if (packageName == null) {
                            owner.parentClient.mainActivity.mChildWebView2.stopLoading();
                            Toast.makeText(owner.parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (packageName.equals("com.kakao.talk") || packageName.equals("com.kakao.story") || packageName.equals("jp.naver.line.android") || packageName.equals("com.nhn.android.band")) {
                            owner.parentClient.mainActivity.mChildWebView2.stopLoading();
                            Toast.makeText(owner.parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    owner.parentClient.mainActivity.startActivity(intent);
                } catch (URISyntaxException ue) {
                    // A malformed URL is only logged; the panel was already stopped, so nothing
                    // loads.
                    ue.printStackTrace();
                } catch (ActivityNotFoundException ane) {
                    // If no package was read before the start failed, it is cut from the raw URL
                    // below; the store page for the resulting package then opens.
                    ane.printStackTrace();
                    if (packageName == null) {
                        // The package is cut from the raw URL as the text after "package=" up to
                        // the next ";" or the end. Example: "…;package=com.example.app;end" gives
                        // "com.example.app". A URL that names none gets the install notice.
                        int p = url.indexOf("package=");
                        packageName = p < 0 ? "" : url.substring(p + 8);
                        int p2 = packageName.indexOf(";");
                        packageName = p2 < 0 ? packageName : packageName.substring(0, p2);

                        if (packageName.isEmpty() || packageName.equals("com.kakao.talk") || packageName.equals("com.kakao.story") || packageName.equals("jp.naver.line.android") || packageName.equals("com.nhn.android.band")) {
                            owner.parentClient.mainActivity.mChildWebView2.stopLoading();
                            Toast.makeText(owner.parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return;
                        }

                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    AppUtils.startApp(owner.parentClient.mainActivity, intent);
                }
                // Every URL in this branch ends here after the panel was stopped, so none of them
                // load in the WebView.
                return;
            }
        } else {
            // The bare shortcut scheme stops and resets the panel and is started as a browsable
            // intent. Failures are only logged, with no notice shown.
            owner.parentClient.mainActivity.mChildWebView2.stopLoading();
            owner.parentClient.mainActivity.mChildWebView2.resetState();
            try {
                Intent shortCutIntent = parseBrowsableIntent(url);
                owner.parentClient.mainActivity.startActivity(shortCutIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (URISyntaxException ue) {
                ue.printStackTrace();
            }
            return;
        }

    }

    /**
     * Parses an intent: URI and narrows it. Adding CATEGORY_BROWSABLE lets only activities
     * declaring that category receive it. Clearing the component and selector drops any explicit
     * target named in the URL, so resolution goes by action, data and categories alone. Malformed
     * input throws URISyntaxException.
     */
    private static Intent parseBrowsableIntent(String url) throws URISyntaxException {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Default handling runs first. While ignoreNextUrl is set nothing more happens. Otherwise
        // the error screen opens only when the device is offline, so errors raised while connected
        // get just the default handling.
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (owner.parentClient.mainActivity.ignoreNextUrl) {
            return;
        }
        if (!AppUtils.isNetworkConnected(owner.parentClient.mainActivity)) {
            MainActivity.openNetworkError(owner.parentClient.mainActivity, view);
        }
    }
}
