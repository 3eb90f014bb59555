/*
 * Reads and writes tree species through the app's content resolver at
 * TreesProvider.SPECIES_CONTENT_URI, converting between VTreeSpecies objects and table rows. The
 * lookups by id or by genus_species name, the sorted full list and the count each open a cursor
 * and close it before returning, and getSpeciesFromCursor maps columns by position in the
 * DBOpenHelper.ALL_COLUMNS order. Writes build ContentValues from the object: insert adds the
 * species' id, while update and delete select on it. The JSON methods parse a string through
 * Utility and store each species, the update variant checking by id first to choose between update
 * and insert.
 */
package org.galrefen.agps21.utility.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.galrefen.agps21.models.VTreeSpecies;
import org.galrefen.agps21.utility.Utility;

import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_ATTRIBUTES;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_AUTHORS;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_BARKDESCRIPTION;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_BARKIMAGEURL;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_COMMONNAME;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_FAMILY;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_FLOWERDESCRIPTION;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_FLOWERIMAGEURL;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_FORMDESCRIPTION;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_FORMIMAGEURL;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_FRUITDESCRIPTION;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_FRUITIMAGEURL;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_GENUS;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_ID;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_LATINNAME;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_LEAFDESCRIPTION;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_LEAFIMAGEURL;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_MAPIMAGEURL;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_SPECIES;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_STATUS;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_THUMBNAILURL;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_TWIGDESCRIPTION;
import static org.galrefen.agps21.utility.database.DBOpenHelper.SPECIES_TWIGIMAGEURL;

public class DatabaseHelper {
    /**
     * Every query, insert, update and delete goes through this context's content resolver.
     */
    private Context mContext;
    /**
     * Set by the first getInstance call and returned unchanged afterwards.
     */
    private static DatabaseHelper sDatabaseHelper;

    /**
     * The context passed on the first call is the one the shared instance keeps; contexts passed
     * on later calls are ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (sDatabaseHelper == null) {
            sDatabaseHelper = new DatabaseHelper(context);
        }
        return sDatabaseHelper;
    }

    /**
     * Public, so callers can also create separate instances beside the shared one.
     */
    public DatabaseHelper(Context context) {
        mContext = context;
    }

    /**
     * Get a species from id
     */
    public VTreeSpecies getSpecies(int id) {
        VTreeSpecies vTreeSpecies;

        // Cursor to retrieve info from the database
        Cursor cursor = mContext.getContentResolver().query(TreesProvider.SPECIES_CONTENT_URI, null, String.format("%s = '%s'", SPECIES_ID, id), null, null);

        // Has a species been found
        boolean hasSpecies = cursor.getCount() > 0;

        // For id 42 the selection is _id = '42'; the quoted text still matches because SQLite
        // applies the column's INTEGER affinity to it. A count of zero means no row, and the
        // cursor is closed on both paths.
        if (hasSpecies) {
            // Passing true moves to the first row; as _id is the primary key, at most one row can
            // match.
            vTreeSpecies = getSpeciesFromCursor(cursor, true);
            cursor.close();
        } else {
            cursor.close();
            return null;
        }

        return vTreeSpecies;
    }

    /**
     * Get a species by latin name in the form genus_species
     */
    public VTreeSpecies getSpecies(String latinName) {
        // The name must contain an underscore: without one, indexOf returns -1 and substring(0,
        // -1) throws StringIndexOutOfBoundsException.
        VTreeSpecies vTreeSpecies;

        // Get the genus and species
        String genus = latinName.substring(0, latinName.indexOf("_"));
        // Splits at the first underscore, so "Acer_rubrum" gives genus "Acer" and species
        // "rubrum", and "Acer_rubrum_var" gives species "rubrum_var".
        String species = latinName.substring(latinName.indexOf("_") + 1);

        // Selection on genus and species
        String selection = String.format("%s = ? AND %s = ?", SPECIES_GENUS, SPECIES_SPECIES);
        // Remaining underscores become spaces, so "rubrum_var" is looked up as "rubrum var"; the
        // genus holds no underscore after the split, so its replace changes nothing. The values
        // are bound as arguments, not written into the SQL.
        String[] selectionArgs = {genus.replace("_", " "), species.replace("_", " ")};

        // Cursor
        Cursor cursor = mContext.getContentResolver().query(TreesProvider.SPECIES_CONTENT_URI, null, selection, selectionArgs, null);

        // Has a species been found
        boolean hasSpecies = cursor.getCount() > 0;

        // If several rows share genus and species, only the first one the cursor returns is used.
        if (hasSpecies) {
            vTreeSpecies = getSpeciesFromCursor(cursor, true);
            cursor.close();
        } else {
            cursor.close();
            return null;
        }

        return vTreeSpecies;
    }

    /**
     * Update an existing species
     */
    public boolean updateSpecies(VTreeSpecies vTreeSpecies) {

        // These values leave out the id, so the update never rewrites the row's key.
        ContentValues updateValues = insertVTreeSpeciesToValues(vTreeSpecies);

        int recordsUpdated = mContext.getContentResolver().update(TreesProvider.SPECIES_CONTENT_URI, updateValues, String.format("%s = '%s'", SPECIES_ID, vTreeSpecies.getSpeciesID()), null);

        // True only when exactly one row changed; an id absent from the table updates zero rows
        // and gives false.
        return recordsUpdated == 1;
    }

