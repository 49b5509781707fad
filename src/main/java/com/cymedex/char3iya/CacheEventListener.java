package com.cymedex.char3iya;

/**
 * Set on the service's cache: broadcasts each status change and hands it on to the listener given
 * to the service's setListener.
 */
public class CacheEventListener implements AudioCacheListener {
    final AudioCacheService service;

    public CacheEventListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, DownloadStatus status) {
        service.broadcastStatusChange(uri, status);
        if (service.listener != null) service.listener.onStatusChanged(uri, status);
    }
}
