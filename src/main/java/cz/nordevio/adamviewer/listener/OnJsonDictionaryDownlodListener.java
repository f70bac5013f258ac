package cz.nordevio.adamviewer.listener;

import cz.nordevio.adamviewer.model.Vocabulary;

/**
 * Receives the result of a dictionary download (AdamClient.getMobileAppsDictonary).
 */
public interface OnJsonDictionaryDownlodListener {

    /**
     * Called with the parsed dictionary of UI texts.
     */
    void onJsonDownload(Vocabulary vocabulary);

    /**
     * Called when the download or parsing failed. Same signature as in OnJsonDownlodListener, so
     * one method can serve both interfaces.
     */
    void onErrorDownload(String message);
}
