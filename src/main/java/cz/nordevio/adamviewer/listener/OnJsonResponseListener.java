package cz.nordevio.adamviewer.listener;

import com.android.volley.VolleyError;

/**
 * Receives the answer of a post to the backend.
 *
 * @param <T> the parsed answer type (AdamResponse)
 */
public interface OnJsonResponseListener<T> {

    /**
     * Called with the parsed answer; it may still carry a backend error.
     */
    void onResponse(T result);

    /**
     * Called when the request itself failed (network, timeout, HTTP error).
     */
    void onVolleyError(VolleyError error);
}
