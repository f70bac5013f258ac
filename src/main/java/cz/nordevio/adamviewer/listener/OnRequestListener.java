package cz.nordevio.adamviewer.listener;

/**
 * Receives the outcome of a request whose answer is handed over unparsed.
 *
 * @param <T> the answer type (JSONObject)
 */
public interface OnRequestListener<T> {

    /**
     * Called with the answer of a successful request.
     */
    void onRequestSuccess(T result);

    /**
     * Called with an error message when the request failed.
     */
    void onRequestError(String message);
}
