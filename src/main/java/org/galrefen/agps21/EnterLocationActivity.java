package org.galrefen.agps21;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.galrefen.agps21.utility.SpeciesGetter;
import org.galrefen.agps21.utility.StateAbbreviations;

/**
 * Lets the user give a place name, a zip or a lat/long pair, geocodes it off the UI thread and
 * then starts the species lookup for the resulting coordinates.
 */
public class EnterLocationActivity extends MyMenuActivity {

    private String inputAddress = null;
    /**
     * Index 0 is latitude, 1 is longitude and 2 is elevation; all three at zero is read by the
     * display button as "no location".
     */
    private double[] coordinates = new double[3];
    private Context mContext;
    private boolean success = true;
    private String mLocality, mAdminArea;
    private Button mDisplayTreesButton;
    private EditText mLocationEditText;
    private TextView locationFriendlyTextView, coordinatesTextview, mElevationTextView, mLocationLabel;
    private Integer mElevationReturnedFromGoogle, mUserEnteredElevation;
    private boolean isDownloadingLocal;
    private LocationGetter mLocationGetter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.locmain);
        mContext = this;

        //use custom action bar
        if (getActionBar() != null) {
            getActionBar().setCustomView(R.layout.action_bar_title_enter_location);
        }

        //set up display trees button
        mDisplayTreesButton = findViewById(R.id.displayTrees);

        isDownloadingLocal = getIntent().getBooleanExtra("isDownloadingLocal", false);
        if (isDownloadingLocal) {
            Log.i("TAG", "downloading local species");
            mDisplayTreesButton.setText("DOWNLOAD");
        }

        locationFriendlyTextView = findViewById(R.id.locationName);
        coordinatesTextview = findViewById(R.id.coordinates);
        mElevationTextView = findViewById(R.id.elevation);
        mLocationEditText = findViewById(R.id.destination);


        final EditText elevationEditText = findViewById(R.id.elevationEditText);
        mLocationLabel = findViewById(R.id.locationLabel);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getBoolean("shouldUseSavedLocation")) {
            //restore the previously saved location
            String latString = AppPreferences.getInstance(mContext).getLatitude();
            coordinates[0] = Double.parseDouble(latString);

            String longString = AppPreferences.getInstance(mContext).getLongitude();
            coordinates[1] = Double.parseDouble(longString);

            mAdminArea = AppPreferences.getInstance(mContext).getAdminArea();
            mLocality = AppPreferences.getInstance(mContext).getLocality();

            String elevationString = AppPreferences.getInstance(mContext).getElevation();
            // A typed elevation wins over the saved one, but on a fresh launch
            // mUserEnteredElevation is still null here, so the saved value is used.
            coordinates[2] = mUserEnteredElevation != null ? mUserEnteredElevation : Double.parseDouble(elevationString);

            // Without both a locality and an admin area there is no friendly name to show, so the
            // label is hidden and elevation shows as not available.
            if(mAdminArea.equals("") || mLocality.equals("")) {
                mLocationLabel.setVisibility(View.GONE);
                locationFriendlyTextView.setText("");
                // -100000 is the sentinel setElevation treats as "not available".
                setElevation(-100000);
            }else{
                locationFriendlyTextView.setText(String.format("%s, %s", mLocality, mAdminArea));
                setElevation(mUserEnteredElevation != null ? mUserEnteredElevation : coordinates[2]);
            }

            String locationText = String.format("Lat: %s  Long: %s", latString, longString);
            coordinatesTextview.setText(locationText);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mDisplayTreesButton.setVisibility(View.VISIBLE);
        } else {
            // With no saved location the hints ask the user to enter rather than edit.
            mLocationEditText.setHint(mLocationEditText.getHint().toString().replace("Edit", "Enter"));
            elevationEditText.setHint(elevationEditText.getHint().toString().replace("Edit", "Enter"));
            mLocationLabel.setText("");
            mDisplayTreesButton.setVisibility(View.INVISIBLE);
        }

        mLocationEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        //hide the keyboard
                        InputMethodManager imm = (InputMethodManager) EnterLocationActivity.this.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mLocationEditText.getWindowToken(), 0);

                        // Geocoding runs on a background task because Geocoder and the elevation
                        // lookup may block.
                        getLocation();
                        return true;
                    }
                }
                return false;
            }
        });

        elevationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field stops the override, so the looked-up elevation is used
                // again. Non-numeric text would make parseInt throw.
                if (s.length() > 0) {
                    mUserEnteredElevation = Integer.parseInt(s.toString());
                    coordinates[2] = mUserEnteredElevation;
                    setElevation(mUserEnteredElevation);
                } else {
                    mUserEnteredElevation = null;
                }
            }
        });

        elevationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Pressing Done on the elevation field also triggers a lookup when a location
                    // was typed but not yet resolved.
                    if (locationFriendlyTextView.getText().toString().equals("") && mLocationEditText
                            .getText().toString().length() > 0) {
                        getLocation();
                    }
                }

                // An emptied elevation field falls back to the elevation from the last geocode, if
                // there was one.
                if (elevationEditText.getText().toString().trim().equals("") && mElevationReturnedFromGoogle != null) {
                    coordinates[2] = mElevationReturnedFromGoogle;
                    setElevation(mElevationReturnedFromGoogle);
                }
                return false;
            }
        });

        mDisplayTreesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeciesGetter speciesEvent;
                // All-zero coordinates mean no lookup succeeded, so the species getter is built
                // without a location.
                if (coordinates[0] == 0 && coordinates[1] == 0 && coordinates[2] == 0) {
                    speciesEvent = new SpeciesGetter(mContext);
                } else {
                    speciesEvent = new SpeciesGetter(mContext, coordinates, isDownloadingLocal, mAdminArea,
                            mLocality);
                }
                speciesEvent.execute();
            }
        });
    }

    //Looks up the entered location in the background
    private void getLocation() {
        mLocationGetter = new LocationGetter();
        mLocationGetter.execute();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running has its dialog on this screen, so the dialog goes with it.
        if (mLocationGetter != null) {
            mLocationGetter.dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Runs on the background thread, so it must not touch views beyond reading the entry text.
     */
    private void getCoordinatesFromLocationEntry() {
        success = true;
        inputAddress = mLocationEditText.getText().toString();
        // Input counts as "lat -long" only when there is a '-' after the first character and two
        // '.'s. Example: "35.2 -80.8" or "35.2, -80.8" splits at the dash, so latitude is parsed
        // from the text before it without a comma and longitude from "-80.8". A typed position has
        // no place name, and its elevation is looked up as for a place.
        int longOffset = inputAddress.indexOf("-");
        int firstPeriod = inputAddress.indexOf(".");
        int secondPeriod = inputAddress.indexOf(".", firstPeriod + 1);

        //Check to see if lat - long coordinates were entered in the location edittext
        if ((longOffset > 0) && (firstPeriod > 0) && (secondPeriod > 0)) {
            try {
                coordinates[0] = Double.parseDouble(inputAddress.substring(0, longOffset).replace(",", ""));
                coordinates[1] = Double.parseDouble(inputAddress.substring(longOffset));
                mLocality = mAdminArea = "";
                AppPreferences.getInstance(mContext).putLocality(mLocality);
                AppPreferences.getInstance(mContext).putAdminArea(mAdminArea);
                mElevationReturnedFromGoogle = new Elevation().seekElevation(coordinates[0], coordinates[1]);
                coordinates[2] = (mUserEnteredElevation == null) ? mElevationReturnedFromGoogle : mUserEnteredElevation;
            } catch (NumberFormatException e) {
                // An address such as "St. Mary-Ann Ave." has the same marks, so it is geocoded.
                coordinates = getZip(inputAddress);
            }
        } else {
            //if not assume a zip
            coordinates = getZip(inputAddress);
        }
    }

    //This is called each time the Location is changed in order to update the text. If Elevation
    //isn't expicitly declared on the input line, then the elevation return by Google Maps is
    //used.
    private void setElevation(double e) {
        // Exact comparison is fine because the sentinel is only ever passed as the literal.
        if (e == -100000) {
            mElevationTextView.setText("Elevation: not available");
        } else {
            mElevationTextView.setText(String.format("Elevation: %s", e));
        }
    }

    //This takes the location name entered by the user and uses class Geocoder to return a list
    //of addresses from that name after being entered into getFromLocationName().  This same
    //method will return the lat and long on valid address.
    private double[] getZip(String txt) {
        // Coordinates are reset first, so a failed or empty geocode leaves them all zero.
        coordinates[0] = coordinates[1] = coordinates[2] = 0.0;

        Geocoder geocoder = new Geocoder(this, Locale.US);
        List<Address> addresses;

        try {
            // Asks for at most one match, and only the first address is used. An empty list is a
            // place not found.
            addresses = geocoder.getFromLocationName(txt, 1);
        } catch (IOException e) {
            success = false;
            return coordinates;
        }

        if (addresses.size() > 0) {
            coordinates[0] = addresses.get(0).getLatitude();
            coordinates[1] = addresses.get(0).getLongitude();
            //get elevation
            mElevationReturnedFromGoogle = new Elevation().seekElevation(coordinates[0], coordinates[1]);
            // A user-typed elevation overrides the looked-up one.
            coordinates[2] = (mUserEnteredElevation == null) ? mElevationReturnedFromGoogle : mUserEnteredElevation;

            //if the address return from the getFromLocationName(..) represents a valid address.
            //that is, if it has lat and long coordinates bounded to the US, then
            //keep the return, otherwise not and indicate the unsuccessful attempt.
            if ((coordinates[0] < 77.0) && (coordinates[0] > 4.0) && (coordinates[1] < -18.0) &&
                    (coordinates[1] > -190.0)) {
                AppPreferences.getInstance(mContext).putLatitude(coordinates[0]);
                AppPreferences.getInstance(mContext).putLongitude(coordinates[1]);
                // An address without a locality gives an empty name, as in ObtainLocationActivity.
                mLocality = addresses.get(0).getLocality() == null ? "" : addresses.get(0).getLocality();
                mAdminArea = addresses.get(0).getAdminArea();
                AppPreferences.getInstance(mContext).putAdminArea(mAdminArea);
                AppPreferences.getInstance(mContext).putLocality(mLocality);

                // The full admin-area name is what is stored; the abbreviation is only used for
                // display.
                mAdminArea = new StateAbbreviations().getAbbreviation(mAdminArea);
            } else {
                success = false;
            }
        } else {
            success = false;
        }

        return coordinates;
    }

    //This gets executed when the LocationGetter task completes.
    private void updateUIWithLocation() {
        // success is written on the background thread and read here after onPostExecute.
        if (success) {
            mLocationLabel.setText("LOCATION:");
            locationFriendlyTextView.setText(String.format("%s, %s", mLocality, mAdminArea));

            // Shows the coordinates that were looked up or typed.
            String coordinatesText = String.format("Lat: %s  Long: %s", coordinates[0], coordinates[1]);
            coordinatesTextview.setText(coordinatesText);
            mDisplayTreesButton.setVisibility(View.VISIBLE);
            setElevation(mUserEnteredElevation != null ? mUserEnteredElevation : coordinates[2]);
        } else {
            AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
            alert_box.setCancelable(false);
            alert_box.setTitle("Location not found...");
            alert_box.setMessage("There was an error finding the location.");
            alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert_box.show();
        }
    }

    private class LocationGetter extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog dialog = new ProgressDialog(EnterLocationActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Obtaining coordinates...");
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            getCoordinatesFromLocationEntry();
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            dialog.dismiss();
            // A screen rotated or closed during the lookup has no window left to update.
            if (!isDestroyed()) {
                updateUIWithLocation();
            }
        }
    }
}
