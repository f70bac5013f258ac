/*
 * Collects the answers to the feedback questionnaire for posting: id and key name the
 * questionnaire, and the answer map starts empty with each instance.
 */
package cz.nordevio.adamviewer.model;

import java.util.HashMap;

/**
 * The answers of the feedback questionnaire: one param "q" + question id per answer.
 */
public class FeedbackRequest {

    private int id;
    private String key;
    private HashMap<String, String> params = new HashMap<String, String>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    /**
     * The given map itself is stored and used, not a copy.
     */
    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}
