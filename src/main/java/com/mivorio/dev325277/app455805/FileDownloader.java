package com.mivorio.dev325277.app455805;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a file over HTTP (extras FROM_URI, TO_PATH, ACCEPT_HEADER, OVERWRITE,
 * UNACCEPTABLE_MIME_TYPES), one request at a time, and reports DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE) as local broadcasts
 * that carry the request's extras back. A CANCEL action with FROM_URI stops that download; a
 * cancelled or failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev325277.app455805.extra.";
    private static final String ACTION_CANCEL = "com.mivorio.dev325277.app455805.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev325277.app455805.FileDownloader.broadcast.";

    /**
     * URIs whose downloads are to stop, set on the main thread and read by the worker
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked here because onStartCommand runs while the worker may be busy with the download;
        // the queued CANCEL intent clears the mark once the downloads before it are done.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String error = null;
        try {
            if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException("File already exists: " + file);
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // "text/html; charset=utf-8" is checked as "text/html"
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type: " + mimeType);
            }

            broadcast(intent, "DOWNLOADING");
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long lastProgressTime = -1000;
            byte[] buffer = new byte[8192];
            int count;
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            // Progress is reported with the first bytes, then at most twice a second
            while (!cancelledUris.contains(fromUri) && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                if (SystemClock.uptimeMillis() - lastProgressTime >= 500) {
                    lastProgressTime = SystemClock.uptimeMillis();
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
        } catch (IOException e) {
            error = String.valueOf(e.getMessage());
        } finally {
            close(out);
            close(in);
            if (connection != null) {
                connection.disconnect();
            }
        }

        boolean cancelled = cancelledUris.contains(fromUri);
        if (error == null && !cancelled) {
            broadcast(intent, "DOWNLOADED");
        } else {
            // Only a file this download wrote is removed
            if (out != null) {
                file.delete();
            }
            if (cancelled) {
                broadcast(intent, "CANCELLED");
            } else {
                Intent errorIntent = broadcastIntent(intent, "ERROR");
                errorIntent.putExtra(EXTRA + "ERROR_MESSAGE", error);
                LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
            }
        }
    }

    // A broadcast of the given name carrying the request's extras
    private static Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // Nothing more can be done with the stream
        }
    }
}
