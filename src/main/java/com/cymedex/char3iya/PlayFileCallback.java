package com.cymedex.char3iya;

/**
 * Ends a deleteCachedFile: a deleted file leaves its item uncached and READY and is broadcast as
 * DELETED; a file that could not be deleted is broadcast as ERROR.
 */
public class PlayFileCallback {
    final AudioCacheService service;
    final String uri;
    final String toPath;

    public PlayFileCallback(AudioCacheService service, String uri, String toPath) {
        this.service = service;
        this.uri = uri;
        this.toPath = toPath;
    }

    void onFileDeleted(boolean deleted) {
        if (deleted) {
            service.setCached(uri, false);
            service.setStatus(uri, DownloadStatus.READY);
            service.broadcastDeleted(uri, toPath);
        } else {
            service.broadcastErrorMessage(uri, "could not delete " + toPath);
        }
    }
}
