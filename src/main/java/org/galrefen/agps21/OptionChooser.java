/*
 * First-run screen that lets the user pick one of three download plans, explains each plan in a
 * dialog, and chooses where the files go. A button stores the chosen option in AppPreferences,
 * compares free space on the primary and removable storage against a 0.65 GB threshold, may ask
 * the user, saves the storage path and choice, then hands control to DownloadHandler and finishes.
 * It also holds location code: after the coarse-location permission is granted, the last known
 * network fix or a listener fix fills the lat, lng and mElevation fields. Geocoding then turns
 * them into a locality, a state abbreviation and an elevation stored in preferences.
 */
package org.galrefen.agps21;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.galrefen.agps21.models.VTreeSpecies;
import org.galrefen.agps21.utility.StateAbbreviations;
import org.galrefen.agps21.utility.TreesUpdater;
import org.galrefen.agps21.utility.Utility;

/**
 * The activity that gets launched initially when the app is first installed.
 * Gives the user an option of installing all files at once or just what they
 * see while browsing.  Also allows the user to set a location code for their
 * geographic area
 */

public class OptionChooser extends Activity {

    /**
     * Set to this activity at the start of onCreate, before any AppPreferences or Utility call
     * reads it.
     */
    private Context mContext;
    /**
     * The cancel listener in LocationDialog calls cancel on this field, so it must hold the task
     * that is running.
     */
    private LocationDialog mLocationDialog;
    /**
     * Both flags end the polling loop in LocationDialog.doInBackground: mLocationObtained is set
     * by MyLocationListener, and mCancelled by cancelling the progress dialog or by OK in the
     * timeout alert.
     */
    private boolean mLocationObtained = false, mCancelled = false;
    /**
     * Latest fix, written by locateByNetwork and MyLocationListener and read by geocoding,
     * including from background tasks; coordinates keeps latitude at index 0 and longitude at
     * index 1.
     */
    private double lat, lng, coordinates[] = new double[3];
    private Location loc;
    /**
     * Unregistered with removeUpdates after a fix, so each registration yields one reading.
     */
    private LocationListener locationListener = new MyLocationListener();
    private LocationManager mlocManager = null;
    private String planDestination = null;
    private String mLocality, mAdminArea, best;
    private ArrayList<String> necessaryFileURLs;
    /**
     * Code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    static final int REQUEST_COARSE_LOCATION = 1;
    static final int REQUEST_FINE_LOCATION = 2;
    /**
     * Elevation in whole feet; a value of 0 makes geocoding look it up through Elevation instead.
     */
    private int mElevation;
    /**
     * Created lazily by showProgressDialog and reused afterwards, so later calls show the same
     * dialog.
     */
    private ProgressDialog mDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // An intent carrying EXIT set to true closes the activity before any layout is set, so
        // nothing else in onCreate runs.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        setContentView(R.layout.download_options);


        final TextView optionOneText = findViewById(R.id.optionOneDescription);
        final TextView optionTwoText = findViewById(R.id.optionTwoDescription);
        final TextView optionThreeText = findViewById(R.id.optionThreeDescription);

        // Only the underlined words look like a link, but the listener is on the whole text view,
        // so tapping anywhere on it opens the explanation.
        optionOneText.setText(Html.fromHtml("All woody species for all of North America (~650MB) - <u>read more</u>"));

        optionOneText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Read on each tap, so the count reflects whatever species are loaded by then,
                // possibly by TreesUpdater started in onStart.
                int speciesCount = Utility.getInstance(mContext).getSpeciesCount();

                // US grouping, for example 1234 is shown as "1,234".
                String formattedCount = NumberFormat.getNumberInstance(Locale.US).format(speciesCount);

                AlertDialog.Builder builder = new AlertDialog.Builder(OptionChooser.this);
                builder.setMessage(String.format( Locale.ENGLISH,
                        "Option one allows you to download all %s species" +
                        " of native and naturalized woody species found in North America." +
                        "  The download size is ~ 650 MB and can take a substantial amount" +
                        " of time depending on your network connection.  The information " +
                        "is stored on your device's SD card and is available regardless of network connection.", formattedCount));
                builder.setCancelable(false);
                builder.setTitle("Option One...");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        optionTwoText.setText(Html.fromHtml("Woody species for your (or any) location (up to ~250MB) - <u>read more</>"));

