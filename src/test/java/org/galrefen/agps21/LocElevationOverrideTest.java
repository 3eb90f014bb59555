/*
 * Tests LocElevationOverride, which shows the saved position and elevation and lets the elevation
 * be replaced. Pressing Enter saves a whole number and refreshes the summary; any other entry is
 * refused with a toast, and the old value stays. The override button also searches the species
 * again for the new elevation and opens DisplayTrees with them. savedAsheville seeds the
 * preferences that both tests start from.
 */
package org.galrefen.agps21;

import static org.galrefen.agps21.ObtainLocationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LocElevationOverrideTest extends AppTestCase {

    @Test
    public void aWholeNumberIsSavedAndShownAnythingElseIsRefused() {
        AppPreferences preferences = savedAsheville();
        LocElevationOverride activity = Robolectric.buildActivity(LocElevationOverride.class, new Intent(app, LocElevationOverride.class)).setup().get();
        // The summary comes from the saved preferences, not from the intent, which carries no
        // extras.
        assertEquals("Lat 35.6 Long -82.55 Elevation 2133", text(activity, R.id.override));

        enterElevation(activity, "5000");
        assertEquals("5000", preferences.getElevation());
        assertEquals("Lat 35.6 Long -82.55 Elevation 5000", text(activity, R.id.override));

        // A non-numeric entry is refused with a toast that repeats it, and the saved 5000 stays.
        enterElevation(activity, "abc");
        Toast toast = ShadowToast.getLatestToast();
        assertTrue(((TextView) toast.getView().findViewById(R.id.text)).getText().toString()
                .startsWith("You entered an invalid elevation  abc"));
        assertEquals("5000", preferences.getElevation());
    }

    @Test
    public void overrideSearchesTheSpeciesAgainAndShowsThem() throws Exception {
        useStorage();
        savedAsheville();
        // Two rows go into the app's content provider, with Latin name, common name and codes.
        // Both must come back as the species for the location.
        for (String[] row : new String[][]{{"Acer_rubrum", "red maple", "11|21|31"}, {"Quercus_alba", "white oak", "11|22|31"}}) {
            ContentValues values = new ContentValues();
            values.put("lname", row[0]);
            values.put("cname", row[1]);
            values.put("code", row[2]);
            app.getContentResolver().insert(Constants.CONTENT_URI, values);
        }
        installMapFiles();
        LocElevationOverride activity = Robolectric.buildActivity(LocElevationOverride.class, new Intent(app, LocElevationOverride.class)).setup().get();

        ((EditText) activity.findViewById(R.id.elevationfilter)).setText("1000");
        activity.findViewById(R.id.button_override).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals("1000", AppPreferences.getInstance(app).getElevation());
        // The stored list holds the provider rows in ?-separated form, each as Latin name, common
        // name and codes.
        assertEquals("?Acer_rubrum, red maple, 11|21|31?Quercus_alba, white oak, 11|22|31?",
                AppPreferences.getInstance(app).getLocationSpecies());
        DisplayTrees trees = Robolectric.buildActivity(DisplayTrees.class, nextStarted(activity)).setup().get();
        assertEquals("2 species", text(trees, R.id.speciesAvailable));
    }

    private AppPreferences savedAsheville() {
        AppPreferences preferences = AppPreferences.getInstance(app);
        preferences.putLatitude(35.6);
        preferences.putLongitude(-82.55);
        // Elevation is stored as a string, the same form the getter returns.
        preferences.putElevation("2133");
        return preferences;
    }

    /**
     * The field acts on Enter, so the text is set first and then only a key-down Enter event is
     * dispatched.
     */
    private static void enterElevation(LocElevationOverride activity, String elevation) {
        EditText field = activity.findViewById(R.id.elevationfilter);
        field.setText(elevation);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }
}
