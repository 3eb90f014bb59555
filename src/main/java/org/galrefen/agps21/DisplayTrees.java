/*
 * Shows the woody plant species stored for the saved location, lets the user narrow them by typed
 * text or by interview attribute codes, and opens a fact sheet for a tapped species. initSpecies
 * parses the '?'-separated species text from preferences into SearchResults held in
 * listviewResults, the master list, and interviewSpecies filters that master into
 * listviewResultsTemp, which resetList binds to the list view. A tap goes through factsheet, which
 * either opens a viewer at once or starts ProgressThread to fetch missing files. The thread
 * reports counts to handler on the UI thread and opens the viewer when it finishes. neededFiles
 * and factSheetSelected are set in factsheet before the download dialog is built, because the
 * dialog and the thread both read them.
 */
package org.galrefen.agps21;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.galrefen.agps21.utility.Utility;

public class DisplayTrees extends MyMenuActivity {

	protected AppPreferences appPrefs;

	/**
	 * Each raw entry cut from the location species text, before it is split into fields.
	 */
	private ArrayList<String> coordinateResults = new ArrayList<String>();
	/**
	 * Read from preferences at the start of initSpecies and set back to null once parsed, so each
	 * call reads it afresh.
	 */
	private String locationSpecies = null;
	private ArrayList<String> interviewResults = new ArrayList<String>();

	/**
	 * Latin names, with spaces turned to underscores, of every species currently shown; passed to
	 * the viewers as "Genus".
	 */
	private ArrayList<String> factSheetResults = new ArrayList<String>();
	protected String factSheetSelected;
	/**
	 * Interview codes from the "attributes" preference; a code's first character is its group, and
	 * interviewSpecies skips "00".
	 */
	ArrayList<String> attributeResults = new ArrayList<String>();

	/**
	 * Lowercased filter text: null until the first edit, then an empty string once the text is
	 * cleared, which matches every name.
	 */
	private String subGroup = null;
	/**
	 * Latitude, longitude and elevation; an elevation of -100000 means none is known.
	 */
	private double[] coordinates = new double[3];
	Button next;

	Bundle bundle = new Bundle();
	int numberOfSpecies = 0;

	/**
	 * Keeps at most three decimals, so 45.12345 prints as 45.123.
	 */
	DecimalFormat df = new DecimalFormat("###.###");
	ProgressDialog progDialog = null;
	ProgressThread progThread = null;
	int maxBarValue;

	private Context mContext = null;

	private TextView locationTextView;
	private TextView coordinatesTextView;
	private String mLatitude;
	private String mLongitude;
	private String mElevation;
	private String mFriendlyLocation;

	private ListView lv1;
	private TextView speciesAvailableTextView;
	private TreesListAdapter mBaseAdapter;
	/**
	 * Local paths of fact sheet files still to fetch; the dialog and ProgressThread both read its
	 * size.
	 */
	private ArrayList<String> neededFiles = null;


