/*
 * Creates the ads.db schema used by MyAdActivity: a single AdsInfo table built in onCreate the
 * first time the database is opened.
 */
package com.zalrilin.dreamonepiece.platform.defaultplatform;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * adsId is the primary key, so loadJsonData's lookups by adsId find at most one row; its
     * inserts supply adsId explicitly rather than letting it autoincrement.
     */
    public static final String CREATE_ADSINFO = "CREATE TABLE AdsInfo ("
            + "adsId  integer PRIMARY KEY Autoincrement ," 
            + "name text ,"
            + "imgName text ,"
            + "ver integer,"
    		+ "url text )";

    private Context myContext;

    MyDatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        myContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_ADSINFO); // 执行建表语句
    }

    /**
     * Empty, so raising the version number passed to the constructor changes no schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {};

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    };

    public int getData() {
        return 1;
    }

    public void saveData() {
    }
}
