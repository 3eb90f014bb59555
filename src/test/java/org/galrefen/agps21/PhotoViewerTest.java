/*
 * Tests the photo pager, which has one page for each part photo found on disk for a species. Each
 * page carries a caption and a page-indicator image, and a button leads back to the fact sheet.
 * The test visits every page, waits briefly for the pager to build it, then finds the page's
 * fragment by its section number. Next, a second viewer for another species with fewer photos is
 * started and stopped while the first is paused. The first viewer must keep its own page count
 * when it resumes.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PhotoViewerTest extends AppTestCase {

    @Test
    public void onePagePerPhotoOnDiskWithItsNameAndIndicatorAndAWayBackToTheFactSheet() throws Exception {
        useStorage();
        installPhotos("Pinus strobus");
        ArrayList<String> list = new ArrayList<>(List.of("Pinus_strobus", "Quercus_alba"));
        Intent intent = new Intent(app, PhotoViewer.class).putExtra("factSheet", "Pinus_strobus")
                .putExtra("Genus", list).putExtra("index", 0);
        ActivityController<PhotoViewer> first = Robolectric.buildActivity(PhotoViewer.class, intent).setup();
        PhotoViewer viewer = first.get();
        ViewPager pager = viewer.findViewById(R.id.pager);

        String[] parts = {"leaf", "fruit", "twig", "bark", "form", "map"};
        // The indicators are checked page by page in this order, starting at one_of_seven and
        // leaving out two_of_seven.
        int[] indicators = {R.drawable.one_of_seven, R.drawable.three_of_seven, R.drawable.four_of_seven,
                R.drawable.five_of_seven, R.drawable.six_of_seven, R.drawable.seven_of_seven};
        assertEquals(parts.length, pager.getAdapter().getCount());
        for (int page = 0; page < parts.length; page++) {
            pager.setCurrentItem(page);
            // Gives the pager time to settle on the page and create its fragment before the views
            // are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ImageView indicator = viewer.findViewById(R.id.viewPagerIndicator);
            assertEquals(parts[page], indicators[page], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            // Fragment sections are numbered from 1, while pager positions start at 0.
            android.view.View shown = pageView(viewer, page + 1);
            assertEquals("Pinus strobus (" + parts[page] + ")",
                    ((TextView) shown.findViewById(R.id.speciesTextView)).getText().toString());
            assertNotNull(((ImageView) shown.findViewById(R.id.imageView)).getDrawable());
        }

        // Quercus alba gets only two photos, so a viewer for it would have two pages rather than
        // six.
        installPhotos("Quercus alba", "leaf1.jpg", "bark1.jpg");
        Intent other = new Intent(app, PhotoViewer.class).putExtra("factSheet", "Quercus_alba")
                .putExtra("Genus", list).putExtra("index", 0);
        first.pause().stop();
        Robolectric.buildActivity(PhotoViewer.class, other).setup();
        first.restart().start().resume();
        // The first viewer, resumed after the other one ran, must still report six pages for Pinus
        // strobus.
        assertEquals(parts.length, pager.getAdapter().getCount());

        viewer.findViewById(R.id.factSheetButton).performClick();
        Intent factSheet = nextStarted(viewer);
        assertEquals(FactSheet.class.getName(), factSheet.getComponent().getClassName());
        // The fact sheet receives the species name in its underscored form.
        assertEquals("Pinus_strobus", factSheet.getStringExtra("Selected"));
    }

    /**
     * The pager attaches only some fragments at a time, so the page is looked up among those the
     * fragment manager holds. Asking for a page that is not attached fails the test.
     */
    private static android.view.View pageView(PhotoViewer viewer, int section) {
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt(PhotoViewer.ImageFragment.ARG_SECTION_NUMBER) == section) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + section);
    }
}
