/*
 * Writes the map registered under the intent's cache file name back to that file, running in the
 * foreground, and broadcasts SAVED once written, or ERROR when no map is registered or the write
 * fails.
 */
package com.cynelia.yasinwaqiahmulkrahmankahfi;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the registered map of a cache file to that file: SAVED or ERROR.
 */
public class AudioCacheSaver extends CacheWorkerService {

    public AudioCacheSaver() {
        super(true);
    }

    @Override
    protected void onHandleIntent(final Intent work) {
        final String name = work.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getMap(name);
        // A name with no registered map has nothing to write, so it is reported at once without
        // touching the file.
        if (map == null) {
            finish(work, "ERROR");
            return;
        }
        try {
            map.write(this, name);
            finish(work, "SAVED");
        } catch (IOException ex) {
            finish(work, "ERROR");
        }
    }
}
