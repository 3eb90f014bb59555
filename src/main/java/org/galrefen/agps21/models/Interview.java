/*
 * Tracks a branching question-and-answer walk: questions holds the full set, currentQuestions the
 * questions shown so far, and currentSelections the chosen option code keyed by question number.
 * toggleSelectionAndAddQuestionIfNecessary unselects a different option already chosen on that
 * question, prunes shown questions numbered higher, records the new code and appends the option's
 * follow-up question. getCurrentAttributes then lists the recorded codes in ascending question
 * order. setQuestions must be called before any method that reads questions.
 */
package org.galrefen.agps21.models;

import android.util.SparseArray;

import java.util.ArrayList;

public class Interview {

    public ArrayList<InterviewQuestion> currentQuestions = new ArrayList<>();
    public SparseArray<String> currentSelections = new SparseArray<>();

    /**
     * Seeds the shown list with the first entry of questions when it is empty; throws if questions
     * is null or empty.
     */
    public ArrayList<InterviewQuestion> getCurrentQuestions() {
        if (currentQuestions.size() == 0){
            currentQuestions.add(getQuestions().get(0));
        }
        return currentQuestions;
    }

    public void setCurrentQuestions(ArrayList<InterviewQuestion> currentQuestions) {
        this.currentQuestions = currentQuestions;
    }

    public SparseArray<String> getCurrentSelections() {
        return currentSelections;
    }

    public void setCurrentSelections(SparseArray<String> currentSelections){
        this.currentSelections = currentSelections;
    }
    public ArrayList<InterviewQuestion> questions;

    public ArrayList<InterviewQuestion> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<InterviewQuestion> questions){
        this.questions = questions;
    }

    /**
     * Linear search by questionNumber; returns the first match, or null when no question has that
     * number.
     */
    public InterviewQuestion getQuestion(int questionNumber){
        for (InterviewQuestion question : questions){
            if (question.questionNumber == questionNumber){
                return question;
            }
        }
        return null;
    }

    /**
     * Returns false when the chosen option has no follow-up (nextQuestion 0), true otherwise.
     * Example: on question 2, switching from option A to B unselects A, removes shown questions
     * numbered 3 and up along with their codes, stores B's code under key 2, then appends B's next
     * question unless it is already shown.
     */
    public boolean toggleSelectionAndAddQuestionIfNecessary(InterviewQuestion question, QuestionOption option){
        for (InterviewQuestion q : questions){
            if (q.getQuestionNumber() == question.getQuestionNumber()){
                for (QuestionOption o : q.getOptions()){
                    // Only a different selected option triggers pruning, so choosing the same
                    // option again keeps later questions; break stops after the first such option.
                    if (o.isSelected() && o != option){
                        o.setSelected(false);
                        removeUnnecessaryQuestionsFromListAndHashmap(question.getQuestionNumber());
                        break;
                    }
                }
            }
        }

        option.setSelected(true);
        currentSelections.put(question.getQuestionNumber(), option.getCode());
        int nextQuestionNumber = option.getNextQuestion();
        if (nextQuestionNumber == 0){
            return false;
        }
        else{
            boolean exists = false;
            // Prevents a duplicate entry when the follow-up question is already in the shown list.
            for (InterviewQuestion q : currentQuestions) {
                if (q.getQuestionNumber() == nextQuestionNumber){
                    exists = true;
                }
            }
            if (!exists){
                currentQuestions.add(getQuestion(nextQuestionNumber));
            }
        }
        return true;
    }

    /**
     * SparseArray keeps its keys sorted, so codes come out in ascending question-number order, not
     * in the order they were chosen.
     */
    public ArrayList<String> getCurrentAttributes(){
        ArrayList<String> attributes = new ArrayList<>();
        for (int i = 0; i < getCurrentSelections().size(); i++) {
            int key = getCurrentSelections().keyAt(i);
            String value = getCurrentSelections().get(key);
            attributes.add(value);
        }
        return attributes;
    }

    /**
     * Removes every shown question numbered above questionNumber, clears the selected flag on its
     * options in the full set, and drops its recorded code. Pruning goes by question number, not
     * by position in the shown list.
     */
    private void removeUnnecessaryQuestionsFromListAndHashmap(int questionNumber){
        for (int i = 0; i < currentQuestions.size(); i++) {
            InterviewQuestion q = currentQuestions.get(i);
            int thisQuestionsNumber = q.getQuestionNumber();
            if (thisQuestionsNumber > questionNumber){
                currentQuestions.remove(i);
                for (InterviewQuestion question: getQuestions()){
                    if (question.getQuestionNumber() == thisQuestionsNumber){
                        for (QuestionOption option : question.getOptions()){
                            if (option.isSelected()){
                                option.setSelected(false);
                            }
                        }
                    }
                }
                // The default keeps code non-null when the question has no recorded selection.
                String code = currentSelections.get(thisQuestionsNumber, "");
                if (!code.equals("")){
                    currentSelections.remove(thisQuestionsNumber);
                }
                // Steps back because remove shifts the next element into slot i, which would
                // otherwise be skipped.
                i--;
            }
        }
    }

    public class InterviewQuestion {
        public String question;
        /**
         * Key used by currentSelections, by getQuestion and by each option's nextQuestion link.
         */
        public int questionNumber;
        public ArrayList<QuestionOption> options;

        public int getQuestionNumber() {
            return questionNumber;
        }

        public void setQuestionNumber(int questionNumber) {
            this.questionNumber = questionNumber;
        }

        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public ArrayList<QuestionOption> getOptions() {
            return options;
        }

        public void setOptions(ArrayList<QuestionOption> options) {
            this.options = options;
        }
    }

    public class QuestionOption {
        public String text;
        /**
         * Value stored in currentSelections and returned by getCurrentAttributes.
         */
        public String code;
        public String image;
        /**
         * questionNumber of the question to show after this option, or 0 when the walk ends here.
         */
        public int nextQuestion;
        public boolean selected;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public int getNextQuestion() {
            return nextQuestion;
        }

        public void setNextQuestion(int nextQuestion) {
            this.nextQuestion = nextQuestion;
        }
    }
}
