/*
 * Drives AudioCacheService end to end under Robolectric against a local HTTP server, checking its
 * broadcasts, cache files, notifications and started helper services. Each test gets a fresh
 * AndroidHost, whose step and await create the started helpers and run the main looper. The server
 * picks its response by path: /missing.mp3 gives 404, .html paths come as text/html, /slow.mp3
 * stalls halfway until slowRelease is counted down, and anything else returns "audio " plus the
 * path.
 */
package com.cynelia.yasinwaqiahmulkrahmankahfi;

import static com.cynelia.yasinwaqiahmulkrahmankahfi.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the downloader's result actions, built the way CacheWorkerService.result builds
     * them: the package, the class's simple name, then ".broadcast.".
     */
    private static final String DOWNLOADER = "com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.";

    private HttpServer server;

    /** Holds the second half of /slow.mp3 back. */
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    private AndroidHost host;

    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = ("audio " + path).getBytes(StandardCharsets.UTF_8);
            // The .html case, with its charset parameter, is what makes the page.html download
            // fail with a message naming text/html.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/slow.mp3")) {
                // Declares twice the body's length but flushes only one copy, so the downloader
                // reports progress, then blocks in read until the latch is released or ten seconds
                // pass.
                exchange.sendResponseHeaders(200, 2 * body.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.flush();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                }
                out.write(body);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        host = new AndroidHost(null);
        service = host.service;
    }

    @After
    public void tearDown() {
        host.close();
        // Releasing the latch lets a handler still waiting inside /slow.mp3 return.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(final String uri) {
        return new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_DOWNLOAD_FROM_URI, uri);
    }

    /** Writes a cache file that holds one downloaded item. */
    private void writeCache(final String name, final String key) throws Exception {
        // Builds the file directly with AudioCacheMap, leaving the status READY and the progress
        // 0, so a load yields an available item whose file is saved.mp3.
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(key, "saved.mp3");
        map.setDownloaded(key, true);
        map.write(host.app, name);
    }

    @Test
    public void startCreatesChannel() throws Exception {
        final NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // The channel id is the same one CacheWorkerService uses for its foreground notification.
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
        // the downloader's receiver is registered: a DOWNLOADING result for the current cache counts
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(DOWNLOADER + "DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT).
                        putExtra(EXTRA_AUDIO_CACHE_FILENAME, "").
                        putExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.FROM_URI", "u"));
        // Running the looper delivers the local broadcast before the asserts.
        host.step();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("u").getStatus());
        assertTrue(service.isPending("u"));
    }

    @Test
    public void binderAnswersFromCurrentMap() throws Exception {
        // setStatus on an unknown key creates the item, so isCached turns true, while isAvailable
        // stays false until setOverwrite is called with true.
        service.setStatus("u", CacheItem.Status.QUEUED);
        service.setProgress("u", 40);
        assertTrue(service.isCached("u"));
        assertEquals(40, service.getItem("u").progress);
        assertFalse(service.isAvailable("u"));
        service.setOverwrite("u", true);
        assertTrue(service.isAvailable("u"));
        // No file name was set, so the path is empty even though the item is available.
        assertEquals("", service.getFilePath("u"));
        // Unknown keys get the one shared empty item, not a new one, so identity is asserted.
        assertSame(CacheItem.empty(), service.getItem("other"));
        // The status-change broadcast arrives only after the looper runs.
        host.step();
        final Intent change = host.last(BROADCAST_STATUS_CHANGE);
        assertEquals("u", change.getStringExtra(EXTRA_FILE));
        assertEquals("QUEUED", change.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void selectCacheLoadsSavedItems() throws Exception {
        writeCache("select.json", "u");
        // "new" belongs to the map that was current before selectCache and is gone afterwards.
        // "during" is set after selectCache but before the load finishes, and it survives, so the
        // load adds its items to the map in use instead of replacing it.
        service.setStatus("new", CacheItem.Status.QUEUED);
        service.selectCache("select.json", false);
        service.setStatus("during", CacheItem.Status.QUEUED);
        host.await(() -> host.count(BROADCAST_LOADED) == 1);
        assertEquals("select.json", host.last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.isAvailable("u"));
        assertTrue(service.getFilePath("u").endsWith("/saved.mp3"));
        assertTrue(service.isCached("during"));
        assertFalse(service.isCached("new"));
    }

    @Test
    public void loadCacheReloadsCurrentFileAndReportsMissingFile() throws Exception {
        writeCache("load.json", "u");
        service.selectCache("load.json", false);
        host.await(() -> host.count(BROADCAST_LOADED) == 1);
        // Rewriting the same file with a different key shows that ACTION_LOAD_CACHE rereads the
        // current file.
        writeCache("load.json", "v");
        host.send(new Intent(ACTION_LOAD_CACHE));
        host.await(() -> host.count(BROADCAST_LOADED) == 2);
        assertTrue(service.isAvailable("v"));

        // a load asked for while a save is under way starts when the save ends
        host.send(new Intent(ACTION_SAVE_CACHE));
        host.send(new Intent(ACTION_LOAD_CACHE));
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.await(() -> host.count(BROADCAST_LOADED) == 3);
        // The save still completes exactly once, so the queued load does not cancel it.
        assertEquals(1, host.count(BROADCAST_SAVED));

        // Loading a file that does not exist is reported as ERROR, carrying an empty EXTRA_FILE.
        host.send(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "missing.json"));
        host.await(() -> host.count(BROADCAST_ERROR) == 1);
        assertEquals("", host.last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE));
    }

    @Test
    public void saveWritesCacheOnlyIfChangedWhenAsked() throws Exception {
        service.selectCache("save.json", false);
        service.setStatus("u", CacheItem.Status.QUEUED);
        // With EXTRA_ONLY_IF_CHANGED, the first save writes because setStatus changed the map.
        host.send(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.await(() -> host.count(BROADCAST_SAVED) == 1);
        assertEquals("save.json", host.last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        // Reading the file back checks that the status was stored by name and restored by valueOf.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(host.app, "save.json").getItem("u").getStatus());

        // Nothing has changed since the last save, so no saver is started. A save without the flag
        // writes anyway.
        host.send(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.send(new Intent(ACTION_SAVE_CACHE));
        host.await(() -> host.count(BROADCAST_SAVED) == 2);
    }

    @Test
    public void downloadFetchesTrackIntoCacheDirectory() throws Exception {
        service.selectCache("download.json", false);
        final String uri = url("/track.mp3");
        // The autoplay intent is expected to be sent once the download ends, and it shows up as
        // the first broadcast intent.
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        host.send(download(uri).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
        // The download request puts the service in the foreground at once, before any helper runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Waiting for SAVED rather than DOWNLOADED also covers the write of the cache file that
        // follows the download.
        host.await(() -> host.count(BROADCAST_SAVED) == 1);

        assertEquals(uri, host.last(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_DOWNLOAD_FROM_URI));
        final String path = host.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_SAVE_TO_PATH);
        assertEquals(service.getFilePath(uri), path);
        assertTrue(path.startsWith(service.cacheMap.getDirectory() + "/track.mp3"));
        // The body is "audio " plus the path, so the file's content proves which URL was fetched.
        assertEquals("audio /track.mp3", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).getStatus());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(AudioCacheMap.read(host.app, "download.json").isAvailable(uri));
    }

    @Test
    public void downloadAnswersCachedAndPendingTracksAndOverwrites() throws Exception {
        final String uri = url("/track.mp3");
        // A second request for the same pending URI still returns true but starts no second
        // downloader, so only one helper exists.
        assertTrue(service.downloadFile(uri));
        assertTrue(service.downloadFile(uri));
        host.await(() -> host.count(BROADCAST_DOWNLOADED) == 1);
        assertEquals(1, host.helpers.size());

        // Once the track is available, a new request answers ALREADY_IN_CACHE with the existing
        // path, starts nothing and leaves the foreground.
        host.send(download(uri));
        host.step();
        assertEquals(service.getFilePath(uri), host.last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_SAVE_TO_PATH));
        assertEquals(1, host.helpers.size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // EXTRA_OVERWRITE forces a second download. The path still ends in /track.mp3 rather than
        // a numbered name.
        host.send(download(uri).putExtra(EXTRA_OVERWRITE, true));
        host.await(() -> host.count(BROADCAST_DOWNLOADED) == 2);
        assertEquals(2, host.helpers.size());
        assertTrue(service.getFilePath(uri).endsWith("/track.mp3"));
    }

    @Test
    public void downloadErrorsLeaveNoFile() throws Exception {
        // An empty URI is refused outright: it returns false, starts no service and shows no
        // foreground notification.
        assertFalse(service.downloadFile(""));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A 404 and an unacceptable text/html page each end as ERROR with no file left at the
        // item's path, and the message names the cause.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            final String uri = url(path);
            final int errors = host.count(BROADCAST_ERROR);
            host.send(download(uri));
            host.await(() -> host.count(BROADCAST_ERROR) == errors + 1);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).getStatus());
            assertFalse(new File(service.getFilePath(uri)).exists());
            final Intent error = host.last(BROADCAST_ERROR);
            assertEquals(uri, error.getStringExtra(EXTRA_FILE));
            assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE), error.getStringExtra(EXTRA_ERROR_MESSAGE).
                    contains(path.endsWith(".html") ? "text/html" : "404"));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFileOrReportsError() throws Exception {
        // The file name is set directly on the map and the item is marked available, then the file
        // is created by hand so the delete has something real to remove.
        service.cacheMap.setFileName("u", "gone.mp3");
        service.setOverwrite("u", true);
        final File file = new File(service.getFilePath("u"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        host.send(new Intent(ACTION_DELETE).putExtra(EXTRA_DOWNLOAD_FROM_URI, "u"));
        host.await(() -> host.count(BROADCAST_DELETED) == 1);
        assertFalse(file.exists());
        // After deletion the item is no longer available, and its status goes back to READY.
        assertFalse(service.isAvailable("u"));
        assertEquals(CacheItem.Status.READY, service.getItem("u").getStatus());
        assertEquals(file.getPath(), host.last(BROADCAST_DELETED).getStringExtra(EXTRA_SAVE_TO_PATH));

        // a directory that holds a file cannot be deleted as a file
        service.cacheMap.setFileName("d", "kept");
        service.setOverwrite("d", true);
        assertTrue(new File(service.getFilePath("d"), "inner").mkdirs());
        // The request is accepted and returns true. The failure arrives later as ERROR, and the
        // item stays available.
        assertTrue(service.deleteCachedFile("d"));
        host.await(() -> host.count(BROADCAST_ERROR) == 1);
        assertEquals("Unable to delete " + service.getFilePath("d"),
                host.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(service.isAvailable("d"));
    }

    @Test
    public void downloadEndingAfterAnotherCacheIsSelectedIsRecordedInItsCache() throws Exception {
        service.selectCache("first.json", false);
        final String uri = url("/track.mp3");
        host.send(download(uri));
        // Switching caches while the download runs means the result must go to first.json, not to
        // the current map.
        service.selectCache("second.json", false);
        host.await(() -> host.count(BROADCAST_DOWNLOADED) == 1);

        // The current cache never sees the URI. The path is still under the same music directory,
        // because getDirectory does not depend on the cache.
        assertFalse(service.isCached(uri));
        assertEquals(service.cacheMap.getDirectory() + "/track.mp3",
                host.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_SAVE_TO_PATH));
        // Reading first.json from disk confirms that the finished download was recorded in the
        // cache it started under.
        final AudioCacheMap first = AudioCacheMap.read(host.app, "first.json");
        assertTrue(first.isAvailable(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).getStatus());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loaderMergesOldCacheIntoCurrentAndDeletesIt() throws Exception {
        service.selectCache("current.json", false);
        // current.json does not exist yet, so selecting it ends in one ERROR. Waiting for it keeps
        // that result apart from the later steps.
        host.await(() -> host.count(BROADCAST_ERROR) == 1);
        service.setStatus("both", CacheItem.Status.QUEUED);
        service.setStatus("mine", CacheItem.Status.QUEUED);
        writeCache("old.json", "both");
        final AudioCacheMap old = AudioCacheMap.read(host.app, "old.json");
        old.setStatus("theirs", CacheItem.Status.DOWNLOADED);
        old.write(host.app, "old.json");

        // The loader is started directly. AndroidHost.step creates it like any other helper the
        // app starts.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).
                putExtra(EXTRA_FILENAME, "old.json").putExtra(EXTRA_MERGE_AND_DELETE, true));
        // The wait covers both the LOADED broadcast and the deletion of old.json, which may come
        // later.
        host.await(() -> host.count(BROADCAST_LOADED) == 1 && !host.app.getFileStreamPath("old.json").exists());

        assertTrue(service.isCached("mine"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("theirs").getStatus());
        // For the key held by both maps, the current QUEUED status wins over the file's READY.
        assertEquals(CacheItem.Status.QUEUED, service.getItem("both").getStatus());
        // The merged items end up in the map that stays registered as current.json, and old.json
        // is no longer registered.
        assertSame(service.cacheMap, AudioCacheService.getMap("current.json"));
        assertNull(AudioCacheService.getMap("old.json"));
        assertTrue(AudioCacheService.isNotFound(host.app, "old.json"));
    }

    @Test
    public void stoppedDownloadIsCancelledAndLeavesNoFile() throws Exception {
        final String uri = url("/slow.mp3");
        host.send(download(uri));
        // Progress above zero means the first half of /slow.mp3 has been written, so the partial
        // file exists.
        host.await(() -> shadowOf(host.app.getSystemService(NotificationManager.class)).
                getNotification(R.id.audio_download_notification).extras.getInt("android.progress") > 0);
        final File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // Destroying the downloader broadcasts CANCELLED for its unfinished work. Once the latch
        // lets the read return, its next send returns false and the partial file is deleted.
        host.helpers.get(0).destroy();
        host.await(() -> service.getItem(uri).getStatus() == CacheItem.Status.CANCELLED);
        slowRelease.countDown();
        host.await(() -> !file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
