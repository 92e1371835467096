/*
 * Checks smaller screens one at a time under Robolectric: the two in-app web screens, the
 * open-source notice screen and the large barcode screen. checkInAppPage runs the same steps on
 * each web screen class, passing a title and URL as extras, answering a page alert through the
 * app's dialog and closing with that class's own button. The barcode test opens the main screen
 * with a stored member id and decodes the drawn barcode image to prove it encodes that id.
 */
package com.quavalio.powerapp.dnddl214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    /**
     * Answers the pages received through their JsResults; cleared after each check because the
     * helper runs twice in one test.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @After
    public void tearDown() {
        // configMap is static, so it is reset for the next test.
        AppConfig.configMap = null;
        AppUtils.dismissAlertDialog();
    }

    /** a titled page: its title, its one URL, its page alert on the app's dialog, its close button */
    private void checkInAppPage(Class<? extends Activity> screenClass, int closeButton) {
        // Both web screens take their title from mTitle and the page to load from mUrl.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass)
                .putExtra("mTitle", "이벤트 안내").putExtra("mUrl", "http://dnddl214.shop.example/m/event.html");
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        assertEquals("이벤트 안내", ((TextView) screen.findViewById(R.id.text_top)).getText().toString());
        WebView page = screen.findViewById(R.id.common_webview);
        assertEquals("http://dnddl214.shop.example/m/event.html", shadowOf(page).getLastLoadedUrl());

        // The receiver records whether the page was answered with OK (true) or cancel.
        shadowOf(page).getWebChromeClient().onJsAlert(page, "", "쿠폰이 발급되었습니다.", new JsResult(result -> answers.add(result.getResult())));
        Dialog alert = ShadowDialog.getLatestDialog();
        // The alert is built on this screen, not on one opened earlier.
        assertEquals(screen, ((ContextWrapper) alert.getContext()).getBaseContext());
        assertEquals("쿠폰이 발급되었습니다.", LaunchTest.alertText());
        alert.findViewById(R.id.commonAlertDialog_okLayout).performClick();
        // OK answers the page with true, exactly once.
        assertEquals(List.of(true), answers);
        answers.clear();

        screen.findViewById(closeButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inAppPagesShowTheirPageAndAnswerItsAlert() {
        checkInAppPage(CommonWebView.class, R.id.btn_close);
        checkInAppPage(PopupWebview.class, R.id.ly_close);
    }

    @Test
    public void openSourceScreenShowsEachNotice() {
        OpenSourceActivity screen = Robolectric.buildActivity(OpenSourceActivity.class).setup().get();
        // All notices share one text view, so each notice string must appear within its text.
        String notices = ((TextView) screen.findViewById(R.id.source_text)).getText().toString();
        for (int notice : new int[]{R.string.open_sourceAUIL, R.string.open_sourceGCM, R.string.open_sourceJericho,
                R.string.open_sourceSupport, R.string.open_sourceCore, R.string.open_sourceBottom}) {
            assertTrue(notices.contains(screen.getString(notice)));
        }
    }

    @Test
    public void barcodeShowsTheMemberIdLarge() throws Exception {
        PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());
        prefs.setBoolean("PREF_AGREE_DIALOG", true);
        prefs.setString("PREF_USER_ID", "minji");
        // With a member id stored, the main screen shows the barcode menu.
        MainActivity main = LaunchTest.openShop();
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_barcode).getVisibility());

        main.findViewById(R.id.menu_barcode).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ResizeBacode screen = Robolectric.buildActivity(ResizeBacode.class, next).setup().get();
        // The barcode screen requests landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        assertEquals("minji", ((TextView) screen.findViewById(R.id.bacode_txt)).getText().toString());

        Bitmap barcode = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.bacode_large)).getDrawable()).getBitmap();
        // ZXing's luminance source reads ARGB pixels row by row, so the bitmap is copied into an
        // int array of width times height.
        int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
        barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(barcode.getWidth(), barcode.getHeight(), pixels)));
        // Decoding with any supported format must give back the member id.
        assertEquals("minji", new MultiFormatReader().decode(image).getText());
    }
}
