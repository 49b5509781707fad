/*
 * Mirrors progress reports from the file-downloading service into the owning service's cache and
 * into the service's own broadcasts. Each report is keyed by its FROM_URI extra. Empty URIs and
 * URIs the cache does not contain are ignored. DOWNLOADING and DOWNLOADED update the entry and are
 * re-broadcast with their TO_PATH. CANCELLED only records the status. ERROR records the status,
 * then forwards either the downloader's message or a generic error.
 */
package com.cymedex.char3iya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.cymedex.char3iya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.cymedex.char3iya.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.cymedex.char3iya.extra.TO_PATH");
                    service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
                    // broadcast
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
        }
        // Marking the entry as cached lets a later startDownload without overwrite answer
        // ALREADY_IN_CACHE instead of downloading again, as long as the file still exists.
        if ("com.cymedex.char3iya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.cymedex.char3iya.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.cymedex.char3iya.extra.TO_PATH");
                    service.cache.setCached(fromUri, true);
                    service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);

                    // AUTOPLAY defaults to false when the report leaves it out. startDownload
                    // hands the caller's flag to the downloader, which is where it would come
                    // from.
                    boolean autoplay = intent.getBooleanExtra("com.cymedex.char3iya.extra.AUTOPLAY", false);

                    // broadcast
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
        }
        else if ("com.cymedex.char3iya.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.cymedex.char3iya.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    // A cancelled download only changes the stored status; no notice is sent from
                    // here.
                    service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
                }
            }
        }
        else if ("com.cymedex.char3iya.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.cymedex.char3iya.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    service.cache.setStatus(fromUri, DownloadStatus.ERROR);

                    // try to get error description:
                    String error_message = intent.getStringExtra("com.cymedex.char3iya.extra.ERROR_MESSAGE");
                    // A null or empty message falls back to the generic error notice, which
                    // carries an empty FILE extra.
                    if (error_message != null && error_message.length() > 0) {
                        service.broadcastFileError(error_message);
                    }
                    else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
}
