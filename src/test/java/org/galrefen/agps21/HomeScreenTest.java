/*
 * Exercises HomeScreen: the location button's label and action, the species load and download that
 * start when no thumbnails are recorded, cancelling that download, and the fact sheets menu. Tests
 * that set hasThumbs to true beforehand avoid the download. The cancel test replaces the AsyncTask
 * executor with a list, so each background step runs only when runInBackground is called. That
 * lets the progress dialog be cancelled between the species load and the download.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class HomeScreenTest extends AppTestCase {

    @Test
    public void locationButtonNamesTheSavedLocation() {
        AppPreferences preferences = useStorage();
        preferences.setHasThumbs(true);
        assertEquals("Woody Plants of North America", locationButton().getText().toString());

        // With no saved position, the label names North America. Saved coordinates replace that.
        preferences.putLatitude(35.6);
        preferences.putLongitude(-82.55);
        assertEquals("Woody Plants of 35.6, -82.55", locationButton().getText().toString());

        preferences.putLocality("Asheville");
        preferences.putAdminArea("NC");
        // A locality takes priority over coordinates, and the admin area is not shown.
        assertEquals("Woody Plants of Asheville", locationButton().getText().toString());
    }

    @Test
    public void locationButtonOpensTheStoredListOrLooksItUpFirst() {
        loadSpecies();
        AppPreferences preferences = useStorage();
        preferences.setHasThumbs(true);
        // Species are stored as ?-separated entries of Latin name, common name and |-separated
        // attribute codes.
        preferences.putLocationSpecies("?Acer_rubrum, red maple, 11|21|31|41|52?");
        HomeScreen activity = Robolectric.buildActivity(HomeScreen.class).setup().get();

        activity.findViewById(R.id.locationButton).performClick();
        Intent trees = nextStarted(activity);
        assertEquals(DisplayTrees.class.getName(), trees.getComponent().getClassName());
        assertEquals("?Acer_rubrum, red maple, 11|21|31|41|52?", trees.getStringExtra("trees"));

        // An empty stored list makes the button look the species up first and store them.
        // Splitting on ? gives 7 pieces: the empty piece before the leading ? plus six species.
        preferences.putLocationSpecies("");
        activity.findViewById(R.id.locationButton).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DisplayTrees.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(7, preferences.getLocationSpecies().split("\\?").length);
    }

    @Test
    public void withoutThumbnailsTheSpeciesLoadIsFollowedByTheirDownload() {
        useStorage();

        Robolectric.buildActivity(HomeScreen.class).setup();
        // Waits until hasThumbs is recorded, then checks that files from both the thumbnail folder
        // and the Grid folder exist.
        waitFor(() -> AppPreferences.getInstance(app).getHasThumbs());

        assertTrue(new File(storage, "vTree/leaf_thumbs/Quercus rubra_thumb.jpg").isFile());
        assertTrue(new File(storage, "vTree/Grid/P42_-60.txt").isFile());
    }

    @Test
    public void cancellingTheDownloadDialogEndsTheDownload() throws Exception {
        useStorage();
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued in the list instead of running.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        HomeScreen activity = Robolectric.buildActivity(HomeScreen.class).setup().get();
        runInBackground(background); // the species list
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // The dialog is cancelled before the queued download runs. The result must leave hasThumbs
        // false and no Grid folder on disk.
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> true);
        runInBackground(background); // the cancelled download
        waitFor(() -> true);

        assertFalse(AppPreferences.getInstance(app).getHasThumbs());
        assertFalse(new File(storage, "vTree/Grid").exists());
    }

    @Test
    public void menuDownloadAllStartsThePhotoPassForAllSpecies() {
        useStorage().setHasThumbs(true);
        HomeScreen activity = Robolectric.buildActivity(HomeScreen.class).setup().get();

        chooseMenuItem(activity, R.id.menu_fact_sheets);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = (ListView) shadowOf(dialog).getView();
        // Choosing the first item saves Option One, starts DownloadHandler with necessary set to
        // false, and closes the dialog.
        options.performItemClick(null, 0, 0);

        Intent download = nextStarted(activity);
        assertEquals(DownloadHandler.class.getName(), download.getComponent().getClassName());
        assertFalse(download.getBooleanExtra("necessary", true));
        assertEquals("Option One", AppPreferences.getInstance(app).getOptionChosen());
        assertFalse(dialog.isShowing());
    }

    /**
     * Builds a new HomeScreen on each call so the label reflects the preferences as they are now.
     */
    private Button locationButton() {
        return Robolectric.buildActivity(HomeScreen.class).setup().get().findViewById(R.id.locationButton);
    }

    /**
     * Runs the queued tasks one at a time, each to completion on its own thread, in queue order.
     * Because the loop checks the list again after each task, tasks queued during an earlier task
     * also run.
     */
    private static void runInBackground(List<Runnable> tasks) throws InterruptedException {
        while (!tasks.isEmpty()) {
            Thread worker = new Thread(tasks.remove(0));
            worker.start();
            worker.join();
        }
    }
}
