/*
 * Counts each start intent in pending on the main thread and runs it on a single-thread executor,
 * so downloads go one at a time in the order they arrive. When a download ends, a Runnable posted
 * to the main-thread Handler decrements pending and stops the service at zero. A CANCEL intent
 * shares only the volatile cancelUri with the worker, which checks it between reads. Each outcome
 * goes out as a broadcast restricted to this package.
 */
package com.cymedex.char3iya;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches FROM_URI into TO_PATH, one download at a time on a worker thread, and tells of it with
 * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts. The CANCEL action stops the download of
 * its FROM_URI. The service stops itself when no download is left.
 */
public class FileDownloader extends Service {
    /**
     * The Handler is built on the thread that constructs the service, and the decrements run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * With a single thread, queued downloads wait their turn and two never run at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // downloads started and not yet ended; read and written on the main thread only
    int pending;
    // the uri whose download is to stop
    volatile String cancelUri;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A CANCEL intent is not counted in pending, and with nothing pending it stops the service
        // at once.
        if ("com.cymedex.char3iya.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelUri = intent.getStringExtra("com.cymedex.char3iya.extra.FROM_URI");
            if (pending == 0) stopSelf();
            return START_NOT_STICKY;
        }
        // The counter goes up before the job is queued, so pending covers downloads that are
        // waiting as well as the running one.
        pending++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // The decrement is posted back to the main thread instead of run on the worker, so
                // pending only ever changes on one thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--pending == 0) stopSelf();
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running download and drops the queued ones.
        worker.shutdownNow();
    }

    private void download(Intent intent) {
        String fromUri = intent.getStringExtra("com.cymedex.char3iya.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.cymedex.char3iya.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.cymedex.char3iya.extra.AUTOPLAY", false);
        File file = new File(toPath);
        // Clears any cancel left over from an earlier download, so an old cancel of the same uri
        // does not stop a new fetch of it.
        cancelUri = null;

        if (!intent.getBooleanExtra("com.cymedex.char3iya.extra.OVERWRITE", false) && file.exists()) {
            // Without OVERWRITE, a file that already exists counts as done: DOWNLOADED is sent
            // with its path and no connection is opened.
            broadcast("com.cymedex.char3iya.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.cymedex.char3iya.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                // Any code outside 2xx ends here before a file is opened. For example, a 404 gives
                // a message like "HTTP 404 Not Found".
                broadcast("com.cymedex.char3iya.FileDownloader.broadcast.ERROR", fromUri, null, false, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cymedex.char3iya.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    // Matching is by prefix, so a refused "text/html" also catches "text/html;
                    // charset=utf-8". A missing content type skips the check.
                    if (type.startsWith(refused)) {
                        broadcast("com.cymedex.char3iya.FileDownloader.broadcast.ERROR", fromUri, null, false, "unacceptable MIME type " + type);
                        return;
                    }
                }
            }

            // DOWNLOADING is sent only after the status and type checks pass, just before the file
            // is created.
            broadcast("com.cymedex.char3iya.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath, false, null);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Cancel is checked after each read and before the write, so the chunk just
                    // read is dropped. Breaking out closes both streams before the file is deleted
                    // below.
                    if (fromUri.equals(cancelUri)) break;
                    out.write(buffer, 0, n);
                }
            }
            // Both a cancel and the end of the stream leave the loop, so the flag is read again
            // here; a cancel set after the last chunk still deletes the finished file and reports
            // CANCELLED.
            if (fromUri.equals(cancelUri)) {
                file.delete();
                broadcast("com.cymedex.char3iya.FileDownloader.broadcast.CANCELLED", fromUri, null, false, null);
                return;
            }
            broadcast("com.cymedex.char3iya.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, autoplay, null);
        } catch (IOException | RuntimeException e) {
            // no partial file is left behind
            file.delete();
            // When the exception has no message, toString is used instead, so an ERROR from this
            // path always carries ERROR_MESSAGE.
            broadcast("com.cymedex.char3iya.FileDownloader.broadcast.ERROR", fromUri, null, false, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs on every return after the connection is opened, including the early ERROR
            // returns.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * setPackage limits delivery to this app. TO_PATH and ERROR_MESSAGE are left out when null,
     * while AUTOPLAY is always present and is true only when a DOWNLOADED caller passes it.
     */
    private void broadcast(String action, String fromUri, String toPath, boolean autoplay, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.FROM_URI", fromUri);
        if (toPath != null) broadcast.putExtra("com.cymedex.char3iya.extra.TO_PATH", toPath);
        broadcast.putExtra("com.cymedex.char3iya.extra.AUTOPLAY", autoplay);
        if (message != null) broadcast.putExtra("com.cymedex.char3iya.extra.ERROR_MESSAGE", message);
        sendBroadcast(broadcast);
    }
}
