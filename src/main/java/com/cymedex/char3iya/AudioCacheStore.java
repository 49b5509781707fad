/*
 * Declares cache operations keyed by audio URI: setters for status, progress, file path and cached
 * flag, getters that read them back, path helpers built from a URI, and one listener for status
 * changes.
 */
package com.cymedex.char3iya;

/**
 * The map of audio URIs to cached files, with one CacheItem per URI.
 */
public interface AudioCacheStore {
    String getCacheDirPath();
    CacheItem getItem(String uri);
    void setListener(AudioCacheListener listener);
    DownloadStatus getStatus(String fromUri);
    void setProgress(String uri, int progress);
    void setProgressAndStatus(String uri, int progress, DownloadStatus status);
    String getFilePath(String fromUri);
    String getFileName(String fromUri);
    String getTempPath(String fromUri);
    void setStatus(String fromUri, DownloadStatus status);
    void setFilePath(String fromUri, String filePath);
    void setCached(String fromUri, boolean isCached);
    boolean contains(String fromUri);
    boolean isCached(String fromUri);
}
