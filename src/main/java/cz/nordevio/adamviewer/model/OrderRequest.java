/*
 * Carries an order for an order tab: the tab's id and key, plus the customer's name, phone, email
 * and note, which getParams puts into a map to be posted.
 */
package cz.nordevio.adamviewer.model;

import java.util.HashMap;

/**
 * An order of an order tab. Its params are built from the fields.
 */
public class OrderRequest {

    private int id;
    private String key;
    private String name;
    private String phone;
    private String email;
    private String note;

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

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * @return name, phone, email and note
     */
    public HashMap<String, String> getParams() {
        // A new map is built on each call, so setter calls made later appear only in maps built
        // after them; a field never set goes in with a null value.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("phone", phone);
        params.put("email", email);
        params.put("note", note);
        return params;
    }
}
