/*
 * Loads a question set from a JSON asset chosen by the "interviewType" extra, shows the model's
 * current questions as an expandable list, and counts the stored location species that still match
 * the chosen answers. A click on an option toggles it in the Interview model and recounts matches.
 * Depending on the boolean the model returns, it then rebuilds the list or saves and ends the
 * screen. Leaving returns the selected attributes as a result extra and also stores them,
 * comma-joined, with the interview type in default shared preferences. The header list and option
 * map are rebuilt from interview.getCurrentQuestions(), and clicks index back into that same list,
 * so both must keep the same order.
 */
package org.galrefen.agps21;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.galrefen.agps21.models.Interview;

public class NarrowInterview extends Activity {

	/**
	 * Options per question, keyed by the question text; two questions with the same text would
	 * share one entry, and the later one wins.
	 */
	HashMap<String, List<Interview.QuestionOption>> listDataChild;
	/**
	 * Question texts in display order; group i of the list is question i of
	 * interview.getCurrentQuestions().
	 */
	List<String> listDataHeader;
	InterviewExpandableListAdapter listAdapter;
	ExpandableListView expListView;
	Interview interview;
	String interviewType;
	String locationSpecies;
	/**
	 * Every species parsed from the stored location list, filled once in onCreate and rescanned by
	 * interviewSpecies on each click.
	 */
	ArrayList<SearchResults> listviewResults = new ArrayList<>();
	AppPreferences appPrefs;
	private TextView topTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_narrow_interview);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		topTextView = findViewById(R.id.topTextView);

		Intent intent = getIntent();
		interviewType = intent.getStringExtra("interviewType");
		String fileToRead;
		// A missing extra becomes "null", which takes the default below.
		switch (String.valueOf(interviewType)) {
			case "basic":
				fileToRead = "interview_basic.json";
				break;
			case "advanced":
				fileToRead = "interview_advanced.json";
				break;
			default:
				fileToRead = "interview_basic.json";
		}

		String json = readFileFromAssets(fileToRead);
		try {
			Type type = new TypeToken<Interview>() {}.getType();
			interview = new GsonBuilder().create().fromJson(json, type);
		} catch (Exception e) {
			// A parse failure leaves interview null, so no list or click handler is set up, but
			// the species list below is still loaded.
			interview = null;
		}

		if (interview != null) {
			expListView = findViewById(R.id.interviewListView);
			// Must run before the adapter is built, since it creates the header list and option
			// map the adapter is given.
			prepareListData(interview.getCurrentQuestions());
			listAdapter = new InterviewExpandableListAdapter(this, listDataHeader, listDataChild);
			expListView.setAdapter(listAdapter);

			expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				                            int childPosition, long id) {

					// Group and child positions index straight into the model, which holds because
					// prepareListData built the adapter data from this same list in this order.
					Interview.InterviewQuestion question = interview.getCurrentQuestions().get(groupPosition);
					Interview.QuestionOption opt = question.getOptions().get(childPosition);
					boolean expand = interview.toggleSelectionAndAddQuestionIfNecessary(question, opt);

					int speciesCount = interviewSpecies();
					setTopTextView(speciesCount);

					if (!expand) {
						onBackPressed();
					} else {
						// prepareListData makes new list and map objects, so they are handed to
						// the adapter through setContent before the redraw; otherwise the adapter
						// would keep showing the old ones.
						prepareListData(interview.getCurrentQuestions());
						listAdapter.setContent(listDataHeader, listDataChild);
						listAdapter.notifyDataSetChanged();
						expandQuestions();
					}

					return false;
				}
			});
			expandQuestions();
		}

		appPrefs = new AppPreferences(getApplicationContext());
		locationSpecies = appPrefs.getLocationSpecies();
		// Stored species are separated by "?", and each entry is "Latin_name, common name,
		// attr|attr|...". Entries without exactly three comma fields are skipped, so a name holding
		// a comma drops that species.
		String knownSpecies[] = locationSpecies.split("\\?");
		// Example: "A_b, c, 01| 05" gives Latin name "A_b", common name " c" with its leading
		// space, since only attributes are trimmed, and attributes ["01", "05"].
		ArrayList<String> knownSpeciesList = new ArrayList<>(Arrays.asList(knownSpecies));
		for (String specie : knownSpeciesList) {
			String[] speciesAttributes = specie.split(",");

			if (speciesAttributes.length == 3) {
				String latinName = speciesAttributes[0];
				String commonName = speciesAttributes[1];
				String specieAttributesEncoded = speciesAttributes[2];

				String[] attributesArray = specieAttributesEncoded.split("\\|");

				ArrayList<String> attributes = new ArrayList<>();
				for (int i = 0; i < attributesArray.length; i++) {
					attributes.add(attributesArray[i].trim());
				}

				SearchResults result = new SearchResults(latinName, commonName, false, attributes);
				listviewResults.add(result);
			}
		}
		setTopTextView(listviewResults.size());
	}

	private void setTopTextView(int speciesCount) {
		topTextView.setText(String.format("%s matching species", speciesCount));
	}

	/**
	 * Counts species whose attribute list holds every currently selected attribute, skipping "00"
	 * entries; with no selection, or only "00", every species counts. For example, selection
	 * ["01", "00"] matches a species with ["01", "07"] but not one with ["05"]. It reads
	 * interview, which its caller here, the click listener, has only when parsing succeeded.
	 */
	public int interviewSpecies() {
		int count = 0;
		for (SearchResults listviewResult : listviewResults) {
			ArrayList<String> attributes = listviewResult.getAttributes();

			ArrayList<String> currentAttributes = interview.getCurrentAttributes();
			boolean contains = true;

			if (!currentAttributes.isEmpty()) {
				for (int k = 0; k < currentAttributes.size(); k++) {
					String attribute = currentAttributes.get(k);
					if (!attribute.equals("00")) {
						if (!attributes.contains(attribute)) {
							contains = false;
						}
					}
				}
			}
			if (contains)
				count++;
		}
		return count;
	}

	private void expandQuestions() {
		for (int i = 0; i < listAdapter.getGroupCount(); i++) {
			expListView.expandGroup(i);
		}

		// Scroll to the header of the last question

		List<Interview.InterviewQuestion> questions = interview.getCurrentQuestions();
		// Flat positions count each group header and, with every group expanded above, each option
		// row; the last header follows n-1 headers and the options of the first n-1 questions.
		// Example: options 2, 4, 3 give 2 + 2 + 4 = 8.
		int scrollPosition = questions.size() - 1;

		for (int i = 0; i < questions.size()-1; i++) {
			scrollPosition += questions.get(i).getOptions().size();
		}

		Log.i("SCROLLTAG", "Smooth scrolling to position " + scrollPosition);
		expListView.smoothScrollToPositionFromTop(scrollPosition, 0);
	}

	/**
	 * Joins the asset's lines without their breaks, which JSON tolerates as they are only
	 * whitespace between tokens; on a read error it prints the trace and returns what was read so
	 * far.
	 */
	private String readFileFromAssets(String fileName) {
		InputStream stream = null;
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		String line;

		try {
			stream = getAssets().open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			reader = new BufferedReader(
					new InputStreamReader(stream, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	// Preparing the data for expandable list view //
	private void prepareListData(List<Interview.InterviewQuestion> questions) {
		listDataHeader = new ArrayList<>();
		listDataChild = new HashMap<>();

		for (Interview.InterviewQuestion q : questions) {
			String quest = q.getQuestion();
			listDataHeader.add(quest);

			List<Interview.QuestionOption> opt = new ArrayList<>();
			for (int i = 0; i < q.getOptions().size(); i++) {
				opt.add(q.getOptions().get(i));
			}

			listDataChild.put(quest, opt); // Header, Child data
		}
	}


	// On back pressed and save value of interview attributes to the pref file
	@Override
	public void onBackPressed() {
		ArrayList<String> currentAttributes = interview.getCurrentAttributes();

		// write selected interview values to Shared Preferences
		editPreferences();

		Intent intent = new Intent();
		// The ArrayList goes in as a Serializable extra under "Interview" for the calling
		// activity.
		intent.putExtra("Interview", currentAttributes);
		setResult(RESULT_OK, intent);
		finish();
		super.onBackPressed();
	}

	public void editPreferences() {
		ArrayList<String> array = interview.getCurrentAttributes();
		String attributesString = "";

		// Example: ["01", "05"] becomes "01,05," with a trailing comma; an empty selection stores
		// "".
		for (int i = 0; i < array.size(); i++) {
			attributesString += array.get(i) + ",";
		}

		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("attributes", attributesString);
		editor.putString("interviewType", interviewType);
		// commit writes synchronously, so the values are stored before onBackPressed finishes the
		// screen.
		editor.commit();
	}
}
