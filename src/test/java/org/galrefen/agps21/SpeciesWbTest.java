/*
 * Tests SpeciesWb.SelectSpecies against grid files written under the test storage in vTree/Grid.
 * Each grid line holds an id ending in a type letter, a number, a species name, a half-degree
 * latitude and a longitude range. A line may also carry "&"-prefixed slope groups: a longitude
 * range followed by the lowest and highest elevations. select() passes latitude, longitude and
 * elevation as one array and copies the result into a List to compare with the expected names.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class SpeciesWbTest extends AppTestCase {

    @Test
    public void gridFileIsChosenByThreeDegreeLatitudeAndTwentyDegreeLongitudeBands() throws Exception {
        useStorage();
        // The file name gives a three-degree latitude band and a twenty-degree longitude band.
        grid("P36_-80", "1P|1|Acer_rubrum|38.5|-80.0|-81.0|");
        grid("P36_-60", "1P|1|Acer_saccharum|38.5|-78.0|-79.0|", "2P|2|Betula_lenta|38.5|-50.0|-51.0|");
        grid("P45_-100", "1P|1|Pinus_strobus|47.0|-110.0|-111.0|");

        // The expected files fit dividing by the band width and truncating toward zero. Latitude
        // 38.7 / 3 = 12.9 gives 12, so band 36. Longitude -80.4 / 20 = -4.02 gives -4, so -80,
        // while -78.4 gives -3, so -60.
        assertEquals(List.of("Acer_rubrum"), select(38.7, -80.4, 0));
        assertEquals(List.of("Acer_saccharum"), select(38.7, -78.4, 0));
        // east of -60 the -60 file is used
        assertEquals(List.of("Betula_lenta"), select(38.7, -50.5, 0));
        assertEquals(List.of("Pinus_strobus"), select(47.2, -110.5, 0));
        // Latitude 30.5 falls in band 30, and no grid file for that band exists, so nothing is
        // found.
        assertEquals(List.of(), select(30.5, -80.4, 0));
    }

    @Test
    public void linesMatchByHalfDegreeLatitudeLongitudeRangeAndSlopeElevations() throws Exception {
        useStorage();
        grid("P36_-80",
                "1P|1|Acer_rubrum|38.5|-80.0|-81.0|",
                "2P|2|Acer_saccharum|38.0|-80.0|-81.0|",
                "3P|3|Betula_lenta|38.5|81.0|80.0|",
                "4P|4|Pinus_strobus|38.5|-81.0|-82.0|",
                "5P|5|Quercus_alba|38.5|-80.0|-81.0|&-80.0|-81.0|1000|3000|",
                "6P|6|Quercus_alba|38.5|-80.0|-81.0|",
                "7X|7|Quercus_rubra|38.5|-80.0|-81.0|");

        // latitudeCalc rounds a latitude down to a half degree, so 38.7 matches grid lines at 38.5
        // but not those at 38.0.
        assertEquals(38.5, SpeciesWb.latitudeCalc(38.7), 0);
        assertEquals(38.0, SpeciesWb.latitudeCalc(38.2), 0);
        // positive longitudes are read as west; a repeated line is listed once; only "P" lines count
        assertEquals(List.of("Acer_rubrum", "Betula_lenta", "Quercus_alba"), select(38.7, -80.4, 0));
        // 38.2 rounds down to 38.0, so only the line at that latitude matches.
        assertEquals(List.of("Acer_saccharum"), select(38.2, -80.4, 0));
        assertEquals(List.of("Pinus_strobus"), select(38.7, -81.5, 0));
        assertEquals(List.of("Acer_rubrum", "Betula_lenta", "Quercus_alba"), select(38.7, -80.4, 2000));
        assertEquals(List.of("Acer_rubrum", "Betula_lenta", "Quercus_alba"), select(38.7, -80.4, -100000));
        // outside the slope's range only the following line without slope keeps the species
        assertEquals(List.of("Acer_rubrum", "Betula_lenta", "Quercus_alba"), select(38.7, -80.4, 500));
        assertEquals(List.of("Acer_rubrum", "Betula_lenta", "Quercus_alba"), select(38.7, -80.4, 3500));
    }

    @Test
    public void slopeLimitsDropASpeciesAboveOrBelowItsElevations() throws Exception {
        useStorage();
        // The slope groups split the line's range at -80.5: the eastern half allows 1000–3000, the
        // western half 0–2000.
        grid("P36_-80", "1P|1|Quercus_alba|38.5|-80.0|-81.0|&-80.0|-80.5|1000|3000|&-80.5|-81.0|0|2000|");

        // -80.2 lies in the eastern half, so 2000 passes while 500 and 3500 fall outside its
        // range.
        assertEquals(List.of("Quercus_alba"), select(38.7, -80.2, 2000));
        assertEquals(List.of(), select(38.7, -80.2, 500));
        assertEquals(List.of(), select(38.7, -80.2, 3500));
        // -80.7 lies in the western half, so 500 passes and 2500 is above its 2000 limit.
        assertEquals(List.of("Quercus_alba"), select(38.7, -80.7, 500));
        assertEquals(List.of(), select(38.7, -80.7, 2500));
        // no elevation skips the slope test
        assertEquals(List.of("Quercus_alba"), select(38.7, -80.7, 0));
    }

    /**
     * The lines are joined with "\n" and written without a newline after the last one.
     */
    private void grid(String name, String... lines) throws Exception {
        File folder = new File(storage, "vTree/Grid");
        folder.mkdirs();
        Files.write(new File(folder, name + ".txt").toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    private List<String> select(double latitude, double longitude, double elevation) throws Exception {
        // List.copyOf keeps the order of the selected species, so the expected lists also fix
        // their order.
        return List.copyOf(new SpeciesWb().SelectSpecies(new double[]{latitude, longitude, elevation}, app));
    }
}
