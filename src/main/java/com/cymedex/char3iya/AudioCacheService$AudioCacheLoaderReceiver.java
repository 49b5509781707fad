/*
 * Applies the results of the cache-loading service to the owning AudioCacheService. A LOADED reply
 * replaces the service's cache and current file name. CANCELLED and ERROR only forward a notice.
 * In all three cases the loading flag and loadingFileName are reset, but only when the reply's
 * FILENAME matches service.loadingFileName, so a late reply for an abandoned load changes nothing.
 */
package com.cymedex.char3iya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.cymedex.char3iya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            //  assign loaded cache
            String fileName = intent.getStringExtra("com.cymedex.char3iya.extra.FILENAME");
            if (fileName != null) {
                // Matching on loadingFileName drops stale replies: with loadingFileName "b.dat", a
                // LOADED reply for "a.dat" is ignored.
                if (fileName.equals(service.loadingFileName)) {
                    service.currentFileName = fileName;
                    // The map from the parcel extra replaces the service's cache object outright,
                    // and the listener set just below is attached to this new object.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.cymedex.char3iya.extra.AUDIO_CACHE");

                    // clear pending if needed
                    if (fileName.equals(service.pendingFileName)) service.pendingFileName = "";

                    service.cache.setListener(new LoadedCacheListener(this));

                    service.broadcastLoaded(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
        else if ("com.cymedex.char3iya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.cymedex.char3iya.extra.FILENAME");
            if (fileName != null) {
                // A cancelled or failed load leaves the previous cache and currentFileName in
                // place.
                if (fileName.equals(service.loadingFileName)) {
                    service.broadcastCancelled(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
        else if ("com.cymedex.char3iya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.cymedex.char3iya.extra.FILENAME");
            if (fileName != null) {
                if (fileName.equals(service.loadingFileName)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }
}
