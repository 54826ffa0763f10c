package com.cynelia.yasinwaqiahmulkrahmankahfi;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Loads a cache file into a new map and registers it under the file's name: LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends CacheWorkerService {

    /**
     * Not started in the foreground, unlike the saver and the updater.
     */
    public AudioCacheLoader() {
        super(false);
    }

    @Override
    protected void onHandleIntent(final Intent work) {
        final String name = work.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            // The map is registered under the file name it was read from, replacing any map that
            // name had before.
            AudioCacheService.registerMap(name, AudioCacheMap.read(this, name));
            finish(work, "LOADED");
        } catch (FileNotFoundException ex) {
            finish(work, "FILE_NOT_FOUND");
        } catch (Exception ex) {
            finish(work, "ERROR");
        }
    }
}
