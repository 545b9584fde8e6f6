/*
 * Keeps pending crash records in an SQLite table through three calls that each take an open
 * database from the caller and never close it. Insert writes one Crash with its fields mapped to
 * columns by name. ReadElementsAllFromDB rebuilds every row into a Crash by column position, and
 * DeleteFromElement removes one row by its generated id. Reads depend on the column order in
 * SQL_CREATE_ENTRIES while inserts do not, so reordering or adding columns there must be matched
 * in the reader.
 */
package com.britedor.baseapplet.crusher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.britedor.utils.BALog;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores pending crashes in one table, "crashes". Each row is one crash, with an autoincrement id
 * and every other column TEXT.
 * Superseded: CrashCrusher uses com.britedor.utils.crusher.SQLiteHelper, version 9 of the same
 * file with two more columns. Opening this version-1 helper after it fails (no downgrade).
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private static String DB_NAME = "crashcrusher.db";
    /**
     * SQLiteOpenHelper compares this with the version recorded in the database file when opening
     * it; raising it runs onUpgrade on existing files.
     */
    private static int DATABASE_VERSION = 1;
    private static String TABLE_NAME = "crashes";

    private static String COLUMN_NAME_ID = "crashid";
    private static String COLUMN_NAME_ANDROID_VERSION = "android_version";
    private static String COLUMN_NAME_APP_VERSION = "app_version";
    private static String COLUMN_NAME_MODEL = "model";
    private static String COLUMN_NAME_ROM = "rom";
    private static String COLUMN_NAME_TECHID = "tech_id";
    private static String COLUMN_NAME_TECHNAME = "tech_name";
    private static String COLUMN_NAME_SERVERID = "server_id";
    private static String COLUMN_NAME_SESSIONID = "sessionid";
    private static String COLUMN_NAME_ERROR_DESCRIPTION = "error_description";
    private static String COLUMN_NAME_LOGS = "logs";
    private static String COLUMN_NAME_ERROR_REASON = "error_reason";
    private static String COLUMN_NAME_ERROR_LINE = "line";
    private static String COLUMN_NAME_SCREEN_WIDTH = "screen_width";
    private static String COLUMN_NAME_SCREEN_HEIGHT = "screen_height";
    private static String COLUMN_NAME_LOCAL_DATE = "local_date";
    private static String COLUMN_NAME_FREE_RAM = "free_ram";
    private static String COLUMN_NAME_FREE_DISK = "free_disk";
    private static String COLUMN_NAME_CPU_USED = "cpu_usage";

    /**
     * select * returns columns in this order, so positions 0 to 18 run crashid, android_version,
     * app_version, model, rom, tech_id, tech_name, server_id, sessionid, error_description, logs,
     * error_reason, line, local_date, free_ram, free_disk, cpu_usage, screen_width, screen_height.
     */
    private static String SQL_CREATE_ENTRIES = "CREATE TABLE "+
            TABLE_NAME+" ("+
            COLUMN_NAME_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            COLUMN_NAME_ANDROID_VERSION+" TEXT, "+
            COLUMN_NAME_APP_VERSION+" TEXT, "+
            COLUMN_NAME_MODEL+" TEXT,"+
            COLUMN_NAME_ROM+ " TEXT,"+
            COLUMN_NAME_TECHID+" TEXT,"+
            COLUMN_NAME_TECHNAME+" TEXT,"+
            COLUMN_NAME_SERVERID+" TEXT,"+
            COLUMN_NAME_SESSIONID+" TEXT,"+
            COLUMN_NAME_ERROR_DESCRIPTION+" TEXT,"+
            COLUMN_NAME_LOGS+" TEXT,"+
            COLUMN_NAME_ERROR_REASON+" TEXT, "+
            COLUMN_NAME_ERROR_LINE+" TEXT,"+
            COLUMN_NAME_LOCAL_DATE+" TEXT,"+
            COLUMN_NAME_FREE_RAM+" TEXT,"+
            COLUMN_NAME_FREE_DISK+" TEXT,"+
            COLUMN_NAME_CPU_USED+" TEXT, "+
            COLUMN_NAME_SCREEN_WIDTH+" TEXT, "+
            COLUMN_NAME_SCREEN_HEIGHT+" TEXT)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public SQLiteHelper(Context context){
        // The null cursor factory gives the platform's default cursors; onCreate runs the first
        // time the database file is created.
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards the stored crashes and recreates the table
        db.execSQL(SQL_DELETE_ENTRIES);
        BALog.WriteToLog("[SQLiteHelper::onUpgrade] - SQL Delete query - " + SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * Writes one row. crash_id is not put, so SQLite assigns the next autoincrement id, and null
     * fields become SQL NULL. db.insert returns the new row id or -1, and that value is not used
     * here; only exceptions and null arguments are logged.
     */
    public void Insert(Crash crashInfo, SQLiteDatabase db){

        if(db!=null){
            if(crashInfo!=null){
                try{
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_NAME_ANDROID_VERSION, crashInfo.os_name);
                    values.put(COLUMN_NAME_APP_VERSION, crashInfo.app_version);
                    values.put(COLUMN_NAME_MODEL, crashInfo.model);
                    values.put(COLUMN_NAME_ROM, crashInfo.rom);
                    values.put(COLUMN_NAME_TECHID, crashInfo.tech_id);

                    values.put(COLUMN_NAME_TECHNAME, crashInfo.tech_name);
                    values.put(COLUMN_NAME_SERVERID, crashInfo.server_id);
                    values.put(COLUMN_NAME_SESSIONID, crashInfo.session_id);
                    values.put(COLUMN_NAME_ERROR_DESCRIPTION, crashInfo.error_description);
                    values.put(COLUMN_NAME_LOGS, crashInfo.logs);


                    values.put(COLUMN_NAME_ERROR_REASON,  crashInfo.error_reason);
                    values.put(COLUMN_NAME_ERROR_LINE, crashInfo.error_line);

                    values.put(COLUMN_NAME_LOCAL_DATE, crashInfo.local_date);
                    values.put(COLUMN_NAME_FREE_RAM, crashInfo.free_ram);
                    values.put(COLUMN_NAME_FREE_DISK, crashInfo.free_disk);
                    values.put(COLUMN_NAME_CPU_USED, crashInfo.cpu_used);

                    values.put(COLUMN_NAME_SCREEN_WIDTH, crashInfo.screen_resolution_w);
                    values.put(COLUMN_NAME_SCREEN_HEIGHT, crashInfo.screen_resolution_h);

                    db.insert(TABLE_NAME, null, values);
                }catch (Exception e){
                    BALog.WriteToLog("[SQLiteHelper::Insert] - Error inserting element on DB: "+e.getMessage());
                }
            }else{
                BALog.WriteToLog("[SQLiteHelper::Insert] - Error inserting element on DB - crash is null");
            }
        }else{
            BALog.WriteToLog("[SQLiteHelper::Insert] - Error inserting element on DB - DB is null");
        }
    }

    /**
     * Removes the row whose crashid equals the given string, for example "7" for the row created
     * with id 7. A null id or database does nothing, "" only logs, and every exception is
     * swallowed without a log entry.
     */
    public void DeleteFromElement(String crashId, SQLiteDatabase db){
        try{
            if(db!=null){
                if(crashId!=null){
                    if(!crashId.equals("")){
                        db.delete(TABLE_NAME, COLUMN_NAME_ID+"=?", new String[]{crashId});
                    }else{
                        BALog.WriteToLog("[SQLiteHelper::DeleteFromElement] - Error crash id is empty");
                    }
                }
            }
        }catch (Exception e){

    }
    }

    /**
     * Returns every stored crash, in the order the query yields them, as Crash objects with
     * crash_id holding the row id as text. An empty table gives an empty list, while a null
     * database or any read error gives null, so callers must check for null before iterating.
     */
    public List<Crash> ReadElementsAllFromDB(SQLiteDatabase db){

        List<Crash> content = new ArrayList<Crash>();

        if(db!=null){
            Cursor cur = null;
            try{
                cur = db.rawQuery("select * from "+TABLE_NAME,null);
                cur.moveToFirst();
                // The loop runs by count rather than by moveToNext's result; on an empty cursor
                // moveToFirst returns false, but getCount is 0, so nothing is read.
                for(int i = 0; i<cur.getCount();i++){
                    Crash tempCrash = new Crash();
                    // getString turns the INTEGER id into its decimal text, which
                    // DeleteFromElement later passes back as the query argument.
                    tempCrash.crash_id = cur.getString(0);
                    tempCrash.os_name = cur.getString(1);
                    tempCrash.app_version = cur.getString(2);
                    tempCrash.model = cur.getString(3);
                    tempCrash.rom = cur.getString(4);
                    tempCrash.tech_id = cur.getString(5);
                    tempCrash.tech_name = cur.getString(6);
                    tempCrash.server_id = cur.getString(7);
                    tempCrash.session_id = cur.getString(8);
                    tempCrash.error_description = cur.getString(9);
                    tempCrash.logs = cur.getString(10);

                    tempCrash.error_reason = cur.getString(11);
                    tempCrash.error_line = cur.getString(12);
                    tempCrash.local_date = cur.getString(13);
                    tempCrash.free_ram = cur.getString(14);
                    tempCrash.free_disk = cur.getString(15);
                    tempCrash.cpu_used = cur.getString(16);
                    tempCrash.screen_resolution_w = cur.getString(17);
                    tempCrash.screen_resolution_h = cur.getString(18);

                    content.add(tempCrash);

                    cur.moveToNext();

                }
                cur.close();

            }catch (Exception readEx){
                BALog.WriteToLog("[SQLiteHelper::Insert] - Error retrieving data from DB: "+readEx.getMessage());
                // The cursor is closed on the error path too, and the list built so far is dropped
                // in favour of null.
                if(cur!=null) cur.close();
                content = null;
            }
        }else{
            BALog.WriteToLog("[SQLiteHelper::ReadElementsFromDB] - Error inserting element on DB - DB is null");
            content = null;
        }

        return content;
    }

}
