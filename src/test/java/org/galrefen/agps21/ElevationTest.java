/*
 * Checks that Elevation.seekElevation returns a whole number for a known point, and -100000 once
 * restartStub(null) has run.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ElevationTest extends AppTestCase {

    @Test
    public void elevationIsTheServicesMetresInWholeFeetOrUnavailable() throws Exception {
        assertEquals(2133, new Elevation().seekElevation(35.6, -82.55));

        restartStub(null);
        assertEquals(-100000, new Elevation().seekElevation(35.6, -82.55));
    }
}
