/*
 * Downloads one URI per intent to a local path on the worker thread, broadcasting each stage
 * through the base class's send and finish. The HTTP status and the content type are checked
 * before any file is created. Each chunk that is read is written to the file, then reported as the
 * bytes so far against the content length. Because send returns false once the service is stopped,
 * the loop ends early in that case, and the finally block deletes the partial file unless
 * DOWNLOADED was actually sent.
 */
package com.cynelia.yasinwaqiahmulkrahmankahfi;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S): DOWNLOADING, PROGRESS as data comes, then
 * DOWNLOADED, or ERROR with an ERROR_MESSAGE. A download that fails or is stopped leaves no
 * file at TO_PATH.
 */
public class FileDownloader extends CacheWorkerService {

    public FileDownloader() {
        super(false);
    }

    @Override
    protected void onHandleIntent(final Intent work) {
        File file = null;
        boolean done = false;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(work.getStringExtra(
                    "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", work.getStringExtra(
                    "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = work.getStringArrayListExtra(
                    "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.UNACCEPTABLE_MIME_TYPES");
            // A status outside 200 to 299, such as 404, ends as ERROR before any file exists, so
            // the finally block has nothing to delete.
            if (code < 200 || code > 299) {
                error(work, "HTTP " + code + " " + connection.getResponseMessage());
            } else if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim())) {
                // Only the part of the type before any ';' is compared, so "text/html;
                // charset=utf-8" is matched as "text/html".
                error(work, "Unacceptable content type " + type);
            } else if (send(work, result(work, "DOWNLOADING"), false)) {
                // getContentLength gives -1 when the length is unknown, and that -1 is passed on
                // as TOTAL_BYTES.
                final long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                file = new File(work.getStringExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.TO_PATH"));
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[65536];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        if (!send(work, result(work, "PROGRESS").
                                putExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.PROGRESS_BYTES", progressBytes).
                                putExtra("com.cynelia.yasinwaqiahmulkrahmankahfi.extra.TOTAL_BYTES", totalBytes), false)) {
                            // Returning here skips finish, so done stays false and the partial
                            // file is removed. The work stays unfinished, so onDestroy is what
                            // broadcasts CANCELLED for it.
                            return;
                        }
                    }
                }
                // done is true only if DOWNLOADED was really broadcast. If the service stopped
                // just before this point, the complete file is deleted too.
                done = finish(work, "DOWNLOADED");
            }
        } catch (IOException ex) {
            // A failed connection or read, or a malformed URL, reports the exception's text as the
            // message.
            error(work, ex.toString());
        } finally {
            if (file != null && !done) {
                file.delete();
            }
        }
    }

    /**
     * ERROR is sent as the last result, so the work leaves the unfinished list and is not also
     * reported as CANCELLED. The return value is ignored.
     */
    private void error(final Intent work, final String message) {
        send(work, result(work, "ERROR").putExtra(
                "com.cynelia.yasinwaqiahmulkrahmankahfi.extra.ERROR_MESSAGE", message), true);
    }
}
