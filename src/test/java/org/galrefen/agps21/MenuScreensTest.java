/*
 * Checks that two items of the home screen's menu each open a screen showing the app's own texts.
 * Robolectric only records a started activity, so each intent is taken from the home screen and
 * the target activity is built from it by hand. The licenses screen's two text views must begin
 * with a licence heading string followed by the Apache 2.0 text, and the screen must carry a fixed
 * title.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuScreensTest extends AppTestCase {

    @Test
    public void aboutAndOpenSourceLicensesOpenFromTheMenuWithTheirTexts() {
        useStorage().setHasThumbs(true);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();

        chooseMenuItem(home, R.id.menu_about_this_app);
        Intent aboutIntent = nextStarted(home);
        About about = Robolectric.buildActivity(About.class, aboutIntent).setup().get();
        // The whole window's text is searched rather than one view, so the check holds wherever
        // the layout puts the about text.
        assertTrue(textOf(about.getWindow().getDecorView()).contains(app.getString(R.string.about_text)));

        chooseMenuItem(home, R.id.menu_open_source_licenses);
        Intent licensesIntent = nextStarted(home);
        OpenSourceLicenseActivity licenses = Robolectric.buildActivity(OpenSourceLicenseActivity.class, licensesIntent).setup().get();
        String first = ((TextView) licenses.findViewById(R.id.textView1)).getText().toString();
        String second = ((TextView) licenses.findViewById(R.id.textView2)).getText().toString();
        // The heading string and the licence body are compared together, so any change to the
        // spacing or line breaks that join them breaks this check.
        assertTrue(first.startsWith(app.getString(R.string.android_open_source_license_string) + " \n Apache License\n Version 2.0, January 2004\n"));
        assertTrue(second.startsWith(app.getString(R.string.google_gson_license_string) + " \nApache License\n"));
        assertTrue(first.contains("\n 1. Definitions.\n"));
        // trim() drops trailing whitespace, so only the final words of the licence body are
        // compared.
        assertTrue(first.trim().endsWith("END OF TERMS AND CONDITIONS"));
        assertEquals("Open Source Licenses", licenses.getTitle().toString());
    }
}
