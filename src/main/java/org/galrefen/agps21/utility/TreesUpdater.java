package org.galrefen.agps21.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import org.galrefen.agps21.HomeScreen;
import org.galrefen.agps21.R;
import org.galrefen.agps21.utility.database.DatabaseHelper;

/**
 * Loads the species list from the API into the species database: all of it into an empty table,
 * otherwise updating rows by id and adding new ones. Without a network, or when the download
 * fails, the table stays as it was.
 */
public class TreesUpdater extends AsyncTask<Void, Void, Void> {

    /**
     * The context stays referenced until the task ends, so an activity passed here stays alive
     * that long.
     */
    private final Context mContext;
    private final boolean mDownloadFilesAfter;
    private final boolean mShowProgress;
    private ProgressDialog mDialog;

    /**
     * Downloads nothing afterwards and shows no dialog.
     */
    public TreesUpdater(Context context) {
        this(context, false, false);
    }

    /**
     * @param downloadFilesAfter when the caller is HomeScreen, its thumbnails and grid files are
     *                           downloaded once the list is stored
     */
    public TreesUpdater(Context context, boolean downloadFilesAfter) {
        this(context, downloadFilesAfter, false);
    }

    public TreesUpdater(Context context, boolean downloadFilesAfter, boolean showProgress) {
        mContext = context;
        mDownloadFilesAfter = downloadFilesAfter;
        mShowProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if (mShowProgress) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Loading species list...");
            mDialog.setCancelable(false);
            mDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        Utility utility = Utility.getInstance(mContext);
        // Without a network, onPostExecute still runs and may start HomeScreen's downloads.
        if (utility.hasNetworkConnection()) {
            String json = utility.downloadWithAuth(mContext.getString(R.string.vtree_api_base_url) + "/species");
            if (json != null) {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
                // The count is read on the background thread, just before choosing insert or
                // update.
                if (databaseHelper.getSpeciesCount() == 0) {
                    databaseHelper.insertAllTreesFromJson(json);
                } else {
                    databaseHelper.updateTreesFromJson(json);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // mDialog is null when showProgress was false.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Any other context, such as the application in tests, skips the downloads even with
        // downloadFilesAfter set.
        if (mDownloadFilesAfter && mContext instanceof HomeScreen) {
            ((HomeScreen) mContext).downloadGridFilesAndThumbnails();
        }
    }
}
