package com.cymedex.char3iya;

/**
 * The CacheEventListener of a map that the loader receiver has put in place.
 */
public class LoadedCacheListener extends CacheEventListener {
    public LoadedCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
