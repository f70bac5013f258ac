package cz.nordevio.adamviewer.model;

import java.util.HashMap;

/**
 * The answers of a form: one param "i" + item id per answered item, "photoi" + item id for a
 * picture (its local file path, sent as a file).
 */
public class FormRequest {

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

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}
