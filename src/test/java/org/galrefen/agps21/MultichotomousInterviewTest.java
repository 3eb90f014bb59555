/*
 * Drives the key screen, which shows HTML pages from the assets in a WebView and takes choices
 * through a JavaScript bridge, by calling that bridge with the strings a page link would send.
 * After each step the tests check which asset page was last loaded, the list of current
 * selections, and what the screen returns and saves when Next finishes it. choose() runs the main
 * looper after every call, so work the bridge posts to the UI thread has run before the next
 * assertion. page() and choose() both reach the WebView through Robolectric's shadow, since
 * nothing is rendered.
 */
package org.galrefen.agps21;

import static org.galrefen.agps21.ObtainLocationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MultichotomousInterviewTest extends AppTestCase {

    @Test
    public void keyChoicesToggleNavigateAndAreReturned() throws Exception {
        MultichotomousInterview key = Robolectric.buildActivity(MultichotomousInterview.class,
                new Intent(app, MultichotomousInterview.class)).setup().get();
        assertEquals("file:///android_asset/keya.html", page(key));

        // Each choice string has |-separated fields. The expected results below show that the
        // digits after the leading letter are what the screen returns (d32 gives 32, e51 gives
        // 51), and the middle text is what it lists.
        choose(key, "a11|Broad, flat leaves|keyb|");
        assertEquals("file:///android_asset/keyb.html", page(key));
        // A selection is listed by its label followed by " * ".
        assertEquals("To remove, Press image or text:\nBroad, flat leaves * ", text(key, R.id.att));
        key.findViewById(R.id.previous).performClick();
        assertEquals("file:///android_asset/keya.html", page(key));
        // Sending the same choice a second time removes it, so only the header line of the list is
        // left.
        choose(key, "a11|Broad, flat leaves|keyb|");
        assertEquals("To remove, Press image or text:\n", text(key, R.id.att));

        choose(key, "d31|Lobed|keyq|");
        // The test expects keyd here, not the keyq named in the choice's third field, so Next is
        // checked against the screen's own sequence of pages.
        key.findViewById(R.id.next).performClick();
        assertEquals("file:///android_asset/keyd.html", page(key));
        choose(key, "b21|Opposite leaves|keyc|");
        key.findViewById(R.id.next).performClick();
        assertEquals("file:///android_asset/keyf.html", page(key));
        key.findViewById(R.id.next).performClick();
        assertEquals("file:///android_asset/keyg.html", page(key));
        key.findViewById(R.id.previous).performClick();
        assertEquals("file:///android_asset/keyf.html", page(key));

        // Reset clears every selection, and the header switches back to the text shown before
        // anything is chosen.
        key.findViewById(R.id.reset).performClick();
        assertEquals("To select, press image or text", text(key, R.id.att));
        choose(key, "d32|Not lobed|keye|");
        choose(key, "e51|Rounded|keye|");
        key.findViewById(R.id.next).performClick();
        // Next on this page ends the interview instead of loading another page.
        assertTrue(key.isFinishing());

        assertEquals(List.of("32", "51"), shadowOf(key).getResultIntent().getStringArrayListExtra("Interview"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Saved codes are each followed by a comma, and saved labels by "?", so both strings end
        // with their separator.
        assertEquals("32,51,", preferences.getString("attributes", ""));
        assertEquals("Not lobed?Rounded?", preferences.getString("attributesSelected", ""));
    }

    @Test
    public void keyqClosesWhenScalesAreChosen() throws Exception {
        MultichotomousInterview key = Robolectric.buildActivity(MultichotomousInterview.class,
                new Intent(app, MultichotomousInterview.class)).setup().get();

        // Choosing scales on keyq and pressing Next finishes the screen at once, returning only
        // the two codes chosen.
        choose(key, "a12|Needles or scales|keyq|");
        choose(key, "q21|Scales, opposite|keyq|");
        key.findViewById(R.id.next).performClick();

        assertTrue(key.isFinishing());
        assertEquals(List.of("12", "21"), shadowOf(key).getResultIntent().getStringArrayListExtra("Interview"));
    }

    /**
     * Robolectric's WebView does not render pages, so the page shown is known only from the last
     * URL passed to it.
     */
    private static String page(MultichotomousInterview key) {
        return shadowOf((WebView) key.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** What a key page's link does: calls the bridge the page knows as "android". */
    private static void choose(MultichotomousInterview key, String choice) throws Exception {
        // The bridge is the object the screen registered under the name "android"; its class is
        // not visible to the test, so its method is found and called through reflection.
        Object bridge = shadowOf((WebView) key.findViewById(R.id.web_view)).getJavascriptInterface("android");
        Method callAndroid = bridge.getClass().getMethod("callAndroid", String.class);
        // setAccessible lets the call go through even when the bridge class itself is not public.
        callAndroid.setAccessible(true);
        callAndroid.invoke(bridge, choice);
        // Runs what the bridge posted to the main thread, such as loading the next page, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
