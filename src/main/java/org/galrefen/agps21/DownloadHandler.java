/*
 * Downloads a list of asset files into the vTree folder of the storage path on five worker threads
 * and shows progress on screen. onCreate picks the first list from the "necessary" intent extra.
 * downloadFiles deals the files round-robin into five lists, and each thread runs processFile over
 * its own list, which saves a file, retries once and posts one message per file through threadMsg.
 * MyHandler is created on the UI thread and counts those messages there, updating the bar and
 * counters. At the last file it either starts the second pass of images or opens the next screen,
 * depending on the option chosen in AppPreferences.
 */
package org.galrefen.agps21;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.galrefen.agps21.models.VTreeSpecies;
import org.galrefen.agps21.utility.Utility;

public class DownloadHandler extends Activity {
	/**
	 * Worker threads, one for each file list with the same number.
	 */
	private Thread background, background2, background3, background4, background5;
	/**
	 * Round-robin shares of the current pass's file list; each is rebuilt by every downloadFiles
	 * call and read only by its own thread.
	 */
	private ArrayList<String> fileArray1, fileArray2, fileArray3, fileArray4, fileArray5;
	private String vTreeFolder;
	private ProgressBar progress;
	private TextView progressCounter;
	private TextView progressCounterPercentage;
	private int totalSoFar;
	private int totalFiles;
	private boolean isNecessaryFiles;
	private TextView downloadInfo;
	private MyHandler mHandler;
	/**
	 * Set once the image pass has begun; MyHandler reads it at the end of a pass to choose between
	 * starting that pass and leaving the screen. Starting with necessary=false sets it at once, so
	 * that run ends after one pass.
	 */
	private boolean hasAlreadyDownloaded;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_handler);
		//prevent the device from sleeping
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		progress = findViewById(R.id.progressBar1);

		progressCounter =  findViewById(R.id.progressCounter);
		progressCounterPercentage = findViewById(R.id.progressCounterPercentage);
		downloadInfo = findViewById(R.id.downloadInfo);
		// Each downloaded file's path is built under this folder; saveFile appends the URL to it.
		vTreeFolder = AppPreferences.getInstance(getBaseContext()).getStorageFilePathPref()+"/vTree";
		// True runs the necessary-file pass first; false goes straight to the image pass.
		isNecessaryFiles = getIntent().getBooleanExtra("necessary", false);
		if(isNecessaryFiles){
			downloadNecessaryFiles();
		}else{
			downloadNonNecessaryFiles();
		}
	}

	private void downloadNecessaryFiles(){
		ArrayList<String> necessaryFileURLs = Utility.getInstance(this).getNecessaryFileURLs();
		downloadFiles(necessaryFileURLs);
		downloadInfo.setText(getString(R.string.downloading_info_maps_and_thumbs));
	}

	private void downloadNonNecessaryFiles(){

		hasAlreadyDownloaded = true;



		// Under "Option One" the in-progress list is rebuilt from every species before it is read;
		// other options read whatever list is already stored.
		if(AppPreferences.getInstance(this).getOptionChosen().equals("Option One")) {
			addFilesToPrefs();
		}

		// the list is stored as "|"-terminated entries
		String imagesList = AppPreferences.getInstance(this).getFilesInProgress();
		ArrayList<String> allFilesExceptThumbs = new ArrayList<>();
		String row;
		int index = 0;
		// Each entry, including the last, must end with "|": with a missing terminator indexOf
		// returns -1 and substring throws. For "a.jpg|b.jpg|" the loop yields "a.jpg" (index moves
		// to 6), then "b.jpg" (index 12, the length). An empty string yields an empty list.
		while(index<imagesList.length()) {
			row = imagesList.substring(index, imagesList.indexOf("|", index));
			index += row.length() + 1;

			allFilesExceptThumbs.add(row);
		}
		downloadFiles(allFilesExceptThumbs);
		if(AppPreferences.getInstance(this).getOptionChosen().equals("Option One")) {
			downloadInfo.setText(getString(R.string.downloading_info_images_all));
		}else{
			String admin = AppPreferences.getInstance(this).getAdminArea();
			String locality = AppPreferences.getInstance(this).getLocality();
			downloadInfo.setText(String.format(getString(R.string.downloading_info_images_for_area), locality, admin));
		}


	}

	private void downloadFiles(ArrayList<String> files){

		// Fresh lists on every pass, so files from the first pass are not fetched again in the
		// second.
		fileArray1 = new ArrayList<>();
		fileArray2 = new ArrayList<>();
		fileArray3 = new ArrayList<>();
		fileArray4 = new ArrayList<>();
		fileArray5 = new ArrayList<>();

		//zero out progress stats
		progress.setProgress(0);
		progressCounter.setText("0/0");
		progressCounterPercentage.setText("0%");

		totalFiles = files.size();
		// The bar uses the real count, but the handler gets at least 1, so its percentage never
		// divides by zero.
		progress.setMax(totalFiles);

		//handler gets updated by threads
		mHandler = new MyHandler(this,progress,progressCounter,progressCounterPercentage, Math.max(totalFiles, 1));
		// With an empty list no thread posts a message, so one step is counted here and the
		// handler reaches its finishing step.
		if (totalFiles == 0) {
			threadMsg("none", true);
		}

		//spread the files over five download threads
		for (int a = 0; a < files.size(); a++){
			// The file at index a goes to list a%5: with 7 files the first list gets indices 0 and
			// 5, the second 1 and 6, and the other three one each.
			switch(a%5){
				case 0:
					fileArray1.add(files.get(a));
					break;
				case 1:
					fileArray2.add(files.get(a));
					break;
				case 2:
					fileArray3.add(files.get(a));
					break;
				case 3:
					fileArray4.add(files.get(a));
					break;
				case 4:
					fileArray5.add(files.get(a));
					break;
			}
		}

		// Recorded at the start of every pass, before any thread starts.
		AppPreferences.getInstance(this).setStartedThumbnailAndGridDownload();



		// Each block starts a thread that walks its own list in order; the five run at the same
		// time, so their progress messages arrive interleaved.
		if(background==null || (!background.isInterrupted())){
			background = new Thread(new Runnable() {
				public void run(){
					for(String s : fileArray1){
						processFile(s);
					}
				}
			});
			background.start();
		}else{
			background.start();
		}

		if(background2==null || (!background2.isInterrupted())){
			background2 = new Thread(new Runnable() {
				public void run(){
					for(String s : fileArray2){
						processFile(s);
					}
				}
			});
			background2.start();
		}else{
			background2.start();
		}

		if(background3==null || (!background3.isInterrupted())){
			background3 = new Thread(new Runnable() {
				public void run(){
					for(String s : fileArray3){
						processFile(s);
					}

				}
			});
			background3.start();
		}else{
			background3.start();
		}

		if(background4==null || (!background4.isInterrupted())){
			background4 = new Thread(new Runnable() {
				public void run(){
					for(String s : fileArray4){
						processFile(s);
					}
				}
			});
			background4.start();
		}else{
			background4.start();
		}

		if(background5==null || (!background5.isInterrupted())){
			background5 = new Thread(new Runnable() {
				public void run(){
					for(String s : fileArray5){
						processFile(s);
					}
				}
			});
			background5.start();
		}else{
			background5.start();
		}

	}

	/**
	 * Makes one retry after a one-second pause, then reports the file with the retry's result, so
	 * every file moves the progress count exactly once.
	 */
	private void processFile(String s){
		try {
			// saveFile returns true without downloading when the file is already on disk, so a
			// repeated run only fetches what is missing.
			boolean fileSaved = saveFile(s, vTreeFolder);
			if(!fileSaved){
				Thread.sleep(1000);
				fileSaved = saveFile(s, vTreeFolder, true);
			}
			threadMsg(s, fileSaved);
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from worker threads and, for an empty list, from the UI thread; the message is queued
	 * to mHandler, so views are only touched on the UI thread. An empty name sends nothing and
	 * does not count toward the total.
	 */
	private void threadMsg(String msg, boolean flag) {
		if (!msg.equals("")) {
			Message msgObj = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("fileName", msg);
			b.putBoolean("success", flag);
			msgObj.setData(b);
			mHandler.sendMessage(msgObj);
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep it alive; once it is gone, messages
	 * still record failures but no longer count or update views.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<DownloadHandler> mActivity;
		private final ProgressBar mProgressBar;
		private TextView mProgressCounter;
		private TextView mProgressCounterPercentage;
		private int mTotalSoFar= 0;
		private int mTotalFiles = 0;
		/**
		 * Turns false at the first failed file and stays false; a new handler is made for each
		 * pass, so at the end it reflects only the last pass.
		 */
		private boolean mAllFilesSuccess = true;
			
		public MyHandler(DownloadHandler activity, ProgressBar mProgressBar, TextView mProgressCounter, TextView mProgressCounterPercentage, int totalFiles) {
			mActivity = new WeakReference<>(activity);
			this.mProgressBar = mProgressBar;
			this.mProgressCounter = mProgressCounter;
			this.mProgressCounterPercentage = mProgressCounterPercentage;
			this.mTotalFiles = totalFiles;
		}
		
		@Override
		public void handleMessage(Message msg) {

			boolean curSuccess = msg.getData().getBoolean("success");
			if(!curSuccess){
				mAllFilesSuccess = false;
			}

			DownloadHandler activity = mActivity.get();
			if (activity != null) {
				// The count changes only here on the UI thread, so the worker threads never share
				// a counter.
				int soFar = mTotalSoFar;
				soFar ++;
				mTotalSoFar = soFar;
				mProgressBar.setProgress(mTotalSoFar);
				// US grouping: 1234 files show as "1,234/1,234".
				String soFarText = NumberFormat.getInstance(Locale.US).format(mTotalSoFar);
				String totalText = NumberFormat.getInstance(Locale.US).format(mTotalFiles);
				
				mProgressCounter.setText(String.format("%s/%s", soFarText, totalText));
				
				// Truncated, not rounded: 3 of 7 gives 42.857, shown as 42%.
				soFar = (int)((double) soFar / mTotalFiles * 100.0);
				mProgressCounterPercentage.setText(soFar+"%");
				
				// The pass ends when the count equals the total: thumbnails are marked present,
				// then the chosen option decides the next step. Any other option value leaves the
				// screen open with the bar full.
				if(mTotalSoFar==mTotalFiles){
					//set prefs and finish
					AppPreferences.getInstance(activity).setHasThumbs(true);
					if(AppPreferences.getInstance(activity).getOptionChosen().equals("Option One")){
						// After the image pass: open the home screen, mark the download started,
						// and mark it finished only if every file of that pass saved.
						if(activity.hasAlreadyDownloaded){
							activity.startActivity(new Intent(activity, HomeScreen.class));
							AppPreferences.getInstance(activity).putDownloadStarted("Y");
							if(mAllFilesSuccess){
								AppPreferences.getInstance(activity).putDownloadFinished("Y");
							}
							activity.finish();
						}else {
							// After the necessary pass, runs the image pass on the same screen,
							// replacing mHandler and the thread fields.
							activity.downloadNonNecessaryFiles();
						}
					}else if(AppPreferences.getInstance(activity).getOptionChosen().equals("Option Two")){
						if(activity.hasAlreadyDownloaded){
							activity.startActivity(new Intent(activity, HomeScreen.class));
							AppPreferences.getInstance(activity).putDownloadStarted("Y");
							if(mAllFilesSuccess){
								AppPreferences.getInstance(activity).putDownloadFinished("Y");
							}
							activity.finish();
						}else {
							// Under Option Two the location screen takes over after the necessary
							// pass, with isDownloadingLocal set.
							Intent intent = new Intent(activity, ObtainLocationActivity.class);
							intent.putExtra("isDownloadingLocal", true);
							activity.startActivity(intent);
							activity.finish();


						}

					}else if(AppPreferences.getInstance(activity).getOptionChosen().equals("Option Three")){
						// Option Three marks both flags whatever mAllFilesSuccess holds.
						AppPreferences.getInstance(activity).putDownloadStarted("Y");
						AppPreferences.getInstance(activity).putDownloadFinished("Y");
						activity.startActivity(new Intent(activity, HomeScreen.class));
						activity.finish();
					}
				}
			}
		}
	}


	private boolean saveFile(String url, String targetPath){
		return saveFile(url, targetPath, false);
	}
	private boolean saveFile(String url, String targetPath, boolean isRetry){
		boolean isSuccess = true;
		// Backslash separators become "/", so the string joins cleanly onto targetPath.
		url = url.replace("\\", "/");
		String oldFilePath = targetPath+"/"+url;

		// File.mkdir creates only the last directory, so its parent folders must already exist.
		String filePathToDirectoryContainingFile = oldFilePath.substring(0,oldFilePath.lastIndexOf("/"));
		File file = new File(filePathToDirectoryContainingFile);

		if(!file.exists()){
			file.mkdir();
		}

		// Existence is checked where httpDownload writes: the decoded path with "/images" moved
		// under Fact_Sheets.
		String filePathWithoutSpaces = oldFilePath.replace("%20", " ");

		// Example: url "images/oak%20leaf.jpg" under "/sd/vTree" gives oldFilePath
		// "/sd/vTree/images/oak%20leaf.jpg", and the check looks at
		// "/sd/vTree/VT_Assets/Fact_Sheets/images/oak leaf.jpg". Every "/images" in the path is
		// replaced, not just the first.
		filePathWithoutSpaces = filePathWithoutSpaces.replace("/images", "/VT_Assets/Fact_Sheets/images");

		File savedFile = new File(filePathWithoutSpaces);

		if(!savedFile.exists()){
			// httpDownload gets the raw URL and the unconverted path; success also needs the
			// converted path to exist afterwards, not just a non-null result.
			String savedPath = Utility.getInstance(getApplicationContext()).httpDownload(url, oldFilePath);

			// A failed first attempt is retried; a failed retry is reported too, so
			// mAllFilesSuccess records the missing file.
			if(savedPath==null || !savedFile.exists()){
				if(isRetry){
					Log.i("TAG", "second attempt  failed");
				}
				isSuccess = false;
			}

		}


		// True also when the file already existed and nothing was fetched.
		return isSuccess;
	}

	private static void addFilesToPrefs(){

		StringBuilder imagesDB = new StringBuilder();

		List<VTreeSpecies> speciesObjects = Utility.getInstance(MyApplication.getAppContext()).getAllSpecies();

		// appendImagePaths returns the builder to keep appending to; the result must keep the
		// "|"-terminated form that downloadNonNecessaryFiles parses.
		for(VTreeSpecies vTreeSpecies : speciesObjects){
			imagesDB = Utility.getInstance(MyApplication.getAppContext()).appendImagePaths(vTreeSpecies, imagesDB);
		}


		// Overwrites the stored list, which the caller reads back right away.
		AppPreferences.getInstance(MyApplication.getAppContext()).putFilesInProgress(imagesDB.toString());
	}

}
