package cz.nordevio.adamviewer.listener;

import cz.nordevio.adamviewer.model.MobileApps;

/**
 * Receives the result of an app export download (AdamClient.getMobileAppsData).
 */
public interface OnJsonDownlodListener {

    /**
     * Called with the parsed export; null when no data could be loaded at all.
     */
    void onJsonDownload(MobileApps mobileApps);

    /**
     * Called when the download or parsing failed.
     */
    void onErrorDownload(String message);
}
