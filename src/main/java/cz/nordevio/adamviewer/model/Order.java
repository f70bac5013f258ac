package cz.nordevio.adamviewer.model;

/**
 * An order tab: where orders are posted, and the text shown after a successful one.
 */
public class Order {

    private int id;
    private String key;
    private String successfulMessage;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key == null ? "" : key;
    }

    public String getSuccessfulMessage() {
        return successfulMessage == null ? "" : successfulMessage;
    }
}
