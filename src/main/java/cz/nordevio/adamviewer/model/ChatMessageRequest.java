package cz.nordevio.adamviewer.model;

import java.util.HashMap;

/**
 * A new chat message or reply. Params: nickname, content, title, section_id, optional
 * message_id (makes it a reply) and optional photo (a local file path, sent as a file).
 */
public class ChatMessageRequest {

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
