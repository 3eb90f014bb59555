/*
 * Drives EnterLocationActivity under Robolectric. A typed place name or coordinate pair is looked
 * up, its name, coordinates and elevation are shown, and the displayTrees button opens
 * DisplayTrees listing the species found there. Saved preferences such as latitude, longitude and
 * elevation carry over from one step to the next within a test, and several assertions depend on
 * that. The private enterPlace helper builds a fresh activity and types one place. InterviewTest
 * reuses the package-visible displayTrees and listed helpers, so displayTrees accepts any Activity
 * and listed reads Latin names straight from the list adapter.
 */
package org.galrefen.agps21;

import static org.galrefen.agps21.ObtainLocationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class EnterLocationTest extends AppTestCase {

    @Test
    public void typedPlaceIsGeocodedAndDisplayTreesListsItsSpeciesWithThumbnails() throws Exception {
        EnterLocationActivity activity = enterPlace("Asheville");

        assertEquals("Asheville, NC", text(activity, R.id.locationName));
        assertEquals("Lat: 35.6  Long: -82.55", text(activity, R.id.coordinates));
        assertEquals("Elevation: 2133.0", text(activity, R.id.elevation));

        DisplayTrees trees = displayTrees(activity);
        assertEquals(List.of("Acer rubrum", "Betula lenta", "Pinus strobus", "Quercus alba", "Quercus rubra"), listed(trees));
        assertEquals("5 species", text(trees, R.id.speciesAvailable));
        assertEquals("Woody Plants of Asheville, North Carolina", text(trees, R.id.location));
        ListAdapter adapter = ((ListView) trees.findViewById(R.id.ListView01)).getAdapter();
        // Row 0 is Acer rubrum, and its thumbnail is expected as a 32-pixel-wide bitmap.
        ImageView thumbnail = adapter.getView(0, null, null).findViewById(R.id.imageView);
        assertEquals(32, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        // Betula lenta's thumbnail file is deleted, and row 1 (Betula lenta) is then rendered into
        // the recycled row 0 view. This checks that a recycled row falls back to the vtreeicon
        // resource instead of keeping Acer rubrum's thumbnail.
        new File(storage, "vTree/leaf_thumbs/Betula lenta_thumb.jpg").delete();
        ImageView reused = adapter.getView(1, adapter.getView(0, null, null), null).findViewById(R.id.imageView);
        assertEquals(R.drawable.vtreeicon, shadowOf(reused.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void typedElevationReplacesTheLookedUpOneAndDropsSpeciesAboveTheirRange() throws Exception {
        EnterLocationActivity activity = Robolectric.buildActivity(EnterLocationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.elevationEditText)).setText("5000");
        // The label follows the field as soon as its text changes, before any place is looked up.
        assertEquals("Elevation: 5000.0", text(activity, R.id.elevation));

        typePlace(activity, "Asheville");

        assertEquals("Elevation: 5000.0", text(activity, R.id.elevation));
        // Pinus strobus drops out at 5000, so the list is narrowed by the typed elevation, which
        // is also saved as a string preference.
        assertEquals(List.of("Acer rubrum", "Betula lenta", "Quercus alba", "Quercus rubra"), listed(displayTrees(activity)));
        assertEquals("5000", AppPreferences.getInstance(app).getElevation());

        ((EditText) activity.findViewById(R.id.elevationEditText)).setText("");
        // With the field empty, the next lookup shows the looked-up 2133 again.
        typePlace(activity, "Asheville");
        assertEquals("Elevation: 2133.0", text(activity, R.id.elevation));
    }

    @Test
    public void typedLatitudeAndLongitudeAreTheCoordinatesSearched() throws Exception {
        EnterLocationActivity activity = enterPlace("Asheville");
        // Space-separated and comma-separated pairs are both accepted. The last search, 42.44
        // -76.5, is the one DisplayTrees shows.
        typePlace(activity, "42.44 -76.5");
        assertEquals("Lat: 42.44  Long: -76.5", text(activity, R.id.coordinates));
        typePlace(activity, "35.6, -82.55");
        assertEquals("Lat: 35.6  Long: -82.55", text(activity, R.id.coordinates));
        typePlace(activity, "42.44 -76.5");

        DisplayTrees trees = displayTrees(activity);
        assertEquals(List.of("Acer rubrum", "Acer saccharum", "Pinus strobus", "Quercus rubra"), listed(trees));
        // A coordinate search has no place name, so the heading states the position and elevation
        // instead.
        assertEquals("4 species normally found at lat: 42.44 Lng: -76.5 Elevation: 820.", text(trees, R.id.location));
        assertEquals("42.44", AppPreferences.getInstance(app).getLatitude());
        assertEquals("-76.5", AppPreferences.getInstance(app).getLongitude());
    }

    @Test
    public void aPlaceOutsideNorthAmericaOrNotFoundIsNotFound() throws Exception {
        // The seeded latitude shows that a failed lookup leaves the saved position unchanged.
        AppPreferences.getInstance(app).putLatitude(35.6);

        // Every place here must give the same not-found dialog, a hidden displayTrees button and
        // an unchanged latitude.
        for (String place : new String[]{"Paris", "Atlantis", "St. Mary-Ann Ave."}) {
            EnterLocationActivity activity = enterPlace(place);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The place is passed as the assertion message so a failure names the case.
            assertEquals(place, "Location not found...", shadowOf(dialog).getTitle().toString());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.displayTrees).getVisibility());
            assertEquals("35.6", AppPreferences.getInstance(app).getLatitude());
        }
    }

    @Test
    public void anUnnamedPlaceWithoutElevationShowsItsPositionAndNA() {
        AppPreferences preferences = AppPreferences.getInstance(app);
        preferences.putLatitude(35.6);
        preferences.putLongitude(-82.55);
        preferences.putElevation("-100000");
        preferences.putLocationSpecies(InterviewTest.ALL_SPECIES);

        // DisplayTrees is built with no intent, so it reads the saved position, elevation and
        // species directly. An elevation of -100000 appears as N/A, and ALL_SPECIES gives the
        // count of 6.
        DisplayTrees trees = Robolectric.buildActivity(DisplayTrees.class).setup().get();

        assertEquals("6 species normally found at lat: 35.6 Lng: -82.55 Elevation: N/A.", text(trees, R.id.location));
    }

    @Test
    public void filterNarrowsTheListByLatinOrCommonNameInAnyCase() throws Exception {
        DisplayTrees trees = displayTrees(enterPlace("Asheville"));
        EditText filter = trees.findViewById(R.id.displayfilter);

        // Upper-case OAK matches the common names white oak and northern red oak, so matching
        // ignores case and covers common names. The filterSpeciesButton is disabled while a filter
        // is active.
        filter.setText("OAK");
        assertEquals(List.of("Quercus alba", "Quercus rubra"), listed(trees));
        assertEquals("2 species", text(trees, R.id.speciesAvailable));
        assertFalse(trees.findViewById(R.id.filterSpeciesButton).isEnabled());

        filter.setText("acer");
        // Only Acer rubrum matches, because Acer saccharum is not in the Asheville list.
        assertEquals(List.of("Acer rubrum"), listed(trees));

        // Emptying the filter brings back all five species and enables the button again.
        filter.setText("");
        assertEquals(5, listed(trees).size());
        assertEquals("5 species", text(trees, R.id.speciesAvailable));
        assertTrue(trees.findViewById(R.id.filterSpeciesButton).isEnabled());
    }

    /**
     * Builds the activity through its full lifecycle and types the place, leaving any dialog or
     * saved value for the caller to check.
     */
    private EnterLocationActivity enterPlace(String place) throws Exception {
        EnterLocationActivity activity = Robolectric.buildActivity(EnterLocationActivity.class).setup().get();
        typePlace(activity, place);
        return activity;
    }

    /**
     * Clicks displayTrees, waits until an activity start has been recorded, then builds
     * DisplayTrees from that exact intent so it receives the same extras.
     */
    static DisplayTrees displayTrees(android.app.Activity from) {
        from.findViewById(R.id.displayTrees).performClick();
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(DisplayTrees.class, nextStarted(from)).setup().get();
    }

    /**
     * Collects the Latin name of each adapter item in adapter order. Every item is cast to
     * SearchResults.
     */
    static List<String> listed(DisplayTrees trees) {
        ListAdapter adapter = ((ListView) trees.findViewById(R.id.ListView01)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((SearchResults) adapter.getItem(i)).getLatinName());
        }
        return names;
    }
}
