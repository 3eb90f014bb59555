/*
 * Shows one species' fact sheet as HTML in a WebView, and lets the user step to the next or
 * previous name in the "Genus" list from the launching intent. Each step asks FileCheckDownload
 * whether the species' images are on disk. When some are missing and a network exists, a spinner
 * dialog starts ProgressThread, which downloads them and then reloads the sheet on the UI thread;
 * otherwise the sheet loads at once. Taps on image links in the page open PhotoViewer instead of
 * navigating.
 */
package org.galrefen.agps21;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;

import org.galrefen.agps21.models.VTreeSpecies;
import org.galrefen.agps21.utility.Utility;
import org.galrefen.agps21.utility.database.DatabaseHelper;

public class FactSheet extends Activity implements View.OnSystemUiVisibilityChangeListener{

	/**
	 * Name of the species now displayed; loadFactSheet copies selection here, and the link handler
	 * passes it to PhotoViewer.
	 */
	private String factSheet;
	private Context mContext;
	private WebView webView;
	/**
	 * Starts as the "Selected" extra. Next and Previous look it up in factSheetResults after
	 * replacing spaces with underscores, so list entries must be in that form to be found.
	 */
	private String selection = null;
	private ArrayList<String> factSheetResults = new ArrayList<String>();
	private int idx = 0;
	ProgressThread progThread;
	ProgressDialog progDialog;
	int maxBarValue;
	ArrayList<String> neededFiles;
	Bundle bundle = new Bundle();
	/**
	 * Built while the activity is constructed, so messages are handled on that thread's looper,
	 * where the dialog may be touched. Once the reported count reaches the number of needed files,
	 * it closes dialog 1 and sets the thread to DONE.
	 */
	final Handler handler = new Handler(){
		public void handleMessage(Message msg){
			int total = msg.getData().getInt("total");
			progDialog.setProgress(total);
			if(total >= neededFiles.size()){
				dismissDialog(1);
				progThread.setState(ProgressThread.DONE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext = this;

		final Bundle extras = getIntent().getExtras();
		selection = extras.getString("Selected");
		factSheetResults = extras.getStringArrayList("Genus");

		setContentView(R.layout.factsheet);
		
		Button nextButton = findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// If the current name is not in the list, indexOf gives -1 and the increment makes
				// it 0, so Next jumps to the first entry. At the last entry the index passes the
				// end and the click does nothing.
				idx = factSheetResults.indexOf(selection.replace(" ", "_"));
				idx++;
				if((idx >= 0) && (idx <=(factSheetResults.size() - 1)))
				{
					selection = factSheetResults.get(idx);
					FileCheckDownload fcd = new FileCheckDownload(getBaseContext(), selection);
					boolean fileCheck = fcd.factSheetExists();
					boolean networkCheck = Utility.getInstance(mContext).hasNetworkConnection();
					if((fileCheck == false) && (networkCheck == true))
					{
						neededFiles = fcd.getNeededFiles();
						onCreateDialog(1);
					}
					else
					{
						loadFactSheet();
					}
				}

			}
		});
		Button previousButton = findViewById(R.id.previous);
		previousButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// At the first entry, or when the name is not found (-1), the index drops below 0
				// and the click does nothing.
				idx = factSheetResults.indexOf(selection.replace(" ", "_"));
				idx --;
				if(idx >= 0)
				{
					selection = factSheetResults.get(idx);
					FileCheckDownload fcd = new FileCheckDownload(getBaseContext(), selection);
					boolean fileCheck = fcd.factSheetExists();
					boolean networkCheck = Utility.getInstance(mContext).hasNetworkConnection();
					if((fileCheck == false) && (networkCheck == true))
					{
						neededFiles = fcd.getNeededFiles();
						onCreateDialog(1);
					}
					else
					{
						loadFactSheet();
					}
				}
			}
		});
		// Must run before the settings below, because loadFactSheet is where webView is looked up.
		loadFactSheet();
		WebViewClient webviewClient = new WebViewClient()
		{
			// Returns true, so the WebView loads nothing itself, only when the URL names an image
			// kind and the species has images. For any other link it returns false and the page
			// navigates normally.
			public boolean shouldOverrideUrlLoading(WebView view, String url){

				boolean leaf = url.contains("leaf");
				boolean flower = url.contains("flower");
				boolean fruit = url.contains("fruit");
				boolean twig = url.contains("twig");
				boolean bark = url.contains("bark");
				boolean form = url.contains("form");
				boolean map = url.contains("map");
				ArrayList<String> availableImages = new ArrayList<String>();
				int idx = 0;
				boolean[] booleanArray={leaf, flower, fruit, twig, bark, form, map};

				for(int i = 0; i<booleanArray.length; i++)
				{
					if(booleanArray[i] == true)
					{
						Intent photoIntent = new Intent(FactSheet.this, PhotoViewer.class);	
						photoIntent.putExtra("factSheet", factSheet);
						availableImages = Utility.getInstance(mContext).getAvailableImages(factSheet);
						if(availableImages == null)
						{
							return false;
						}
						// Picks the first available image whose name appears in the URL, or 0 when
						// none match, so PhotoViewer opens on that image.
						for(int j = 0; j < availableImages.size(); j++)
						{
							if(url.contains(availableImages.get(j)))
							{
								idx = j;
								break;
							}
						}
						photoIntent.putExtra("index", idx);
						photoIntent.putExtra("imageArray", availableImages);
						photoIntent.putStringArrayListExtra("Genus", factSheetResults);
						startActivity(photoIntent);
						break;
					}
				}
				boolean allFalse = true;
				for(int i = 0; i<booleanArray.length; i++)
				{
					if(booleanArray[i] == true)
					{
						allFalse = false;
					}
				}
				if((allFalse == true) || (availableImages.size() == 0))
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		};

		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(true);
		webView.setWebViewClient(webviewClient);
		
	}

	public void loadFactSheet()
	{
		/**
		 * Load Fact Sheet
		 */
		DatabaseHelper db = DatabaseHelper.getInstance(mContext);
		VTreeSpecies vTreeSpecies = db.getSpecies(selection);
		factSheet = selection;
		String factSheetString = Utility.getInstance(mContext).getFactSheetString(vTreeSpecies, mContext);

		/**
		 * Configure Web view
		 */
		webView = findViewById(R.id.web_view);

		// With the assets folder as base URL, relative references in the generated HTML resolve
		// against the app's bundled assets.
		webView.loadDataWithBaseURL("file:///android_asset/", factSheetString, "text/html", "UTF-8", "");
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1, the download dialog, is the only one handled. It is built, its ProgressThread is
		// started, and then it is shown; any other id gives null.
		switch (id) {
		case 1:
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			maxBarValue = neededFiles.size();
			progDialog.setCancelable(false);
			progDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The thread stops after the file in hand and reports no more progress.
					progThread.setState(ProgressThread.DONE);
				}
			});
			progDialog.setMessage("Downloading fact sheet data...");
			progThread = new ProgressThread(handler);
			progThread.start();
			progDialog.show();
			return progDialog;
		default:
			return null;
		}
	}
	
	private class ProgressThread extends Thread{
		Handler mHandler;
		final static int DONE= 0;
		final static int RUNNING = 1;
		/**
		 * Volatile so that a DONE set on the UI thread, by Cancel or by the handler, is seen by
		 * the download loop at its next check.
		 */
		volatile int mState;
		int total;

		// The thread keeps the list and dialog it was started with, as Next or Previous after a
		// Cancel replaces the fields for another download.
		final ArrayList<String> neededFiles = FactSheet.this.neededFiles;
		final ProgressDialog progDialog = FactSheet.this.progDialog;

		ProgressThread(Handler h){
			mHandler = h;
		}

		public void run(){
			mState = RUNNING;
			total = 0;
			// The state is checked before each file, so a stop takes effect between files and
			// never cuts a download short.
			for(int i = 0; i < neededFiles.size() && mState == RUNNING; i++)
			{
				String basePath = AppPreferences.getInstance(getBaseContext()).getImageFolderPath();
				String filePath = neededFiles.get(i);
				String directory = filePath.substring(0, filePath.lastIndexOf("/"));
				File d = new File(directory);
				if(!d.exists())
				{
					d.mkdir();
				}
				File f = new File(filePath);
				if(!f.exists())
				{
					// The remote path is the local path minus the image folder prefix, with spaces
					// encoded; for example, folder "/x/" and file "/x/img/red oak.jpg" give
					// "img/red%20oak.jpg".
					String url = filePath.replace(basePath, "").replace(" ", "%20");
					Utility.getInstance(mContext).httpDownload(url, filePath);
				}
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				// The count is taken before the increment, so the first message reports 0 finished
				// files.
				b.putInt("total", total);
				msg.setData(b);
				if (mState == RUNNING) {
					mHandler.sendMessage(msg);
				}
				total ++;
			}
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", total);
			msg.setData(b);
			// After the loop, whether it finished or was stopped, the dialog closes and the sheet
			// reloads on the UI thread, showing whatever images arrived.
			progDialog.dismiss();
			FactSheet.this.runOnUiThread(new Runnable(){
				public void run(){
					loadFactSheet();
				}
			});
		}
		public void setState(int state){
			mState = state;
		}
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		
	}
}
