/*
 * Holds one URI's file path, status, cached flag and download progress, each starting from a
 * default that is never null.
 */
package com.cymedex.char3iya;

/**
 * One entry of the cache.
 */
public class CacheItem {
    String uri = "";
    String filePath = "";
    DownloadStatus status = DownloadStatus.NONE;
    boolean cached;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
