/*
 * Tests how the species table changes when the species JSON is loaded again. A changed payload,
 * served after restartStub with a fresh data folder, must update existing rows by their id and add
 * new ones. A refused or unreachable server must leave the table as it was. stubData writes the
 * two files the stub server reads for /api/species: the JSON and the "user:password" line.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.galrefen.agps21.models.VTreeSpecies;
import org.galrefen.agps21.utility.database.DatabaseHelper;
import org.galrefen.agps21.utility.database.TreesProvider;
import org.junit.Test;

public class TreesUpdaterTest extends AppTestCase {

    @Test
    public void aSecondLoadUpdatesRowsInPlaceAndAddsNewOnes() throws Exception {
        loadSpecies();
        String json = new String(Files.readAllBytes(STUB_DATA.resolve("species.json")), StandardCharsets.UTF_8);
        // Renames red maple and appends a ninth species. The regex matches the final "]" and any
        // whitespace after it, so the new object goes inside the array.
        json = json.replace("\"red maple\"", "\"swamp maple\"").replaceFirst("\\]\\s*$",
                ",{\"SpeciesID\":9,\"LatinName\":\"Acer negundo\",\"CommonName\":\"boxelder\",\"Genus\":\"Acer\","
                        + "\"Species\":\"negundo\",\"Attributes\":\"11|21|32\",\"ThumbnailURL\":\"/leaf_thumbs/Acer%20negundo_thumb.jpg\"}]");
        restartStub(stubData(json, "vtreeapp:woody-plants"));

        loadSpecies();
        // Loading the same data twice more must not add rows, as the count of 7 below shows.
        loadSpecies();

        DatabaseHelper database = DatabaseHelper.getInstance(app);
        // The six species from the first load plus Acer negundo.
        assertEquals(7, database.getSpeciesCount());
        VTreeSpecies redMaple = database.getSpecies(1);
        assertEquals("Acer rubrum", redMaple.getLatinName());
        assertEquals("swamp maple", redMaple.getCommonName());
        assertEquals(9, database.getSpecies("Acer_negundo").getSpeciesID());
        // The provider reports a directory MIME type for the whole species table.
        assertEquals("vnd.android.cursor.dir/vnd.org.galrefen.agps21.species",
                app.getContentResolver().getType(TreesProvider.SPECIES_CONTENT_URI));
    }

    @Test
    public void aRefusedOrUnreachableServerLeavesTheTableAsItWas() throws Exception {
        loadSpecies();
        String json = new String(Files.readAllBytes(STUB_DATA.resolve("species.json")), StandardCharsets.UTF_8);
        // The stub compares the Authorization header with these credentials. A password that
        // differs from the one the app sends gets a 401, and the renamed species must not be
        // stored.
        restartStub(stubData(json.replace("\"red maple\"", "\"swamp maple\""), "vtreeapp:another-password"));

        loadSpecies();
        assertEquals("red maple", DatabaseHelper.getInstance(app).getSpecies(1).getCommonName());

        // With null, as the test's name says, the server is unreachable. The table must still hold
        // all six rows with their old names.
        restartStub(null);
        loadSpecies();
        assertEquals(6, DatabaseHelper.getInstance(app).getSpeciesCount());
        assertEquals("red maple", DatabaseHelper.getInstance(app).getSpecies(1).getCommonName());
    }

    private static Path stubData(String speciesJson, String credentials) throws Exception {
        Path data = Files.createTempDirectory("stub-data");
        Files.write(data.resolve("species.json"), speciesJson.getBytes(StandardCharsets.UTF_8));
        Files.write(data.resolve("credentials.txt"), credentials.getBytes(StandardCharsets.UTF_8));
        return data;
    }
}
