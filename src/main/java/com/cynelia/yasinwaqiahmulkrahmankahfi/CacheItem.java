package com.cynelia.yasinwaqiahmulkrahmankahfi;

/**
 * One cached track: its file name, downloaded flag, status and progress.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * The shared item returned for tracks that are not in a cache.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * An empty name means the item has no file, and getFilePath then returns an empty string.
     */
    String fileName = "";

    boolean downloaded;

    /**
     * Saved by name, so the constants' names are part of the cache file format.
     */
    Status status = Status.READY;

    int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    public Status getStatus() {
        return status;
    }
}
