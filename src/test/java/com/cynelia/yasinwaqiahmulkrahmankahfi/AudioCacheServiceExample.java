package com.cynelia.yasinwaqiahmulkrahmankahfi;

import static com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheService.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would and downloads the URLs of the system property "urls" into the
 * cache file example.json, printing each broadcast the service sends and, at the end, each
 * item's status and file path. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {

    @Test
    public void run() throws Exception {
        final AndroidHost host = new AndroidHost(System.out);
        final AudioCacheService service = host.service;
        // URLs are separated by whitespace.
        final String[] urls = System.getProperty("urls", "").trim().split("\\s+");

        service.selectCache("example.json", false);
        for (String url : urls) {
            host.send(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_DOWNLOAD_FROM_URI, url));
        }
        // Waits until no URL is QUEUED or DOWNLOADING. Finished, failed and cancelled downloads
        // all end the wait.
        host.await(() -> {
            for (String url : urls) {
                final CacheItem.Status status = service.getItem(url).getStatus();
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    return false;
                }
            }
            return true;
        });
        // Saves made after each download are counted first, so the wait below only ends on the
        // save asked for here.
        final int saved = host.count(BROADCAST_SAVED);
        host.send(new Intent(ACTION_SAVE_CACHE));
        host.await(() -> host.count(BROADCAST_SAVED) > saved);

        for (String url : urls) {
            System.out.println(url + " " + service.getItem(url).getStatus() + " " + service.getFilePath(url));
        }
        host.close();
    }
}
