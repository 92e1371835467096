/*
 * Stores and looks up local-push records in a SQLite table named localPushHistory. open() must run
 * before any other call, because it creates the helper and sets the database field that insert,
 * findByPushId and close all use. close() ends that connection. Rows go in from a LocalPush's
 * fields and come back out through LocalPush.Builder.
 */
package com.quavalio.powerapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 로컬 푸시 API 데이터 접근자
 * 등록된 푸시 데이터 베이스의 DAO
 */
public class LocalPushDao {
    private LocalPushDatabaseHelper helper;
    private SQLiteDatabase database;
    private Context context;

    public LocalPushDao(Context context){
        this.context = context;
    }

    public long insert(LocalPush localPush){
        ContentValues values = new ContentValues();
        values.put("pushId", localPush.pushId);
        values.put("latitude", localPush.latitude);
        values.put("longitude", localPush.longitude);
        values.put("directUrl", localPush.directUrl);
        values.put("description", localPush.description);
        values.put("imageUrl", localPush.imageUrl);

        // Returns the new row id, or -1 if the insert failed. The id field of localPush is not
        // written, so the table assigns one.
        return database.insert("localPushHistory", null, values);
    }

    /** The stored row of this push, or null when there is none. */
    public LocalPush findByPushId(long pushId){
        // When several rows share one pushId, only the first row the cursor yields is returned.
        Cursor cursor = database.query("localPushHistory",null,"pushId="+pushId+"",null,null,null, null);

        if(cursor!= null && cursor.getCount() != 0){
            cursor.moveToFirst();
        } else {
            if(cursor != null) cursor.close();
            return null;
        }

        // Columns are read by index in create-table order: 0 id, 1 pushId, 2 latitude, 3
        // longitude, 4 directUrl, 5 description, 6 imageUrl. A schema change must keep these
        // indexes in step.
        LocalPush localPush = new LocalPush.Builder(cursor.getLong(1),cursor.getDouble(2),cursor.getDouble(3)).withId(cursor.getLong(0))
                .withDirectUrl(cursor.getString(4)).withDescription(cursor.getString(5)).withImageUrl(cursor.getString(6))
                .build();
        cursor.close();
        return localPush;
    }

    public LocalPushDao open(){
        // Version 1; on first use getWritableDatabase runs onCreate to build the table.
        helper = new LocalPushDatabaseHelper(context,"localPushDB", null,1);
        database = helper.getWritableDatabase();
        return this;
    }

    public void close(){
        database.close();
    }

    private class LocalPushDatabaseHelper extends SQLiteOpenHelper{
        public LocalPushDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            String DATABASE_CREATE = "create table localPushHistory(id integer primary key autoincrement, " +
                    " pushId integer not null, " +
                    " latitude double not null , " +
                    " longitude double not null , " +
                    " directUrl text null , " +
                    " description text null , " +
                    " imageUrl text null " +
                    ");";
            database.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        }
    }
}
