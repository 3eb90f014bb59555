package org.galrefen.agps21;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. Numbers (latitude, longitude, elevation)
 * are stored as strings that parse, "0" when never set.
 */
public class AppPreferences {

	/**
	 * Every setting lives in this file, and DownloadHandlerTest reads it by this name, so renaming
	 * it drops all stored values.
	 */
	private static final String PREFS_NAME = "vtree_prefs";
	private final SharedPreferences mPrefs;

	public AppPreferences(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Each call returns a new wrapper. All of them read and write the same file, so state is
	 * shared through the file, not the object.
	 */
	public static AppPreferences getInstance(Context context) {
		return new AppPreferences(context);
	}

	private String get(String key, String defaultValue) {
		return mPrefs.getString(key, defaultValue);
	}

	private void put(String key, String value) {
		// commit() blocks until the value is written. Its result is ignored, so a failed write
		// goes unnoticed.
		mPrefs.edit().putString(key, value).commit();
	}

	public String getLatitude() { return get("latitude", "0"); }

	/**
	 * String.valueOf keeps the decimal form, so 35.6 is stored as "35.6". Callers parse it back.
	 */
	public void putLatitude(double latitude) { put("latitude", String.valueOf(latitude)); }

	public String getLongitude() { return get("longitude", "0"); }

	public void putLongitude(double longitude) { put("longitude", String.valueOf(longitude)); }

	public String getElevation() { return get("elevation", "0"); }

	/**
	 * Stored as given. SpeciesGetter passes a whole number such as "212".
	 */
	public void putElevation(String elevation) { put("elevation", elevation); }

	public String getLocality() { return get("locality", ""); }

	public void putLocality(String locality) { put("locality", locality); }

	public String getAdminArea() { return get("adminArea", ""); }

	public void putAdminArea(String adminArea) { put("adminArea", adminArea); }

	public void putPlanDestination(String planDestination) { put("planDestination", planDestination); }

	/** The species of the saved location: "?" followed by "Latin_name, common name, codes?" entries. */
	public String getLocationSpecies() { return get("locationSpecies", ""); }

	public void putLocationSpecies(String locationSpecies) { put("locationSpecies", locationSpecies); }

	/** Photo paths still to download, each followed by "|". */
	public String getFilesInProgress() { return get("filesInProgress", ""); }

	public void putFilesInProgress(String files) { put("filesInProgress", files); }

	public String getOptionChosen() { return get("optionChosen", ""); }

	public void putOptionChosen(String option) { put("optionChosen", option); }

	public void putDownloadStarted(String started) { put("downloadStarted", started); }

	public void putDownloadFinished(String finished) { put("downloadFinished", finished); }

	/**
	 * False until a thumbnail download sets it.
	 */
	public boolean getHasThumbs() { return mPrefs.getBoolean("hasThumbs", false); }

	public void setHasThumbs(boolean hasThumbs) { mPrefs.edit().putBoolean("hasThumbs", hasThumbs).commit(); }

	public boolean hasStartedThumbnailAndGridDownload() { return mPrefs.getBoolean("startedThumbnailAndGridDownload", false); }

	/**
	 * Only ever sets true. Nothing here clears the flag.
	 */
	public void setStartedThumbnailAndGridDownload() { mPrefs.edit().putBoolean("startedThumbnailAndGridDownload", true).commit(); }

	public void setStorageChoice(String choice) { put("storageChoice", choice); }

	/** The folder chosen for downloads; everything lives under its "/vTree". */
	public String getStorageFilePathPref() { return get("storageFilePath", ""); }

	/**
	 * Stored as given. The folder getters append "/vTree/..." to it, so an empty path puts
	 * everything under "/vTree".
	 */
	public void setStorageFilePathPref(String path) { put("storageFilePath", path); }

	/** Fact sheet photos are below it at "/images/Latin name/". */
	public String getImageFolderPath() { return getStorageFilePathPref() + "/vTree/VT_Assets/Fact_Sheets"; }

	/** Ends with a separator: thumbnails are "Latin name_thumb.jpg" in it. */
	public String getThumbnailFolderPath() { return getStorageFilePathPref() + "/vTree/leaf_thumbs/"; }
}
