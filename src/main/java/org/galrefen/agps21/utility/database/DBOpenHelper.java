/*
 * Defines the single SQLite table that holds tree species and creates it when the database file is
 * first opened. The column-name constants are shared with the rest of the data layer: ALL_COLUMNS
 * fixes the order in which columns come back from queries, and readers fetch each value by its
 * position in that array. The Android framework calls onCreate only for a fresh database file and
 * onUpgrade only when DATABASE_VERSION rises above the version stored in the file.
 */
package org.galrefen.agps21.utility.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

    // Database Name
    private static final String DATABASE_NAME = "vtree";

    // Database version
    private static final int DATABASE_VERSION = 1;

    // Species Table
    public static final String TABLE_SPECIES = "species";
    /**
     * Declared INTEGER PRIMARY KEY, so it is the SQLite rowid. Inserts give the species' own id.
     */
    public static final String SPECIES_ID = "_id";
    /**
     * Every column after the id is TEXT; its place in ALL_COLUMNS, not in the CREATE statement,
     * decides its cursor index, so latinName is index 1.
     */
    public static final String SPECIES_LATINNAME = "latinName";
    public static final String SPECIES_COMMONNAME = "commonName";
    public static final String SPECIES_GENUS = "genus";
    public static final String SPECIES_SPECIES = "species";
    public static final String SPECIES_FAMILY = "family";
    public static final String SPECIES_STATUS = "status";
    public static final String SPECIES_AUTHORS = "authors";
    public static final String SPECIES_LEAFDESCRIPTION = "leafDescription";
    public static final String SPECIES_FLOWERDESCRIPTION = "flowerDescription";
    public static final String SPECIES_FRUITDESCRIPTION = "fruitDescription";
    public static final String SPECIES_TWIGDESCRIPTION = "twigDescription";
    public static final String SPECIES_BARKDESCRIPTION = "barkDescription";
    public static final String SPECIES_FORMDESCRIPTION = "formDescription";
    public static final String SPECIES_ATTRIBUTES = "attributes";
    public static final String SPECIES_THUMBNAILURL = "thumbnailUrl";
    public static final String SPECIES_LEAFIMAGEURL = "leafImageUrl";
    public static final String SPECIES_FLOWERIMAGEURL = "flowerImageUrl";
    public static final String SPECIES_FRUITIMAGEURL = "fruitImageUrl";
    public static final String SPECIES_TWIGIMAGEURL = "twigImageUrl";
    public static final String SPECIES_BARKIMAGEURL = "barkImageUrl";
    public static final String SPECIES_FORMIMAGEURL = "formImageUrl";
    public static final String SPECIES_MAPIMAGEURL = "mapImageUrl";
    /**
     * Passed as the projection on every query, so reordering or inserting an entry shifts the
     * positional reads elsewhere; mapImageUrl is the 23rd entry and so index 22.
     */
    public static final String[] ALL_COLUMNS = {SPECIES_ID, SPECIES_LATINNAME, SPECIES_COMMONNAME, SPECIES_GENUS
            , SPECIES_SPECIES, SPECIES_FAMILY, SPECIES_STATUS, SPECIES_AUTHORS, SPECIES_LEAFDESCRIPTION
            , SPECIES_FLOWERDESCRIPTION, SPECIES_FRUITDESCRIPTION, SPECIES_TWIGDESCRIPTION, SPECIES_BARKDESCRIPTION
            , SPECIES_FORMDESCRIPTION, SPECIES_ATTRIBUTES, SPECIES_THUMBNAILURL, SPECIES_LEAFIMAGEURL
            , SPECIES_FLOWERIMAGEURL, SPECIES_FRUITIMAGEURL, SPECIES_TWIGIMAGEURL, SPECIES_BARKIMAGEURL
            , SPECIES_FORMIMAGEURL, SPECIES_MAPIMAGEURL};

    // Create Species Table
    private static final String CREATE_SPECIES_TABLE = "CREATE TABLE "
            + TABLE_SPECIES + "("
            + SPECIES_ID + " INTEGER PRIMARY KEY,"
            + SPECIES_LATINNAME + " TEXT,"
            + SPECIES_COMMONNAME + " TEXT,"
            + SPECIES_GENUS + " TEXT,"
            + SPECIES_SPECIES + " TEXT,"
            + SPECIES_FAMILY + " TEXT,"
            + SPECIES_STATUS + " TEXT,"
            + SPECIES_AUTHORS + " TEXT,"
            + SPECIES_LEAFDESCRIPTION + " TEXT,"
            + SPECIES_FLOWERDESCRIPTION + " TEXT,"
            + SPECIES_FRUITDESCRIPTION + " TEXT,"
            + SPECIES_TWIGDESCRIPTION + " TEXT,"
            + SPECIES_BARKDESCRIPTION + " TEXT,"
            + SPECIES_FORMDESCRIPTION + " TEXT,"
            + SPECIES_ATTRIBUTES + " TEXT,"
            + SPECIES_THUMBNAILURL + " TEXT,"
            + SPECIES_LEAFIMAGEURL + " TEXT,"
            + SPECIES_FLOWERIMAGEURL + " TEXT,"
            + SPECIES_FRUITIMAGEURL + " TEXT,"
            + SPECIES_TWIGIMAGEURL + " TEXT,"
            + SPECIES_BARKIMAGEURL + " TEXT,"
            + SPECIES_FORMIMAGEURL + " TEXT,"
            + SPECIES_MAPIMAGEURL + " TEXT"
            + ")";

    /**
     * Uses the default cursor factory (null) and opens or creates the file named by DATABASE_NAME
     * at version 1.
     */
    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once per database file, so a column added to CREATE_SPECIES_TABLE appears only in
        // files created after the change.
        db.execSQL(CREATE_SPECIES_TABLE);
    }

    /**
     * The body makes no schema change, so raising DATABASE_VERSION leaves an existing table
     * exactly as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
