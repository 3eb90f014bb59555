/*
 * Tests the screen that finds the user's position from GPS or the network, or lists every species
 * instead. Fixes are fed through Robolectric's location manager, and the expected place names are
 * ones PlaceGeocoder knows. Because handling a fix finishes later than the call that delivers it,
 * each test polls with waitFor until the screen starts its next activity. The test then checks
 * what AppPreferences holds and, where one is built, the screen that follows. text() is shared
 * with other tests through a static import.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

public class ObtainLocationTest extends AppTestCase {

    @Test
    public void gpsFixIsGeocodedSavedAndShown() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ObtainLocationActivity activity = Robolectric.buildActivity(ObtainLocationActivity.class).setup().get();

        activity.findViewById(R.id.locationFromGPSButton).performClick();
        Location fix = fix(LocationManager.GPS_PROVIDER, 35.6, -82.55);
        // 700 m of altitude is expected back as 2297: 700 × 3.28084 = 2296.6 feet, rounded to a
        // whole number.
        fix.setAltitude(700);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The geocoder's admin area is "North Carolina", so the expected "NC" means the app stores
        // a short form of the state.
        assertSaved("35.6", "-82.55", "2297", "Asheville", "NC");
        EnterLocationActivity shown = Robolectric.buildActivity(EnterLocationActivity.class, nextStarted(activity)).setup().get();
        assertEquals("Asheville, NC", text(shown, R.id.locationName));
        // The two spaces between the latitude and "Long:" are part of the expected text.
        assertEquals("Lat: 35.6  Long: -82.55", text(shown, R.id.coordinates));
        assertEquals("Elevation: 2297.0", text(shown, R.id.elevation));
    }

    @Test
    public void gpsAskedAgainWaitsForANewFixAndStopsListeningWhenLeft() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ObtainLocationActivity activity = Robolectric.buildActivity(ObtainLocationActivity.class).setup().get();
        ShadowLocationManager locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        activity.findViewById(R.id.locationFromGPSButton).performClick();
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.6, -82.55));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        nextStarted(activity);

        activity.findViewById(R.id.locationFromGPSButton).performClick();
        long later = System.currentTimeMillis() + 1500;
        // 1.5 seconds of wall time pass without a new fix, and nothing may be started in that
        // time.
        waitFor(() -> System.currentTimeMillis() > later);
        assertNull(nextStarted(activity));
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 42.44, -76.5));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Only the second fix, near Ithaca, may be saved.
        assertEquals("Ithaca", AppPreferences.getInstance(app).getLocality());

        activity.findViewById(R.id.locationFromGPSButton).performClick();
        activity.onBackPressed();
        // The location manager must hold no listeners once the screen is left with a request still
        // open.
        assertTrue(locationManager.getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void deniedPermissionSavesNothing() {
        ObtainLocationActivity activity = Robolectric.buildActivity(ObtainLocationActivity.class).setup().get();

        activity.findViewById(R.id.locationFromGPSButton).performClick();
        // The denied result is passed straight to the screen, as no permission was granted before
        // it was built.
        activity.onRequestPermissionsResult(ObtainLocationActivity.REQUEST_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> true);

        // Nothing is saved, so every value keeps its default: "0" for the numbers and empty text
        // for the names.
        assertSaved("0", "0", "0", "", "");
        // The only started intent is Robolectric's permission request; no location screen follows
        // it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(activity).getAction());
        assertNull(nextStarted(activity));
    }

    @Test
    public void networkFixWithoutAltitudeTakesTheElevationService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ObtainLocationActivity activity = Robolectric.buildActivity(ObtainLocationActivity.class).setup().get();
        ShadowLocationManager locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 42.44, -76.5));

        activity.findViewById(R.id.locationFromNetworkButton).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertSaved("42.44", "-76.5", "820", "Ithaca", "NY");
        Intent next = nextStarted(activity);
        assertEquals(EnterLocationActivity.class.getName(), next.getComponent().getClassName());
        // The next screen is told to show the saved location rather than look one up itself.
        assertTrue(next.getBooleanExtra("shouldUseSavedLocation", false));

        // This point is PlaceGeocoder's place with no locality, so the locality is saved as empty
        // text while the state is still stored as "NH".
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 44.05, -71.7));
        activity.findViewById(R.id.locationFromNetworkButton).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("", AppPreferences.getInstance(app).getLocality());
        assertEquals("NH", AppPreferences.getInstance(app).getAdminArea());
    }

    @Test
    public void showAllSpeciesListsEveryStoredSpecies() {
        loadSpecies();
        useStorage();
        ObtainLocationActivity activity = Robolectric.buildActivity(ObtainLocationActivity.class).setup().get();

        activity.findViewById(R.id.showAllSpeciesButton).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        DisplayTrees trees = Robolectric.buildActivity(DisplayTrees.class, nextStarted(activity)).setup().get();
        // All six loaded species are listed, and the heading names the whole continent instead of
        // a place.
        assertEquals(6, ((ListView) trees.findViewById(R.id.ListView01)).getAdapter().getCount());
        assertEquals("6 species", text(trees, R.id.speciesAvailable));
        assertEquals("Woody Plants of North America", text(trees, R.id.location));
    }

    /**
     * Builds a fix stamped with the current time on both the wall clock and the elapsed-realtime
     * clock. No altitude is set, so hasAltitude() stays false unless a test sets one.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /**
     * AppPreferences returns every value as text, so the exact formatting of numbers ("35.6",
     * "2297") is part of each check.
     */
    private void assertSaved(String latitude, String longitude, String elevation, String locality, String adminArea) {
        AppPreferences preferences = AppPreferences.getInstance(app);
        assertEquals(latitude, preferences.getLatitude());
        assertEquals(longitude, preferences.getLongitude());
        assertEquals(elevation, preferences.getElevation());
        assertEquals(locality, preferences.getLocality());
        assertEquals(adminArea, preferences.getAdminArea());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