	/**
	 * Master list of every species for the location; filters always start from it, and it is
	 * filled only while empty.
	 */
	ArrayList<SearchResults> listviewResults = new ArrayList<SearchResults>();
	/**
	 * The filtered subset behind the list view, the species count and the "Genus" list.
	 */
	private ArrayList<SearchResults> listviewResultsTemp = new ArrayList<SearchResults>();
	
	
	/**
	 * Created on the UI thread, so it carries ProgressThread's counts onto the dialog; once a
	 * count reaches the number of needed files, the dialog is closed and the thread is marked
	 * done.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int total;
			total = msg.getData().getInt("total");
			progDialog.setProgress(total);
			if (total >= neededFiles.size()) {
				dismissDialog(1);				
				progThread.setState(ProgressThread.DONE);
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		mContext = this;
		setContentView(R.layout.display_trees_list);
		appPrefs = new AppPreferences(getApplicationContext());
		final EditText edittext = findViewById(R.id.displayfilter);
		// Starts unfocusable so the keyboard stays closed when the screen opens; the first touch
		// enables focus, and returning false lets the touch still place the cursor.
		edittext.setFocusable(false);
		edittext.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				edittext.setFocusableInTouchMode(true);
				edittext.requestFocus();
				return false;
			}

		});
		
		edittext.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// nothing
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// nothing
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke refilters the master list with this text plus any interview
				// codes; the interview button stays disabled while text is present.
				subGroup = s.toString();
				if (s.length()>0) {
					next.setEnabled(false);
				} else {
					next.setEnabled(true);
				}
				interviewSpecies();

			}
			
			
		});	
		
		next = findViewById(R.id.filterSpeciesButton);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent i = new Intent(getApplicationContext(), InterviewOptions.class);
				// Request code 0; the codes the interview stores in preferences are applied in
				// onActivityResult.
				startActivityForResult(i,0);
			}});
		
		locationTextView = findViewById(R.id.location);
		coordinatesTextView = findViewById(R.id.locationCoordinates);
		speciesAvailableTextView = findViewById(R.id.speciesAvailable);

		// Runs last because it writes to the text views looked up just above.
		initSpecies();		
	}	
	
	public void initSpecies() {
		// show all species based on coordinates and elevation
		locationSpecies = appPrefs.getLocationSpecies();
		mLatitude = AppPreferences.getInstance(mContext).getLatitude();
		mLongitude = AppPreferences.getInstance(mContext).getLongitude();
		mElevation = AppPreferences.getInstance(mContext).getElevation();
		// -100000 is the stored marker for an unknown elevation and is shown as text instead.
		if (mElevation.equals("-100000")) mElevation="not available";
		
		String adminArea = AppPreferences.getInstance(mContext).getAdminArea();
		
		mFriendlyLocation = String.format("%s, %s",
				AppPreferences.getInstance(mContext).getLocality(),
				adminArea);
		
		
		if (locationSpecies.length() == 0) {
			SpeciesWb wb = new SpeciesWb();
			try {
				wb.SelectSpecies(new double[] { 0, 0 }, this);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String entry;
		// Each entry begins one character past the previous separator, so the text is read as if
		// it starts with '?'. For "?Acer_rubrum,red maple,A1|B2?Quercus_alba,white oak,A1?" the
		// first pass takes "Acer_rubrum,red maple,A1|B2", giving latin "Acer rubrum", common "red
		// maple" and attributes [A1, B2]. If the text is still empty, lastIndexOf gives -1 and no
		// entries are added.
		int lastSeparator = locationSpecies.lastIndexOf("?");
		int start = 0, end = 0;
		// entries are separated by '?' characters
		for (int num = 0; num < lastSeparator; num = end) {
			start = num + 1;
			end = locationSpecies.indexOf("?", start);
			entry = locationSpecies.substring(start, end);
			coordinateResults.add(entry);

			// In this section we will parse each entry we add to the listview and populate the variables with the entry info
			String[] parts;
			// Each entry needs at least three comma fields, or the index lookups below throw.
			parts = entry.split(",");
			String latinName = parts[0].replace("_", " "); //Gets the Latin name of the returned entry
			String commonName = parts[1];  //Gets the common name of the returned entry
			ArrayList<String> attributes = new ArrayList<String>();
			String[] partsAttr = parts[2].trim().split("\\|");
			for (int j = 0; j < partsAttr.length ; j++) {
				attributes.add(partsAttr[j]);
			}

			// Then we set each selected variable from the database lookup to a test object and add it to the listView
			SearchResults result = new SearchResults(latinName,commonName,false,attributes);
			listviewResultsTemp.add(result);
		}
		// Only an empty master is replaced, so a later call does not overwrite it.
		if(listviewResults.isEmpty()) listviewResults = (ArrayList<SearchResults>) listviewResultsTemp.clone();
		numberOfSpecies = listviewResultsTemp.size();
		locationSpecies = null;
		// A missing or unreadable latitude or longitude becomes 0, which selects the North America
		// title below.
		try {
			coordinates[0] = Double.parseDouble(mLatitude);
			coordinates[1] = Double.parseDouble(mLongitude);

		}catch(Exception e){
			coordinates[0] = 0;
			coordinates[1] = 0;
		}
		try {
			coordinates[2] = Double.parseDouble(mElevation);
		}catch(Exception e){
			// "not available" keeps the -100000 marker, so the lat/long text shows N/A.
			coordinates[2] = -100000;
		}
		// Only a positive latitude shows location text; zero or negative, such as -33.9, falls
		// back to the North America title. Every branch ends by filtering, which also rebuilds the
		// list.
		if (coordinates[0] == 0) {
			locationTextView.setText(getString(R.string.woody_plants_of_north_america) );
			coordinatesTextView.setVisibility(View.GONE);
			coordinates[0] = 0; coordinates[1] = 0;
			interviewSpecies();
		}
		else if (coordinates[0] > 0) {
			// A friendly location under five characters, such as ", " when both parts are empty,
			// falls back to numeric coordinates.
			if (mFriendlyLocation.length()<5){
				setTextForLatLong();
			}
			else {
				locationTextView.setText(numberOfSpecies + " species normally found near " + mFriendlyLocation + ".");
			}
			interviewSpecies();
		} else {
			locationTextView.setText(getString(R.string.woody_plants_of_north_america) );
			coordinatesTextView.setVisibility(View.GONE);
			interviewSpecies();
		}
	}
	
	/**
	 * Elevation is truncated to whole units: 45.5231, -122.6761 and 15.7 give "lat: 45.523 Lng:
	 * -122.676 Elevation: 15".
	 */
	private void setTextForLatLong() {
		String lat = df.format(coordinates[0]);
		String lng =  df.format(coordinates[1]);
		int elev = (int)coordinates[2];
		String elevation = elev == -100000 ? "N/A" : String.valueOf(elev);
		locationTextView.setText(numberOfSpecies + " species normally found at lat: " + lat + " Lng: " + lng + " Elevation: " + elevation + ".");
	}

