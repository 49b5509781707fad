package com.cymedex.char3iya;

/**
 * Status of one cached item; the store keeps one per URI.
 */
public enum DownloadStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
