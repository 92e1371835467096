/*
 * Runs on its own thread to report a referrer and the push on/off choice to a remote push-count
 * endpoint. It first saves the referrer and today's KST date in preferences. It then builds shop,
 * os, ref and gubun parameters plus an encrypted keycode, sends them, and only logs the response.
 * Starting it with start() keeps the network call off the calling thread.
 */
package com.quavalio.powerapp.http.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PushCountThread extends Thread {

    private Context context;
    private boolean bPushYN;
    private String refValue;

    public PushCountThread(Context context, String strReferrer, boolean bPushYN) {
        this.context = context;
        this.bPushYN = bPushYN;
        this.refValue = strReferrer;
    }

    public void run() {

        String strPushGub = bPushYN ? "0" : "1";    //0 - push/on, 1 -push/off

        // A null referrer becomes an empty string, so both the stored preference and the ref
        // parameter are non-null.
        if(refValue == null || refValue.length() == 0)
            refValue = "";

        // These values are written before any network work, so they are kept even if the request
        // later fails.
        PrefStore pref = new PrefStore(this.context);
        pref.setString("PREF_REF_VALUE", refValue);
        pref.setString("PREF_REF_INPUT_TIME", AppUtils.getKstDate("yyyyMMdd"));

        HttpRequester requester = new HttpRequester();
        List<NameValuePair> reqHeaders = new ArrayList<NameValuePair>();

        reqHeaders.add(new BasicNameValuePair("shop_id", AppConfig.SHOP_ID));       //쇼핑몰번호
        reqHeaders.add(new BasicNameValuePair("os", "ANDROID")); //접속정보(IOS, ANDROID 구분)
        reqHeaders.add(new BasicNameValuePair("ref", refValue));            //referrer
        reqHeaders.add(new BasicNameValuePair("gubun", strPushGub));
        String uuid = "examplevendor";

        AppUtils.log(AppUtils.LogLevel.ERROR, "uuid is " + uuid);

        String strKey = String.format("powerapp|%s", uuid);
        AppUtils.log(AppUtils.LogLevel.ERROR, "keyCode is " + strKey);

        // If encryption throws, the exception is printed and strKey keeps its unencrypted
        // "powerapp|..." text, which is then sent as keycode.
        try {
            strKey = CryptoUtil.encrypt(strKey, "YOUR_ENCRYPTION_KEY");
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        AppUtils.log(AppUtils.LogLevel.ERROR, "encodedkeyCode is " + strKey);
        // Newline characters are stripped from the encrypted key so that the keycode value is a
        // single line.
        strKey = strKey.replace("\n", "");
        AppUtils.log(AppUtils.LogLevel.ERROR, "encodedkeyCode is " + strKey);

        reqHeaders.add(new BasicNameValuePair("keycode", strKey));

        String strResponse = requester.request("https://pushapp.examplevendor.example/api/ad_push_cnt.html", 2, reqHeaders);
        AppUtils.log(AppUtils.LogLevel.ERROR, strResponse);
    }
}
