package cz.nordevio.adamviewer.model;

import java.util.Date;

/**
 * The client area of the app. In the export it carries the area's id and key; after a login the
 * app stores its own Client (user id and access token) under Pref.CLIENT_DATA.
 */
public class Client {

    private String id;
    private String key;
    private boolean logged;
    // kept as epoch millis (0 = no limit) so that Gson round-trips it without a date format
    private long validUntil;

    public String getId() {
        return id == null ? "" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key == null ? "" : key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil == null ? 0 : validUntil.getTime();
    }
}
