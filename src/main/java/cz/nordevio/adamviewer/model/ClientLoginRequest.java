package cz.nordevio.adamviewer.model;

import java.util.HashMap;

/**
 * A login to the client area (id and key of the area), with the push sender key of the app.
 */
public class ClientLoginRequest {

    private int id;
    private String key;
    private String email;
    private String password;
    private final String senderKey;

    public ClientLoginRequest(String senderKey) {
        this.senderKey = senderKey;
    }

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

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return email, password and sender_key
     */
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        params.put("sender_key", senderKey);
        return params;
    }
}
