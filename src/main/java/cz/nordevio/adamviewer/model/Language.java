package cz.nordevio.adamviewer.model;

import java.io.Serializable;

/**
 * A language of the app: the dictionary id, its code ("en") and the app id of that language
 * variant. Serializable because the list is stored Java-serialized in the preferences.
 */
public class Language implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String code;
    private String appId;

    public String getId() {
        return id == null ? "" : id;
    }

    public String getCode() {
        return code == null ? "" : code;
    }

    public String getAppId() {
        return appId == null ? "" : appId;
    }
}