    /**
     * Insert a new tree
     */
    public boolean insertSpecies(VTreeSpecies vTreeSpecies) {
        // The provider throws SQLException when SQLite rejects the row. That and any other
        // exception become false. The new row keeps the species' own id, so later updates find it.
        try {

            ContentValues insertValues = insertVTreeSpeciesToValues(vTreeSpecies);
            // Put after the shared values so the row's key is the species' own id rather than a
            // new rowid.
            insertValues.put(SPECIES_ID, vTreeSpecies.getSpeciesID());

            // Inserting an id already in the table breaks the primary key, SQLiteDatabase.insert
            // returns -1, and the provider throws, so a duplicate gives false instead of
            // overwriting the stored row.
            mContext.getContentResolver().insert(TreesProvider.SPECIES_CONTENT_URI, insertValues);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Get all the trees in the database
     */
    public ArrayList<VTreeSpecies> getAllSpecies() {
        // Cursor to retrieve info from the database
        Cursor cursor = mContext.getContentResolver().query(TreesProvider.SPECIES_CONTENT_URI, null, null, null, String.format("%s, %s ASC", SPECIES_GENUS, SPECIES_SPECIES));

        // Rows come back ordered by genus and then by species, both ascending, so "Acer rubrum"
        // precedes "Acer saccharum", which precedes "Quercus alba".
        return buildSpeciesFromCursor(cursor);
    }

    /**
     * Get number of trees in the database
     *
     * @return count
     */
    public int getSpeciesCount() {
        // Cursor to retrieve info from the database
        Cursor cursor = mContext.getContentResolver().query(TreesProvider.SPECIES_CONTENT_URI, null, null, null, String.format("%s, %s ASC", SPECIES_GENUS, SPECIES_SPECIES));
        // Counts every row in the table; the sort order plays no part in the count.
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Delete a tree from the database
     */
    public boolean deleteSpecies(VTreeSpecies vTreeSpecies) {

        int recordsDeleted = mContext.getContentResolver().delete(TreesProvider.SPECIES_CONTENT_URI, String.format("%s = '%s'", SPECIES_ID, vTreeSpecies.getSpeciesID()), null);

        // True only when exactly one row was removed; an unknown id deletes nothing and gives
        // false.
        return recordsDeleted == 1;
    }

    /**
     * Get a list of species from the cursor
     */
    private ArrayList<VTreeSpecies> buildSpeciesFromCursor(Cursor cursor) {
        ArrayList<VTreeSpecies> vTreeSpecies = new ArrayList<>();
        // A fresh cursor sits before its first row, so moveToNext visits every row once; false is
        // passed below so the position is not reset to the first row.
        while (cursor.moveToNext()) {
            // A row that fails to map adds null to the list instead of ending the loop.
            vTreeSpecies.add(getSpeciesFromCursor(cursor, false));
        }
        // Closes the cursor it was given, so callers must not use it afterwards.
        cursor.close();
        return vTreeSpecies;
    }

    /**
     * Get species from the database cursor
     */
    private VTreeSpecies getSpeciesFromCursor(Cursor cursor, boolean moveToFirst) {
        // Any exception, such as reading from an empty cursor, yields null instead of propagating;
        // getSpecies then reports that null as if nothing had been found.
        try {
            // True for single-row lookups on a fresh cursor; list building passes false because
            // moveToNext has already positioned it.
            if (moveToFirst) {
                cursor.moveToFirst();
            }

            // Get the values from the database
            int id = cursor.getInt(0);
            // Indices follow the ALL_COLUMNS projection, from 0 for _id through 22 for
            // mapImageUrl; a NULL column comes back from getString as null.
            String latinName = cursor.getString(1);
            String commonName = cursor.getString(2);
            String genus = cursor.getString(3);
            String species = cursor.getString(4);
            String family = cursor.getString(5);
            String status = cursor.getString(6);
            String authors = cursor.getString(7);
            String leafDescription = cursor.getString(8);
            String flowerDescription = cursor.getString(9);
            String fruitDescription = cursor.getString(10);
            String twigDescription = cursor.getString(11);
            String barkDescription = cursor.getString(12);
            String formDescription = cursor.getString(13);
            String attributes = cursor.getString(14);
            String thumbnailURL = cursor.getString(15);
            String leafImageURL = cursor.getString(16);
            String flowerImageURL = cursor.getString(17);
            String fruitImageURL = cursor.getString(18);
            String twigImageURL = cursor.getString(19);
            String barkImageURL = cursor.getString(20);
            String formImageURL = cursor.getString(21);
            String mapImageURL = cursor.getString(22);

            // Build the vTree object
            VTreeSpecies vTreeSpecies = new VTreeSpecies();
            vTreeSpecies.setSpeciesID(id);
            vTreeSpecies.setLatinName(latinName);
            vTreeSpecies.setCommonName(commonName);
            vTreeSpecies.setGenus(genus);
            vTreeSpecies.setSpecies(species);
            vTreeSpecies.setFamily(family);
            vTreeSpecies.setStatus(status);
            vTreeSpecies.setAuthors(authors);
            vTreeSpecies.setLeafDescription(leafDescription);
            vTreeSpecies.setFlowerDescription(flowerDescription);
            vTreeSpecies.setFruitDescription(fruitDescription);
            vTreeSpecies.setTwigDescription(twigDescription);
            vTreeSpecies.setBarkDescription(barkDescription);
            vTreeSpecies.setFormDescription(formDescription);
            vTreeSpecies.setAttributes(attributes);
            vTreeSpecies.setThumbnailURL(thumbnailURL);
            vTreeSpecies.setLeafImageURL(leafImageURL);
            vTreeSpecies.setFlowerImageURL(flowerImageURL);
            vTreeSpecies.setFruitImageURL(fruitImageURL);
            vTreeSpecies.setTwigImageURL(twigImageURL);
            vTreeSpecies.setBarkImageURL(barkImageURL);
            vTreeSpecies.setFormImageURL(formImageURL);
            vTreeSpecies.setMapImageURL(mapImageURL);

            return vTreeSpecies;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Insert vTreeSpecies into a content values object for inserting or updating
     */
    private ContentValues insertVTreeSpeciesToValues(VTreeSpecies vTreeSpecies) {
        // Values for every column except the id
        ContentValues initialValues = new ContentValues();
        // A null getter value is stored as SQL NULL, so an update also clears any column the
        // object leaves empty.
        initialValues.put(SPECIES_LATINNAME, vTreeSpecies.getLatinName());
        initialValues.put(SPECIES_COMMONNAME, vTreeSpecies.getCommonName());
        initialValues.put(SPECIES_GENUS, vTreeSpecies.getGenus());
        initialValues.put(SPECIES_SPECIES, vTreeSpecies.getSpecies());
        initialValues.put(SPECIES_FAMILY, vTreeSpecies.getFamily());
        initialValues.put(SPECIES_STATUS, vTreeSpecies.getStatus());
        initialValues.put(SPECIES_AUTHORS, vTreeSpecies.getAuthors());
        initialValues.put(SPECIES_LEAFDESCRIPTION, vTreeSpecies.getLeafDescription());
        initialValues.put(SPECIES_FLOWERDESCRIPTION, vTreeSpecies.getFlowerDescription());
        initialValues.put(SPECIES_FRUITDESCRIPTION, vTreeSpecies.getFruitDescription());
        initialValues.put(SPECIES_TWIGDESCRIPTION, vTreeSpecies.getTwigDescription());
        initialValues.put(SPECIES_BARKDESCRIPTION, vTreeSpecies.getBarkDescription());
        initialValues.put(SPECIES_FORMDESCRIPTION, vTreeSpecies.getFormDescription());
        initialValues.put(SPECIES_ATTRIBUTES, vTreeSpecies.getAttributes());
        initialValues.put(SPECIES_THUMBNAILURL, vTreeSpecies.getThumbnailURL());
        initialValues.put(SPECIES_LEAFIMAGEURL, vTreeSpecies.getLeafImageURL());
        initialValues.put(SPECIES_FLOWERIMAGEURL, vTreeSpecies.getFlowerImageURL());
        initialValues.put(SPECIES_FRUITIMAGEURL, vTreeSpecies.getFruitImageURL());
        initialValues.put(SPECIES_TWIGIMAGEURL, vTreeSpecies.getTwigImageURL());
        initialValues.put(SPECIES_BARKIMAGEURL, vTreeSpecies.getBarkImageURL());
        initialValues.put(SPECIES_FORMIMAGEURL, vTreeSpecies.getFormImageURL());
        initialValues.put(SPECIES_MAPIMAGEURL, vTreeSpecies.getMapImageURL());

        return initialValues;
    }

    /**
     * Add all of the trees from the JSON array to the database
     */
    public void insertAllTreesFromJson(String speciesJson) {

        ArrayList<VTreeSpecies> trees = Utility.getInstance(mContext).getTreesFromJson(speciesJson);

        try {
            // insertSpecies returns false on a rejected row instead of throwing, so a duplicate id
            // skips that tree and the loop goes on; the results are not collected.
            for (VTreeSpecies tree : trees) {
                insertSpecies(tree);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Update all of the trees from the JSON array to the database
     */
    public void updateTreesFromJson(String speciesJson) {

        ArrayList<VTreeSpecies> trees = Utility.getInstance(mContext).getTreesFromJson(speciesJson);

        try {
            for (VTreeSpecies tree : trees) {

                // The id lookup picks the write: an existing row is overwritten field by field,
                // otherwise a new row is inserted with the tree's id.
                VTreeSpecies vTreeSpecies = getSpecies(tree.getSpeciesID());

                if (vTreeSpecies != null) {
                    // The return value is ignored, so a failed update leaves that row as it was
                    // without stopping the loop.
                    updateSpecies(tree);
                } else {
                    insertSpecies(tree);
                }
            }
        } catch (Exception ex) {
        }
    }
}
