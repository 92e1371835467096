/*
 * Watches page loads in the first child WebView. onPageStarted checks a skip flag first, then
 * network state, then a chain of URL patterns. App-link schemes, store links, video links, intent
 * URLs and phone or message schemes stop the load and go to other apps as Intents, while ordinary
 * URLs show the shared progress bar. onPageFinished injects a script that rewrites close links and
 * hides the bar again. If an app cannot be launched, the code falls back to a store page or a
 * toast asking the user to install it.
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

class FirstWindowViewClient extends WebViewClient {
    final MainChromeClient parentClient;

    FirstWindowViewClient(MainChromeClient client) {
        parentClient = client;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AppUtils.log(AppUtils.LogLevel.ERROR, "mChildWebView onPageFinish : " + url);
        // popup_close() 링크를 창 닫기 호출로 바꾼다
        String script = "javascript:";
        // On API 19 and 20 the rewritten link calls window.close(); on every other level it calls
        // closeWindow on the "Android" bridge. Only anchors whose href is exactly
        // "javascript:popup_close();" are changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            script += "aTagArr = document.getElementsByTagName(\"a\");" +
                    "for(var i = 0; i < aTagArr.length; i++){" +
                    "var hrefValue =aTagArr[i].href;" +
                    "if(hrefValue==\"javascript:popup_close();\"){aTagArr[i].href=\"javascript:window.close();\"" +
                    "}}";
        } else {
            script += "aTagArr = document.getElementsByTagName(\"a\");" +
                    "for(var i = 0; i < aTagArr.length; i++){" +
                    "var hrefValue =aTagArr[i].href;" +
                    "if(hrefValue==\"javascript:popup_close();\"){aTagArr[i].href=\"javascript:window.Android.closeWindow();\"" +
                    "}}";
        }

        // The script targets mChildWebView1 rather than the view argument.
        // MainChromeClient.onCreateWindow attaches this client to that same view.
        AppUtils.evaluateScript(parentClient.mainActivity.mChildWebView1, script, parentClient.mainActivity.loginStateCallback);

        if (parentClient.mainActivity.progressBar != null) {
            parentClient.mainActivity.progressBar.setVisibility(View.GONE);
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // While ignoreNextUrl is set, the load goes ahead with no checks, no progress bar and no
        // super call.
        if (parentClient.mainActivity.ignoreNextUrl) {
            return;
        }

        // When offline, the URL is kept in mPendingUrl and the error screen opens instead.
        // onReceivedError opens the same screen but keeps no URL.
        if (!AppUtils.isNetworkConnected(parentClient.mainActivity)) {
            parentClient.mainActivity.mPendingUrl = url;
            MainActivity.openNetworkError(parentClient.mainActivity, view);
            return;
        }
        if (url.startsWith("intent://addshortcut") && url.contains("naversearchapp")) {

            // The load is stopped before the Intent fires, so the page never navigates to the
            // custom scheme.
            parentClient.mainActivity.mChildWebView1.stopLoading();
            parentClient.mainActivity.mChildWebView1.resetState();

            try {
                Intent intent = parseBrowsableIntent(url);
                parentClient.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // The toast shows only when no app handles the Intent; a malformed URL is only
                // logged.
                Toast.makeText(parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return;
        } else if (url.startsWith("naversearchapp://addshortcut")) {
            parentClient.mainActivity.mChildWebView1.stopLoading();
            parentClient.mainActivity.mChildWebView1.resetState();

            try {
                Intent intent = parseBrowsableIntent(url);
                parentClient.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return ;
        }
        else if (url.contains("com.kakao.story") || url.contains("kakaolink://send") || url.contains("intent://plusfriend") || url.contains("storylink://posting") || url.contains("kakaostory://") || url.startsWith("market://details?id=")
                ) {
            AppUtils.log(AppUtils.LogLevel.ERROR, "mChildWebView onPageStarted : " + url);
            parentClient.mainActivity.mChildWebView1.stopLoading();
            if (url.startsWith("market://details?id=")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                AppUtils.startApp(parentClient.mainActivity, intent);
            } else {
                // These two prefixes also contain substrings tested above, so they land here and
                // are first tried as browsable Intents.
                if (url.startsWith("intent:kakaolink://send")) {
                    try {
                        Intent intent = parseBrowsableIntent(url);
                        parentClient.mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    return ;
                } else if (url.startsWith("intent:storylink://posting")) {
                    try {
                        Intent intent = parseBrowsableIntent(url);
                        parentClient.mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    return ;
                }

                // For the remaining URLs, the package named in the intent URL decides the path. An
                // installed package is launched as a browsable Intent; otherwise its store page is
                // prepared.
                String packageField = null;
                try {
                    packageField = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage();

                    Intent intent;
                    if (parentClient.mainActivity.getPackageManager().getLaunchIntentForPackage(packageField) != null) {
                        intent = parseBrowsableIntent(url);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + packageField));

                        // A missing package, or one of the four listed packages, gets the install
                        // toast instead of a store page.
                        if (packageField == null) {
                            parentClient.mainActivity.mChildWebView1.stopLoading();
                            Toast.makeText(parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return ;
                        } else if (packageField.equals("com.kakao.talk")|| packageField.equals("com.kakao.story")|| packageField.equals("jp.naver.line.android")|| packageField.equals("com.nhn.android.band")) {
                            parentClient.mainActivity.mChildWebView1.stopLoading();
                            Toast.makeText(parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return ;
                        }
                    }
                    // This runs with either the browsable Intent or the store Intent built above.
                    parentClient.mainActivity.startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();

                    if (packageField == null) {
                        String tail = url.contains("package=") ? url.substring(url.indexOf("package=") + 8) : "";
                        packageField = tail.contains(";") ? tail.substring(0, tail.indexOf(";")) : tail;
                        // An empty result, as when the URL has no "package=", stops with the
                        // toast, and so do the four listed packages.
                        if (packageField.isEmpty() || packageField.equals("com.kakao.talk")|| packageField.equals("com.kakao.story")|| packageField.equals("jp.naver.line.android")|| packageField.equals("com.nhn.android.band")) {
                            parentClient.mainActivity.mChildWebView1.stopLoading();
                            Toast.makeText(parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return ;
                        }
                    }

                    // Any other package, including one parsed earlier, goes to its store page.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageField));
                    AppUtils.startApp(parentClient.mainActivity, intent);
                }
            }
            return ;
        }

        else if (url.contains("youtube.com")) {
            parentClient.mainActivity.mChildWebView1.stopLoading();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setPackage("com.google.android.youtube");
            AppUtils.startApp(parentClient.mainActivity, intent);
            parentClient.mainActivity.mChildWebView1.resetState();
        }
        else if (url.startsWith("intent://")) {
            parentClient.mainActivity.mChildWebView1.stopLoading();
            try {
                // A generic intent URL is launched as a browsable Intent once the page load has
                // stopped.
                Intent intent = parseBrowsableIntent(url);
                parentClient.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = null;
                // When no app handles the Intent, three URL markers map to fixed store pages. Any
                // other URL goes to the store page of the package it names, unless that package is
                // one of the four listed ones.
                if (url.contains("com.hanaskcard.paycla")) {
                    //하나SK카드 결제 안심클릭... 설치하러 가자~
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hanaskcard.paycla"));
                    AppUtils.startApp(parentClient.mainActivity, intent);
                } else if (url.contains("com.skp.android.paypin")) {
                    //실시간계좌이체 미설치시 설치하러 가자~
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin"));
                    AppUtils.startApp(parentClient.mainActivity, intent);
                } else if (url.indexOf("intent://citispayapp") > -1) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.citibank.cardapp"));
                    AppUtils.startApp(parentClient.mainActivity, intent);
                }
                else{
                    try{
                        Intent parseIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);

                        // If getPackage() returns null, equals throws, and the catch below shows
                        // the toast and returns.
                        if(parseIntent.getPackage().equals("com.kakao.talk")|| parseIntent.getPackage().equals("com.kakao.story")|| parseIntent.getPackage().equals("jp.naver.line.android")|| parseIntent.getPackage().equals("com.nhn.android.band")){
                            parentClient.mainActivity.mChildWebView1.stopLoading();
                            Toast.makeText(parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                            return ;
                        }

                        marketIntent.setData(Uri.parse("market://details?id=" + parseIntent.getPackage()));
                        parentClient.mainActivity.startActivity(marketIntent);
                    }catch(Exception ex){
                        ex.printStackTrace();
                        parentClient.mainActivity.mChildWebView1.stopLoading();
                        Toast.makeText(parentClient.mainActivity, AppUtils.getLocalizedString(MainActivity.appContext, R.string.launchAfterAppInstall_txt), Toast.LENGTH_LONG).show();
                        return ;
                    }
                }
                // This is reached after one of the store fallbacks, and the exception is then only
                // logged.
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return ;
        }
        else if (url.startsWith("tel:") || url.startsWith("sms:")
                || url.startsWith("smsto:") || url.startsWith("mms:")
                || url.startsWith("mmsto:")) {
            // Phone and message schemes go to the system handler for that scheme as VIEW Intents.
            parentClient.mainActivity.mChildWebView1.stopLoading();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            AppUtils.startApp(parentClient.mainActivity, intent);
            return;
        }

        // Only URLs that fall through every branch, or come from the video branch, reach this
        // point. They show the bar that onPageFinished hides.
        AppUtils.log(AppUtils.LogLevel.ERROR, "mChildWebView onPageStarted : " + url);
        if (parentClient.mainActivity.progressBar != null) {
            parentClient.mainActivity.progressBar.setVisibility(View.VISIBLE);
        }
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Parses an intent: URL and adds CATEGORY_BROWSABLE. Clearing the component and selector makes
     * the system pick the target from the action, data and categories, not from a class named in
     * the URL. A malformed URL throws URISyntaxException, which each caller catches.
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
        super.onReceivedError(view, errorCode, description, failingUrl);

        // The checks run in the same order as onPageStarted. Errors that happen while online are
        // left to the default handling in super.
        if (parentClient.mainActivity.ignoreNextUrl) {
            return;
        }

        if (!AppUtils.isNetworkConnected(parentClient.mainActivity)) {
            MainActivity.openNetworkError(parentClient.mainActivity, view);
            return;
        }
    }
}
