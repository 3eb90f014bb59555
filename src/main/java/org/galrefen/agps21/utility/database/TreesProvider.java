package org.galrefen.agps21.utility.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Exposes the species table under the org.galrefen.agps21 authority. Only the bare "species"
 * path is served by query, update, delete and getType.
 */
public class TreesProvider extends ContentProvider {

    // Path Name
    private static final String SPECIES_BASE_PATH = "species";
    // Authority
    private static final String AUTHORITY = "org.galrefen.agps21";
    /**
     * Callers pass this URI. A URI with an id appended matches SPECIES_ID, which no method
     * handles, so it reaches the default branch and throws.
     */
    public static final Uri SPECIES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SPECIES_BASE_PATH);
    private static final int SPECIES = 1;
    private static final int SPECIES_ID = 2;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Add a URI to the matcher which will match against the form content://org.galrefen.agps21/species
    // and return all rows in the database
    static {
        uriMatcher.addURI(AUTHORITY, SPECIES_BASE_PATH, SPECIES);
        uriMatcher.addURI(AUTHORITY, SPECIES_BASE_PATH + "/#", SPECIES_ID);
    }

    // Database
    private SQLiteDatabase database;

    /**
     * Opens one writable connection when the provider is created and keeps it for the provider's
     * lifetime. The first open may run DBOpenHelper.onCreate.
     */
    @Override
    public boolean onCreate() {
        // Create the database
        DBOpenHelper openHelper = new DBOpenHelper(getContext());
        // Open the database
        database = openHelper.getWritableDatabase();
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        switch (uriMatcher.match(uri)) {
            // Species
            case SPECIES:
                //Execute the query and get a cursor
                Cursor allSpeciesCursor = database.query(DBOpenHelper.TABLE_SPECIES, DBOpenHelper.ALL_COLUMNS, selection, selectionArgs, null, null, sortOrder);
                // Watch the URI for changes
                allSpeciesCursor.setNotificationUri(getContext().getContentResolver(), uri);
                // Return the cursor
                return allSpeciesCursor;
            // Any URI other than the plain species path is rejected.
            default:
                throw new IllegalArgumentException("This is an Unknown URI " + uri);
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            // Species
            case SPECIES:
                // A cursor MIME type for the table path only; other URIs throw like query.
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + SPECIES_BASE_PATH;
            default:
                throw new IllegalArgumentException("This is an Unknown URI " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Insert the values into the database
        // The URI is not matched; everything goes into the species table
        long id = database.insert(DBOpenHelper.TABLE_SPECIES, null, values);

        // SQLiteDatabase.insert returns -1 on failure, so only a positive rowid counts as success
        // and yields a species/<id> URI.
        if (id > 0) {
            // Build the return URI
            Uri _uri = ContentUris.withAppendedId(SPECIES_CONTENT_URI, id);
            // Notify observers of the change
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        throw new SQLException("Insertion Failed for URI :" + uri);

    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Observers are notified even when no row was deleted.
        switch (uriMatcher.match(uri)) {
            // Species
            case SPECIES:
                // Get the number to be deleted
                int deletedRows = database.delete(DBOpenHelper.TABLE_SPECIES, selection, selectionArgs);
                // Notify any observers
                getContext().getContentResolver().notifyChange(uri, null);
                //Return the count of deleted rows
                return deletedRows;
            default:
                throw new IllegalArgumentException("This is an Unknown URI " + uri);
        }
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Like delete, this notifies on the base URI whatever the row count, so cursors registered
        // by query are told to refresh.
        switch (uriMatcher.match(uri)) {
            // Species
            case SPECIES:
                // Get the number to be updated
                int updatedRows = database.update(DBOpenHelper.TABLE_SPECIES, values, selection, selectionArgs);
                // Notify any observers
                getContext().getContentResolver().notifyChange(uri, null);
                //Return the count of updated rows
                return updatedRows;
            default:
                throw new IllegalArgumentException("This is an Unknown URI " + uri);
        }
    }
}
