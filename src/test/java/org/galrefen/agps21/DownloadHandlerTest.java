/*
 * Robolectric tests that drive DownloadHandler against the stub server. Each test stores an option
 * in AppPreferences, starts the activity with the "necessary" extra, and waits until it finishes
 * itself. It then checks the files under the storage folder, the progress texts and the activity
 * started next. The necessary pass is expected to fetch thumbnails and grid files and then route
 * by option; the photo pass fetches fact sheet photos for every species or only for those found in
 * an area.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadHandlerTest extends AppTestCase {

    /**
     * The species in the stub server's list; each is expected to get a thumbnail in the necessary
     * pass.
     */
    private static final String[] SPECIES = {"Acer rubrum", "Acer saccharum", "Betula lenta", "Pinus strobus", "Quercus alba", "Quercus rubra"};

    @Test
    public void necessaryPassFetchesThumbnailsAndGridFilesThenOptionThreeGoesHome() {
        loadSpecies();
        useStorage().putOptionChosen("Option Three");

        DownloadHandler activity = runDownload(true);

        for (String species : SPECIES) {
            assertTrue(species, new File(storage, "vTree/leaf_thumbs/" + species + "_thumb.jpg").isFile());
        }
        assertTrue(new File(storage, "vTree/Grid/P33_-80.txt").isFile());
        assertTrue(new File(storage, "vTree/Grid/P42_-60.txt").isFile());
        // 8/8 is six thumbnails plus two grid files, so the counter counts both kinds together.
        assertEquals("8/8", ((TextView) activity.findViewById(R.id.progressCounter)).getText().toString());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.progressCounterPercentage)).getText().toString());
        assertTrue(AppPreferences.getInstance(app).getHasThumbs());
        assertEquals(HomeScreen.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void optionTwoGoesOnToChooseTheArea() {
        loadSpecies();
        useStorage().putOptionChosen("Option Two");

        DownloadHandler activity = runDownload(true);

        Intent next = nextStarted(activity);
        assertEquals(ObtainLocationActivity.class.getName(), next.getComponent().getClassName());
        // The area is chosen on the next screen, so the intent must carry isDownloadingLocal set
        // for the photo download to follow.
        assertTrue(next.getBooleanExtra("isDownloadingLocal", false));
    }

    @Test
    public void optionOneGoesOnToThePhotosOfAllSpecies() {
        loadSpecies();
        useStorage().putOptionChosen("Option One");

        DownloadHandler activity = runDownload(true);

        for (String species : SPECIES) {
            assertPhotos(species, true);
        }
        assertEquals("Downloading fact sheet photos for all species...",
                ((TextView) activity.findViewById(R.id.downloadInfo)).getText().toString());
        assertEquals(HomeScreen.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void photoPassForAnAreaFetchesTheSpeciesFoundThereOnly() throws Exception {
        // There is no loadSpecies or storage setup here, because typePlace does both before
        // pressing Enter.
        AppPreferences.getInstance(app).putOptionChosen("Option Two");
        Intent area = new Intent(app, EnterLocationActivity.class).putExtra("isDownloadingLocal", true);
        EnterLocationActivity enter = Robolectric.buildActivity(EnterLocationActivity.class, area).setup().get();
        // With isDownloadingLocal, the location screen's button reads DOWNLOAD.
        assertEquals("DOWNLOAD", ((TextView) enter.findViewById(R.id.displayTrees)).getText().toString());
        typePlace(enter, "Ithaca");
        assertEquals(View.VISIBLE, enter.findViewById(R.id.displayTrees).getVisibility());

        enter.findViewById(R.id.displayTrees).performClick();
        // The click runs the species lookup in the background. Its intent for DownloadHandler
        // appears only after that finishes, hence the wait.
        waitFor(() -> shadowOf(enter).peekNextStartedActivity() != null);
        DownloadHandler activity = Robolectric.buildActivity(DownloadHandler.class, nextStarted(enter)).setup().get();
        waitFor(activity::isFinishing);

        assertPhotos("Acer saccharum", true);
        assertPhotos("Pinus strobus", true);
        // Quercus alba is in the species list but is not found for this place, so its photos must
        // stay absent.
        assertPhotos("Quercus alba", false);
        assertEquals("Downloading fact sheet photos for Ithaca, New York...",
                ((TextView) activity.findViewById(R.id.downloadInfo)).getText().toString());
        assertEquals(HomeScreen.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void photosTheServerLacksLeaveNoFileAndTheDownloadUnfinished() throws Exception {
        loadSpecies();
        useStorage().putOptionChosen("Option One");
        // Serving an empty temporary folder makes every photo request fail; restoreStub puts the
        // usual data back after the test.
        restartStub(java.nio.file.Files.createTempDirectory("no-files"));

        runDownload(false);

        assertPhotos("Acer rubrum", false);
        // An empty downloadFinished value means the download was never marked finished.
        assertEquals("", app.getSharedPreferences("vtree_prefs", 0).getString("downloadFinished", ""));
    }

    @Test
    public void anAreaWithNoPhotosToFetchGoesHome() {
        // No files in progress are stored, so the photo pass has nothing to fetch and should go
        // straight home.
        useStorage().putOptionChosen("Option Two");

        DownloadHandler activity = runDownload(false);

        assertEquals(HomeScreen.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    private DownloadHandler runDownload(boolean necessary) {
        Intent intent = new Intent(app, DownloadHandler.class).putExtra("necessary", necessary);
        DownloadHandler activity = Robolectric.buildActivity(DownloadHandler.class, intent).setup().get();
        // isFinishing turns true once DownloadHandler finishes itself, so every later check sees
        // its final state.
        waitFor(activity::isFinishing);
        return activity;
    }

    private void assertPhotos(String species, boolean present) {
        File folder = new File(storage, "vTree/VT_Assets/Fact_Sheets/images/" + species);
        for (String photo : new String[]{"leaf1.jpg", "fruit1.jpg", "twig1.jpg", "bark1.jpg", "form1.jpg", "map.jpg"}) {
            assertEquals(species + " " + photo, present, new File(folder, photo).isFile());
        }
        // Photos must land under VT_Assets/Fact_Sheets/images, never directly under vTree/images.
        assertFalse(new File(storage, "vTree/images").exists());
    }
}