	/**
	 * Rebuilds the displayed list from the master list and returns how many species passed. A
	 * species passes when it holds every code in attributeResults other than "00" and, if filter
	 * text is set, its latin or common name contains that text, ignoring case.
	 */
	public int interviewSpecies() {

		interviewResults.clear();
		numberOfSpecies = 0;
		ArrayList<SearchResults> matches = new ArrayList<SearchResults>();
		for (SearchResults result : listviewResults) {
			ArrayList<String> attributesToCheck = result.getAttributes();
			String lastGroup = null;

			boolean speciesHasAttribute = true;
			// The walk ends at the first code the species lacks by pushing m past the end. With
			// codes [A1, 00, B3] and attributes [A1, B2], A1 matches, 00 is skipped and B3 fails,
			// so the species is dropped.
			if (!attributeResults.isEmpty()) {  //we get to check the attributes themselves

				for(int m=0;m<attributeResults.size();m++){
					String code = attributeResults.get(m);
					if(!code.equals("00")){
						String group = code.substring(0,1);
						// Compares references, not contents, so a new substring never equals
						// lastGroup and this branch is taken for every code that is not "00".
						if (group != lastGroup){
							if (speciesHasAttribute == true) {  //And set up lastGroup to run the process again for the next codes
								if (attributesToCheck.contains(code) == true) speciesHasAttribute = true;
								else speciesHasAttribute = false;
								lastGroup = group;
							}
							else m = attributeResults.size() + 1;  // This means we are out of codes
						}
						else m = attributeResults.size() + 1;

					}
				}
			}
			if (speciesHasAttribute) {
				String latin = result.getLatinName().replace("_", " ").toLowerCase();
				String common = result.getCommonName().toLowerCase();
				// Lowercased in place, so the stored filter stays lowercase after the first call.
				if (subGroup != null)
					subGroup = subGroup.toLowerCase();
				if (subGroup == null) {
					matches.add(result);
					numberOfSpecies++;
				}
				else if (latin.contains(subGroup)==true || common.contains(subGroup)==true) {
					matches.add(result);
					numberOfSpecies++;
				}
			}
		}

		listviewResultsTemp = matches;

		// US grouping, so 1234 shows as "1,234 species".
		speciesAvailableTextView.setText(String.format("%s species", NumberFormat.getNumberInstance(Locale.US).format(listviewResultsTemp.size())));
		resetList();
		return listviewResultsTemp.size();
	}
	
