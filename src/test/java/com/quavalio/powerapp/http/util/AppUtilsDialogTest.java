/*
 * Checks the app's shared alert and confirm dialogs: their text, their button labels by default
 * and in a saved language, that each button tap reaches the given listener, and that dialogs left
 * over from a finished screen are made anew on the next one. tearDown dismisses both shared
 * dialogs and resets configMap, since both outlive a single test.
 */
package com.quavalio.powerapp.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.TextView;

import com.quavalio.powerapp.dnddl214.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Ids of the views tapped, in tap order.
     */
    private final List<Integer> clicked = new ArrayList<>();
    private final View.OnClickListener listener = v -> clicked.add(v.getId());

    @After
    public void tearDown() {
        AppUtils.dismissAlertDialog();
        AppUtils.dismissConfirmDialog();
        AppConfig.configMap = null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void alertShowsTextWithKoreanLabelAndOkReachesListener() {
        Dialog dialog = AppUtils.showAlertDialog(activity, "주문이 완료되었습니다.", listener, true);
        // The helper returns the dialog, which is shown here.
        dialog.show();

        assertTrue(dialog.isShowing());
        assertEquals("주문이 완료되었습니다.", text(dialog, R.id.commonAlertDialog_title));
        // With configMap null no settings are loaded, and the default Korean label is used.
        assertEquals("확인", text(dialog, R.id.commonAlertDialog_okText));
        dialog.findViewById(R.id.commonAlertDialog_okLayout).performClick();
        assertEquals(List.of(R.id.commonAlertDialog_okLayout), clicked);

        // left open by a screen that closed, the alert and the confirm are made anew on the next screen
        AppUtils.showConfirmDialog(activity, "주문을 취소할까요?", listener, true).show();
        // The confirm is left showing while its screen finishes.
        activity.finish();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // Both dialogs are then bound to the new screen, not to the finished one.
        assertEquals(next, ((ContextWrapper) AppUtils.showAlertDialog(next, "배송이 시작되었습니다.", listener, true).getContext()).getBaseContext());
        assertEquals(next, ((ContextWrapper) AppUtils.showConfirmDialog(next, "주문을 취소할까요?", listener, true).getContext()).getBaseContext());
    }

    @Test
    public void confirmFollowsTheSavedLanguageOnceSettingsAreLoaded() {
        // An empty map counts as settings loaded, so the saved language en applies to the labels.
        AppConfig.configMap = new HashMap<>();
        new PrefStore(activity).setString("PREF_SAVED_LOCALE", "en");

        Dialog dialog = AppUtils.showConfirmDialog(activity, "Delete?", listener, true);
        dialog.show();

        assertEquals("Delete?", text(dialog, R.id.commonConfirmDialog_title));
        assertEquals("OK", text(dialog, R.id.commonConfirmDialog_okText));
        assertEquals("Cancel", text(dialog, R.id.commonConfirmDialog_cancelText));
        dialog.findViewById(R.id.commonConfirmDialog_cancelLayout).performClick();
        dialog.findViewById(R.id.commonConfirmDialog_okLayout).performClick();
        // Both buttons reach the same listener, in the order tapped.
        assertEquals(List.of(R.id.commonConfirmDialog_cancelLayout, R.id.commonConfirmDialog_okLayout), clicked);
    }
}
