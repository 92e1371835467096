/*
 * Keeps the app's push history and bookmarks in one SQLite file, pushhistory.db, at schema version
 * 5. open() builds the helper, which creates or upgrades the two tables, and stores the writable
 * connection in a static field. Every instance therefore shares the most recently opened
 * connection, and a close() through any instance closes it for all. The other methods insert, page
 * through, update and delete rows in pushhistory and bookmark over that connection, and they must
 * run after open(). Query methods hand back live cursors that the caller must close.
 */
package com.quavalio.powerapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavalio.powerapp.http.util.AppUtils;

public class PushDatabase {
    private PushDatabaseHelper helper;
    /**
     * Static, so it is shared by every instance and by any code in the app that reads it directly.
     */
    public static SQLiteDatabase database;
    private Context context;

    public PushDatabase(Context context){
        this.context = context;
    }

    /**
     * 푸시 히스토리 추가 메소드
     * @param msg
     * @param title
     * @param imageUrl
     * @param regDate
     * @param key
     * @param loadUrl
     * @param ctp
     * @param useYn
     * @param silentYn
     * @return
     */
    public long insertPushHistory(String msg, String title, String imageUrl, String regDate, String key, String loadUrl, String ctp, String useYn , String silentYn ){
        // check_yn is not set here, so new rows take its default 'N'. title, msg, imgurl, key and
        // regdate are not null in the schema, so a null in any of them makes insert fail and
        // return -1 instead of a row id.
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("title", title);
        values.put("imgurl", imageUrl);
        values.put("regdate", regDate);
        values.put("key" , key);
        values.put("loadurl", loadUrl);
        values.put("ctp", ctp);
        // A null useYn is stored as NULL rather than the default 'Y', and such rows fail the
        // use_yn != 'N' test in queryPushHistoryPage.
        values.put("use_yn", useYn);
        values.put("silent_yn", silentYn);

        return database.insert("pushhistory", null, values);
    }

    /**
     * 즐겨찾기 추가 메소드
     * @param title
     * @param url
     * @param imgurl
     * @return
     */
    public long insertBookmark(String title, String url, String imgurl){
        ContentValues values = new ContentValues();
        values.put("bookmark_title", title);
        values.put("bookmark_url", url);
        values.put("bookmark_imgurl", imgurl);

        return database.insert("bookmark", null, values);
    }

    /**
     * 즐겨찾기 목록 가져오는 메소드
     * @param startRow
     * @return
     */
    public Cursor queryBookmarks(int startRow){
        // SQLite reads LIMIT a, b as offset a and count b, so startRow is the number of rows
        // skipped: startRow 20 returns the 21st to 30th newest bookmarks.
        String sql = "select * from bookmark order by _id desc limit "+startRow+", 10";

        Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }

    /**
     * 푸시 히스토리 가져오는 메소드
     * @param number
     * @return
     */
    public Cursor queryPushHistoryPage(String number){
        Cursor cursor;

        if(number.equals(0)) {
            cursor = database.rawQuery("select * from pushhistory where use_yn != 'N' order by _id desc limit 5 OFFSET 0" , null);
        }else{
            // Pages hold five rows, newest first: number "2" gives offset 10, so rows 11 to 15 of
            // the visible history. A non-numeric string throws NumberFormatException.
            int offset = (Integer.parseInt(number)*5);
            // Rows whose use_yn is 'N' are left out of every page.
            cursor = database.rawQuery("select * from pushhistory where use_yn != 'N' order by _id desc limit 5 OFFSET " + String.valueOf(offset) , null);
        }

        return cursor;
    }

    /**
     * 푸시 히스토리 전체 가져오는 메소드
     * @return
     */
    public Cursor queryAllPushHistory(){
        // Unlike the paged query, this returns every row, including those with use_yn 'N', in no
        // set order.
        Cursor cursor = database.query("pushhistory", null, null, null, null, null, null);
        return cursor;
    }

