/*
 * Sets the user's location by a GPS fix, the network's last known position, a manual entry screen,
 * or a show-all-species action that zeroes the coordinates and starts SpeciesGetter. The GPS and
 * network routes, and a returned result carrying coordinates, fill the shared lat, lng, mElevation
 * and coordinates fields. They then geocode and store these in AppPreferences on a background
 * thread before starting EnterLocationActivity with "shouldUseSavedLocation". For GPS, a
 * permission check leads to a listener that keeps the first fix and to LocationDialog, which polls
 * the volatile flags mLocationObtained and mCancelled once a second until the fix arrives or the
 * wait is given up.
 */
package org.galrefen.agps21;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.galrefen.agps21.utility.SpeciesGetter;
import org.galrefen.agps21.utility.StateAbbreviations;

public class ObtainLocationActivity extends MyMenuActivity {

	private String best;
	/**
	 * Volatile because the main thread writes these and the LocationDialog worker reads them.
	 */
	private volatile double lat;
	private volatile double lng;
	private Location loc;
	private Intent enterLocationActivity;
	private LocationListener locationListener = new MyLocationListener();
	private LocationManager mlocManager = null;
	private String mLocality;
	private String mAdminArea;
	/**
	 * Altitude in feet, rounded; zero makes the geocoding step ask Elevation for a value.
	 */
	private int mElevation;
	private Context mContext;
	private LocationDialog mLocationDialog;
	/**
	 * Set by the listener once a fix is recorded; ends the LocationDialog wait.
	 */
	private volatile boolean mLocationObtained = false;
	/**
	 * Set by a back press, the progress dialog's cancel, or OK on the one-minute alert; it ends
	 * the wait and blocks saving and moving on.
	 */
	private volatile boolean mCancelled = false;
	/**
	 * Request codes that onRequestPermissionsResult uses to resume the matching locate method.
	 */
	static final int REQUEST_FINE_LOCATION = 2;
	static final int REQUEST_COARSE_LOCATION = 1;

	private String planDestination = null;

	/**
	 * Latitude at index 0 and longitude at index 1; index 2 is written only by the show-all
	 * button.
	 */
	private double[] coordinates = new double[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coordinate_locater);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mContext = this;
		// One intent is reused for every start, so extras put on it, here and in proceed, stay for
		// later launches from this screen.
		enterLocationActivity = new Intent(getApplicationContext(), EnterLocationActivity.class);

		Button showAllSpeciesButton = findViewById(R.id.showAllSpeciesButton);
		Button enterLocationButton = findViewById(R.id.enterLocationButton);
		Button locationFromNetworkButton = findViewById(R.id.locationFromNetworkButton);
		Button locationFromGPSButton = findViewById(R.id.locationFromGPSButton);
		TextView orangeSpacer = findViewById(R.id.orangeSpacer);

		// Checks to see if we are downloading a new local species
		// list and if so, hides the show all species button and
		// orange spacer
		Intent intent = getIntent();
		boolean fetchNewSpeciesList = intent.getBooleanExtra("isDownloadingLocal", false);
		if (fetchNewSpeciesList) {
			orangeSpacer.setVisibility(View.GONE);
			showAllSpeciesButton.setVisibility(View.GONE);

			// Pass the flag on to EnterLocationActivity
			enterLocationActivity.putExtra("isDownloadingLocal", true);
		}

		locationFromGPSButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				gpsLocater();
			}
		});

		locationFromNetworkButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				networkLocater();
			}
		});

		enterLocationButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startActivity(enterLocationActivity);
			}
		});

		showAllSpeciesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				coordinates[0] = 0;
				coordinates[1] = 0;
				coordinates[2] = 0;
				SpeciesGetter speciesGetter = new SpeciesGetter(mContext);
				speciesGetter.execute();
			}
		});
	}

	public void onBackPressed() {
		// Lets a running LocationDialog loop end at its next check.
		mCancelled = true;
		// Nothing waits for a fix once the screen is left.
		if (mlocManager != null) {
			mlocManager.removeUpdates(locationListener);
		}
		if (mLocationDialog != null) {
			// cancel(true) interrupts the sleeping worker; the loop catches the interrupt, sees
			// mCancelled and exits without geocoding.
			mLocationDialog.cancel(true);
		}
		super.onBackPressed();
	}

	/**
	 * Runs locateByGps at once when fine location is granted; otherwise it requests it, first
	 * showing an explanation when the system says to, and the answer comes back through
	 * onRequestPermissionsResult.
	 */
	public void gpsLocater() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setCancelable(false);
				alertDialog.setTitle("Location access is disabled.");
				alertDialog.setMessage("Your permission is required to access the device's location.");
				alertDialog.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(ObtainLocationActivity.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								REQUEST_FINE_LOCATION);
					}
				});

				// Cancel only closes the dialog; no location attempt is made.
				alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				alertDialog.show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						REQUEST_FINE_LOCATION);
			}
		} else {
			locateByGps();
		}
	}

	private void locateByGps() {
		try {
			mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		best = mlocManager.getBestProvider(criteria, true);
		// The result of this call is not used. With every provider off there is no best provider.
		if (best != null) {
			mlocManager.isProviderEnabled(best);
		}

		// The GPS provider itself is checked, whatever the best provider is.
		if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// A new attempt waits for a new fix, even after an earlier fix or a given-up wait.
			mLocationObtained = false;
			mCancelled = false;
			// Asks for updates at a 600 ms and 3000 m minimum spacing, but the listener removes
			// itself after the first fix, so only that one is used.
			mlocManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 600, 3000, locationListener);

			planDestination = "";
			AppPreferences
					.getInstance(mContext)
					.putPlanDestination(planDestination);

			// A new task is made each time, as an AsyncTask instance can run only once.
			mLocationDialog = new LocationDialog();
			mLocationDialog.execute();
		} else {
			displaySettingsDialog("Please enable GPS...");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_FINE_LOCATION:
				// An empty result array, as with an interrupted request, is treated as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					locateByGps();
				} else {
					Log.i("TAG", "denied");
				}
				break;
			case REQUEST_COARSE_LOCATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					locateByNetwork();
				} else {
					Log.i("TAG", "denied");
				}
				break;
		}
	}

	/**
	 * The Settings button opens the system location settings for a result; coming back brings no
	 * data, which onActivityResult ignores.
	 */
	private void displaySettingsDialog(String title) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ObtainLocationActivity.this);
		alertDialog.setCancelable(false);
		alertDialog.setTitle(title);
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 0);
			}
		});

		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}

	/**
	 * Same flow as gpsLocater, with coarse permission and REQUEST_COARSE_LOCATION.
	 */
	public void networkLocater() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setCancelable(false);
				alertDialog.setTitle("Location access is disabled.");
				alertDialog.setMessage("Your permission is required to access the device's location.");
				alertDialog.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(ObtainLocationActivity.this,
								new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
								REQUEST_COARSE_LOCATION);
					}
				});

				alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				alertDialog.show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						REQUEST_COARSE_LOCATION);
			}
		} else {
			locateByNetwork();
		}
	}

	private void locateByNetwork() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// No new request is made, so this reads whatever the provider last had; when that is
			// null nothing happens and no message is shown.
			loc = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Drops a listener registration left by an earlier GPS attempt.
			mlocManager.removeUpdates(locationListener);

			if (loc != null) {
				lat = loc.getLatitude();
				lng = loc.getLongitude();

				double metersToFeet = 3.28084;
				// Example: 100 m gives 328.084, rounded to 328 ft; a location without altitude
				// reports 0.0, which leads to the Elevation lookup later.
				mElevation = (int) Math.round(loc.getAltitude() * metersToFeet);

				coordinates[0] = lat;
				coordinates[1] = lng;
				// The lookup and saving run in the background task, which then opens the next
				// screen.
				getLocation(lat, lng);

				planDestination = "";
				AppPreferences
						.getInstance(mContext)
						.putPlanDestination(planDestination);
			}
		} else {
			displaySettingsDialog("Network location unavailable, please use your GPS location");
		}
	}

	/**
	 * Runs a blocking geocoder request, so it is called from background threads only. It needs
	 * exactly one address to store locality and state; otherwise it saves the coordinates with a
	 * zero elevation and empty place names.
	 */
	private String getAndSetLocationInfoFromCoordinates(double latitude, double longitude) {
		Geocoder geocoder = new Geocoder(this, Locale.US);
		List<Address> addresses = null;
		try {
			// Asks for at most one address; an IOException, such as when the service cannot be
			// reached, leaves addresses null and takes the else branch.
			addresses = geocoder.getFromLocation(latitude, longitude, 1);
		} catch (IOException ignored) {
		}

		mLocality = "";
		mAdminArea = "";
		if (addresses != null && addresses.size() == 1) {
			// An address without a locality, as is common in rural areas, gives an empty name.
			mLocality = addresses.get(0).getLocality() == null ? "" : addresses.get(0).getLocality();
			mAdminArea = new StateAbbreviations().getAbbreviation(addresses.get(0).getAdminArea());

			// Looked up only when the stored elevation is zero, the case for a fix without
			// altitude, and before any preference is written.
			if (mElevation == 0) {
				mElevation = new Elevation().seekElevation(latitude, longitude);
			}

			AppPreferences
					.getInstance(mContext)
					.putLatitude(latitude);

			AppPreferences
					.getInstance(mContext)
					.putLongitude(longitude);

			AppPreferences
					.getInstance(mContext)
					.putElevation(String.valueOf(mElevation));

			AppPreferences
					.getInstance(mContext)
					.putLocality(String.valueOf(mLocality));

			AppPreferences
					.getInstance(mContext)
					.putAdminArea(String.valueOf(mAdminArea));

			// The returned text is the locality and state abbreviation; both callers here ignore
			// it.
			return String.format("%s, %s", mLocality, mAdminArea);
		} else {
			AppPreferences
					.getInstance(mContext)
					.putLatitude(latitude);

			AppPreferences
					.getInstance(mContext)
					.putLongitude(longitude);

			AppPreferences
					.getInstance(mContext)
					.putElevation(String.valueOf(0));

			AppPreferences
					.getInstance(mContext)
					.putLocality("");

			AppPreferences
					.getInstance(mContext)
					.putAdminArea("");
		}

		return "";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the location settings screen brings no data
		if (data == null || data.getExtras() == null) {
			return;
		}
		Bundle b = data.getExtras();

		// Expects a "coordinates" array with latitude at 0 and longitude at 1, plus an
		// "inputAddress" string.
		coordinates = b.getDoubleArray("coordinates");
		lat = coordinates[0];
		lng = coordinates[1];

		planDestination = b.getString("inputAddress");

		// Starts the background lookup, which stores the place and then opens the next screen.
		getLocation(lat, lng);
	}

	/**
	 * Shows a progress dialog, geocodes the shared lat and lng on a worker thread, and opens the
	 * next screen when done.
	 */
	private class LocationGetter extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog = new ProgressDialog(ObtainLocationActivity.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Obtaining coordinates...");
			this.dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			getAndSetLocationInfoFromCoordinates(lat, lng);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Proceeds whether or not geocoding found an address, since the coordinates were
			// stored in either case.
			proceed(true);
			dialog.dismiss();
		}
	}

	private void getLocation(double lat, double lng) {
		// Example: latitude 12.3456789 gives (int)1234567.89 = 1234567, then 12.34567; the cast
		// truncates toward zero for negative values as well.
		LocationGetter locationGetter = new LocationGetter();
		// Our coordinates have a precision of five decimal places
		locationGetter.execute(String.valueOf((int)(100000*lat)/100000.0),
							String.valueOf((int)(100000*lng)/100000.0));
	}

	/**
	 * Adds the flag to the shared intent, so it stays set for later starts from this screen,
	 * including the enter-location button.
	 */
	private void proceed(boolean shouldUseSavedLocation) {
		if (shouldUseSavedLocation) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("shouldUseSavedLocation", true);
			enterLocationActivity.putExtras(bundle);
		}

		startActivity(enterLocationActivity);
	}

	/**
	 * Blocks a worker thread until the listener reports a fix or the wait is given up, then
	 * geocodes and, back on the main thread, moves on.
	 */
	private class LocationDialog extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(ObtainLocationActivity.this);
			mProgressDialog.setMessage("Obtaining GPS coordinates");
			mProgressDialog.setCancelable(false);
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mLocationDialog.cancel(true);
					mCancelled = true;
				}
			});

			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			int seconds = 0;
			// Checks both flags once a second; the sleep is cut short by cancel(true).
			while (!mLocationObtained && !mCancelled) {
				seconds++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Counts one per loop, so seconds equals 60 only once and the alert appears a
				// single time, after about a minute; the wait goes on until OK sets mCancelled or
				// a fix arrives.
				if (seconds == 60) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(ObtainLocationActivity.this);
							alertDialog.setCancelable(false);
							alertDialog.setTitle("Location not found...");
							alertDialog.setMessage("Please consider using network location.");
							alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mCancelled = true;
									mlocManager.removeUpdates(locationListener);
								}
							});

							alertDialog.show();
						}
					});
				}
			}

			// Geocoding runs here, on the worker thread, only when the wait ended with a fix.
			if (!mCancelled && !isCancelled()) {
				getAndSetLocationInfoFromCoordinates(lat, lng);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (!mCancelled && !isCancelled()) {
				proceed(true);
			}
		}
	}

	/**
	 * Keeps the first fix it receives for the waiting task, which saves it, and then stops
	 * listening, so later fixes never overwrite it.
	 */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// Indicate that we have obtained/cached the GPS coordinates
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();

				double metersToFeet = 3.28084;
				// Same feet conversion as the network route; a fix without altitude gives 0.
				mElevation = (int) Math.round(location.getAltitude() * metersToFeet);

				coordinates[0] = lat;
				coordinates[1] = lng;
				mlocManager.removeUpdates(locationListener);

				// Set last, so the waiting task sees the fix only once it is complete; the task
				// then looks up and saves the place off the UI thread.
				mLocationObtained = true;
			}
		}

		/**
		 * Turning the provider off mid-wait does not end the wait; only a fix, a cancel or the
		 * one-minute alert's OK do.
		 */
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
