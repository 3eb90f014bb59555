/*
 * Home screen with buttons for the saved location's species list, a location search and the ask
 * screen. On creation it resumes the map and thumbnail download when one was started but never
 * finished, and otherwise runs TreesUpdater. DownloadFilesTask fetches each URL from Utility's
 * list into the vTree storage folder, moving a horizontal progress dialog and setting the
 * has-thumbs flag when the count reaches the list size. Cancelling the dialog cancels the task,
 * which then restarts at OptionChooser with an EXIT extra.
 */
package org.galrefen.agps21;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;

import org.galrefen.agps21.utility.SpeciesGetter;
import org.galrefen.agps21.utility.TreesUpdater;
import org.galrefen.agps21.utility.Utility;

public class HomeScreen extends MyMenuActivity 
{
	private Context mContext;
	private Button locationButton;
	private String adminArea;
	private String locality;
	private ArrayList<String> necessaryFileURLs;
	private DownloadFilesTask myDownloadFilesTask;
	private ProgressDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_two);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mContext = this;
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		/**
		 * create listeners for buttons
		 */
		locationButton = findViewById(R.id.locationButton);
		locationButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Bundle mapBundle = new Bundle();
				String trees = AppPreferences.getInstance(mContext).getLocationSpecies();
				String city = AppPreferences.getInstance(mContext).getLocality();
				mapBundle.putString("trees", trees);
				// The saved coordinates must parse as numbers, or Double.parseDouble throws
				// NumberFormatException.
				double latitude = Double.parseDouble(AppPreferences.getInstance(mContext).getLatitude());
				double longitude = Double.parseDouble(AppPreferences.getInstance(mContext).getLongitude());
				double elevation = Double.parseDouble(AppPreferences.getInstance(mContext).getElevation());
				String friendlyLocation = String.format("%s, %s", city, AppPreferences.getInstance(mContext).getAdminArea());
				double[] location = {latitude, longitude, elevation};
				// An empty saved species string means none has been fetched for this place yet, so
				// SpeciesGetter runs. Otherwise DisplayTrees opens at once with the location in
				// its extras.
				if(trees.equals(""))
				{
					new SpeciesGetter(mContext, location, false, friendlyLocation, city).execute();
				}
				else
				{
					mapBundle.putDouble("latitude", latitude);
					mapBundle.putDouble("longitude", longitude);
					mapBundle.putDouble("elevation", elevation);
					mapBundle.putString("friendlyLocation", friendlyLocation);
					mapBundle.putString("city", city);
					Intent treesIntent = new Intent(mContext, DisplayTrees.class);
					treesIntent.putExtras(mapBundle);
					mContext.startActivity(treesIntent);
				}
			}

		});

		Button locSearchButton = findViewById(R.id.button1);
		locSearchButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent locSearchIntent = new Intent(getApplicationContext(), ObtainLocationActivity.class);
				startActivity(locSearchIntent);
			}
		});

		Button askDrDendroButton = findViewById(R.id.button3);
		askDrDendroButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent askDrDendroIntent = new Intent(getApplicationContext(), DrDendroActivity.class);
				startActivity(askDrDendroIntent);

			}
		});		
		
		
		// The started flag is set in onPreExecute, and has-thumbs only once every file is counted,
		// so this pair marks an interrupted download to resume.
		boolean startedThumbDownload = AppPreferences.getInstance(mContext).hasStartedThumbnailAndGridDownload();
		boolean hasThumbs = AppPreferences.getInstance(mContext).getHasThumbs();
		if(startedThumbDownload && !hasThumbs){
			myDownloadFilesTask = new DownloadFilesTask();
			myDownloadFilesTask.execute();
		}else if(!AppPreferences.getInstance(mContext).getHasThumbs()){
			new TreesUpdater(mContext, true, true).execute(); 
		}else{
			new TreesUpdater(mContext, false).execute();
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Runs on every return to this screen, so a location picked in the search screen shows up
		// in the label.
		updateLocationButton();
	}

	private void updateLocationButton(){
		adminArea = AppPreferences.getInstance(this).getAdminArea();
		locality = AppPreferences.getInstance(this).getLocality();
		String latitude = AppPreferences.getInstance(this).getLatitude();
		String longitude = AppPreferences.getInstance(this).getLongitude();

		if(locationButton != null)
		{
			// A latitude or longitude of exactly 0 counts as no saved location and gives the
			// continent-wide label. With coordinates but no place names, the raw numbers are
			// shown.
			if(Double.valueOf(latitude) != 0.0d && Double.valueOf(longitude) != 0.0d)
			{
				if(adminArea.equals("") || locality.equals(""))
				{
					locationButton.setText(String.format("Woody Plants of %s, %s", latitude, longitude));
				}
				else
				{
					locationButton.setVisibility(View.VISIBLE);
					locationButton.setText(String.format("Woody Plants of %s", locality));
				}
			}
			else
			{
				locationButton.setText("Woody Plants of North America");
			}
		}
	}

	public void downloadGridFilesAndThumbnails(){
		myDownloadFilesTask = new DownloadFilesTask();
		myDownloadFilesTask.execute();
	}

	private class DownloadFilesTask extends AsyncTask<Void, Void, Void>{

		private int total ;
		
		@Override
		protected void onPreExecute(){
			// Runs on the UI thread before the background work. The list is fetched first because
			// the dialog uses its size as maximum, and the started flag lets a later launch
			// resume.
			necessaryFileURLs = Utility.getInstance(mContext).getNecessaryFileURLs();
			showProgressDialog();
			AppPreferences.getInstance(mContext).setStartedThumbnailAndGridDownload();
		}

		@Override
		protected Void doInBackground(Void... params) {
			downloadNecessaryFiles();
			return null;
		}

		public void downloadNecessaryFiles(){
			// Counting starts at 1, and each file reports before incrementing. With 3 URLs the
			// reports are 1, 2, 3, and the third, equal to the list size, sets has-thumbs and
			// closes the dialog; the report after the loop then carries 4.
			total = 1;
			String filePath = AppPreferences.getInstance(getBaseContext()).getStorageFilePathPref() + "/vTree";
			for(String url:necessaryFileURLs){
				// Cancellation is checked before each file, so the file in progress finishes
				// first.
				if(isCancelled()){
					dismissAllActivities();
					break;
				}else{
					saveFileAndUpdate(url, filePath);
				}
			}
			if(!isCancelled()){
				onProgressUpdate(total);
			}
		}

		private void dismissAllActivities(){
			HomeScreen.this.runOnUiThread(new Runnable(){
				public void run(){
					Intent exitIntent = new Intent(getApplicationContext(), OptionChooser.class);
					exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					exitIntent.putExtra("EXIT", true);
					startActivity(exitIntent);
					finish();
				}
			});
		}

		private void saveFileAndUpdate(String url, String filePath){
			String urlComponent = url.replace("\\","/");
			// Backslashes become slashes in both the remote and the local path; for example
			// "grids\a\b.png" downloads "grids/a/b.png" into "<storage>/vTree/grids/a/b.png" after
			// making "<storage>/vTree/grids/a".
			String localPath = filePath + "/" + url.replace("\\", "/");
			String path = localPath.substring(0, localPath.lastIndexOf("/"));
			File directory = new File(path);

			if(directory.exists() == false){
				// mkdir creates only the last level, so its parent must already exist.
				directory.mkdir();
			}
			Utility.getInstance(getApplicationContext()).httpDownload(urlComponent, localPath);
			onProgressUpdate(total);
			total++;
		}

		protected void onProgressUpdate(Integer...total){
			int totalValue = total[0];
			mDialog.setProgress(totalValue);

			if(totalValue == necessaryFileURLs.size()){
				AppPreferences.getInstance(mContext).setHasThumbs(true);
				dismissProgressDialog();
			}
		}

		@Override
		protected void onPostExecute(Void result){
			if(HomeScreen.this.isFinishing() == false){
			}
		}
	}

	private void showProgressDialog(){
		// The dialog is built once and reused. Back cancels it, which cancels the task, while
		// touches outside do not.
		if(mDialog == null){
			mDialog = new ProgressDialog(this);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setMax(necessaryFileURLs.size());
			mDialog.setMessage("Loading necessary map files and thumbnails.  This could take a few minutes...");
			mDialog.show();
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dInterface){
					// Passing true also interrupts the background thread.
					myDownloadFilesTask.cancel(true);
				}
			});
		}
		mDialog.show();
	}

	/**
	 * Closes progress dialog if it is visible
	 */
	private void dismissProgressDialog(){
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}

}
