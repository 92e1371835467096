/*
 * Robolectric tests drive the keyword screen through its input field, add button, row delete
 * buttons and on/off toggle. They check both the list on screen and the comma-joined keyword
 * string the screen writes to preferences. Each test starts the screen through open(), which also
 * stores it in the screen field that the other helpers read, so open() must come before add, said
 * or toggleImage.
 */
package com.quavalio.powerapp.dnddl214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeywordTest {

    /**
     * Built on the application context so it reads the same preference store the screen writes to;
     * values stay in it across open() calls inside one test.
     */
    private final PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());
    private KeywordActivity screen;

    @After
    public void tearDown() {
        // Closes any alert left showing so it cannot be picked up by the next test's dialog
        // lookups.
        AppUtils.dismissAlertDialog();
    }

    private KeywordActivity open() {
        return screen = Robolectric.buildActivity(KeywordActivity.class).setup().get();
    }

    private void add(String keyword) {
        ((EditText) screen.findViewById(R.id.keywordActivity_etInputKeyword)).setText(keyword);
        // Clears an alert that an earlier add or the text change may have raised, so each click is
        // judged only by its own toast or alert.
        AppUtils.dismissAlertDialog();
        screen.findViewById(R.id.keywordActivity_btnKeywordAdd).performClick();
    }

    private String said(int message) {
        return AppUtils.getLocalizedString(screen, message);
    }

    private int toggleImage() {
        // Reads the resource id the toggle's background drawable was created from, which tells
        // toggle_on from toggle_off.
        return shadowOf(((ImageView) screen.findViewById(R.id.keywordActivity_btnOnOffToggle)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void keywordsAreAddedListedAndDeleted() {
        // Turns keyword alerts on before adding; from a fresh store the first click sets "on", as
        // the toggle test shows.
        open().findViewById(R.id.keywordActivity_btnOnOffToggle).performClick();
        add("운동화");
        add("가방");
        ListView list = screen.findViewById(R.id.keywordActivity_lvKeyword);
        assertEquals(2, list.getAdapter().getCount());
        // Keywords are stored in the order they were added, joined by commas with no spaces.
        assertEquals("운동화,가방", prefs.getString("PREF_ALIM_KEYWORD", null));

        // Runs pending main-looper work so the list lays out its rows; before that getChildAt(0)
        // has no row view to click.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.keywordActivity_rowBtnDel).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("가방", prefs.getString("PREF_ALIM_KEYWORD", null));
    }

    @Test
    public void keywordRulesRefuseWithTheirMessages() {
        open().findViewById(R.id.keywordActivity_btnOnOffToggle).performClick();
        add("");
        assertEquals(said(R.string.inputAddKeyword_txt), ShadowToast.getTextOfLatestToast());
        add("봄 코트");
        assertEquals(said(R.string.nonIncludeSpecialCh_txt), ShadowToast.getTextOfLatestToast());
        add("코트!");
        assertEquals(said(R.string.nonIncludeSpecialCh_txt), ShadowToast.getTextOfLatestToast());
        // An empty keyword, one holding a space and one holding punctuation are all refused before
        // anything is saved, so the key stays unset.
        assertNull(prefs.getString("PREF_ALIM_KEYWORD", null));

        add("코트");
        add("코트");
        assertEquals(said(R.string.nonAddDuplicateKeyword_txt), ShadowToast.getTextOfLatestToast());
        // With "코트" already kept and its duplicate refused, nine more make ten, so "상품10" would be
        // the eleventh and is refused with the limit message.
        for (int i = 1; i <= 9; i++) add("상품" + i);
        add("상품10");
        assertEquals(said(R.string.limitKeywordNum_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("코트,상품1,상품2,상품3,상품4,상품5,상품6,상품7,상품8,상품9", prefs.getString("PREF_ALIM_KEYWORD", null));

        ((EditText) screen.findViewById(R.id.keywordActivity_etInputKeyword)).setText("가나다라마바사아자차카타파하가");
        // Setting fifteen characters is enough to raise the length alert, read through
        // LaunchTest's dialog helper; no click is needed.
        assertEquals("한글,영문,숫자 포함 최대 입력가능 글자는 15 자 입니다.", LaunchTest.alertText());
    }

    @Test
    public void toggleStateIsSavedShownAndRestored() {
        open().findViewById(R.id.keywordActivity_btnOnOffToggle).performClick();
        assertEquals("on", prefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null));
        assertEquals(R.drawable.toggle_on, toggleImage());

        // A fresh screen must restore the toggle image from the saved value.
        open();
        assertEquals(R.drawable.toggle_on, toggleImage());
        screen.findViewById(R.id.keywordActivity_btnOnOffToggle).performClick();
        assertEquals("off", prefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null));
        assertEquals(R.drawable.toggle_off, toggleImage());
        open();
        assertEquals(R.drawable.toggle_off, toggleImage());
    }
}
