/*
 * Creates the SQLite file species.db with one species table of lname, cname and code text columns
 * keyed by an autoincrement _id.
 */
package org.galrefen.agps21;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventsData extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "species.db";
  private static final int DATABASE_VERSION = 1;

  public EventsData(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE species (_id INTEGER PRIMARY KEY AUTOINCREMENT, lname TEXT NOT NULL," + 
    		"cname TEXT NOT NULL,code TEXT NOT NULL);");
 
   }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version change drops every stored row, since the table is removed before onCreate
    // rebuilds it empty.
    db.execSQL("DROP TABLE IF EXISTS species");
    onCreate(db);
  }
}
