package com.cymedex.char3iya;

import android.os.Binder;

/**
 * Handed out by AudioCacheService.onBind, so a bound app reaches the service itself.
 */
public class ServiceBinder extends Binder {
    final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
