package com.quavalio.powerapp;

import android.content.Context;
import android.provider.Settings;

import com.quavalio.powerapp.http.util.AppUtils;

import java.io.FileInputStream;
import java.util.Properties;

/** What the shop server stand-in keeps (target/shop-server/state.properties). */
public class ShopServerState {

    /** gives the Robolectric device the ANDROID_ID a real one has, and returns the app's device id */
    public static String deviceId(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        return AppUtils.getDeviceId2(context);
    }

    public static String get(String key) throws Exception {
        Properties state = new Properties();
        try (FileInputStream in = new FileInputStream("target/shop-server/state.properties")) {
            state.load(in);
        }
        return state.getProperty(key);
    }

    /** waits up to five seconds for a request on another thread to reach the server */
    public static String await(String key, String expected) throws Exception {
        for (int i = 0; i < 50 && !expected.equals(get(key)); i++) Thread.sleep(100);
        return get(key);
    }
}
