package com.cymedex.char3iya;

/**
 * Told of every status set on the cache.
 */
public interface AudioCacheListener {
    void onStatusChanged(String uri, DownloadStatus status);
}
