package com.quavalio.powerapp.http.util;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 페이지가 연 새 창(자식 웹뷰)
 */
public class ChildWebView extends WebView {

    private WebChromeClient chromeClient;

    public ChildWebView(Context context) {
        super(context);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        // The client is kept so close() can reach it. Calling close() before setWebChromeClient
        // throws NullPointerException.
        chromeClient = client;
    }

    /**
     * 외부 앱이나 다운로드로 넘긴 뒤 창의 로딩을 멈춘다.
     */
    public void resetState() {
        stopLoading();
    }

    /**
     * 페이지의 window.close() 처럼 창을 닫는다.
     */
    public void close() {
        chromeClient.onCloseWindow(this);
    }
}
