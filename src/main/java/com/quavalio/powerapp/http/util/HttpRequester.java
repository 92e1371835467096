/*
 * request and requestTrackingStatus both delegate to post, and CookieHttpRequester uses it too.
 * post URL-encodes the parameters into a form body, opens a connection that uses the same timeout
 * for connect and read, writes the body, and returns the response text only for a 2xx status. Any
 * exception is logged and becomes null, and the connection is disconnected on every path.
 */
package com.quavalio.powerapp.http.util;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 서버에 폼 데이터를 POST 로 보내고 응답 본문을 받는다. 실패하면 null.
 */
public class HttpRequester {

    public String request(String url, int timeoutSeconds, List<NameValuePair> params) {
        return post(url, timeoutSeconds, params, null, false);
    }

    /**
     * request 와 같고, HTTP 응답 코드를 AppConfig.responseCode 에 남긴다.
     */
    public String requestTrackingStatus(String url, int timeoutSeconds, List<NameValuePair> params) {
        return post(url, timeoutSeconds, params, null, true);
    }

    protected String post(String url, int timeoutSeconds, List<NameValuePair> params, String cookie, boolean trackStatus) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : params) {
                // Example: pairs (a,"1"), (b,null), (c,"x y") give a=1&b=&c=x+y, since URLEncoder
                // turns a space into + and a null value leaves only the name and =.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                if (pair.getValue() != null) body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            // Reset before connecting, so a failure that happens before any status arrives leaves
            // 0 and not the previous request's code.
            if (trackStatus) AppConfig.responseCode = 0;
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Converts seconds to milliseconds; for example, 10 becomes 10000 for each timeout.
            conn.setConnectTimeout(timeoutSeconds * 1000);
            conn.setReadTimeout(timeoutSeconds * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);

            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            int status = conn.getResponseCode();
            if (trackStatus) AppConfig.responseCode = status;
            // A status outside 200 to 299, such as 404, returns null without reading the body;
            // when tracking, responseCode still holds 404.
            if (status < 200 || status > 299) return null;

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
            in.close();
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            AppUtils.log(AppUtils.LogLevel.ERROR, "request failed : " + url + " " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
