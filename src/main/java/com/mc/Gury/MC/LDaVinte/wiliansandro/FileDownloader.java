/*
 * Runs each download request on the IntentService worker thread, one request at a time. It opens
 * the HTTP connection and checks the status and content type before the target file is opened. It
 * then copies the body in 16384-byte chunks and sends a progress broadcast through
 * AudioCacheSaver.broadcast after each chunk. The volatile cancelled flag is set by onDestroy and
 * read by the copy loop before each read. After the copy, the file is deleted on error or cancel,
 * and one final broadcast tells which outcome it was.
 */
package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/** Downloads FROM_URI to TO_PATH over HTTP, sending ACCEPT_HEADER and refusing a response whose
 * MIME type is one of UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX_BROADCAST = "com.example.player.FileDownloader.broadcast.";
    /**
     * Each request and result extra key is this prefix plus its name, e.g. PREFIX_EXTRA +
     * "TO_PATH".
     */
    private static final String PREFIX_EXTRA = "com.example.player.extra.";

    // Set when the service is stopped before its work is done
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // It is set before super.onDestroy, so a copy loop still running on the worker thread
        // stops at its next check and the request ends as CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // UNACCEPTABLE_MIME_TYPES and ACCEPT_HEADER may be absent; null then means no type check
        // and no Accept header.
        final File file = new File(intent.getStringExtra(PREFIX_EXTRA + "TO_PATH"));
        final List<String> unacceptable = intent.getStringArrayListExtra(PREFIX_EXTRA + "UNACCEPTABLE_MIME_TYPES");
        final String accept = intent.getStringExtra(PREFIX_EXTRA + "ACCEPT_HEADER");
        String error = null;
        HttpURLConnection connection = null;

        // DOWNLOADING goes out before connecting, so listeners hear of the request even when the
        // connection fails at once.
        AudioCacheSaver.broadcast(this, PREFIX_BROADCAST, "DOWNLOADING", intent);
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(PREFIX_EXTRA + "FROM_URI")).openConnection();
            // The header must be set here, before getContentType below connects; HttpURLConnection
            // throws IllegalStateException for a request property set after connecting.
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // String.valueOf turns a missing content type into "null". Parameters after ";" are
            // dropped and the rest is lowercased with Locale.ROOT, so "Text/HTML; charset=UTF-8"
            // becomes "text/html", the form compared with the unacceptable list.
            final String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            // Status and type are both checked before a FileOutputStream exists, so a refused
            // response never writes to the target file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.download_failed, connection.getResponseCode() + " " + connection.getResponseMessage());
            } else if (unacceptable != null && unacceptable.contains(type)) {
                error = getString(R.string.unacceptable_file_type, type);
            } else {
                // getContentLengthLong gives -1 when the server sends no length, so TOTAL_BYTES
                // may be -1 in the progress broadcasts.
                final long total = connection.getContentLengthLong();
                long bytes = 0;

                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[16384];
                    // The cancelled flag is tested before every read, so a cancel stops the copy
                    // within one chunk; a read of -1 at end of stream ends it normally.
                    for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        bytes += count;

                        // Each progress broadcast copies the request intent, so receivers get the
                        // request's extras plus the running and total byte counts.
                        final Intent progress = new Intent(intent);
                        progress.putExtra(PREFIX_EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(PREFIX_EXTRA + "TOTAL_BYTES", total);
                        AudioCacheSaver.broadcast(this, PREFIX_BROADCAST, "PROGRESS", progress);
                    }
                }
            }
        } catch (final IOException e) {
            // This covers failures in connecting, reading the status and copying the stream, with
            // the exception's text in the message.
            error = getString(R.string.download_failed, e.toString());
        } finally {
            // It runs after the try-with-resources has already closed both streams, so the
            // connection is released on success and on failure.
            if (connection != null)
                connection.disconnect();
        }

        // This deletes the partial file after a failed or cancelled copy, so only a finished
        // download stays at TO_PATH.
        if (error != null || cancelled)
            file.delete();

        // An error outranks cancellation: a request that failed and was also cancelled broadcasts
        // ERROR, not CANCELLED.
        if (error != null) {
            final Intent request = new Intent(intent);
            request.putExtra(PREFIX_EXTRA + "ERROR_MESSAGE", error);
            AudioCacheSaver.broadcast(this, PREFIX_BROADCAST, "ERROR", request);
        } else {
            AudioCacheSaver.broadcast(this, PREFIX_BROADCAST, cancelled ? "CANCELLED" : "DOWNLOADED", intent);
        }
    }
}
