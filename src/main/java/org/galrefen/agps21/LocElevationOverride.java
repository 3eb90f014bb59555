/*
 * Shows the stored latitude, longitude and elevation, lets the user replace the elevation, then
 * builds a list of species for that place and opens DisplayTrees. Coordinates are read from
 * AppPreferences into the shared coordinates array. Typing updates the label live, Enter saves a
 * whole-number elevation and redisplays, and the button saves the text and starts SpeciesGetter.
 * That task asks SpeciesWb for Latin names at the coordinates and looks each one up in the species
 * content provider. It stores the joined result back in AppPreferences and, unless cancelled,
 * moves to the tree display.
 */
package org.galrefen.agps21;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class LocElevationOverride extends Activity
{
	private TextView tv;
	protected AppPreferences appPrefs;
	private String elevationReplace = null;
	/**
	 * Holds latitude, longitude and elevation in that order. getCoordinates fills it and the whole
	 * array is passed to SpeciesWb, so any elevation edit must land in index 2 before the task
	 * runs.
	 */
	private double[] coordinates = new double[3];
	private String wLat;
	private String wLng;
	private String wElv;
	private String locationSpecies = null;
	/**
	 * Columns asked of the species provider. doInBackground reads them by position, 2 for the
	 * common name and 3 for the code, so their order here matters.
	 */
	private static String[] FROM = { "_id", "lname", "cname", "code" };
	private SpeciesGetter mSpeciesGetter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elevation_override);
		tv = this.findViewById(R.id.override);

		// Must run before the formatting below, since the array starts as zeros.
		getCoordinates();

		// The pattern keeps at most five decimals and drops trailing zeros, so 12.3456789 is shown
		// as 12.34568. The int cast below truncates the elevation, so 123.9 shows as 123.
		DecimalFormat df = new DecimalFormat("###.#####");
		wLat = df.format(coordinates[0]);
		wLng = df.format(coordinates[1]);
		wElv = String.valueOf((int) coordinates[2]);

		// An elevation stored as -100000.0 is shown as "not available" instead of the number.
		if (coordinates[2] == -100000.0)
		{
			wElv = "not available";
		}

		tv.setText("Lat " + wLat + " Long " + wLng + " Elevation " + wElv);

		final EditText edittext = findViewById(R.id.elevationfilter);
		edittext.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only the key-down half of Enter is handled, so one press saves once. Other keys
				// return false and reach the field as usual.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
					elevationReplace = edittext.getText().toString();
					
					try
					{
						// The typed value is parsed as a whole number, so "1000.5" fails here and
						// shows the toast, and only a whole number is stored.
						coordinates[2] = Integer.parseInt(elevationReplace);
						// The text is saved only after it parsed, so a failed entry never reaches
						// the preferences.
						appPrefs = new AppPreferences(getApplicationContext());
						appPrefs.putElevation(elevationReplace);
						// Reloads all three values from preferences, so index 2 now holds the
						// just-saved elevation as read back.
						getCoordinates();

						DecimalFormat df = new DecimalFormat("###.#####");
						wLat = df.format(coordinates[0]);
						wLng = df.format(coordinates[1]);
						int wElv = (int) coordinates[2];
						/**
						* wElv set to int to remove decimal places
						*/
						tv.setText("Lat " + wLat + " Long " + wLng + " Elevation " + wElv);
					}
					
					catch (NumberFormatException e)
					{
						toastDisplay(elevationReplace);
						elevationReplace = null;
						// The reset to 0.0 is in memory only; the stored elevation keeps its
						// previous value.
						coordinates[2] = 0.0;
					}

					return true;
				}
				return false;
			}
		});

		edittext.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Previews the typed text as the elevation on every change, before it is parsed or
				// saved, reusing the formatted latitude and longitude.
				tv.setText("Lat " + getWLat() + " Long " + getWLng() + " Elevation " + edittext.getText());
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
		});

		ImageButton overrideButton = findViewById(R.id.button_override);
		overrideButton.setOnClickListener(new ImageButton.OnClickListener()
		{
			public void onClick(View v)
			{

				elevationReplace = edittext.getText().toString();
				// Empty text leaves the elevation as it is and still runs the species lookup with
				// the current coordinates.
				if (elevationReplace != null && !elevationReplace.equals(""))
				{
					appPrefs = new AppPreferences(getApplicationContext());
					appPrefs.putElevation(elevationReplace);
					try
					{
						coordinates[2] = Integer.parseInt(elevationReplace);
					}
					catch (NumberFormatException e)
					{
						// A non-whole entry such as "12.5" becomes elevation 0 and is saved as
						// "0.0", which still parses as a double in getCoordinates.
						coordinates[2] = 0.0;
						elevationReplace = Double.toString(coordinates[2]);
						appPrefs.putElevation(elevationReplace);
						elevationReplace = null;
					}

				}
				// A new task is made on each click, since an AsyncTask instance can run only once.
				mSpeciesGetter = new SpeciesGetter();
				mSpeciesGetter.execute();
			}
		});
	}

	public void getCoordinates()
	{
		appPrefs = new AppPreferences(getApplicationContext());
		// Each stored string must parse as a double. Double.parseDouble throws
		// NumberFormatException otherwise, and this method does not catch it.
		coordinates[0] = Double.parseDouble(appPrefs.getLatitude());
		coordinates[1] = Double.parseDouble(appPrefs.getLongitude());
		coordinates[2] = Double.parseDouble(appPrefs.getElevation());
	}

	public void toDisplay()
	{
		Intent intent = new Intent(getApplicationContext(), DisplayTrees.class);
		startActivity(intent);
	}

	public void toastDisplay(String elevationReplace)

	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, findViewById(R.id.toast_layout_root));

		TextView text = layout.findViewById(R.id.text);
		text.setText("You entered an invalid elevation  " + elevationReplace + "\n Please enter whole number eg 1000");

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Runs the species lookup off the main thread behind a progress dialog. Cancelling the dialog
	 * cancels the task through the mSpeciesGetter field, which holds the running instance.
	 */
	private class SpeciesGetter extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new ProgressDialog(LocElevationOverride.this);
			mProgressDialog.setMessage("Loading Possible Species...");
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel(DialogInterface dialog)
				{

					mSpeciesGetter.cancel(true);

				}
			});
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{

			ArrayList<String> spList = new ArrayList<String>();
			final ContentResolver cr = getContentResolver();
			SpeciesWb speciesWb = new SpeciesWb();
			try
			{
				// If the species file is missing, the exception is only printed and spList stays
				// empty. The loop is then skipped and only "?" is stored.
				spList = speciesWb.SelectSpecies(coordinates, getApplicationContext());
			}
			catch (FileNotFoundException e)
			{

				e.printStackTrace();
			}

			/**
			 * locationSpecies joins the species entries (latin, common, code)
			 * with a '?' delimiter.
			 */
			locationSpecies = "?";
			for (String latinName : spList)
			{
				{
					String species = "";
					String latin = "";
					String common = "";
					String code = "";

					String where = "lname = ?";
					// Looks up the Latin name exactly, and only the first matching row is used.
					Cursor cursor = cr.query(Constants.CONTENT_URI, FROM, where, new String[] { latinName }, null);

					if (cursor.moveToFirst())
					{
						// A "|X" marker in the common name becomes " **Exotic**". For example,
						// latin "Acacia x", common "Wattle|X" and code "AX" give "Acacia x, Wattle
						// **Exotic**, AX".
						common = cursor.getString(2).replace("|X", " **Exotic**");
						code = cursor.getString(3);
						latin = latinName;
						int spSize = latin.length();
						species = latin + ", " + common + ", " + code;

						if ((spSize + 4) <= species.length())
						{
							// Each entry is followed by "?", so two entries give "?A, B, C?D, E,
							// F?" and none gives "?".
							locationSpecies = locationSpecies + species + "?";

						}

					}
					// The cursor is closed for each name whether or not it matched.
					cursor.close();
				}
			}
			/** Store the locationSpecies string */
			appPrefs.putLocationSpecies(locationSpecies);
			// The field is cleared once saved; the preferences keep the value.
			locationSpecies = null;
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			// Opens DisplayTrees only when the task was not cancelled from the dialog.
			if (!isCancelled())
			{
				toDisplay();
			}

		}
	}

	private String getWLat()
	{
		return wLat;
	}

	private String getWLng()
	{
		return wLng;
	}

}
