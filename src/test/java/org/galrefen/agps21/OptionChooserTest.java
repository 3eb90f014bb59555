/*
 * Tests the first-start screen that offers three download options and the free-space check behind
 * them. Free space is set with ShadowStatFs on the first external files folder before the screen
 * is built. A choice is expected to store the option name and the storage folder in
 * AppPreferences, start DownloadHandler with "necessary" set, and finish the screen. A download
 * left unfinished skips the choice altogether.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.galrefen.agps21.utility.Utility;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

public class OptionChooserTest extends AppTestCase {

    private static final String APP_FOLDER = "/Android/data/org.galrefen.agps21";

    @Test
    public void firstStartLoadsTheSpeciesAndOptionOneTellsTheirCount() {
        OptionChooser activity = Robolectric.buildActivity(OptionChooser.class).setup().get();
        // The species are loaded after the screen starts, so the test polls until all six are
        // counted.
        waitFor(() -> Utility.getInstance(app).getSpeciesCount() == 6);

        activity.findViewById(R.id.optionOneDescription).performClick();
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // The description in the dialog includes the number of stored species.
        assertTrue(message.toString().startsWith("Option one allows you to download all 6 species"));
    }

    @Test
    public void choosingAnOptionStoresItWithTheStorageFolderAndStartsTheDownload() {
        // 2 GB of free space is taken as enough for option two, so no warning dialog comes first.
        freeSpaceGigabytes(2);
        OptionChooser activity = Robolectric.buildActivity(OptionChooser.class).setup().get();

        activity.findViewById(R.id.optionTwoButton).performClick();

        AppPreferences preferences = AppPreferences.getInstance(app);
        assertEquals("Option Two", preferences.getOptionChosen());
        // The storage folder is the external storage root followed by APP_FOLDER.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + APP_FOLDER, preferences.getStorageFilePathPref());
        assertDownloadStarted(activity);
    }

    @Test
    public void withoutRoomForThePhotosOnlyOptionThreeIsOffered() {
        // With no free space, a first screen gets the warning for option one and is closed with
        // its negative button. A fresh screen then repeats the choice.
        freeSpaceGigabytes(0);
        OptionChooser quit = Robolectric.buildActivity(OptionChooser.class).setup().get();
        quit.findViewById(R.id.optionOneButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        OptionChooser activity = Robolectric.buildActivity(OptionChooser.class).setup().get();

        activity.findViewById(R.id.optionOneButton).performClick();
        // While space is short, option one starts nothing and shows the warning instead.
        assertNull(nextStarted(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not enough free space...", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's button before the stored option is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Option Three", AppPreferences.getInstance(app).getOptionChosen());
        assertDownloadStarted(activity);
    }

    @Test
    public void anUnfinishedDownloadIsResumed() {
        // With this flag set, the screen forwards to the download as soon as it starts, without
        // offering a choice.
        AppPreferences.getInstance(app).setStartedThumbnailAndGridDownload();

        OptionChooser activity = Robolectric.buildActivity(OptionChooser.class).setup().get();

        assertDownloadStarted(activity);
    }

    private void freeSpaceGigabytes(int gigabytes) {
        // The product is computed in long, because 2 × 2^30 overflows int. With Robolectric's
        // 4096-byte blocks, 2 GB gives 2147483648 / 4096 = 524288 blocks.
        int blocks = (int) (gigabytes * (1L << 30) / ShadowStatFs.BLOCK_SIZE);
        // The total is one block more than the free count, so even a 0 GB request leaves a disk of
        // one block with nothing free.
        ShadowStatFs.registerStats(app.getExternalFilesDirs(null)[0], blocks + 1, blocks, blocks);
    }

    private static void assertDownloadStarted(OptionChooser activity) {
        Intent download = nextStarted(activity);
        assertEquals(DownloadHandler.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra("necessary", false));
        assertTrue(activity.isFinishing());
    }
}
