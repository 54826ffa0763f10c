package com.cynelia.yasinwaqiahmulkrahmankahfi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the helper services. Each works through its intents on a worker thread and
 * broadcasts its results locally as {@code com.cynelia.yasinwaqiahmulkrahmankahfi.<class>.broadcast.<RESULT>},
 * with CATEGORY_DEFAULT and the extras of the work they are for. Work that is not done when
 * the service is stopped is broadcast as CANCELLED.
 */
abstract class CacheWorkerService extends IntentService {

    /**
     * The id of the notification shown by the services that run in the foreground.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * When it is set, every start command calls startForeground again with the same notification
     * id.
     */
    private final boolean foreground;

    /**
     * The work started and not finished yet.
     */
    private final List<Intent> unfinished = new ArrayList<Intent>();

    private boolean stopped;

    CacheWorkerService(final boolean foreground) {
        super("CacheWorkerService");
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (foreground) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").
                    setContentTitle(getString(R.string.audio_manager_notification_channel)).
                    setSmallIcon(android.R.drawable.stat_notify_sync).
                    build());
        }
        synchronized (this) {
            // Recorded before super queues the work for the worker. If the worker finished first,
            // remove would miss it, and the finished work would later be reported as CANCELLED.
            unfinished.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a result broadcast for the work.
     */
    final Intent result(final Intent work, final String result) {
        // For example: com.cynelia.yasinwaqiahmulkrahmankahfi.FileDownloader.broadcast.DOWNLOADED.
        final Intent intent = new Intent("com.cynelia.yasinwaqiahmulkrahmankahfi." +
                getClass().getSimpleName() + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Results carry all of the work's extras, such as FROM_URI, so receivers can tell which
        // work a result is for.
        intent.putExtras(work);
        return intent;
    }

    /**
     * Sends a result of the work, the last one if {@code last} is set. Returns {@code false},
     * sending nothing, once the service has been stopped.
     */
    final synchronized boolean send(final Intent work, final Intent result, final boolean last) {
        // Synchronized with onDestroy, so that no result follows the CANCELLED broadcast for the
        // same work.
        if (stopped) {
            return false;
        }
        if (last) {
            // Intent does not override equals, so this only removes the same object that was
            // added.
            unfinished.remove(work);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        return true;
    }

    /**
     * Sends the last result of the work.
     */
    final boolean finish(final Intent work, final String result) {
        return send(work, result(work, result), true);
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            // Set before broadcasting, so a worker's later send returns false instead of
            // broadcasting.
            stopped = true;
            for (Intent work : unfinished) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(result(work, "CANCELLED"));
            }
        }
        super.onDestroy();
    }
}
