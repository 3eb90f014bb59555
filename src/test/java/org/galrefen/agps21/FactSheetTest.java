/*
 * Covers the path from tapping a species in DisplayTrees to its photos or fact sheet, and then
 * FactSheet itself. The first test checks three outcomes of a tap: installed photos open
 * PhotoViewer at once, missing photos go through a download dialog, and with no active network
 * FactSheet opens instead. The second test renders a fact sheet into a WebView, pages through the
 * Genus list with next and previous, and follows an image link to PhotoViewer. The static page
 * helper returns the HTML most recently loaded into the WebView.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FactSheetTest extends AppTestCase {

    @Test
    public void tappingATreeOpensItsPhotosDownloadingThemFirstOrItsFactSheetOffline() throws Exception {
        loadSpecies();
        useStorage().putLocationSpecies(InterviewTest.ALL_SPECIES);
        installPhotos("Acer rubrum");
        DisplayTrees trees = Robolectric.buildActivity(DisplayTrees.class).setup().get();
        ListView list = trees.findViewById(R.id.ListView01);

        list.performItemClick(null, 0, 0);
        Intent photos = nextStarted(trees);
        assertEquals(PhotoViewer.class.getName(), photos.getComponent().getClassName());
        assertEquals("Acer_rubrum", photos.getStringExtra("factSheet"));
        assertEquals(0, photos.getIntExtra("index", -1));
        // The whole stored list of six species travels with the intent as the Genus extra.
        assertEquals(6, photos.getStringArrayListExtra("Genus").size());

        list.performItemClick(null, 1, 1);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After a full second past accepting the download, still nothing has started, so the tap
        // that began the download opens nothing itself.
        long later = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > later);
        assertNull(nextStarted(trees));
        // A second tap, made once the download has stored the species' images (map included),
        // opens them.
        list.performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(trees).peekNextStartedActivity() != null);
        assertEquals("Acer_saccharum", nextStarted(trees).getStringExtra("factSheet"));
        assertTrue(new File(storage, "vTree/VT_Assets/Fact_Sheets/images/Acer saccharum/map.jpg").isFile());

        // With no active network info, tapping a species whose photos are not installed opens
        // FactSheet, keyed by the underscored name.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.performItemClick(null, 2, 2);
        Intent factSheet = nextStarted(trees);
        assertEquals(FactSheet.class.getName(), factSheet.getComponent().getClassName());
        assertEquals("Betula_lenta", factSheet.getStringExtra("Selected"));
    }

    @Test
    public void factSheetShowsTheSpeciesAndItsPhotosOnDiskAndPagesThroughTheList() throws Exception {
        loadSpecies();
        useStorage();
        installPhotos("Pinus strobus", "map.jpg");
        ArrayList<String> list = new ArrayList<>(List.of("Betula_lenta", "Pinus_strobus", "Quercus_alba"));
        Intent intent = new Intent(app, FactSheet.class).putExtra("Selected", "Pinus_strobus").putExtra("Genus", list);
        FactSheet sheet = Robolectric.buildActivity(FactSheet.class, intent).setup().get();

        String page = page(sheet);
        assertTrue(page.contains("<h2><i>Pinus strobus</i> L.</h2>"));
        assertTrue(page.contains("<h3>eastern white pine</h3>"));
        assertTrue(page.contains("Family: Pinaceae"));
        // The ampersand comes out as &amp;, so field text is HTML-escaped before it goes into the
        // page.
        assertTrue(page.contains("<strong>Bark:</strong> Dark gray &amp; deeply furrowed on old trees.<br>"));
        assertFalse(page.contains("<strong>Flower:</strong>") || page.contains("<strong>Form:</strong>"));
        assertTrue(page.contains("alt='leaf'") && page.contains("alt='form'"));
        assertFalse(page.contains("alt='flower'") || page.contains("alt='map'"));

        // Next moves to Quercus alba, the entry after Pinus_strobus in Genus. Its page loads
        // asynchronously and includes a map image, and its images are written to disk.
        sheet.findViewById(R.id.next).performClick();
        waitFor(() -> page(sheet).contains("<h3>white oak</h3>"));
        assertTrue(page(sheet).contains("alt='map'"));
        assertTrue(new File(storage, "vTree/VT_Assets/Fact_Sheets/images/Quercus alba/leaf1.jpg").isFile());

        // A file URL for fruit1.jpg is intercepted instead of loaded, and opens PhotoViewer for
        // Quercus_alba at index 2.
        String fruit = "file://" + storage + "/vTree/VT_Assets/Fact_Sheets/images/Quercus alba/fruit1.jpg";
        WebView webView = sheet.findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, fruit));
        Intent photo = nextStarted(sheet);
        assertEquals(PhotoViewer.class.getName(), photo.getComponent().getClassName());
        assertEquals("Quercus_alba", photo.getStringExtra("factSheet"));
        assertEquals(2, photo.getIntExtra("index", -1));

        // Previous returns to Pinus strobus, whose page now has the map image that its first
        // rendering lacked.
        sheet.findViewById(R.id.previous).performClick();
        waitFor(() -> page(sheet).contains("<h3>eastern white pine</h3>"));
        assertTrue(page(sheet).contains("alt='map'"));
    }

    /**
     * Reads the data argument of the last loadDataWithBaseURL call recorded by Robolectric's
     * WebView shadow.
     */
    static String page(FactSheet sheet) {
        return shadowOf((WebView) sheet.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }
}
