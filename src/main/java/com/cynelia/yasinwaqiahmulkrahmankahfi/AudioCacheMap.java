package com.cynelia.yasinwaqiahmulkrahmankahfi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items by download URI. A cache file in the app's files holds a map as one JSON
 * object with an object for each URI. The methods are synchronized, since a saver may read a
 * map on its worker thread while the main thread changes it.
 */
public class AudioCacheMap {

    /**
     * Called when a file of the map has been deleted, or could not be.
     */
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * A map that stands for no cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    /**
     * Called from setStatus on the caller's thread, outside the map's lock. If it is null, no one
     * is told.
     */
    AudioCacheController.StatusListener statusListener;

    DeleteCallback deleteCallback;

    public AudioCacheMap(final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the item of a key, creating it if it is missing.
     */
    private synchronized CacheItem item(final String key) {
        // Every setter goes through here, so any setter, even setProgress, makes isCached true for
        // the key.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(final String key, final CacheItem.Status status) {
        // The item is changed before the listener is called, so a listener that reads the item
        // sees the new status.
        item(key).status = status;
        if (statusListener != null) {
            statusListener.setStatus(key, status);
        }
    }

    public void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setFileName(final String key, final String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A missing key gives the shared empty item, never null. Do not change that item.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(final String key) {
        return items.containsKey(key);
    }

    public boolean isAvailable(final String key) {
        // Being in the map is not enough: the item must also be marked downloaded.
        return getItem(key).downloaded;
    }

    /**
     * Returns the path of the file of a key, or an empty string if it has none.
     */
    public String getFilePath(final String key) {
        final String fileName = getItem(key).fileName;
        // The file lives in the shared Music folder, not in the app's files where the cache file
        // itself is kept.
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    /**
     * Returns the app's own folder under the shared Music directory.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath();
    }

    /**
     * Returns a file name for a URI, from its last path segment, that no other item uses.
     */
    public synchronized String createFileName(final String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "track";
        }
        String fileName = name;
        // The URI's own item is skipped, so downloading it again keeps its old file name.
        for (int i = 1; isTaken(fileName, fromUri); i++) {
            fileName = i + "-" + name;
        }
        return fileName;
    }

    /**
     * Reads items without locking, so the caller must hold this map's lock. Only createFileName
     * calls it.
     */
    private boolean isTaken(final String fileName, final String fromUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the items of another map in this one, replacing those with the same URI.
     */
    public void merge(final AudioCacheMap other) {
        final Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock before this lock is taken. No thread holds
        // both locks, so merging two maps in both directions at once cannot deadlock. Only the map
        // is copied: afterwards both maps share the same CacheItem objects.
        synchronized (other) {
            otherItems = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Where a URI is in both maps, the other map's item wins.
            items.putAll(otherItems);
        }
    }

    /**
     * Reads a map from a cache file of the app's files.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    static AudioCacheMap read(final Context context, final String name) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(name))) {
            final byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        // Invalid JSON or a missing field throws JSONException. An unknown status name makes
        // valueOf throw IllegalArgumentException, so renaming a Status constant breaks saved
        // files.
        final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // A map that has been read has no listener and no delete callback. Whoever registers it
        // must set them.
        final AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final JSONObject saved = json.getJSONObject(key);
            final CacheItem item = new CacheItem();
            item.fileName = saved.getString("fileName");
            item.downloaded = saved.getBoolean("downloaded");
            item.status = CacheItem.Status.valueOf(saved.getString("status"));
            item.progress = saved.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Writes this map to a cache file of the app's files.
     */
    void write(final Context context, final String name) throws IOException {
        final JSONObject json = new JSONObject();
        // Only building the JSON holds the lock. The file is written after the lock is released,
        // so setters on the main thread never wait for disk I/O.
        synchronized (this) {
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().
                            put("fileName", item.fileName).
                            put("downloaded", item.downloaded).
                            put("status", item.status.name()).
                            put("progress", item.progress));
                }
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }
        // MODE_PRIVATE replaces the whole file. It is not appended to.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
