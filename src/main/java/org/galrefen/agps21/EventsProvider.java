/*
 * Exposes the species table of EventsData through content URIs, where species addresses the whole
 * table and species/<number> one row. Each operation matches the URI, turns a row URI into an _id
 * condition joined to any caller selection through appendRowId, runs the SQLite call, and for
 * inserts, deletes and updates notifies observers. The matcher is built in onCreate, which the
 * other calls rely on.
 */
package org.galrefen.agps21;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Serves the species table under authority org.galrefen.agps21b, for the whole table or for
 * one row by _id.
 */
public class EventsProvider extends ContentProvider {

  /**
   * SQLiteOpenHelper opens the database, creating species.db on first use, when
   * getReadableDatabase or getWritableDatabase is called.
   */
  private EventsData events;

  // used for the UriMacher
  private static final int EVENTS = 1;
  /**
   * Codes returned by uriMatcher.match; an unmatched URI gives NO_MATCH, which is -1.
   */
  private static final int EVENTS_ID = 2;

  /**
   * MIME types from getType: the dir type for the whole table, the item type for one row.
   */
  private static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galrefen.event";
  private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galrefen.event";
  
  private UriMatcher uriMatcher;

  @Override
  public boolean onCreate() {
	
	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	uriMatcher.addURI("org.galrefen.agps21b", "species", EVENTS);
	uriMatcher.addURI("org.galrefen.agps21b", "species/#", EVENTS_ID);
	  
    events = new EventsData(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
	// Check if the caller has requested a specific record
	if (uriMatcher.match(uri) == EVENTS_ID) {
		selection = appendRowId(selection, Long.parseLong(uri.getPathSegments().get(1)));
	}
    
    SQLiteDatabase db = events.getReadableDatabase();
    Cursor c = db.query("species", projection, selection, selectionArgs, null, null, sortOrder);
    // Lets cursor observers learn of later notifyChange calls on this URI.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public String getType(Uri uri) {
	  switch (uriMatcher.match(uri)) {
	  case EVENTS:
		  return CONTENT_TYPE;
	  case EVENTS_ID:
		  return CONTENT_ITEM_TYPE;
	  default:
		  throw new IllegalArgumentException("Unknown URI "+uri);
	  }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    SQLiteDatabase db = events.getWritableDatabase();

    switch (uriMatcher.match(uri)) {
    case EVENTS:
      // insertOrThrow throws SQLException rather than returning -1, for example when a NOT NULL
      // column is absent.
      long id = db.insertOrThrow("species", null, values);
      // The returned row URI is built from Constants.CONTENT_URI and the new id.
      Uri itemUri = ContentUris.withAppendedId(Constants.CONTENT_URI, id);
      getContext().getContentResolver().notifyChange(itemUri, null);
      return itemUri;
    
  	default:
  		throw new IllegalArgumentException("Unknown URI "+uri);
    }
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    SQLiteDatabase database = events.getWritableDatabase();
    int delCount = 0;
    switch (uriMatcher.match(uri)) {
    case EVENTS:
      delCount = database.delete("species", where, whereArgs);
      break;
    case EVENTS_ID:
    	where = appendRowId(where, Long.parseLong(uri.getPathSegments().get(1)));
    	delCount = database.delete("species", where, whereArgs);
    	break;
    default:
    	throw new IllegalArgumentException("Unknown URI "+uri);
    }
    // Observers are notified even when no row was deleted.
    getContext().getContentResolver().notifyChange(uri, null);
    return delCount;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    SQLiteDatabase database = events.getWritableDatabase();
    int updateCount = 0;
    switch (uriMatcher.match(uri)) {
    case EVENTS:
      updateCount = database.update("species", values, where, whereArgs);
      break;
    case EVENTS_ID:
        where = appendRowId(where, Long.parseLong(uri.getPathSegments().get(1)));
        updateCount = database.update("species", values, where, whereArgs);
        break;
    default:
    	throw new IllegalArgumentException("Unknown URI "+uri);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return updateCount;
  } 

  private String appendRowId(String selection, long id) {
	    // Example: id 7 with selection "cname=?" gives "_id=7 AND (cname=?)"; the parentheses keep
	    // an OR in the caller's clause inside the id test. A null or empty selection gives
	    // "_id=7".
	    return "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
  }
}
