package com.cymedex.char3iya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: runs each started intent in the service it names, one
 * instance per class, and idles the main looper so that broadcasts arrive.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    int startId;

    // starts an AudioCacheService action, as an app would
    void send(String action, String extra, String value) throws Exception {
        Intent intent = new Intent(app, AudioCacheService.class).setAction("com.cymedex.char3iya.AudioCache.action." + action);
        if (extra != null) intent.putExtra("com.cymedex.char3iya.extra." + extra, value);
        app.startService(intent);
        runUntil(() -> true);
    }

    void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    AudioCacheService service() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    // the last broadcast of the service's own with this action, or null
    Intent broadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.cymedex.char3iya.AudioCache.broadcast." + action)) found = intent;
        }
        return found;
    }
}