        optionTwoText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        OptionChooser.this);
                builder.setMessage("Option two allows you to download only native and " +
                        "naturalized woody species that grow in your (or selected) local area." +
                        "  The download size can be up to ~250MB depending on how many species are found in your local area." +
                        "  Species for other areas of North America will not be available unless you have a network connection." +
                        "  If you choose to download all species at a later time, you can choose" +
                        " \"Download Additional Fact Sheets\" from the menu in the top right corner of the app.");
                builder.setCancelable(false);
                builder.setTitle("Option Two...");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        optionThreeText.setText(Html.fromHtml("Woody species as needed - <u>read more</>"));

        optionThreeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        OptionChooser.this);
                builder.setMessage("Option Three allows you to download native and " +
                        "naturalized woody species as needed.  This option requires very " +
                        "little storage space; however, you will need a network connection" +
                        " to view information about a plant.  If you choose to download " +
                        "all species at a later time, you can choose \"Download " +
                        "Additional Fact Sheets\" from the menu in the top right corner of the app.");
                builder.setCancelable(false);
                builder.setTitle("Option Three...");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        // Each button passes the exact label that getSpaceString switches on and that is stored as
        // the chosen option.
        findViewById(R.id.optionOneButton)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        chooseInstallLocation("Option One");
                    }
                });

        findViewById(R.id.optionTwoButton)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        chooseInstallLocation("Option Two");
                    }
                });

        findViewById(R.id.optionThreeButton)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        chooseInstallLocation("Option Three");
                    }
                });

        // Resume case: a thumbnail and grid download was started but the thumbnails are not yet
        // present, so the choice is skipped and DownloadHandler is opened again; initInstall also
        // finishes this activity.
        boolean hasStartedThumbnailAndGridDownload = AppPreferences.getInstance(mContext).hasStartedThumbnailAndGridDownload();

        boolean hasThumbs = AppPreferences.getInstance(mContext).getHasThumbs();

        if (hasStartedThumbnailAndGridDownload && !hasThumbs) {

            initInstall();
        }
    }

    /**
     * Stores the option, then either reuses the saved storage folder or picks one from free space,
     * asking the user when there is a real choice. Every path that reaches initInstall first
     * stores a storage path and choice, except the early branch, which keeps the ones already
     * saved. The option is stored before any dialog, so cancelling still leaves the new option
     * saved but no storage path.
     */
    private void chooseInstallLocation(String whichOption) {

        // A stored storage folder means an option and its storage were chosen before, so the
        // folder is kept and only the option is replaced before installing again.
        if (AppPreferences.getInstance(getApplicationContext()).getStorageFilePathPref().length() > 0) {

            //rechoosing after options have been set once
            AppPreferences.getInstance(getApplicationContext()).putOptionChosen(whichOption);

            initInstall();
        } else {
            //first time choosing option

            AppPreferences.getInstance(getApplicationContext()).putOptionChosen(whichOption);

            // One entry per storage volume: entry 0 is the primary storage, later entries are
            // removable volumes, and an entry may be null when its volume is not available.
            File[] storageLocations = ContextCompat.getExternalFilesDirs(this, null);

            boolean hasSDCard;

            // Only exactly two entries count as an SD card; one entry, or three or more, is
            // treated as no card.
            if (storageLocations.length == 2) {
                hasSDCard = true;
            } else {
                hasSDCard = false;
            }

            //check whether external returns null
            if (hasSDCard && (storageLocations[1] == null)) {

                hasSDCard = false;
            }

            //get actual free space for both devices
            final double deviceGb = getDeviceFree();

            final double sdGb;
            if (hasSDCard) {
                sdGb = getSdFree();
            } else {
                sdGb = 0.0d;
            }


            if (hasSDCard) {

                //0 is typically internal storage
                final String deviceStorageDirectory = storageLocations[0].getAbsolutePath();

                //1 is an external sd card
                final String sdCardDir = storageLocations[1].getAbsolutePath();

                //sd card exists
                if (deviceGb < 0.65) {

                    //not enough internal storage
                    if (sdGb >= 0.65) {
                        //have external sd card also

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setTitle("Store files on sd card?");
                        builder.setMessage(getSpaceString(whichOption));

                        // sd card has enough available space to store all images
                        builder.setPositiveButton("Use sd card",new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                AppPreferences.getInstance(getBaseContext())
                                        .setStorageFilePathPref(sdCardDir);

                                AppPreferences.getInstance(getBaseContext())
                                        .setStorageChoice("sdCard");

                                //start downloading files
                                initInstall();
                            }
                        });

                        // Cancel stores nothing about the location, so the next button press asks
                        // about storage again.
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        builder.show();

                    } else {

                        //not enough storage
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // OK stores nothing, so pressing an option button again repeats the space
                        // check.
                        builder.setCancelable(true);
                        builder.setTitle("Not enough space");
                        builder.setMessage("There is not enough space on your device to download " +
                                "the requested files.  For all files, you will need approximately 650MB" +
                                " of free space.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });

                        builder.show();
                    }
                } else {
                    //enough device storage

                    if (sdGb < 0.65) {

                        //not enough sd card space
                        AppPreferences.getInstance(getBaseContext())
                                .setStorageFilePathPref(deviceStorageDirectory);

                        AppPreferences.getInstance(getBaseContext())
                                .setStorageChoice("internal");

                        initInstall();

                    } else {
                        //get which location to use

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setTitle("Choose storage location...");
                        builder.setMessage(getSpaceString(whichOption));
                        builder.setPositiveButton("Use device storage", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,int which) {


                                AppPreferences.getInstance(getBaseContext())
                                        .setStorageFilePathPref(deviceStorageDirectory);

                                AppPreferences.getInstance(getBaseContext())
                                        .setStorageChoice("internal");

                                initInstall();
                            }
                        });

                        builder.setNegativeButton("Use sd card", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,int which) {


                                AppPreferences.getInstance(getBaseContext())
                                        .setStorageFilePathPref(sdCardDir);

                                AppPreferences.getInstance(getBaseContext())
                                        .setStorageChoice("sdCard");

                                initInstall();
                            }
                        });

                        builder.show();
                    }
                }

            } else {
                //sd card does not exist

                if (deviceGb < 0.65) {
                    //not enough space to download
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("You do not have enough free space to download the images. " +
                            "You can proceed and download images individually as needed.");
                    builder.setCancelable(false);
                    builder.setTitle("Not enough free space...");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            AppPreferences.getInstance(getApplicationContext())
                                    .putOptionChosen("Option Three");

                            // The path is built from the external storage root plus the package
                            // data folder rather than taken from getExternalFilesDirs.
                            AppPreferences.getInstance(getBaseContext())
                                    .setStorageFilePathPref(Environment
                                            .getExternalStorageDirectory().getAbsolutePath()
                                            + "/Android/data/org.galrefen.agps21");

                            AppPreferences.getInstance(getBaseContext())
                                    .setStorageChoice("internal");

                            initInstall();
                        }
                    });

                    builder.setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();
                        }
                    });

                    builder.show();

                } else {

                    // Enough primary space and no card, so internal storage is used without
                    // asking.
                    AppPreferences.getInstance(getBaseContext())
                            .setStorageFilePathPref(
                            Environment
                                    .getExternalStorageDirectory()
                                    .getAbsolutePath()
                                    + "/Android/data/org.galrefen.agps21");

                    AppPreferences.getInstance(getBaseContext()).setStorageChoice(
                            "internal");

                    initInstall();
                }
            }
        }
    }

    /**
     * Free bytes on entry 0, converted to GB; an empty array returns 0.0. Casting the first factor
     * to long makes the product long, since both StatFs values are int and a product above about 2
     * GB would otherwise overflow. Example: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes,
     * divided three times by 1024 gives about 3.81 GB.
     */
    private double getDeviceFree() {
        String deviceStorageDirectory = null;

        File[] storageLocations = ContextCompat.getExternalFilesDirs(this, null);

        //check the number of locations
        //0 is typically internal storage
        if (storageLocations.length > 0) {
            deviceStorageDirectory = storageLocations[0].getAbsolutePath();
        } else {
            return 0.0d;
        }

        StatFs stats = new StatFs(deviceStorageDirectory);

        //gb
        return (long) stats.getAvailableBlocks() * stats.getBlockSize()
                / 1024.0 / 1024.0 / 1024.0;
    }

    /**
     * Same conversion for entry 1, and 0.0 unless there are exactly two entries; entry 1 is not
     * checked for null, so chooseInstallLocation calls this only after confirming the card entry
     * is non-null.
     */
    private double getSdFree() {

        String sdCardDir = null;

        File[] storageLocations = ContextCompat.getExternalFilesDirs(this, null);

        //check the number of locations
        //1 is an external sd card
        if (storageLocations.length == 2) {
            sdCardDir = storageLocations[1].getAbsolutePath();
        } else {
            return 0.0d;
        }

        StatFs stats = new StatFs(sdCardDir);

        //gb
        return (long) stats.getAvailableBlocks() * stats.getBlockSize()
                / 1024.0 / 1024.0 / 1024.0;
    }

    /**
     * Returns a formatted string with the remaining storage space (both
     * on-device and on the sd card)
     *
     * @return String
     */
    private String getSpaceString(String whichOption) {



        // Reads entries 0 and 1 without checking, so it may be called only when two storage
        // locations exist, as in the SD-card branches of chooseInstallLocation.
        String deviceStorageDirectory = null;
        String sdCardDir = null;

        File[] storageLocations = ContextCompat.getExternalFilesDirs(this, null);

        //0 is typically internal storage
        deviceStorageDirectory = storageLocations[0].getAbsolutePath();

        //1 is an sd card
        sdCardDir = storageLocations[1].getAbsolutePath();


        double deviceGb;

        StatFs stats = new StatFs(deviceStorageDirectory);

        //gb
        deviceGb = (long) stats.getAvailableBlocks() * stats.getBlockSize()
                / 1024.0 / 1024.0 / 1024.0;

        double sdGb;
        stats = new StatFs(sdCardDir);

        //gb
        sdGb = (long) stats.getAvailableBlocks() * stats.getBlockSize()
                / 1024.0 / 1024.0 / 1024.0;

        // One decimal place with at least one integer digit, for example 0.6543 becomes "0.7" and
        // 12 becomes "12.0".
        DecimalFormat df = new DecimalFormat("#0.0");

        String message = "";

        // The three labels match those passed by the option buttons; any other label leaves the
        // message empty.
        switch (whichOption) {
            case "Option One":
                message = "Your device has approximately " + df.format(deviceGb)
                        + " GB of non-removable storage and approximately "
                        + df.format(sdGb)
                        + " GB of removable storage on your sd card. " +
                        "The entire download will take approximately 0.65 GB. " +
                        "Would you like to store the photos on the sd card?";
                break;
            case "Option Two":
                message = "Your device has approximately " + df.format(deviceGb)
                        + " GB of non-removable storage and approximately "
                        + df.format(sdGb)
                        + " GB of removable storage on your sd card. " +
                        "A partial download should take approximately 0.2-0.3 GB. " +
                        "Would you like to store the photos on the sd card?";
                break;
            case "Option Three":
                message = "Your device has approximately " + df.format(deviceGb)
                        + " GB of non-removable storage and approximately "
                        + df.format(sdGb)
                        + " GB of removable storage on your sd card. " +
                        "Would you like to store the required files on the sd card? " +
                        "(Future downloads will be stored in the same location)";
                break;
        }
        return message;
    }

    /**
     * Opens DownloadHandler in a fresh task and finishes this activity. The "necessary" extra is
     * set to true.
     */
    public void initInstall() {

        Intent intent = new Intent(OptionChooser.this, DownloadHandler.class);
        // NEW_TASK together with CLEAR_TASK removes this activity's task, so Back from
        // DownloadHandler does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Bundle bundle = new Bundle();
        bundle.putBoolean("necessary", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();

    }

    /**
     * Collects the image paths of every species into one string and saves it as the files in
     * progress.
     */
    private void addFilesToPrefs() {

        StringBuilder allFilesStringBuilder = new StringBuilder();

        for (VTreeSpecies species : Utility.getInstance(mContext).getAllSpecies()) {

            // appendImagePaths returns the builder to keep appending to, so the result is assigned
            // back on each pass.
            allFilesStringBuilder = Utility.getInstance(mContext).appendImagePaths(species, allFilesStringBuilder);
        }

        AppPreferences.getInstance(this).putFilesInProgress(allFilesStringBuilder.toString());
    }


    /**
     * Shows the horizontal progress dialog, building it on first use. necessaryFileURLs must be
     * non-null before the first call, because its size sets the maximum.
     */
    private void showProgressDialog() {

        if (mDialog == null) {

            mDialog = new ProgressDialog(this);
            mDialog
                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setMax(necessaryFileURLs.size());
            mDialog
                    .setMessage("Loading necessary map files and thumbnails.  This could take a few minutes...");

            mDialog.show();

            // The listener does nothing, so cancelling only hides the dialog; mDialog stays set
            // and the next call shows it again.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });

        }

        mDialog.show();
    }

    /**
     * Dismiss the progress dialog
     */
    private void dismissProgressDialog() {
        // Checked for null and visibility so this can run from onDestroy even if the dialog was
        // never created or is already closed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity is destroyed so its window is not left attached to a dead
        // activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs TreesUpdater each time the activity starts while the species list is still empty;
        // the Option One count and addFilesToPrefs read this list.
        if (Utility.getInstance(mContext).getAllSpecies().size() == 0) {

            TreesUpdater updater = new TreesUpdater(mContext);
            updater.execute();
        }
    }

    /**
     * Public entry point for locating; all location work starts with the permission check in
     * networkLocater.
     */
    public void getLocation() {

        networkLocater();
    }

    private void locateByNetwork() {

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // With the network provider disabled, the user is sent toward the location settings
        // instead.
        if (mlocManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER)) {

            // Uses only the last cached network fix and requests no new one, so the result can be
            // stale or null; when null, nothing further happens.
            loc = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Unregisters the listener in case GPS updates were registered earlier, so no further
            // fix overwrites this one.
            mlocManager.removeUpdates(locationListener);

            if (loc != null) {
                lat = loc.getLatitude();
                lng = loc.getLongitude();
                // Example: an altitude of 250 m gives 820.21 feet, rounded to 820; a fix without
                // altitude gives 0, which makes geocoding look elevation up.
                mElevation = (int) Math.round(loc.getAltitude() * 3.28084); // 3.28084 feet per meter
                coordinates[0] = lat;
                coordinates[1] = lng;
                // Starts LocationGetter, which geocodes on a background thread behind a progress
                // dialog; the call below also geocodes directly on this thread, and both read the
                // same lat and lng fields.
                getLocation(lat, lng);
                // A network fix clears any stored plan destination.
                planDestination = "";
                AppPreferences.getInstance(mContext).putPlanDestination(planDestination);

                getAndSetLocationInfoFromCoordinates(lat, lng);

            }
        } else {

            displaySettingsDialog("Network location unavailable, please use your GPS location");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the coarse-location code is handled; other request codes are ignored.
        switch (requestCode) {
            case REQUEST_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    locateByNetwork();

                } else {
                    // permission denied
                    Log.i("TAG", "denied");
                }

            }
        }
    }

    /**
     * Shows msg as the dialog title. Settings opens the system location settings with request code
     * 0; Cancel closes the dialog and does nothing else.
     */
    private void displaySettingsDialog(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setTitle(msg);
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }


    public void networkLocater() {

        // When the permission is granted, location is read at once; otherwise the result arrives
        // later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            //permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                Log.i("TAG", "test");

            } else {

                // The user's answer comes back in onRequestPermissionsResult with
                // REQUEST_COARSE_LOCATION, which calls locateByNetwork on a grant.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_COARSE_LOCATION
                );
            }

        } else { //permission available

            locateByNetwork();

        }
    }

    /**
     * Reverse-geocodes the coordinates and saves latitude, longitude, elevation, locality and
     * state abbreviation in preferences only when exactly one address is found. Returns "locality,
     * area", for example a locality of Denver with area CO gives "Denver, CO".
     */
    private String getAndSetLocationInfoFromCoordinates(double latitude, double longitude) {

        Geocoder geocoder = new Geocoder(this, Locale.US);
        List<Address> addresses = null;
        try {
            // At most one result is requested; an IOException, for example with no network, leaves
            // addresses null.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
        }

        // Reset first, so a failed lookup returns only the separator instead of the previous
        // place.
        mLocality = "";
        mAdminArea = "";

        if (addresses != null && addresses.size() == 1) {

            mLocality = addresses.get(0).getLocality();
            mAdminArea = new StateAbbreviations().getAbbreviation(addresses.get(0).getAdminArea());

            // An elevation of 0 is treated as unknown and fetched from Elevation by coordinates.
            if (mElevation == 0) {
                mElevation = new Elevation().seekElevation(latitude, longitude);
            }

            AppPreferences.getInstance(mContext).putLatitude(latitude);
            AppPreferences.getInstance(mContext).putLongitude(longitude);
            // String.valueOf turns a null locality or area into the text "null", which is what
            // gets stored.
            AppPreferences.getInstance(mContext).putElevation(String.valueOf(mElevation));
            AppPreferences.getInstance(mContext).putLocality(String.valueOf(mLocality));
            AppPreferences.getInstance(mContext).putAdminArea(String.valueOf(mAdminArea));
        }

        return String.format("%s, %s", mLocality, mAdminArea);
    }

    /**
     * Starts AsyncTask
     *
     * @param lat
     * @param lng
     */
    private void getLocation(double lat, double lng) {

        // Truncates each coordinate toward zero to five decimals, for example 12.3456789 becomes
        // (int) 1234567.89 = 1234567, then 12.34567; longitude at most 180 times 100000 is
        // 18,000,000, well within int range.
        LocationGetter locationGetter = new LocationGetter();
        locationGetter.execute(String.valueOf((int) (lat * 100000) / 100000.0),
                String.valueOf((int) (lng * 100000) / 100000.0));
    }

    /**
     * This AsyncTask obtains information about the location associated with a
     * given pair of coordinates.
     */
    private class LocationGetter extends AsyncTask<String, Void, Boolean> {
        /**
         * Built when the task is constructed in getLocation, so it belongs to this activity's
         * window.
         */
        private ProgressDialog dialog = new ProgressDialog(OptionChooser.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Obtaining coordinates...");
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(final String[] args) {

            // Reads the activity's lat and lng fields, so it geocodes whatever fix was stored
            // last.
            getAndSetLocationInfoFromCoordinates(lat, lng);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Closes the dialog opened in onPreExecute once geocoding ends, whether or not an
            // address was found.
            dialog.dismiss();
        }

    }

    /**
     * As its name implies, this class represents the "detect location" feature
     * that allows the app to automatically detect the user's location and fetch
     * the city and state from it.
     */
    private class LocationDialog extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute; cancelling it by Back also cancels this task.
         */
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(OptionChooser.this);
            mProgressDialog.setMessage("Obtaining GPS coordinates");
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) interrupts the sleeping thread; the InterruptedException is
                    // caught, and the loop ends once mCancelled is seen.
                    mLocationDialog.cancel(true);
                    mCancelled = true;
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            int loopNum = 0;
            // Polls once per second until MyLocationListener sets mLocationObtained or the user
            // cancels.
            while (!mLocationObtained && !mCancelled) {

                loopNum++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // loopNum equals 60 only once, so the alert appears a single time after about 60
                // seconds; polling goes on until OK sets mCancelled.
                if (loopNum == 60) {
                    runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                                  OptionChooser.this);
                                          builder.setCancelable(false);
                                          builder.setTitle("Location not found...");
                                          builder.setMessage("Please consider using network location.");
                                          builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  mCancelled = true;
                                              }

                                          });
                                          builder.show();
                                      }
                                  }
                    );
                }
            }

            // isCancelled covers cancel(true) from the dialog, so geocoding runs only after a real
            // fix.
            if (!mCancelled && !isCancelled()) {
                getAndSetLocationInfoFromCoordinates(lat, lng);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Not called when the task was cancelled, since AsyncTask then runs onCancelled; the
            // cancelled dialog is already closed in that case.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }


        }
    }

    /**
     * Receives location updates; the first non-null fix ends the LocationDialog polling and
     * triggers geocoding.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            if (location != null) {
                // Set before the fields below, so the polling loop may end before lat and lng are
                // written; geocoding here uses the new values either way.
                mLocationObtained = true;
                lat = location.getLatitude();
                lng = location.getLongitude();
                // Same conversion as in locateByNetwork, for example 100 m becomes 328 feet.
                mElevation = (int) Math.round(location.getAltitude() * 3.28084); // 3.28084 feet per meter
                coordinates[0] = lat;
                coordinates[1] = lng;
                // Unregisters so only this one fix is processed.
                mlocManager.removeUpdates(locationListener);

                getAndSetLocationInfoFromCoordinates(lat, lng);
            }
        }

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
