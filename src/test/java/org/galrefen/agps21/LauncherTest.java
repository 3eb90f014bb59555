/*
 * Finds the launcher activity through the package manager instead of naming a class, then builds
 * it, prints its title and visible text, and checks that it is OptionChooser showing all three
 * download options.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the host does: the launcher activity that the manifest names. Also the
 * README's start command, which prints what the first screen shows.
 */
public class LauncherTest extends AppTestCase {

    @Test
    public void launcherShowsTheThreeDownloadOptions() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // The resolved class name is loaded reflectively and narrowed to Activity so buildActivity
        // can take it.
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        String screen = textOf(activity.getWindow().getDecorView());
        System.out.println("=== " + activity.getTitle() + " (" + activityClass.getSimpleName() + ") ===\n" + screen);

        assertEquals(OptionChooser.class, activityClass);
        // Each option's title and its description are expected on consecutive lines of the
        // collected screen text.
        assertTrue(screen.contains("Option One\nAll woody species for all of North America (~650MB) - read more"));
        assertTrue(screen.contains("Option Two\nWoody species for your (or any) location (up to ~250MB) - read more"));
        assertTrue(screen.contains("Option Three\nWoody species as needed - read more"));
    }
}
