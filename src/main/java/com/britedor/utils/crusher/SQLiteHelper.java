/*
 * Stores crash reports in one local SQLite table, with an autoincrement id and twenty text
 * columns, and reads them back as Crash objects. The Android open helper creates the table on
 * first open, and on upgrade drops and recreates it. Insert, DeleteFromElement and
 * ReadElementsAllFromDB do not open the database themselves; each works on a SQLiteDatabase handed
 * in by the caller. Failures are logged through BALog instead of being thrown. Reading is done by
 * column position, so it depends on the column order of the create statement.
 */
package com.britedor.utils.crusher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.britedor.baseapplet.crusher.Crash;
import com.britedor.utils.BALog;

import java.util.ArrayList;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper{
	

	/**
	 * Raising this number makes the next open run onUpgrade, which drops every stored crash.
	 */
	private static final int DATABASE_VERSION = 9;
	private static final String DB_NAME = "crashcrusher.db";
	private static final String TABLE_NAME = "crashes";
	private static final String COLUMN_NAME_ANDROID_VERSION = "android_version";
	private static final String COLUMN_NAME_APP_VERSION = "app_version";
	private static final String COLUMN_NAME_MODEL = "model";
	private static final String COLUMN_NAME_ROM = "rom";
	private static final String COLUMN_NAME_TECHID = "tech_id";
	private static final String COLUMN_NAME_TECHNAME = "tech_name";
	private static final String COLUMN_NAME_SERVERID = "server_id";
	private static final String COLUMN_NAME_SESSIONID = "sessionid";
	private static final String COLUMN_NAME_ERROR_DESCRIPTION = "error_description";
	private static final String COLUMN_NAME_LOGS = "logs";
	private static final String COLUMN_NAME_ERROR_REASON = "error_reason";
	private static final String COLUMN_NAME_ERROR_LINE = "line";
	private static final String COLUMN_NAME_LOCAL_DATE = "local_date";
	private static final String COLUMN_NAME_FREE_RAM = "free_ram";
	private static final String COLUMN_NAME_FREE_DISK = "free_disk";
	private static final String COLUMN_NAME_CPU_USED = "cpu_usage";
	private static final String COLUMN_NAME_ID = "crashid";
	private static final String COLUMN_NAME_SCREEN_WIDTH = "screen_width";
	private static final String COLUMN_NAME_SCREEN_HEIGHT = "screen_height";
	private static final String COLUMN_NAME_BOX_NAME = "box_name";
	private static final String COLUMN_NAME_COMPUTER_NAME = "computer_name";
	/**
	 * The column order here fixes the positions 0 to 20 read in ReadElementsAllFromDB: crashid is
	 * 0, android_version is 1 and computer_name is 20. Adding a column in the middle shifts every
	 * later index.
	 */
	private static String SQL_CREATE_ENTRIES = "CREATE TABLE "+TABLE_NAME+" (" +
			COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_NAME_ANDROID_VERSION+" TEXT, " +
			COLUMN_NAME_APP_VERSION+" TEXT, "+
			COLUMN_NAME_MODEL+" TEXT,"+
			COLUMN_NAME_ROM+" TEXT,"+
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
			COLUMN_NAME_SCREEN_HEIGHT+" TEXT, "+
			COLUMN_NAME_BOX_NAME+" TEXT, "+
			COLUMN_NAME_COMPUTER_NAME+" TEXT)";
	private static final String SQL_DELETE_ENTRIES =
	    "DROP TABLE IF EXISTS "+TABLE_NAME;


	public SQLiteHelper(Context context) {
		
		// A null cursor factory makes queries return the default cursor type.
		super(context, DB_NAME, null, DATABASE_VERSION);
		
	}



	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(SQL_CREATE_ENTRIES);
	
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table is dropped rather than migrated, so all saved rows are lost. onCreate then
		// rebuilds it with the current schema.
		db.execSQL(SQL_DELETE_ENTRIES);
		BALog.WriteToLog("[SQLiteHelper::onUpgrade] - SQL Delete query - "+SQL_DELETE_ENTRIES);
		onCreate(db);
		
	}
	
	
	/**
	 * Writes one crash as a new row. crashid is never put, so SQLite assigns the next
	 * autoincrement value. A null db or null crash is only logged, and nothing is written.
	 */
	public void Insert(Crash crash,SQLiteDatabase db){
	
		if (db != null){
			
			if (crash != null){
				try{
				
					ContentValues values = new ContentValues();
					values.put(COLUMN_NAME_ANDROID_VERSION, crash.os_name);
					values.put(COLUMN_NAME_APP_VERSION , crash.app_version);
					values.put(COLUMN_NAME_MODEL , crash.model);
					values.put(COLUMN_NAME_ROM , crash.rom);
					values.put(COLUMN_NAME_TECHID , crash.tech_id);
					values.put(COLUMN_NAME_TECHNAME , crash.tech_name);
					values.put(COLUMN_NAME_SERVERID , crash.server_id);
					values.put(COLUMN_NAME_SESSIONID , crash.session_id);
					values.put(COLUMN_NAME_ERROR_DESCRIPTION , crash.error_description);
					values.put(COLUMN_NAME_LOGS , crash.logs);
					values.put(COLUMN_NAME_ERROR_REASON , crash.error_reason);
					values.put(COLUMN_NAME_ERROR_LINE , crash.error_line);
					values.put(COLUMN_NAME_LOCAL_DATE , crash.local_date);
					values.put(COLUMN_NAME_FREE_RAM , crash.free_ram);
					values.put(COLUMN_NAME_FREE_DISK , crash.free_disk);
					values.put(COLUMN_NAME_CPU_USED , crash.cpu_used);
					values.put(COLUMN_NAME_SCREEN_WIDTH , crash.screen_resolution_w);
					values.put(COLUMN_NAME_SCREEN_HEIGHT , crash.screen_resolution_h);
					values.put(COLUMN_NAME_BOX_NAME , crash.box_name);
					values.put(COLUMN_NAME_COMPUTER_NAME , crash.computer_name);
					db.insert(TABLE_NAME, null, values);
					
				}catch(Exception e){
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
	 * Removes the row whose crashid equals id, with id passed as a bound argument rather than
	 * concatenated into SQL. A null db or null id returns silently, and an empty id is only
	 * logged. An id with no matching row deletes nothing.
	 */
	public void DeleteFromElement(String id,SQLiteDatabase db){
	if (db != null){
		
		if (id != null){
			
			try{
				
				if (!id.equals("")){
					db.delete(TABLE_NAME,COLUMN_NAME_ID+"=?", new String[]{id});
				}else{
					
					BALog.WriteToLog("[SQLiteHelper::DeleteFromElement] - Error crash id is empty");
				}
			}catch(Exception e){
				
				
			}
		}
	}
		
	}
	
	/**
	 * Returns every stored crash in query order. An empty table gives an empty list, but a null db
	 * or any read error gives null, so callers must tell null apart from empty.
	 */
	public List<Crash> ReadElementsAllFromDB(SQLiteDatabase db){
		
		List<Crash> aux = new ArrayList<Crash>();
		if (db != null){
			
			Cursor c=null;
			try{
				c = db.rawQuery("select * from "+TABLE_NAME, null);
				// On an empty table getCount is 0, so the loop body never runs. With 3 rows, the
				// loop reads rows 0, 1 and 2, advancing once after each.
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++){
					Crash crash = new Crash();
					// select * returns the columns in table definition order, so these indexes
					// must match SQL_CREATE_ENTRIES.
					crash.crash_id=c.getString(0);
					crash.os_name=c.getString(1);
					crash.app_version=c.getString(2);
					crash.model=c.getString(3);
					crash.rom=c.getString(4);
					crash.tech_id=c.getString(5);
					crash.tech_name=c.getString(6);
					crash.server_id=c.getString(7);
					crash.session_id=c.getString(8);
					crash.error_description=c.getString(9);
					crash.logs=c.getString(10);
					crash.error_reason=c.getString(11);
					crash.error_line=c.getString(12);
					crash.local_date=c.getString(13);
					crash.free_ram=c.getString(14);
					crash.free_disk=c.getString(15);
					crash.cpu_used=c.getString(16);
					crash.screen_resolution_w=c.getString(17);
					crash.screen_resolution_h=c.getString(18);
					crash.box_name=c.getString(19);
					crash.computer_name=c.getString(20);
					aux.add(crash);
					c.moveToNext();
				}
				
				c.close();
				
			}catch(Exception e){
				
				BALog.WriteToLog("[SQLiteHelper::Insert] - Error retrieving data from DB: "+e.getMessage());
				// The cursor is closed on this path too, and any crashes already read are thrown
				// away.
				if (c != null) c.close();
				return null;	
			}
							
		}else{
			BALog.WriteToLog("[SQLiteHelper::ReadElementsFromDB] - Error inserting element on DB - DB is null");
			// Null rather than an empty list, which marks a missing db as different from an empty
			// table.
			aux = null;
		}
					
		return aux;

	}
	
}
