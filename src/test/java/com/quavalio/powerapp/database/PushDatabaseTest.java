/*
 * Runs PushDatabase against Robolectric's SQLite to check history paging, hiding and the check
 * flag, bookmark add, rename, list and delete, and opening a schema version 1 file. Each test
 * opens its own PushDatabase and closes it. The history test then reads the newest push back
 * through AppUtils.getLatestNotification.
 */
package com.quavalio.powerapp.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavalio.powerapp.dnddl214.database.NotificationInfo;
import com.quavalio.powerapp.http.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the title column of every remaining row in cursor order and closes the cursor, so the
     * caller must not use it again.
     */
    private static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) titles.add(cursor.getString(cursor.getColumnIndex("title")));
        cursor.close();
        return titles;
    }

    @Test
    public void pushHistoryIsPagedNewestFirstWithoutHiddenRows() {
        PushDatabase db = new PushDatabase(context).open();
        for (int i = 1; i <= 7; i++) {
            db.insertPushHistory("msg" + i, "title" + i, "http://img.example/" + i + ".png", "2026/12/0" + i, i + "|makepowerapp", "", "", "Y", "N");
        }
        // A use flag of N hides the push with key 6|makepowerapp, and the call reports success.
        assertTrue(db.updateUseYn("6|makepowerapp", "N"));

        // A page holds five rows, newest first, with the hidden sixth skipped: page 0 is 7, 5, 4,
        // 3, 2, and page 1 keeps only 1.
        assertEquals(List.of("title7", "title5", "title4", "title3", "title2"), titles(db.queryPushHistoryPage("0")));
        assertEquals(List.of("title1"), titles(db.queryPushHistoryPage("1")));

        db.updateUseYn("6|makepowerapp", "Y");
        assertEquals(List.of("title7", "title6", "title5", "title4", "title3"), titles(db.queryPushHistoryPage("0")));

        // The full history counts all seven rows. Its last row's _id is marked checked, and the
        // lookup below must then return title7 with check flag Y.
        Cursor all = db.queryAllPushHistory();
        assertEquals(7, all.getCount());
        all.moveToLast();
        long id = all.getLong(all.getColumnIndex("_id"));
        all.close();
        assertTrue(db.updateCheckYn(id, "Y"));
        db.close();

        NotificationInfo latest = AppUtils.getLatestNotification(context);
        assertEquals("title7", latest.title);
        assertEquals("msg7", latest.msg);
        assertEquals("7|makepowerapp", latest.key);
        assertEquals("Y", latest.checkYn);
    }

    @Test
    public void bookmarksAreAddedListedRenamedAndDeleted() {
        PushDatabase db = new PushDatabase(context).open();
        long first = db.insertBookmark("Shoes", "http://shop.example/shoes", "http://shop.example/shoes.png");
        long second = db.insertBookmark("Bags", "http://shop.example/bags", null);

        assertTrue(db.updateBookmarkTitle(first, "Running shoes"));
        Cursor cursor = db.queryBookmarks(0);
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) titles.add(cursor.getString(cursor.getColumnIndex("bookmark_title")));
        cursor.close();
        // The list runs newest first, so Bags, added second, comes before the renamed first
        // bookmark.
        assertEquals(List.of("Bags", "Running shoes"), titles);

        assertTrue(db.deleteBookmark(second));
        // Deleting an id that is already gone reports false.
        assertFalse(db.deleteBookmark(second));
        cursor = db.queryBookmarks(0);
        assertEquals(1, cursor.getCount());
        cursor.close();
        db.close();
    }

    @Test
    public void versionOneDatabaseKeepsItsPushesAndGainsBookmarks() {
        // Builds a schema version 1 file: a pushhistory table with only these six columns, one row
        // and no bookmark table, so opening it through PushDatabase must upgrade it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("pushhistory.db"), null);
        old.execSQL("create table pushhistory(_id integer primary key autoincrement, title text not null, msg text not null, "
                + "imgurl text not null, key text not null, regdate text not null)");
        old.execSQL("insert into pushhistory(title, msg, imgurl, key, regdate) values ('old sale', 'msg', '', '3|makepowerapp', '2020/01/01')");
        old.setVersion(1);
        old.close();

        PushDatabase db = new PushDatabase(context).open();
        // The old row has no use flag of its own, yet it must still show on page 0, and bookmarks
        // must be insertable afterwards.
        assertEquals(List.of("old sale"), titles(db.queryPushHistoryPage("0")));
        assertTrue(db.insertBookmark("Shoes", "http://shop.example/shoes", null) > 0);
        db.close();
    }
}
