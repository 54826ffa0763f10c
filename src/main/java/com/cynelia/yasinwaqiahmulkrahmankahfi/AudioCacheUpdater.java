/*
 * Marks a finished download as downloaded in a named cache, running in the foreground, then writes
 * that cache file. It uses the map registered under the name if there is one, and otherwise reads
 * the file. Any failure, including a missing file, ends as ERROR.
 */
package com.cynelia.yasinwaqiahmulkrahmankahfi;

import android.content.Intent;

import java.io.File;

/**
 * Records a finished download in a cache other than the current one and writes that cache
 * file: SAVED or ERROR.
 */
public class AudioCacheUpdater extends CacheWorkerService {

    public AudioCacheUpdater() {
        super(true);
    }

    @Override
    protected void onHandleIntent(final Intent work) {
        final String name = work.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = work.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getMap(name);
            if (map == null) {
                // Reading from disk lets a cache with no registered map still record the result in
                // its own file.
                map = AudioCacheMap.read(this, name);
            }
            map.setDownloaded(key, true);
            map.setFileName(key, new File(work.getStringExtra(
                    "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.PATH")).getName());
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, name);
            finish(work, "SAVED");
        } catch (Exception ex) {
            finish(work, "ERROR");
        }
    }
}