    /**
     * 푸시 히스토리 DB 오픈
     * @return
     */
    public PushDatabase open(){
        // Version 5 must stay in step with the schema in onCreate; a file at an older version goes
        // through onUpgrade on this call.
        helper = new PushDatabaseHelper(context, "pushhistory.db", null, 5);
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * 푸시 히스토리 DB 닫기
     */
    public void close(){
        database.close();
    }

    /**
     * 푸쉬 히스토리 삭제
     */
    public boolean deletePushHistory(long rawId){
        // The row id is a long, so concatenating it makes a numeric where clause; true means at
        // least one row was removed.
        return database.delete("pushhistory", "_id" + " =" + rawId, null) > 0;
    }

    /**
     * 푸시 히스토리 체크 업데이트
     * @param rawId
     * @param checkYn
     * @return
     */
    public boolean updateCheckYn(long rawId, String checkYn){
        ContentValues values = new ContentValues();
        values.put("check_yn", checkYn);
        return database.update("pushhistory", values, "_id" + " =" + rawId, null) > 0;
    }

    /**
     * 푸시 히스토리 사용 여부 업데이트
     * @param key
     * @param useYn
     * @return
     */
    public boolean updateUseYn(String key, String useYn){
        ContentValues values = new ContentValues();
        values.put("use_yn", useYn);
        // Matches by key rather than by row id, so every row sharing the key is changed; the
        // result is true when at least one was.
        return database.update("pushhistory", values, "key =?", new String[]{String.valueOf(key)}) > 0;
    }

    /**
     * 푸시 히스토리 CTP 여부 업데이트
     * @param msg
     * @param title
     * @param key
     * @param imgUrl
     * @param loadUrl
     * @return
     */
    public boolean markPushHistoryAsCtp(String msg, String title, String key, String imgUrl, String loadUrl){
        // Overwrites the same four content columns as updatePushHistoryContent and also sets ctp
        // to 'Y', for every row with this key.
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("title", title);
        values.put("imgurl", imgUrl);
        values.put("loadurl", loadUrl);
        values.put("ctp" , "Y");
        return database.update("pushhistory", values, "key =?", new String[]{String.valueOf(key)}) > 0;
    }

    /**
     * 푸시히스토리 컨텐츠 수정
     * @param msg
     * @param title
     * @param key
     * @param imgUrl
     * @param loadUrl
     * @return
     */
    public boolean updatePushHistoryContent(String msg, String title, String key, String imgUrl, String loadUrl){
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("title", title);
        values.put("imgurl", imgUrl);
        values.put("loadurl", loadUrl);
        return database.update("pushhistory", values, "key =?", new String[]{String.valueOf(key)}) > 0;
    }

    /**
     * 즐겨찾기 아이템 삭제
     */
    public boolean deleteBookmark(long rawId){
        // Same pattern as deletePushHistory, applied to the bookmark table.
        return database.delete("bookmark", "_id" + " =" + rawId, null) > 0;
    }

    /**
     * 즐겨찾기 수정
     * @param rawId
     * @param title
     * @return
     */
    public boolean updateBookmarkTitle(long rawId, String title){
        ContentValues values = new ContentValues();
        values.put("bookmark_title", title);
        return database.update("bookmark", values, "_id" + " =" + rawId , null) > 0;
    }

    private class PushDatabaseHelper extends SQLiteOpenHelper {

        public PushDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            AppUtils.log(AppUtils.LogLevel.DEBUG, "Upgrading from version onCreate" );
            // Fresh installs get the full version-5 pushhistory table directly, so onUpgrade never
            // runs for them. The column list must match what the upgrade steps add to older files.
            String DATABASE_CREATE = "create table pushhistory(_id integer primary key autoincrement, " +
                    "title text not null , " +
                    "msg text not null , " +
                    "imgurl text not null , " +
                    "key text not null , " +
                    "loadurl text , " +
                    "check_yn text default 'N', " +
                    "regdate text not null , " +
                    "ctp text , " +
                    "use_yn text default 'Y' , " +
                    "silent_yn text default 'N' , " +
                    "subtext1 text default 'N' , " +
                    "subtext2 text default 'N' , " +
                    "subint1 INTEGER default 0 , " +
                    "subint2 INTEGER default 0 " +
                    ");";

            _db.execSQL(DATABASE_CREATE);

            // This bookmark table matches the one the version-4 upgrade step creates, so new and
            // upgraded files end with the same schema.
            DATABASE_CREATE = "create table if not exists bookmark(_id integer primary key autoincrement, " +
                    "bookmark_title text , " +
                    "bookmark_url text , " +
                    "bookmark_imgurl text " +
                    ");";
            _db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
            AppUtils.log(AppUtils.LogLevel.DEBUG, "Upgrading from version " + oldVersion +" to " +newVersion );
            // each old version runs its own block, which brings it to version 4; versions before
            // 4 then take version 4's step too (the bookmark table)
            switch(oldVersion) {
                case 1 :
                    // Version 1 lacks every column from loadurl on, so all nine are added. The two
                    // UPDATEs then mark every existing row visible and non-silent.
                    try {
                        _db.beginTransaction();
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN loadurl text ");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN check_yn text default 'N'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN ctp text ");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN use_yn text default 'Y'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN silent_yn text default 'N'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subtext1 text default 'N'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subtext2 text default 'N'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subint1 INTEGER default 0 ");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subint2 INTEGER default 0 ");
                        _db.execSQL("UPDATE pushhistory set use_yn = 'Y'");
                        _db.execSQL("UPDATE pushhistory set silent_yn = 'N'");
                        // Reached only if every statement succeeded. Without it, endTransaction in
                        // the finally block rolls the whole block back.
                        _db.setTransactionSuccessful();
                    } catch (IllegalStateException e){
                        // Only IllegalStateException is caught and logged. The block is then
                        // rolled back and the upgrade carries on with version 4's step. Any other
                        // exception is not caught here and leaves onUpgrade after the rollback.
                        AppUtils.log(AppUtils.LogLevel.DEBUG, e.getMessage());
                    } finally {
                        _db.endTransaction();
                    }
                    break;
                // Version 2 already has loadurl and check_yn, so its block starts at ctp.
                case 2 :
                    try {
                        _db.beginTransaction();
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN ctp text ");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN use_yn text default 'Y'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN silent_yn text default 'N'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subtext1 text default 'N'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subtext2 text default 'N'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subint1 INTEGER default 0 ");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subint2 INTEGER default 0 ");
                        _db.execSQL("UPDATE pushhistory set use_yn = 'Y'");
                        _db.execSQL("UPDATE pushhistory set silent_yn = 'N'");
                        _db.setTransactionSuccessful();
                    } catch (IllegalStateException e){
                        AppUtils.log(AppUtils.LogLevel.DEBUG, e.getMessage() );
                    } finally {
                        _db.endTransaction();
                    }
                    break;
                // Version 3 already has ctp as well, so its block starts at use_yn.
                case 3 :
                    try {
                        _db.beginTransaction();
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN use_yn text default 'Y'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN silent_yn text default 'N'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subtext1 text default 'N'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subtext2 text default 'N'");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subint1 INTEGER default 0 ");
                        _db.execSQL("ALTER TABLE pushhistory ADD COLUMN subint2 INTEGER default 0 ");
                        _db.execSQL("UPDATE pushhistory set use_yn = 'Y'");
                        _db.execSQL("UPDATE pushhistory set silent_yn = 'N'");
                        _db.setTransactionSuccessful();
                    } catch (IllegalStateException e){
                       AppUtils.log(AppUtils.LogLevel.DEBUG, e.getMessage() );
                    } finally {
                        _db.endTransaction();
                    }
                    break;
                // Reached directly from version 4, or from versions 1 to 3 through the recursive
                // call below; only the bookmark table is created.
                case 4 :
                    try {
                        _db.beginTransaction();
                        _db.execSQL("create table if not exists bookmark(_id integer primary key autoincrement, " +
                                "bookmark_title text , " +
                                "bookmark_url text , " +
                                "bookmark_imgurl text );");
                        _db.setTransactionSuccessful();
                    } catch (IllegalStateException e){
                        AppUtils.log(AppUtils.LogLevel.DEBUG, e.getMessage() );
                    } finally {
                        _db.endTransaction();
                    }
                    break;

            }
            // Example from version 2: case 2 adds its columns, then this call runs with oldVersion
            // 4, which creates bookmark. Inside that call 4 is not below 4, so the recursion stops
            // after one level.
            if (oldVersion < 4) onUpgrade(_db, 4, newVersion);
        }
    }
}
