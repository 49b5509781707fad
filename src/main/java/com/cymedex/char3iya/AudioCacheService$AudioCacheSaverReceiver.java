/*
 * Handles the results of the cache-saving service and completes the save-then-load hand-off that
 * AudioCacheService.playItem starts. SAVED, CANCELLED and ERROR are acted on only when their
 * FILENAME matches service.savingFileName. Each then forwards a matching notice and clears the
 * saving state. If a pending file name is set, it then starts loading that file, so a pending
 * switch goes ahead even when the save was cancelled or failed.
 */
package com.cymedex.char3iya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.cymedex.char3iya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.cymedex.char3iya.extra.FILENAME");
            if (fileName != null) {
                // Example: after playItem("b.dat") while "a.dat" is current, savingFileName is
                // "a.dat" and pendingFileName is "b.dat". A SAVED reply for "a.dat" then calls
                // loadCache("b.dat").
                if (fileName.equals(service.savingFileName)) {
                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.savingFileName = "";

                    // if has pending, call
                    if (service.pendingFileName != null
                            && service.pendingFileName.length() > 0) {
                        // loadCache already empties pendingFileName when the names match. The
                        // reset after it also covers an early return, such as when that same file
                        // is already loading.
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
        else if ("com.cymedex.char3iya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.cymedex.char3iya.extra.FILENAME");
            if (fileName != null) {
                // A cancelled save sends the same CANCELLED notice that the loader receiver uses,
                // carrying the name of the file that was being saved.
                if (fileName.equals(service.savingFileName)) {
                    service.broadcastCancelled(fileName);
                    service.saving = false;
                    service.savingFileName = "";

                    // if has pending, call
                    if (service.pendingFileName != null
                            && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
        else if ("com.cymedex.char3iya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.cymedex.char3iya.extra.FILENAME");
            if (fileName != null) {
                if (fileName.equals(service.savingFileName)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = "";

                    // if has pending, call
                    if (service.pendingFileName != null
                            && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
    }
}
