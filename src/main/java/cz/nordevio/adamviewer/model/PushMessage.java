package cz.nordevio.adamviewer.model;

/**
 * A push message sent to the app, as listed in the export.
 */
public class PushMessage {

    private String text;
    private String date;

    public String getText() {
        return text == null ? "" : text;
    }

    /**
     * @return the sending time as given by the backend ("yyyy-MM-dd HH:mm:ss")
     */
    public String getDate() {
        return date == null ? "" : date;
    }
}
