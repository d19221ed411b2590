/*
 * Keeps one shared SQLite helper for a fixed database file holding two tables: detail_record, with
 * per-event rows, and device_set, with one row per device MAC. The create, select, insert, update
 * and delete methods pass plain strings to SQLiteDatabase. Insert and update copy every entry of a
 * string map into ContentValues. The data methods open the database through mInstance rather than
 * through this, so getInstance must have been called before any of them is used.
 */
package com.sl.fdq.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper mInstance = null;
    /**
     * Schema for detail_record; an insert that leaves out mac, time, location, type or address
     * breaks a NOT NULL constraint, so the row is not stored.
     */
    public static final String lost_sql = "create table if not exists detail_record(" +
            "id Integer PRIMARY KEY AUTOINCREMENT , " +
            " name  text , " +
            "  mac text not null , " +
            " time text not null , " +
            " location text not null , " +
            " image_url text  , " +
            " mBatteryLevel Integer DEFAULT 0 not null," +
            "  mBatteryScale Integer DEFAULT 100  , " +
            " type Integer not null , " +
            " alarm_distance Integer DEFAULT 1 , " +
            " alarm_str varchar DEFAULT '2' , " +
            " address text not null " +
            " );";
    /**
     * Schema for device_set; because mac is UNIQUE, inserting a second row with an existing MAC
     * fails and insert returns -1 instead of adding a duplicate.
     */
    public static final String device_set = "create table if not exists device_set(" +
            "id Integer PRIMARY KEY AUTOINCREMENT , " +
            " name  text , " +
            "  mac text not null UNIQUE , " +
            " losting Integer not null , " +
            " anti_lost Integer not null , " +
            " light_alarm Integer not null , " +
            " image_url text  , " +
            " mBatteryLevel Integer  DEFAULT 0 not null, " +
            " mBatteryScale Integer  DEFAULT 100 , " +
            " tones Integer not null , " +
            " alarm_distance Integer DEFAULT 1  , " +
            " alarm_str varchar DEFAULT '2' , " +
            " state Integer not null DEFAULT 1, " +
            "connected Integer not null DEFAULT 1 " +
            ");";
    /**
     * The name and factory arguments are ignored: every instance opens the same database file with
     * no cursor factory.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, "Microcontroller.db", null, version);
    }

    /**
     * Lazily builds the single instance at version 1 under the class lock, so concurrent first
     * calls still create only one helper.
     */
    public static synchronized DatabaseHelper getInstance(Context context){
        if (mInstance == null){
            mInstance = new DatabaseHelper(context,null,null,1);
        }
        return mInstance;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(lost_sql);
        db.execSQL(device_set);
    }

    /**
     * Any version change drops both tables and recreates them empty, so every stored device and
     * record is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS detail_record");
            db.execSQL("DROP TABLE IF EXISTS device_set");
            onCreate(db);
    }

    /**
     * Orders by state ascending, a column only device_set defines, so this shortcut fits that
     * table.
     */
    public Cursor select(String table){
        return select(table, null, null, null, null, null, "state asc", null);
    }

    public Cursor select(String table, String[] columns, String selection,
                         String[] selectionArgs, String groupBy, String having,
                         String orderBy, String limit){
        SQLiteDatabase sqLiteDatabase = mInstance.getReadableDatabase();
        return sqLiteDatabase.query(table,columns,selection,selectionArgs,
                groupBy,having,orderBy,limit);
    }

    /**
     * Each map entry is stored as a string value; SQLite's column affinity turns a value such as
     * "1" into an integer for Integer columns. Returns the new row id, or -1 if the insert fails.
     */
    public long insert(String table, Map<String,String> map){
        SQLiteDatabase database = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        Object[] array = map.keySet().toArray();
        for (int i=0; i<map.size(); i++){
            Object key = array[i];
            values.put((String) key, map.get(key));
        }
        return database.insert(table, null, values);

    }

    /**
     * Builds the clause "conditionKey = ? " and binds conditionValues, for example ("device_set",
     * "mac", m, map) changes only the row whose mac equals m. Returns the number of rows changed.
     * conditionKey is joined into the SQL text, so it must be a column name.
     */
    public int update(String table, String conditionKey, String conditionValues, Map<String,String> map){
        SQLiteDatabase database = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        Object[] array = map.keySet().toArray();
        for (int i=0; i<map.size(); i++){
            Object key = array[i];
            values.put((String) key, map.get(key));
        }
        return database.update(table, values, conditionKey+" = ? ",
                new String[]{conditionValues});
    }

    /**
     * Returns the number of rows deleted.
     */
    public int delete(String table, String conditionKey, String conditionValue){
        SQLiteDatabase database = mInstance.getWritableDatabase();
        // without a condition key all rows are deleted and no argument is bound
        return database.delete(table, conditionKey!=null? conditionKey+" = ? ":"",
                conditionKey!=null? new String[]{conditionValue}:null);
    }
}
