/*
 * Names are looked up in a map keyed by lower-cased name. The map is filled once, when the class
 * loads, from an array of alternating names and codes. getAbbreviation trims and lower-cases its
 * input the same way, so letter case and surrounding spaces do not affect a match.
 */
package org.galrefen.agps21.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Postal abbreviations of the US states, DC, and Canada's provinces and territories.
 */
public class StateAbbreviations {

    /**
     * Each name is at an even index, followed by its code. The static loop reads index i + 1, so
     * the array length must stay even.
     */
    private static final String[] NAMES_AND_ABBREVIATIONS = {
            "Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA",
            "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "District of Columbia", "DC",
            "Florida", "FL", "Georgia", "GA", "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL",
            "Indiana", "IN", "Iowa", "IA", "Kansas", "KS", "Kentucky", "KY", "Louisiana", "LA",
            "Maine", "ME", "Maryland", "MD", "Massachusetts", "MA", "Michigan", "MI", "Minnesota", "MN",
            "Mississippi", "MS", "Missouri", "MO", "Montana", "MT", "Nebraska", "NE", "Nevada", "NV",
            "New Hampshire", "NH", "New Jersey", "NJ", "New Mexico", "NM", "New York", "NY",
            "North Carolina", "NC", "North Dakota", "ND", "Ohio", "OH", "Oklahoma", "OK", "Oregon", "OR",
            "Pennsylvania", "PA", "Rhode Island", "RI", "South Carolina", "SC", "South Dakota", "SD",
            "Tennessee", "TN", "Texas", "TX", "Utah", "UT", "Vermont", "VT", "Virginia", "VA",
            "Washington", "WA", "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY",
            "Alberta", "AB", "British Columbia", "BC", "Manitoba", "MB", "New Brunswick", "NB",
            "Newfoundland and Labrador", "NL", "Northwest Territories", "NT", "Nova Scotia", "NS",
            "Nunavut", "NU", "Ontario", "ON", "Prince Edward Island", "PE", "Quebec", "QC",
            "Saskatchewan", "SK", "Yukon", "YT"};

    /**
     * Keys are lower-cased names; the map is written only in the static block and is only read
     * afterwards.
     */
    private static final Map<String, String> ABBREVIATIONS = new HashMap<>();

    static {
        for (int i = 0; i < NAMES_AND_ABBREVIATIONS.length; i += 2) {
            // toLowerCase without a Locale uses the default locale. The lookup lower-cases the
            // same way, so keys and queries agree.
            ABBREVIATIONS.put(NAMES_AND_ABBREVIATIONS[i].toLowerCase(), NAMES_AND_ABBREVIATIONS[i + 1]);
        }
    }

    /**
     * A name it does not know, an abbreviation among them, comes back as given.
     */
    public String getAbbreviation(String stateName) {
        if (stateName == null) {
            return null;
        }
        // For example, " New York " becomes "new york" and gives "NY". An unknown " Bavaria "
        // comes back untrimmed, because the original argument is returned, not the trimmed form.
        String abbreviation = ABBREVIATIONS.get(stateName.trim().toLowerCase());
        return abbreviation == null ? stateName : abbreviation;
    }
}
