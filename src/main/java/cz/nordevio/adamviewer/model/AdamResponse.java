package cz.nordevio.adamviewer.model;

import cz.nordevio.adamviewer.application.AdamApp;

import org.json.JSONObject;

/**
 * The backend's answer to a post: {"status":"ok","message":"…"},
 * {"status":"ok","type":"html","html":"…"} (a voucher) or
 * {"status":"error","error":{"message":"…"}}.
 */
public class AdamResponse {

    public enum Type {
        html, message
    }

    private static final String STATUS_OK = "ok";

    private String status;
    private String message;
    private String error;
    private Type type = Type.message;
    private String html;

    /**
     * An empty answer; it counts as an error until a status "ok" is set.
     */
    public AdamResponse() {
    }

    /**
     * @param json the answer, or null for a missing / unreadable answer (then the error is the
     *             vocabulary's other_error_no_internet)
     */
    public AdamResponse(JSONObject json) {
        if (json == null) {
            setError(Vocabulary.getFromPreferences(AdamApp.getInstance()).get("other_error_no_internet"));
            return;
        }
        status = json.optString("status", null);
        message = json.optString("message", null);
        html = json.optString("html", null);
        if ("html".equals(json.optString("type"))) {
            type = Type.html;
        }
        JSONObject errorObject = json.optJSONObject("error");
        if (errorObject != null) {
            error = errorObject.optString("message", null);
        }
    }

    public boolean hasError() {
        return !STATUS_OK.equals(status);
    }

    /**
     * @return the error text, null when there is none
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
        this.status = "error";
    }

    public String getMessage() {
        return message == null ? "" : message;
    }

    public Type getType() {
        return type;
    }

    /**
     * @return the HTML of a voucher answer, "" otherwise
     */
    public String getHtml() {
        return html == null ? "" : html;
    }
}
