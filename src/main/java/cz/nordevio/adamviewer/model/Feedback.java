/*
 * Models the feedback questionnaire from the export: the id and key that identify it, a display
 * name, and its questions in order, each answered either with stars or with free text.
 */
package cz.nordevio.adamviewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's feedback questionnaire.
 */
public class Feedback {

    private int id;
    private String key;
    private String name;
    private List<Question> questionList;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key == null ? "" : key;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public List<Question> getQuestionList() {
        // The list is created on first access when the export has none, so the caller gets an
        // empty list that stays on the instance instead of null.
        if (questionList == null) {
            questionList = new ArrayList<Question>();
        }
        return questionList;
    }

    /**
     * A question, answered with 1 to 5 stars (rating) or with free text. Posted as "q" + id.
     */
    public static class Question {

        private int id;
        private String text;
        private boolean rating;

        public int getId() {
            return id;
        }

        public String getText() {
            return text == null ? "" : text;
        }

        public boolean isRating() {
            return rating;
        }
    }
}
