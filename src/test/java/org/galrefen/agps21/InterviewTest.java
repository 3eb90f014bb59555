/*
 * Runs the interview flow through its activities. DisplayTrees opens InterviewOptions, which
 * starts NarrowInterview with FLAG_ACTIVITY_FORWARD_RESULT so the interview's result goes back to
 * DisplayTrees. The second test skips the interview screens: it writes attributes and
 * interviewType to default shared preferences, calls onActivityResult, and checks which dialog
 * DisplayTrees then offers. ALL_SPECIES is shared with other tests. choose and questions address
 * the ExpandableListView by group and child index.
 */
package org.galrefen.agps21;

import static org.galrefen.agps21.ObtainLocationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InterviewTest extends AppTestCase {

    /**
     * Six species, each with the attribute codes that interview answers are counted against.
     */
    static final String ALL_SPECIES = "?Acer_rubrum, red maple, 11|21|31|41|52?Acer_saccharum, sugar maple, 11|21|31|42|52?"
            + "Betula_lenta, sweet birch, 11|22|32|41?Pinus_strobus, eastern white pine, 12|61?"
            + "Quercus_alba, white oak, 11|22|31|42|51?Quercus_rubra, northern red oak, 11|22|31|42|52?";

    @Test
    public void basicInterviewBranchesCountsAndNarrowsTheTreeList() {
        AppPreferences.getInstance(app).putLocationSpecies(ALL_SPECIES);
        DisplayTrees trees = Robolectric.buildActivity(DisplayTrees.class).setup().get();

        trees.findViewById(R.id.filterSpeciesButton).performClick();
        Intent optionsIntent = nextStarted(trees);
        InterviewOptions options = Robolectric.buildActivity(InterviewOptions.class, optionsIntent).setup().get();
        options.findViewById(R.id.basicInterviewButton).performClick();
        Intent interviewIntent = nextStarted(options);
        // The forward-result flag lets NarrowInterview's result reach DisplayTrees, which started
        // InterviewOptions rather than the interview.
        assertTrue((interviewIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        NarrowInterview interview = Robolectric.buildActivity(NarrowInterview.class, interviewIntent).setup().get();

        assertEquals(List.of("What kind of leaves does it have?"), questions(interview));
        assertEquals("6 matching species", text(interview, R.id.topTextView));
        choose(interview, 0, 0); // broad leaves
        choose(interview, 1, 1); // alternate
        // Two answers add a third question and narrow the list to 3 of the 6 species.
        assertEquals(3, questions(interview).size());
        assertEquals("3 matching species", text(interview, R.id.topTextView));
        choose(interview, 0, 2); // not sure: the later questions and answers go
        // Only two questions remain, and all six species match again, so that answer does not
        // narrow the list.
        assertEquals(2, questions(interview).size());
        assertEquals("6 matching species", text(interview, R.id.topTextView));
        choose(interview, 1, 1); // alternate
        choose(interview, 2, 0); // lobed, the last question: back to the list
        assertTrue(interview.isFinishing());

        // The interview's result intent is delivered to DisplayTrees against the options intent it
        // started, as a forwarded result would be. The list then narrows to the two oaks.
        shadowOf(trees).receiveResult(optionsIntent, Activity.RESULT_OK, shadowOf(interview).getResultIntent());
        assertEquals(List.of("Quercus alba", "Quercus rubra"), EnterLocationTest.listed(trees));
        assertEquals("2 species", text(trees, R.id.speciesAvailable));
    }

    @Test
    public void noMatchOffersTheInterviewAgainAndABroadBasicResultTheAdvancedOne() {
        AppPreferences.getInstance(app).putLocationSpecies(ALL_SPECIES);
        DisplayTrees trees = Robolectric.buildActivity(DisplayTrees.class).setup().get();

        // No species carries both 12 and 22: 12 appears only on Pinus strobus, which lacks 22. So
        // the list ends up empty.
        interviewed(trees, "basic", "12,22,");
        assertEquals(0, EnterLocationTest.listed(trees).size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No matching species...", shadowOf(dialog).getTitle().toString());
        // Accepting the dialog starts the same interview type again.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("basic", nextStarted(trees).getStringExtra("interviewType"));

        // A result of 00 alone counts as broad, so DisplayTrees offers the advanced interview
        // instead.
        interviewed(trees, "basic", "00,");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Advanced interview?", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent advanced = nextStarted(trees);
        assertEquals(NarrowInterview.class.getName(), advanced.getComponent().getClassName());
        assertEquals("advanced", advanced.getStringExtra("interviewType"));
        // Without an interviewType extra, NarrowInterview still starts on the first leaf question.
        NarrowInterview untyped = Robolectric.buildActivity(NarrowInterview.class).setup().get();
        assertEquals(List.of("What kind of leaves does it have?"), questions(untyped));
        NarrowInterview interview = Robolectric.buildActivity(NarrowInterview.class, advanced).setup().get();
        choose(interview, 0, 1); // needles go on to question 6
        assertEquals("How are the needles grouped?", questions(interview).get(1));
    }

    private static void interviewed(DisplayTrees trees, String type, String attributes) {
        // Fakes a finished interview. commit writes the values synchronously, before
        // onActivityResult reads them, so the intent can stay empty.
        PreferenceManager.getDefaultSharedPreferences(trees).edit()
                .putString("attributes", attributes).putString("interviewType", type).commit();
        trees.onActivityResult(0, Activity.RESULT_OK, new Intent());
    }

    /**
     * Idles the main looper so that work posted by the click, such as starting the next activity,
     * runs before the caller checks it.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Converts a group and child index to a flat list position, which depends on which groups are
     * expanded, and clicks that row.
     */
    static void choose(NarrowInterview interview, int question, int option) {
        ExpandableListView list = interview.findViewById(R.id.interviewListView);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(question, option));
        list.performItemClick(null, position, option);
    }

    /**
     * Reads each group's text, the question, in display order.
     */
    static List<String> questions(NarrowInterview interview) {
        ExpandableListView list = interview.findViewById(R.id.interviewListView);
        List<String> questions = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            questions.add((String) list.getExpandableListAdapter().getGroup(i));
        }
        return questions;
    }
}
