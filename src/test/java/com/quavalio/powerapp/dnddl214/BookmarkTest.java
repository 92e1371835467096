/*
 * Drives the bookmark screens under Robolectric: adding the current address from the shop's menu,
 * listing bookmarks newest first, opening one in the main web view, renaming, deleting a selection
 * and sharing. Setup opens the shop through LaunchTest.openShop before each test. Most tests put
 * rows straight into PushDatabase before BookMarkActivity is built. The row helpers go through the
 * list's adapter and build a fresh view each time, so they show the adapter's current data.
 */
package com.quavalio.powerapp.dnddl214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavalio.powerapp.TestSupport;
import com.quavalio.powerapp.database.PushDatabase;
import com.quavalio.powerapp.dnddl214.powerfolder.BookMarkActivity;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private BookMarkActivity list;

    @Before
    public void setUp() throws Exception {
        TestSupport.deviceId(app);
        new PrefStore(app).setBoolean("PREF_AGREE_DIALOG", true);
        new PrefStore(app).setString("PREF_CHECKONEDAY_VALUE", new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.KOREA).format(new java.util.Date()));
        main = LaunchTest.openShop();
        AppUtils.dismissAlertDialog();
    }

    @After
    public void tearDown() {
        // AppConfig.configMap is static and would outlive the test, so it is cleared rather than
        // carried into the next one.
        AppConfig.configMap = null;
    }

    private void store(String title, String url) {
        PushDatabase db = new PushDatabase(app).open();
        db.insertBookmark(title, url, null);
        db.close();
    }

    private BookMarkActivity openList() {
        // setup() takes the screen through create, start and resume. The screen is also kept in
        // the field the row helpers read.
        return list = Robolectric.buildActivity(BookMarkActivity.class).setup().get();
    }

    private ListAdapter rows() {
        return ((ListView) list.findViewById(R.id.bookmarkActivity_listView)).getAdapter();
    }

    private View row(int position) {
        // A null recycled view makes the adapter build a new row on every call, so a row fetched
        // after a change shows the new data.
        return rows().getView(position, null, list.findViewById(R.id.bookmarkActivity_listView));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void addedPageIsFirstInTheList() {
        main.findViewById(R.id.menu_add_bookmark).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // The add dialog's URL field starts filled with AppConfig.BASE_URL, so only the title is
        // typed.
        assertEquals(AppConfig.BASE_URL, ((EditText) add.findViewById(R.id.powerFolderBookmarkDialog_urlEt)).getText().toString());
        ((EditText) add.findViewById(R.id.powerFolderBookmarkDialog_titleEt)).setText("메인 기획전");
        add.findViewById(R.id.powerFolderBookmarkDialog_completeLayout).performClick();

        // Completing shows a confirmation dialog. Its OK starts BookMarkActivity, which is built
        // from that very intent to see the saved row on top.
        ShadowDialog.getLatestDialog().findViewById(R.id.powerFolderBookmarkDialog_confirm_okLayout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BookMarkActivity.class.getName(), next.getComponent().getClassName());
        list = Robolectric.buildActivity(BookMarkActivity.class, next).setup().get();
        assertEquals("메인 기획전", text(row(0), R.id.bookmarkActivity_row_title));
        assertEquals(AppConfig.BASE_URL, text(row(0), R.id.bookmarkActivity_row_url));
    }

    @Test
    public void rowReusedForABookmarkWithoutImageShowsNoThumbnail() {
        PushDatabase db = new PushDatabase(app).open();
        // The boots bookmark has an image URL and the coat, stored after it, has none, so newest
        // first puts the coat at 0 and the boots at 1.
        db.insertBookmark("겨울 부츠", "http://dnddl214.shop.example/m/boots.html", "http://dnddl214.shop.example/shopimages/dnddl214/powerapp_boots.png");
        db.close();
        store("가을 코트", "http://dnddl214.shop.example/m/coat.html");
        openList();
        View boots = row(1);
        assertNotNull(((ImageView) boots.findViewById(R.id.bookmarkActivity_row_ogImg)).getDrawable());
        // Row 0 is built into the boots row as the recycled view, so the adapter must clear the
        // boots thumbnail for a bookmark that has no image.
        View coat = rows().getView(0, boots, list.findViewById(R.id.bookmarkActivity_listView));
        assertNull(((ImageView) coat.findViewById(R.id.bookmarkActivity_row_ogImg)).getDrawable());
    }

    @Test
    public void tappedBookmarkOpensInTheMainPage() {
        store("가을 코트", "http://dnddl214.shop.example/m/coat.html");
        openList();
        // Tapping the row content loads its URL into the main page's web view and finishes the
        // list screen.
        row(0).findViewById(R.id.bookmarkActivity_contents).performClick();
        assertEquals("http://dnddl214.shop.example/m/coat.html", shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
        assertTrue(list.isFinishing());
    }

    @Test
    public void renamingSavesTheNewTitleAndTheUrlStays() {
        store("가을 코트", "http://dnddl214.shop.example/m/coat.html");
        // In edit mode the row's share button opens the modify dialog instead of the share popup.
        openList().findViewById(R.id.bookmarkActivity_tvEdit).performClick();
        row(0).findViewById(R.id.bookmarkActivity_row_share).performClick();
        Dialog modify = ShadowDialog.getLatestDialog();
        // The URL may not be changed: touching its field only shows the notModifyLink_txt toast.
        modify.findViewById(R.id.powerFolderBookmarkDialog_urlEt).performClick();
        assertEquals(list.getString(R.string.notModifyLink_txt), ShadowToast.getTextOfLatestToast());

        ((EditText) modify.findViewById(R.id.powerFolderBookmarkDialog_titleEt)).setText("겨울 코트");
        modify.findViewById(R.id.powerFolderBookmarkDialog_completeLayout).performClick();
        assertEquals("겨울 코트", text(row(0), R.id.bookmarkActivity_row_title));
        assertEquals("http://dnddl214.shop.example/m/coat.html", text(row(0), R.id.bookmarkActivity_row_url));
    }

    @Test
    public void deleteRemovesExactlyTheSelectedBookmarks() {
        // Pressing edit on an empty list shows the empty-list toast.
        openList().findViewById(R.id.bookmarkActivity_tvEdit).performClick();
        assertEquals(AppUtils.getLocalizedString(list, R.string.bookmarkActivity_emptyTxt), ShadowToast.getTextOfLatestToast());

        store("하나", "http://dnddl214.shop.example/m/1.html");
        store("둘", "http://dnddl214.shop.example/m/2.html");
        store("셋", "http://dnddl214.shop.example/m/3.html");
        // The three rows list as 셋, 둘, 하나, newest first. Pressing delete with nothing ticked shows
        // the select-to-delete toast.
        openList().findViewById(R.id.bookmarkActivity_tvEdit).performClick();
        list.findViewById(R.id.bookmarkActivity_tvDelete).performClick();
        assertEquals(AppUtils.getLocalizedString(list, R.string.bookmarkActivity_selectDeleteTxt), ShadowToast.getTextOfLatestToast());

        // Rows 0 and 2 are 셋 and 하나. Each call builds a new view, so the ticks must be kept by the
        // adapter rather than by the views.
        row(0).findViewById(R.id.bookmarkActivity_rowTvCheck).performClick();
        row(2).findViewById(R.id.bookmarkActivity_rowTvCheck).performClick();
        list.findViewById(R.id.bookmarkActivity_tvDelete).performClick();
        // The toast begins with the number deleted, 2 here, and only 둘 is left.
        assertEquals("2" + AppUtils.getLocalizedString(list, R.string.bookmarkActivity_deleteCompleteTxt), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows().getCount());
        assertEquals("둘", text(row(0), R.id.bookmarkActivity_row_title));

        // The last bookmark is ticked and deleted too, so pressing edit again meets the empty-list
        // toast.
        list.findViewById(R.id.bookmarkActivity_tvEdit).performClick();
        row(0).findViewById(R.id.bookmarkActivity_rowTvCheck).performClick();
        list.findViewById(R.id.bookmarkActivity_tvDelete).performClick();
        list.findViewById(R.id.bookmarkActivity_tvEdit).performClick();
        assertEquals(AppUtils.getLocalizedString(list, R.string.bookmarkActivity_emptyTxt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookAndTwitterShareTheBookmark() throws Exception {
        String url = "http://dnddl214.shop.example/m/coat.html";
        store("가을 코트", url);
        openList();
        row(0).findViewById(R.id.bookmarkActivity_row_share).performClick();
        // The share button opens a popup window. Its Facebook item starts ShareActivity with the
        // sharer address and the bookmark URL encoded once.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.facebook_linear).performClick();
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("https://www.facebook.com/sharer.php?u=" + URLEncoder.encode(url, "UTF-8"), share.getStringExtra("url"));

        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tw_linear).performClick();
        // The Twitter text is the title with a line break, then the URL, each URL-encoded twice.
        // The title's space becomes + and then %2B, and the line break becomes %0A and then %250A.
        assertEquals("https://www.twitter.com/share?text=" + URLEncoder.encode(URLEncoder.encode("가을 코트\n", "UTF-8"), "UTF-8")
                + URLEncoder.encode(URLEncoder.encode(url, "UTF-8"), "UTF-8"), shadowOf(list).getNextStartedActivity().getStringExtra("url"));
    }
}
