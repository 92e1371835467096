/*
 * Runs the app under Robolectric. start calls TestSupport.deviceId, grants two permissions, builds
 * IntroActivity, then keeps idling the main looper and builds each newly started activity from its
 * intent. describe turns the current activity and its showing dialogs into text, using texts to
 * walk the visible view tree. A description is printed only when it differs from the last one, and
 * the run ends after 50 passes of about 100 ms each with no change.
 */
package com.quavalio.powerapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavalio.powerapp.dnddl214.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): launches the app as a user would, from IntroActivity with its
 * permissions granted, against the shop server stand-in, and prints each screen it reaches.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.deviceId(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        String shown = describe(activity);
        System.out.println(shown);
        // quiet counts unchanged passes and resets to 0 on every change, so the run ends about
        // five seconds after the last change.
        for (int quiet = 0; quiet < 50; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // Builds the next activity with the intent that started it, so its extras reach
                // onCreate.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            String screen = describe(activity);
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
                quiet = 0;
            }
        }
    }

    private static String describe(Activity activity) {
        // "(closing)" marks an activity that has called finish.
        StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closing)" : "") + "\n");
        texts(activity.getWindow().getDecorView(), screen, "   ");
        // The shown-dialogs list can still hold dialogs that were dismissed, so only those still
        // showing are described.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                screen.append("   dialog ").append(dialog.getClass().getSimpleName()).append('\n');
                texts(dialog.getWindow().getDecorView(), screen, "      ");
            }
        }
        return screen.toString();
    }

    private static void texts(View view, StringBuilder out, String indent) {
        // An invisible view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // WebView is itself a ViewGroup, so it is checked first and described by its last loaded
        // URL instead of its children.
        if (view instanceof WebView) {
            out.append(indent).append("web view: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Multi-line text is joined with " / " to keep each view on one output line.
            out.append(indent).append(((TextView) view).getText().toString().replace("\n", " / ")).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out, indent);
        }
    }
}
