/*
 * These tests cover the login, account-finder and guest paths reached from the main screen's
 * drawer. Each test starts from an open shop with the push-agreement dialog already answered and
 * the restriction alert closed. It then walks from screen to screen with open(), which clicks a
 * view, checks which activity was started and builds that activity from the same intent, so extras
 * set by the caller reach it. Login and account lookup answer asynchronously and are awaited with
 * waitFor.
 */
package com.quavalio.powerapp.dnddl214;

import static com.quavalio.powerapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private MainActivity main;

    @Before
    public void openFromTheDrawer() throws Exception {
        // Marks the push agreement as already asked so its dialog does not cover the drawer.
        new PrefStore(org.robolectric.RuntimeEnvironment.getApplication()).setBoolean("PREF_AGREE_DIALOG", true);
        main = LaunchTest.openShop();
        // Closes the restriction alert left showing by the launch.
        AppUtils.dismissAlertDialog();
    }

    @After
    public void tearDown() {
        // openShop fills the static settings map; clearing it keeps later tests from seeing this
        // one's settings.
        AppConfig.configMap = null;
        AppUtils.dismissAlertDialog();
    }

    private <T extends android.app.Activity> T open(Class<T> screen, int menuOrButton, android.app.Activity from) {
        from.findViewById(menuOrButton).performClick();
        // Takes the intent the click started; a click that starts nothing fails on the null here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(android.app.Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void memberLogsInAndAWrongPasswordIsTold() throws Exception {
        LoginActivity login = open(LoginActivity.class, R.id.menu_login, main);

        // Empty fields are checked in order, id first and then password, each with its own toast.
        login.findViewById(R.id.btn_auth).performClick();
        assertEquals(login.getString(R.string.inputId_txt), ShadowToast.getTextOfLatestToast());
        type(login, R.id.edit_id, "minji");
        login.findViewById(R.id.btn_auth).performClick();
        assertEquals(login.getString(R.string.inputPasswd_txt), ShadowToast.getTextOfLatestToast());

        type(login, R.id.edit_pwd, "wrong");
        login.findViewById(R.id.btn_auth).performClick();
        // A wrong password is answered with an alert, and the screen neither closes nor starts
        // anything.
        assertTrue(waitFor(() -> "아이디 또는 비밀번호가 일치하지 않습니다.".equals(LaunchTest.alertText())));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.edit_pwd, "shop1234");
        login.findViewById(R.id.btn_auth).performClick();
        assertTrue(waitFor(login::isFinishing));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A successful login restarts MainActivity carrying session keys as extras and saves the
        // user id.
        assertNotNull(next.getStringExtra("msecurekey"));
        assertNotNull(next.getStringExtra("mkey"));
        assertEquals("minji", new PrefStore(login).getString("PREF_USER_ID", null));
    }

    @Test
    public void accountFinderAnswersKnownAndUnknownMembers() throws Exception {
        LoginActivity login = open(LoginActivity.class, R.id.menu_login, main);
        SearchActivity search = open(SearchActivity.class, R.id.btn_search, login);

        // The finder checks name before email, like the login form.
        search.findViewById(R.id.btn_ok).performClick();
        assertEquals(search.getString(R.string.inputName_txt), ShadowToast.getTextOfLatestToast());
        type(search, R.id.edit_name, "이준호");
        search.findViewById(R.id.btn_ok).performClick();
        assertEquals(search.getString(R.string.inputEMail_txt), ShadowToast.getTextOfLatestToast());

        type(search, R.id.edit_email, "someone@mail.example");
        search.findViewById(R.id.btn_ok).performClick();
        TextView state = search.findViewById(R.id.search_state);
        // An unknown member is reported in the status text, not in an alert.
        assertTrue(waitFor(() -> state.getText().toString().equals("입력하신 정보와 일치하는 회원이 없습니다.")));

        type(search, R.id.edit_email, "junho@mail.example");
        search.findViewById(R.id.btn_ok).performClick();
        // A known member gets an alert whose text starts with the partly masked id; valueOf turns
        // a missing alert into "null", so the check keeps waiting instead of throwing.
        assertTrue(waitFor(() -> String.valueOf(LaunchTest.alertText()).startsWith("이준호님의 아이디는 ju*** 입니다.")));
    }

    @Test
    public void guestOpensTheMobileSiteAndLeaves() {
        LoginActivity login = open(LoginActivity.class, R.id.menu_login, main);
        login.findViewById(R.id.btn_guest).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The guest link is the shop's base address plus "m/", opened as a view intent, and the
        // login screen closes.
        assertEquals(Uri.parse("http://dnddl214.shop.example/m/"), web.getData());
        assertTrue(login.isFinishing());
    }
}
