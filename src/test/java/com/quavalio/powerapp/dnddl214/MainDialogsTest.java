/*
 * These tests cover the dialogs MainActivity shows once the shop opens: the image popup with its
 * one-day checkbox, the push-agreement dialog and the language picker, plus the drawer entries
 * that start other screens. The popup and the agreement are gated by PREF_CHECKONEDAY_VALUE and
 * PREF_AGREE_DIALOG, which tests preset to show or hide each one. Several dialogs can be open at
 * once, so showing() picks one by a view it holds. Push choices are checked both in preferences
 * and in the state the server keeps per device id.
 */
package com.quavalio.powerapp.dnddl214;

import static com.quavalio.powerapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavalio.powerapp.TestSupport;
import com.quavalio.powerapp.dnddl214.powerfolder.BookMarkActivity;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.PopupDialog;
import com.quavalio.powerapp.http.util.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest {

    private final PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());
    /**
     * Formatted the same way the popup stores the day it was closed, so equality with the stored
     * value means the popup is hidden for today.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());

    @After
    public void tearDown() {
        AppConfig.configMap = null;
        // Clears the static settings and any confirm dialog the language test raised, so neither
        // carries into the next test.
        AppUtils.dismissConfirmDialog();
    }

    /** the showing dialog that holds the given view */
    static Dialog showing(int viewId) {
        // Looks through every dialog shown so far, skipping closed ones, and returns the first
        // that holds the view; null when none does.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) return dialog;
        }
        return null;
    }

    @Test
    public void imagePopupShowsItsImageStaysAwayTodayAndOpensItsLink() throws Exception {
        // Marks the push agreement as asked so only the popup is in question.
        prefs.setBoolean("PREF_AGREE_DIALOG", true);
        LaunchTest.openShop();
        Dialog popup = showing(R.id.btn_popup);
        assertTrue(popup instanceof PopupDialog);
        ImageView image = popup.findViewById(R.id.btn_popup);
        // The popup image loads asynchronously, so this waits for a drawable.
        assertTrue(waitFor(() -> image.getDrawable() != null));

        ((CheckBox) popup.findViewById(R.id.check_oneday)).setChecked(true);
        popup.findViewById(R.id.ly_close).performClick();
        // Closing with the checkbox ticked stores today's date, and the next launch shows no
        // popup.
        assertEquals(today, prefs.getString("PREF_CHECKONEDAY_VALUE", null));
        LaunchTest.openShop();
        assertNull(showing(R.id.btn_popup));

        // A stored day other than today lets the popup show again.
        prefs.setString("PREF_CHECKONEDAY_VALUE", "20240101");
        MainActivity activity = LaunchTest.openShop();
        showing(R.id.btn_popup).findViewById(R.id.btn_popup).performClick();
        // Tapping the image leaves the stored day alone and opens the popup's link in
        // PopupWebview, passed as the mUrl extra.
        assertEquals("20240101", prefs.getString("PREF_CHECKONEDAY_VALUE", null));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupWebview.class.getName(), link.getComponent().getClassName());
        assertEquals("http://dnddl214.shop.example/m/event.html", link.getStringExtra("mUrl"));
    }

    @Test
    public void settingsWithoutAPopupImageShowNoPopup() throws Exception {
        prefs.setBoolean("PREF_AGREE_DIALOG", true);
        MainActivity activity = LaunchTest.startBehindEndDate(new Intent());
        // Blanked after the settings load but before the ready message, so the popup decision sees
        // an empty image.
        AppConfig.configMap.put(AppConfig.POPUP_IMAGE, "");
        activity.imageResultHandler.sendEmptyMessage(0);
        shadowOf(activity.getMainLooper()).idle();
        assertNull(showing(R.id.ly_close));
    }

    @Test
    public void pushAgreementIsSavedReportedAndNotAskedAgain() throws Exception {
        String device = TestSupport.deviceId(RuntimeEnvironment.getApplication());
        // Hides the image popup for today so only the agreement dialog is open.
        prefs.setString("PREF_CHECKONEDAY_VALUE", today);
        LaunchTest.openShop();
        showing(R.id.btn_agree).findViewById(R.id.btn_agree).performClick();
        assertEquals("Y", prefs.getString("PREF_ALIM_VALUE", null));
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The confirmation toast names the shop and today's date in dotted form; the toast text is
        // also the assertion's failure message.
        assertTrue(toast, toast.contains("Program Shop") && toast.contains(new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(new Date())));
        // The choice reaches the server under "alim." plus the device id; the helper waits until
        // it holds the expected value.
        assertEquals("Y", TestSupport.awaitServerState("alim." + device, "Y"));

        LaunchTest.openShop();
        // Answering the agreement once keeps it from being asked on the next launch.
        assertNull(showing(R.id.btn_agree));

        prefs.setBoolean("PREF_AGREE_DIALOG", false);
        LaunchTest.openShop();
        showing(R.id.btn_cancel).findViewById(R.id.btn_cancel).performClick();
        assertEquals("N", prefs.getString("PREF_ALIM_VALUE", null));
        assertEquals("N", TestSupport.awaitServerState("alim." + device, "N"));
        // Cancelling stores "N" and still marks the agreement as asked.
        assertTrue(prefs.getBoolean("PREF_AGREE_DIALOG", false));
    }

    @Test
    public void chosenLanguageIsAppliedToLocalizedTexts() throws Exception {
        prefs.setBoolean("PREF_AGREE_DIALOG", true);
        prefs.setString("PREF_CHECKONEDAY_VALUE", today);
        MainActivity activity = LaunchTest.openShop();

        activity.findViewById(R.id.menu_language).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog languages = showing(R.id.commonLanguageDialog_applyTv);
        // The picker offers English but hides the Japanese entry.
        assertEquals(View.VISIBLE, languages.findViewById(R.id.commonLanguageDialog_englishLayout).getVisibility());
        assertEquals(View.GONE, languages.findViewById(R.id.commonLanguageDialog_japanLayout).getVisibility());
        languages.findViewById(R.id.commonLanguageDialog_englishLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking an entry only moves the check mark; nothing is saved until apply is clicked.
        assertEquals(activity.getString(R.string.fontAwesome_selectedCheckSquare),
                ((TextView) languages.findViewById(R.id.commonLanguageDialog_usaCheck)).getText().toString());
        languages.findViewById(R.id.commonLanguageDialog_applyTv).performClick();

        assertEquals("en", prefs.getString("PREF_SAVED_LOCALE", null));
        // A new confirm dialog is built after apply so its button text shows the chosen language.
        Dialog confirm = AppUtils.showConfirmDialog(activity, "?", null, true);
        assertEquals("OK", ((TextView) confirm.findViewById(R.id.commonConfirmDialog_okText)).getText().toString());

        activity.findViewById(R.id.menu_language).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        languages = showing(R.id.commonLanguageDialog_applyTv);
        languages.findViewById(R.id.commonLanguageDialog_koreaLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        languages.findViewById(R.id.commonLanguageDialog_applyTv).performClick();
        // Switching back to Korean gives new dialogs the Korean OK text.
        confirm = AppUtils.showConfirmDialog(activity, "?", null, true);
        assertEquals("확인", ((TextView) confirm.findViewById(R.id.commonConfirmDialog_okText)).getText().toString());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        prefs.setBoolean("PREF_AGREE_DIALOG", true);
        prefs.setString("PREF_CHECKONEDAY_VALUE", today);
        MainActivity activity = LaunchTest.openShop();

        activity.findViewById(R.id.menu_language).performClick();
        // The language dialog opened first does not stop the drawer entries below from being
        // clicked.
        assertNotNull(showing(R.id.commonLanguageDialog_applyTv));
        Map<Integer, Class<?>> screens = Map.of(R.id.menu_login, LoginActivity.class, R.id.menu_keyword, KeywordActivity.class,
                R.id.menu_delivery, DeliveryActivity.class, R.id.menu_bookmarks, BookMarkActivity.class, R.id.menu_open_source, OpenSourceActivity.class);
        for (Map.Entry<Integer, Class<?>> entry : screens.entrySet()) {
            activity.findViewById(entry.getKey()).performClick();
            // getNextStartedActivity pops one intent per click, so each click is checked against
            // its own screen whatever order Map.of iterates in.
            assertEquals(entry.getValue().getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // the push history is opened for its result: turning notifications on there turns push on
        String device = TestSupport.deviceId(activity);
        // Push starts off so that the result below is what turns it on.
        prefs.setString("PREF_ALIM_VALUE", "N");
        activity.findViewById(R.id.menu_push_history).performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(PushHistoryActivity.class.getName(), history.getComponent().getClassName());
        // Hands back request code 1000 with isNotiSettingY set, the result the history screen
        // gives when notifications are turned on there.
        shadowOf(activity).receiveResult(history, 1000, new Intent().putExtra("isNotiSettingY", true));
        assertEquals("Y", prefs.getString("PREF_ALIM_VALUE", null));
        assertEquals("Y", TestSupport.awaitServerState("alim." + device, "Y"));
    }
}
