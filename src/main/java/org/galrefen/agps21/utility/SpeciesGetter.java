/*
 * Runs as one AsyncTask. onPreExecute shows a progress dialog. doInBackground asks SpeciesWb for
 * names at the coordinates, looks each up in DatabaseHelper, and writes the location and a
 * "?"-separated species string to AppPreferences. onPostExecute closes the dialog and starts the
 * next activity. Its DisplayTrees branch reads the species string back from preferences rather
 * than from the returned list, so the writes in doInBackground have to come first.
 */
package org.galrefen.agps21.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.galrefen.agps21.AppPreferences;
import org.galrefen.agps21.DisplayTrees;
import org.galrefen.agps21.DownloadHandler;
import org.galrefen.agps21.SpeciesWb;
import org.galrefen.agps21.models.VTreeSpecies;
import org.galrefen.agps21.utility.database.DatabaseHelper;

/**
 * Finds the species of a location in the background and stores them, with the location searched,
 * as the saved species list; then shows them in DisplayTrees, or downloads their photos when
 * downloading for an area.
 */
public class SpeciesGetter extends AsyncTask<Void, Void, ArrayList<VTreeSpecies>> {

    private final Context mContext;
    /**
     * Latitude, longitude and elevation, in that order; indexes 0 to 2 are read, so the array
     * needs at least three entries.
     */
    private final double[] mCoordinates;
    private final boolean mIsDownloadingLocal;
    private final String mTitle;
    private final String mLocality;
    private ProgressDialog mProgressDialog;

    /**
     * No location: all zero coordinates, so every species is found.
     */
    public SpeciesGetter(Context context) {
        this(context, new double[3], false, "", "");
    }

    public SpeciesGetter(Context context, double[] coordinates, boolean isDownloadingLocal, String title, String locality) {
        mContext = context;
        // Cloned so that a caller changing its array afterwards does not change the location
        // searched or stored.
        mCoordinates = coordinates.clone();
        mIsDownloadingLocal = isDownloadingLocal;
        mTitle = title;
        mLocality = locality;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("Loading Possible Species...");
        // The user cannot close it while the lookup runs; only onPostExecute dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected ArrayList<VTreeSpecies> doInBackground(Void... params) {
        ArrayList<VTreeSpecies> found = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        try {
            // If SpeciesWb throws FileNotFoundException, names stays the empty list, so nothing is
            // found and the stored species string is just "?".
            names = new SpeciesWb().SelectSpecies(mCoordinates, mContext);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder locationSpecies = new StringBuilder("?");
        for (String name : names) {
            VTreeSpecies species = DatabaseHelper.getInstance(mContext).getSpecies(name);
            // Names with no database row are skipped: they are neither returned nor written to the
            // string.
            if (species != null) {
                found.add(species);
                // For example, "Acer rubrum" with common name "red maple" appends "Acer rubrum,
                // red maple, " plus its attributes and a "?", so "?" both starts the string and
                // ends every entry.
                locationSpecies.append(String.format("%s, %s, %s?", name, species.getCommonName(), species.getAttributes()));
            }
        }

        AppPreferences preferences = AppPreferences.getInstance(mContext);
        preferences.putLatitude(mCoordinates[0]);
        preferences.putLongitude(mCoordinates[1]);
        // Stored as a whole number: the cast drops the fraction, so 123.9 is stored as "123".
        preferences.putElevation(String.valueOf((int) mCoordinates[2]));
        preferences.putLocationSpecies(locationSpecies.toString());
        return found;
    }

    @Override
    protected void onPostExecute(ArrayList<VTreeSpecies> found) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mIsDownloadingLocal) {
            StringBuilder files = new StringBuilder();
            for (VTreeSpecies species : found) {
                // appendImagePaths returns the builder to use next, so the paths of every species
                // accumulate in one string; with no species found, an empty list is stored.
                files = Utility.getInstance(mContext).appendImagePaths(species, files);
            }
            AppPreferences.getInstance(mContext).putFilesInProgress(files.toString());

            Intent intent = new Intent(mContext, DownloadHandler.class);
            intent.putExtra("necessary", false);
            mContext.startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            // Read back from preferences, so DisplayTrees gets exactly the string that
            // doInBackground stored.
            bundle.putString("trees", AppPreferences.getInstance(mContext).getLocationSpecies());
            bundle.putDouble("latitude", mCoordinates[0]);
            bundle.putDouble("longitude", mCoordinates[1]);
            // Passed unrounded here, unlike the stored elevation.
            bundle.putDouble("elevation", mCoordinates[2]);
            bundle.putString("friendlyLocation", mTitle);
            bundle.putString("city", mLocality);
            Intent intent = new Intent(mContext, DisplayTrees.class);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }
    }
}
