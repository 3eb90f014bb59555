package org.galrefen.agps21;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.galrefen.agps21.models.VTreeSpecies;
import org.galrefen.agps21.utility.Utility;

public class SpeciesWb {

    // Storage for the present position
    private static double pLatitude, pLongitude, pElevation;
    private static double[] aSlopeLat = new double[2];
    private static double[] aSlopeElevation = new double[2];
    boolean passedElevation = false;
    /**
     * The result list is static and cleared on every call. Callers get the same list back each
     * time, so a later search overwrites earlier results.
     */
    static ArrayList<String> selections = new ArrayList();

    public ArrayList<String> SelectSpecies(double[] gpsData, Context thisContext) throws FileNotFoundException {

        // Clear the selection ArrayList
        selections.clear();

        pLatitude = gpsData[0];
        pLongitude = gpsData[1];
        pElevation = gpsData[2];
        // -100000 is read as no elevation. Zero elevation then skips the slope test further down.
        if (pElevation == -100000) pElevation = 0;
        String previousLatinName = null;

        double calculatedPositionLat;
        int pLatWhole;

        // if latitude = 0, all species match criteria
        if (pLatitude == 0) {
            allSpecies(thisContext);
            return selections;
        }

        // Grid files cover 3-degree latitude bands and 20-degree longitude bands. For example,
        // 38.7 gives 36, and -78.4 gives -60 after the clamp below, which makes file "P36_-60".
        pLatWhole = (((int) pLatitude) / 3) * 3; //get whole number latitude, removing remainder
        calculatedPositionLat = SpeciesWb.latitudeCalc(pLatitude); //Get approximate Latitude
        int pLongWhole = ((int) pLongitude) / 20 * 20;

        // Longitude bands east of -60 are clamped to the -60 file.
        if (pLongWhole >= -60) {
            pLongWhole = -60;
        }

        String gridFileName = "P" + pLatWhole + "_" + pLongWhole;

        // Read in all lines from main grid.  Test each line for currLatitude
        //create handle for input stream
        InputStream txtFile;

        try {
            // Read the grid text file for this position
            StringBuilder readPath = new StringBuilder();
            String storageFilePathPref = AppPreferences.getInstance(thisContext).getStorageFilePathPref();
            readPath.append(storageFilePathPref).append("/vTree/Grid/").append(gridFileName).append(".txt");
            File gridFile = new File(readPath.toString());
            txtFile = new BufferedInputStream(new FileInputStream(gridFile));
        } catch (IOException e) {
            //return empty selections array list
            return selections;
        }

        Scanner speciesAtGeoLocation = new Scanner(txtFile);
        while (speciesAtGeoLocation.hasNext()) {
            String currLine = speciesAtGeoLocation.nextLine();
            int indexCursor, indexCursor2;
            double currLatNumber, currWestLongNumber, currEastLongNumber;
            if (currLine == null || currLine.equals("")) {
            } else {
                //Look for proper line of data for pLatitude
                indexCursor = currLine.indexOf("|");

                // Only lines with a "P" just before the first "|" are parsed. The fields that
                // follow are Latin name, latitude, east longitude and west longitude, each separated
                // by "|".
                if (currLine.substring(indexCursor - 1, indexCursor).equals("P")) {
                    indexCursor2 = currLine.indexOf("|", indexCursor + 1) + 1;
                    indexCursor = currLine.indexOf("|", indexCursor2);
                    String currLatinName = currLine.substring(indexCursor2, indexCursor);

                    indexCursor2 = indexCursor + 1;
                    indexCursor = currLine.indexOf("|", indexCursor2);
                    currLatNumber = Double.parseDouble(currLine.substring(indexCursor2, indexCursor));

                    indexCursor2 = indexCursor + 1;
                    indexCursor = currLine.indexOf("|", indexCursor2);
                    currEastLongNumber = Double.parseDouble(currLine.substring(indexCursor2, indexCursor));

                    indexCursor2 = indexCursor + 1;
                    indexCursor = currLine.indexOf("|", indexCursor2);
                    currWestLongNumber = Double.parseDouble(currLine.substring(indexCursor2, indexCursor));

                    // Slope data, if present, starts at the first "&".
                    indexCursor = currLine.indexOf("&");

                    /* ###########################  ELEVATION UPDATE ###################################### */

                    passedElevation = false;
                    // By default, elevations from 0 up to 25000 pass. A slope field of two
                    // characters or fewer keeps these defaults.
                    double maxSlopeElev = 25000, minSlopeElev = 0;

                    // Test pLongitude : does species live in this species geographic zone
                    if (pLongitude >= currWestLongNumber && pLongitude <= currEastLongNumber)
                        passedElevation = true;

                    // If there are slope data: Test active pLongitude/pElevation to see if it falls within the species range
                    if (indexCursor >= 0 && pElevation != 0) {
                        //Parse slope data into a new string
                        String slopeData;
                        slopeData = currLine.substring(indexCursor);

                        indexCursor = 0;
                        indexCursor2 = 1;
                        // Set up multi-altitude slope point loop
                        while (indexCursor <= slopeData.length()) {
                            // Longitude bounds of this slope position
                            ArrayList<Double> slopeLongs = new ArrayList();

                            indexCursor = slopeData.indexOf("|", indexCursor2);
                            slopeLongs.add(Double.parseDouble(slopeData.substring(indexCursor2, indexCursor)));
                            indexCursor2 = indexCursor + 1;
                            indexCursor = slopeData.indexOf("|", indexCursor2);
                            slopeLongs.add(Double.parseDouble(slopeData.substring(indexCursor2, indexCursor)));

                            // Look through slope positions for 1 to pass GPS test.
                            if (pLongitude > slopeLongs.get(1) && pLongitude <= slopeLongs.get(0)) {
                                indexCursor++;
                                // Search slopeData for low & high values - no slope data = 0 (reset to minSlope/maxSlope)
                                indexCursor2 = slopeData.indexOf("|", indexCursor);
                                if (indexCursor + 2 < indexCursor2)
                                    minSlopeElev = Integer.parseInt(slopeData.substring(indexCursor, indexCursor2));
                                indexCursor2++;
                                indexCursor = slopeData.indexOf("|", indexCursor2);
                                if (indexCursor2 + 1 < indexCursor)
                                    maxSlopeElev = Integer.parseInt(slopeData.substring(indexCursor2, indexCursor));

                                // Keep passedElevation = true if the GPS passes through
                                if ((pElevation > minSlopeElev || minSlopeElev == 0) && pElevation < maxSlopeElev) {
                                    passedElevation = true;
                                    // Setting the cursor past the string ends the slope loop.
                                    indexCursor = (slopeData.length() + 4);  // Ensure stop when found
                                } else {
                                    passedElevation = false;
                                }
                            }

                            //Move to new position
                            indexCursor2 = slopeData.indexOf("&", indexCursor + 1);
                            // If there is no further position, move indexCursor beyond slopeData
                            if (indexCursor2 < 0) {
                                indexCursor = slopeData.length() + 4;
                            } else {
                                indexCursor2++;
                            }
                        } /* END OF SLOPE SEARCH */
                    } else {
                        passedElevation = true;
                    }   // END OF ELEVATION TESTING

                    /* #################################### END OF ELEVATION ######################### */

                    /* ##################### Checks to make sure east/west longitude are negative #######*/
                    if (currEastLongNumber > 0) {
                        currEastLongNumber = -1 * (currEastLongNumber);
                    }
                    if (currWestLongNumber > 0) {
                        currWestLongNumber = -1 * (currWestLongNumber);
                    }
                    if (currEastLongNumber > currWestLongNumber) {
                        double tempLongNumber;
                        tempLongNumber = currEastLongNumber;
                        currEastLongNumber = currWestLongNumber;
                        currWestLongNumber = tempLongNumber;
                    }
                    /* ################ Conditional begins if currLocal Lat passes ##################### */
                    if (currLatNumber == calculatedPositionLat) {

                        // only get species for this current position
                        if (pLongitude > currEastLongNumber && pLongitude <= currWestLongNumber && passedElevation) {

                            //Add current species choices to selections array, skipping a repeat of the previous entry
                            if (!currLatinName.equals(previousLatinName)) {
                                selections.add(currLatinName);
                            }
                            previousLatinName = currLatinName;
                        }
                    }  // END OF LATITUDE PROCESSING FOR LAT/LONG DATA
                }
            }// END OF IF/ELSE BLANK LINE CHECK
        } // END OF WHILE HASNEXT LOOP - END OF ANALYZING MASTER FILE
        try {
            txtFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return selections;
    }      // END OF MAIN PROGRAM SEGMENT

    /**
     * Rounds a latitude down to its half-degree step. For example, 38.7 gives 38.5 and 38.2 gives
     * 38.0. For negative input, truncation moves toward zero.
     */
    public static double latitudeCalc(double latitude) {
        double step, overHalf;
        step = (int) latitude;
        overHalf = ((latitude - step) - .5);
        if (overHalf >= 0) {
            step = step + .5;       // Calculates Latitude position for data gathering.
        }
        long tenths = Math.round(step * 10);
        step = tenths;
        step = (step / 10);
        return step;
    }


    /**
     * Great-circle distance in km between two latitudes on the same meridian, truncated to an int.
     * For example, going from 0 to 1 degree gives 111.
     */
    public static int coordDistance(double lat1, double lat2) {

        double lambda1 = 0.0;
        double lambda2 = 0.0;

        double radius = 6371; // radius of earth in km

        lat1 = Math.toRadians(lat1);
        lambda1 = Math.toRadians(lambda1);
        lat2 = Math.toRadians(lat2);
        lambda2 = Math.toRadians(lambda2);

        double deltaLambda = lambda2 - lambda1;
        double calc2 = (Math.sin(lat1) * Math.sin(lat2));
        double calc3 = (Math.cos(lat1) * Math.cos(lat2) * Math.cos(deltaLambda));

        double deltaPhi = Math.acos(calc2 + calc3) * radius;
        return (int) deltaPhi;
    }

    /**
     * Linear interpolation between the two points in aSlopeLat and aSlopeElevation. The point is
     * inside if the interpolated altitude is below currPointLatitude, and false if no latitude
     * lies above currLatitude.
     */
    public static boolean pointOnSlope(String slopeData, double currLatitude, double currPointLatitude) {
        double calc2, calc3, calc4, calc5, calc6;
        double highLatitude = 0;
        double lowLatitude = 0;
        double lowAltitude = 0;
        double highAltitude = 0;

        boolean insideSlope = false;

        // Look through aSlopeLat and aSlopeElevation to find the nearest lat and altitude
        for (int i = 0; i <= 1; i++) {
            calc2 = aSlopeLat[i];
            calc3 = aSlopeElevation[i];

            if (calc2 > currLatitude) {
                highLatitude = calc2;
                highAltitude = calc3;
            } else {
                lowLatitude = calc2;
                lowAltitude = calc3;
            }
        }

        // Calculate the slope point altitude (height) at the current GPS location
        if (highLatitude > 0) {
            // Calculate the vertical
            calc2 = highAltitude - lowAltitude;
            // Calculate the horizontal distance
            calc3 = coordDistance(highLatitude, lowLatitude);
            // Calculate the vertical height represented by the current Position
            calc4 = calc2 / calc3;
            calc5 = coordDistance(highLatitude, currLatitude);
            calc6 = highAltitude - calc4 * calc5;
            // See if slope altitude at this point is less than the given value.  Inside slope is true if it is
            if (calc6 < currPointLatitude) {
                insideSlope = true;
            }
            return insideSlope;
        }
        return insideSlope;
    }

    /**
     * Appends every species with spaces turned into underscores. The list is not cleared here
     * first.
     */
    public ArrayList<String> allSpecies(Context context) {
        ArrayList<VTreeSpecies> speciesArrayList = Utility.getInstance(context).getAllSpecies();

        for (VTreeSpecies vTreeSpecies : speciesArrayList) {
            String latinName = vTreeSpecies.getLatinName();
            latinName = latinName.replace(" ", "_");
            selections.add(latinName);
        }

        return selections;
    }
}
