/*
 * Creates and migrates a version-2 SQLite schema. It has four tables keyed by info_id (two with an
 * autoincrement seqno, two with info_id as primary key) plus an events table. SQLiteOpenHelper
 * calls onCreate for a new file and onUpgrade when the stored version is lower.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PopinfoDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and the switch there
     * must then handle the new old-version values.
     */
    private static final int VERSION = 2;

    protected PopinfoDbHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists tb_ssids (seqno INTEGER PRIMARY KEY AUTOINCREMENT,info_id text,essid text,bssid text,level integer)");
        db.execSQL("create table if not exists tb_periods (seqno INTEGER PRIMARY KEY AUTOINCREMENT,info_id text,start integer,end integer)");
        db.execSQL("create table if not exists tb_sendInfo (info_id text primary key,start integer,end integer)");
        db.execSQL("create table if not exists tb_retryInfo (info_id text primary key, retryaftertime integer)");
        db.execSQL("CREATE TABLE if not exists events (id integer PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,value TEXT DEFAULT '',timestamp integer NOT NULL);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1, existing rows are kept and only events is added. From any other older
        // version, every table is dropped and rebuilt through onCreate, so all stored data is
        // lost.
        switch (oldVersion) {
            case 1:
                // version 1 lacked only the events table
                db.execSQL("CREATE TABLE if not exists events (id integer PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,value TEXT DEFAULT '',timestamp integer NOT NULL);");
                return;
            default:
                db.execSQL("drop table if exists tb_ssids");
                db.execSQL("drop table if exists tb_periods");
                db.execSQL("drop table if exists tb_sendInfo");
                db.execSQL("drop table if exists tb_retryInfo");
                db.execSQL("drop table if exists events");
                onCreate(db);
                return;
        }
    }
}
