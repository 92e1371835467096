/*
 * Sends the same form POST as HttpRequester.request, but with the given string as the Cookie
 * header and without recording the status.
 */
package com.quavalio.powerapp.http.util;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * 웹뷰의 쿠키를 함께 보내는 HttpRequester
 */
public class CookieHttpRequester extends HttpRequester {

    public String requestWithCookie(String url, int timeoutSeconds, List<NameValuePair> params, String cookie) {
        return post(url, timeoutSeconds, params, cookie, false);
    }
}
