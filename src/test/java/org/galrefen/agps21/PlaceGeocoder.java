/*
 * Replaces Android's Geocoder under Robolectric with lookups over a fixed list of four places,
 * which knowPlaces() fills. A position matches a place when it lies within half a degree of it in
 * both latitude and longitude. A name matches when it equals the locality, ignoring case, or the
 * postal code exactly; surrounding spaces are trimmed in both cases. The list is static and shared
 * by every geocoder instance, so results depend on knowPlaces() having run.
 */
package org.galrefen.agps21;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for the tests: knows a few places by name, zip and position.
 */
@Implements(Geocoder.class)
public class PlaceGeocoder {

    /**
     * Empty until knowPlaces() fills it. Calling knowPlaces() again clears the list first, so
     * places never appear twice.
     */
    static final List<Address> PLACES = new ArrayList<>();

    static void knowPlaces() {
        PLACES.clear();
        PLACES.add(place("Asheville", "28801", 35.6, -82.55, "North Carolina"));
        PLACES.add(place("Ithaca", "14850", 42.44, -76.5, "New York"));
        PLACES.add(place("Paris", "75001", 48.85, 2.35, "Ile-de-France"));
        // This place has no locality, for tests of an address where only the state is known.
        PLACES.add(place(null, "03262", 44.05, -71.7, "New Hampshire"));
    }

    private static Address place(String locality, String zip, double latitude, double longitude, String adminArea) {
        Address address = new Address(Locale.US);
        address.setLocality(locality);
        address.setPostalCode(zip);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAdminArea(adminArea);
        return address;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : PLACES) {
            // Both differences must be strictly under 0.5. For example, 35.2, -82.55 still matches
            // Asheville (0.4 off), but 35.1 does not (0.5 off).
            if (Math.abs(place.getLatitude() - latitude) < 0.5 && Math.abs(place.getLongitude() - longitude) < 0.5) {
                found.add(place);
            }
        }
        // At most maxResults places are returned, in list order; a maxResults of 0 gives an empty
        // list.
        return found.subList(0, Math.min(found.size(), maxResults));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : PLACES) {
            // For the place with no locality, equalsIgnoreCase(null) is false, so that place is
            // found only by its postal code.
            if (name.trim().equalsIgnoreCase(place.getLocality()) || place.getPostalCode().equals(name.trim())) {
                found.add(place);
            }
        }
        return found.subList(0, Math.min(found.size(), maxResults));
    }
}
