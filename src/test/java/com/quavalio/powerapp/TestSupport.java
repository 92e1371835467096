package com.quavalio.powerapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.quavalio.powerapp.http.util.AppUtils;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** The Robolectric device's id, what the shop server stand-in keeps, and waiting for the app's background work. */
public class TestSupport {

    /** gives the Robolectric device the ANDROID_ID a real one has, and returns the app's device id */
    public static String deviceId(Context context) {
        // A fixed ANDROID_ID makes the app's device id the same on every run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        return AppUtils.getDeviceId(context);
    }

    /** what the shop server stand-in keeps (target/shop-server/state.properties) */
    public static String serverState(String key) throws Exception {
        Properties state = new Properties();
        // The file is re-read on every call. It throws if the server has not written it yet. A
        // missing key gives null.
        try (FileInputStream in = new FileInputStream("target/shop-server/state.properties")) {
            state.load(in);
        }
        return state.getProperty(key);
    }

    /** waits up to five seconds for a request on another thread to reach the server */
    /** waits for a request the app makes on another thread (or after a message to its main looper) to reach the server */
    public static String awaitServerState(String key, String expected) throws Exception {
        // BooleanSupplier cannot throw checked exceptions, so read failures are wrapped in
        // IllegalStateException.
        waitFor(() -> {
            try {
                return expected.equals(serverState(key));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Returns the state even if it never matched, so callers must still compare it.
        return serverState(key);
    }

    /** runs the main looper until the condition holds (background tasks post their results there), ten seconds at most */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms is about ten seconds. The condition is evaluated again after the
        // loop, so it should have no side effects.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
