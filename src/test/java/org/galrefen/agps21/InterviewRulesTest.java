/*
 * Checks Interview's branching rules directly, on a four-question set parsed with Gson and without
 * any activity. Each option's nextQuestion names the question it adds, and 0 ends the interview.
 * choose returns what toggleSelectionAndAddQuestionIfNecessary reports, which is false once the
 * end is reached. numbers lists the current questions by number so that branching and pruning can
 * be compared as plain lists.
 */
package org.galrefen.agps21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.galrefen.agps21.models.Interview;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterviewRulesTest {

    /**
     * Q1 leads to 2, to 3, or to the end. Q2 leads to 3 or 4, Q3 leads to 4, and Q4 ends the
     * interview.
     */
    private static final String QUESTIONS = "{\"questions\":["
            + "{\"question\":\"Q1\",\"questionNumber\":1,\"options\":[{\"code\":\"11\",\"nextQuestion\":2},{\"code\":\"12\",\"nextQuestion\":3},{\"code\":\"13\",\"nextQuestion\":0}]},"
            + "{\"question\":\"Q2\",\"questionNumber\":2,\"options\":[{\"code\":\"21\",\"nextQuestion\":3},{\"code\":\"22\",\"nextQuestion\":4}]},"
            + "{\"question\":\"Q3\",\"questionNumber\":3,\"options\":[{\"code\":\"31\",\"nextQuestion\":4}]},"
            + "{\"question\":\"Q4\",\"questionNumber\":4,\"options\":[{\"code\":\"41\",\"nextQuestion\":0}]}]}";

    @Test
    public void answersBranchPruneAndEndTheInterview() {
        Interview interview = new Gson().fromJson(QUESTIONS, Interview.class);
        assertEquals(List.of(1), numbers(interview));

        assertTrue(choose(interview, 1, 0));
        assertTrue(choose(interview, 2, 0));
        // Answer 21 adds Q3 after Q2, giving 1, 2, 3.
        assertEquals(List.of(1, 2, 3), numbers(interview));
        assertEquals(List.of("11", "21"), interview.getCurrentAttributes());

        // a question already reached is not added twice
        assertTrue(choose(interview, 2, 0));
        assertEquals(List.of(1, 2, 3), numbers(interview));

        assertTrue(choose(interview, 3, 0));
        assertEquals(List.of("11", "21", "31"), interview.getCurrentAttributes());

        // another answer to question 1 drops the later questions and their answers
        assertTrue(choose(interview, 1, 1));
        // Option 12 jumps straight to Q3, so Q2 is dropped from the questions and its selected
        // option 21 is cleared.
        assertEquals(List.of(1, 3), numbers(interview));
        assertEquals(List.of("12"), interview.getCurrentAttributes());
        assertFalse(interview.getQuestion(2).getOptions().get(0).isSelected());

        // nextQuestion 0 ends it
        assertFalse(choose(interview, 1, 2));
        assertEquals(List.of("13"), interview.getCurrentAttributes());
    }

    /**
     * Picks an option by its zero-based index within the question with the given number.
     */
    private static boolean choose(Interview interview, int question, int option) {
        Interview.InterviewQuestion q = interview.getQuestion(question);
        return interview.toggleSelectionAndAddQuestionIfNecessary(q, q.getOptions().get(option));
    }

    /**
     * Collects question numbers in the order the questions currently appear.
     */
    private static List<Integer> numbers(Interview interview) {
        List<Integer> numbers = new ArrayList<>();
        for (Interview.InterviewQuestion q : interview.getCurrentQuestions()) {
            numbers.add(q.getQuestionNumber());
        }
        return numbers;
    }
}
