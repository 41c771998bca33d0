/*
 * SQLite helper for one table that records files moved to the recycle bin: the current path as
 * primary key, the path the file came from, and the deletion date stored as text.
 */
package com.sollatia.picnic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BinDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Bin.db";
    /**
     * Any change to this number runs onUpgrade, which drops the table and with it every recorded
     * row.
     */
    private static final int DATABASE_VERSION = 2;
    public static final String TABLE = "deleted_files";
    public static final String PATH = "current_path";
    public static final String OLD_PATH = "old_path";
    public static final String DATE = "elimination_date";

    public BinDB(Context context){ super(context, DATABASE_NAME, null, DATABASE_VERSION); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTableSql = "create table " + TABLE + "( current_path text primary key, old_path text not null, elimination_date text not null);";
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

}