	/**
	 * Recomputes the count from the displayed list and sets the title; with a usable friendly
	 * location, the raw coordinate strings go on a separate line. The master list is filled from
	 * the displayed list only when it is null or empty.
	 */
	private void setTextView() {
		numberOfSpecies = listviewResultsTemp.size();

		if (coordinates[0] > 0){
			if (mFriendlyLocation.length()<5){
				setTextForLatLong();
			}
			else {
				locationTextView.setText(String.format("Woody Plants of %s",mFriendlyLocation));
				coordinatesTextView.setText(String.format("Lat. %s Long. %s Elevation %s",mLatitude, mLongitude, mElevation));
			}
		} else {
			locationTextView.setText(getString(R.string.woody_plants_of_north_america) );
			coordinatesTextView.setVisibility(View.GONE);
		}
		if (listviewResults == null) {
			listviewResults = (ArrayList<SearchResults>) listviewResultsTemp.clone();
		}else{
			if(listviewResults.size()== 0) 	listviewResults = (ArrayList<SearchResults>) listviewResultsTemp.clone();
		}
	}
	
	/**
	 * item is a latin name with underscores. The "Genus" list mirrors the displayed species, so
	 * the viewer starts at index 0 of that list.
	 */
	public void factsheet(String item) {
		factSheetSelected = item;

		FileCheckDownload fcd = new FileCheckDownload(this, item);
		boolean exists = fcd.factSheetExists();
		factSheetResults.clear();
		for (int i = 0; i < listviewResultsTemp.size(); i++) {
			factSheetResults.add(listviewResultsTemp.get(i).getLatinName().replace(" ", "_"));
		}
		// Offline with no local copy opens FactSheet with "Selected"; online with no local copy
		// starts the download dialog; a local copy opens PhotoViewer at once.
		if(Utility.getInstance(mContext).hasNetworkConnection()==false && exists==false) {
			Bundle b = new Bundle();
			b.putString("Selected", item);
			b.putStringArrayList("Genus", factSheetResults);
			Intent i = new Intent(mContext, FactSheet.class);
			i.putExtras(b);
			startActivity(i);
		} else {
			if (exists == false) {	
				neededFiles = fcd.getNeededFiles();

				onCreateDialog(1);

			} else {
				Bundle b = new Bundle();
				b.putString("factSheet", item);
				b.putStringArrayList("Genus", factSheetResults);
				b.putInt("index", 0);
				Intent i = new Intent(this, PhotoViewer.class);
				i.putExtras(b);
				startActivity(i);
			}
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Request and result codes are not checked, so any returning activity reapplies the stored
		// codes; an empty value keeps the current filter.
		String selection = sharedPrefs.getString("attributes", "");

		if (selection.equals(""))
			return;
		// For example, "A1,00,B3" gives three codes for interviewSpecies.
		String[] codes = selection.split(",");

		attributeResults = new ArrayList<String>(Arrays.asList(codes));

		int selectedCount = interviewSpecies();
		final String interviewType = sharedPrefs.getString("interviewType", "");
		// With no match, the user can rerun NarrowInterview of the same type; any type other than
		// "basic" reruns as advanced. Both restarts use request code 0, so their results return
		// here.
		if (selectedCount == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("There are no matching species. Would you like to start the interview again?")
			.setCancelable(false)
			.setTitle("No matching species...")
			.setPositiveButton("YES", new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog,
						int id) {
					Intent i = new Intent(getApplicationContext(), NarrowInterview.class);
					if (interviewType.equals("basic")) {
						i.putExtra("interviewType", "basic");
					} else {
						i.putExtra("interviewType", "advanced");	
					}
					startActivityForResult(i,0);						
				}
			})
			.setNegativeButton("NO", new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog,
						int id) {
				}
			});
			builder.show();	

		} else if (interviewType.equals("basic")) {
			// A basic interview that leaves more than five species offers the advanced one; five
			// or fewer gets no prompt.
			if (selectedCount > 5) {
				Log.i("DebugTag", "Interview is basic");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(String.format("You have narrowed the list to %s possible species.  Would you like to try again with the advanced interview?",selectedCount))
				.setCancelable(false)
				.setTitle("Advanced interview?")
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog,
							int id) {							
						Intent i = new Intent(getApplicationContext(), NarrowInterview.class);
						i.putExtra("interviewType", "advanced");
						startActivityForResult(i,0);
					}
				})
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog,
							int id) {
						// do nothing						
					}
				});
				builder.show();	
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1: // we show the progressbar on the main thread		
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
			maxBarValue = neededFiles.size();
			progDialog.setCancelable(false);
			progDialog.setButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The thread stops after the file in hand and opens no viewer.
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
	
	
	// Downloads the needed fact sheet files and reports how many have been handled
	private class ProgressThread extends Thread {

		// Class constants defining state of the thread
		final static int DONE = 0;
		final static int RUNNING = 1;
		/**
		 * Files handled so far; each progress message is sent before the increment, so the first
		 * carries 0.
		 */
		int total;
		/**
		 * Volatile because setState is called from the UI thread while run reads it in its loop
		 * condition.
		 */
		volatile int mState;
		Handler mHandler;

		ProgressThread(Handler h) {
			mHandler = h;
		}

		@Override
		public void run() {
			mState  = RUNNING;
			total = 0;
			for (int i = 0; i < neededFiles.size() && mState == RUNNING; i++) {

				String imageFolderPath = AppPreferences.getInstance(getBaseContext()).getImageFolderPath();

				String serverPath;
				String fileLocal = neededFiles.get(i);  // We get the local path we need to save the file to
				// Only the file's own folder is created; mkdir makes no missing parents.
				String folderBuilder = fileLocal.substring(0, fileLocal.lastIndexOf("/"));
				File folder = new File(folderBuilder);  //and see if we have created this subFolder already
				if(!folder.exists()){
					folder.mkdir();
				}
				// Downloads the file to disk if it is missing
				serverPath = fileLocal;  // We get the file we want to retrieve from the server

				// check to see if we have the image on the phone
				File checker = new File(fileLocal);
				if (checker.exists() == false) {
					// The server path is the local path without the image folder prefix, with
					// spaces as %20, so "<folder>/Acer_rubrum/leaf 1.jpg" is fetched as
					// "/Acer_rubrum/leaf%201.jpg".
					serverPath = serverPath.replace(imageFolderPath, "");

					Utility.getInstance(mContext).httpDownload(serverPath.replace(" ", "%20"), fileLocal);
				}

				
				// Here we create the bundle to report progress to the handler
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("total", total);
				msg.setData(b);
				mHandler.sendMessage(msg);

				total++;
			}


			// Final progress message (built but not sent)
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", total);
			msg.setData(b);

			// A cancelled download leaves the lists to the screen and opens nothing.
			if (mState != RUNNING) {
				return;
			}

			// run the factSheet
			factSheetResults.clear();
			// Rebuilt from the species displayed when the download ends, so the viewer pages
			// through that list.
			for (int i = 0; i < listviewResultsTemp.size(); i++) {
				factSheetResults.add(listviewResultsTemp.get(i).getLatinName().replace(" ", "_"));
			}
			progDialog.dismiss();
			
			Bundle c = new Bundle();
			c.putString("factSheet", factSheetSelected);
			c.putStringArrayList("Genus", factSheetResults);
			c.putInt("index", 0);
			Intent j = new Intent(mContext, PhotoViewer.class);
			j.putExtras(c);
			startActivity(j);

		}

		// set current state
		public void setState(int state) {
			mState = state;
		}
	}
	
	private void resetList() {
		
		// Each filter pass sets a new adapter and click listener; a tap turns the latin name's
		// spaces into underscores before calling factsheet.
		mBaseAdapter = new TreesListAdapter(this,listviewResultsTemp);
		lv1 = findViewById(R.id.ListView01);
		lv1.setAdapter(mBaseAdapter);
		        
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				SearchResults sr = (SearchResults) lv1.getItemAtPosition(position);
				String factsheetRequest = sr.getLatinName();
				factsheetRequest = factsheetRequest.replace(" ", "_");
				factsheet(factsheetRequest);

			}

		}); 
	setTextView();
	}
}
