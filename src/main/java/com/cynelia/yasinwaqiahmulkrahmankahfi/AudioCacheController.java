package com.cynelia.yasinwaqiahmulkrahmankahfi;

/**
 * Controls the audio cache: queries its items and downloads or deletes their files.
 */
public interface AudioCacheController {

    /**
     * Notified whenever the status of a cache item changes.
     */
    interface StatusListener {
        /**
         * key is the download URI the item is stored under.
         */
        void setStatus(String key, CacheItem.Status status);
    }

    /**
     * Every method takes the download URI as the item's key, so queries must pass the same string
     * the download used.
     */
    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    boolean isAvailable(String fromUri);

    String getFilePath(String fromUri);

    boolean downloadFile(String fromUri);

    boolean deleteCachedFile(String fromUri);
}
