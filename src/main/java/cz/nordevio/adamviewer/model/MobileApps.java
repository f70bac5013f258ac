package cz.nordevio.adamviewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole app definition from the export ("data" object of the export answer). Built by
 * JsonParser and round-tripped by Gson, so every field is a plain model type.
 */
public class MobileApps {

    private Config config;
    private List<Tab> tabList;
    private List<Language> languageList;
    private Client client;
    private Feedback feedback;
    private List<PushMessage> pushMessageList;

    /**
     * True when this instance was built from the cached export because the backend could not be
     * reached.
     */
    public boolean loadedOffline;

    public Config getConfig() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    public List<Tab> getTabList() {
        if (tabList == null) {
            tabList = new ArrayList<Tab>();
        }
        return tabList;
    }

    /**
     * An ArrayList (as Gson builds it): SplashActivity Java-serializes it and reads it back as one.
     */
    public List<Language> getLanguageList() {
        if (languageList == null) {
            languageList = new ArrayList<Language>();
        }
        return languageList;
    }

    /**
     * @return the client area, or null when the app has none
     */
    public Client getClient() {
        return client;
    }

    /**
     * @return the feedback questionnaire, or null when the app has none
     */
    public Feedback getFeedback() {
        return feedback;
    }

    public List<PushMessage> getPushMessageList() {
        if (pushMessageList == null) {
            pushMessageList = new ArrayList<PushMessage>();
        }
        return pushMessageList;
    }
}
