/*
 * Checks under Robolectric that the binder from onBind leads back to the service and that the
 * status, progress and path setters read back through its getters. It also checks that a uri never
 * set stays absent yet reads as NONE, that the listener hears each status set in order, and that
 * the last broadcast is a STATUS_CHANGE naming that status and uri.
 */
package com.cymedex.char3iya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Test
    public void boundServiceReachesTheCacheAndTellsOfStatusChanges() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheService service = ((ServiceBinder) created.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        // A lambda fits here because AudioCacheListener has a single method.
        service.setListener((uri, status) -> heard.add(uri + " " + status));

        service.setStatus("http://host/a.mp3", DownloadStatus.QUEUED);
        service.setProgressAndStatus("http://host/b.mp3", 40, DownloadStatus.ERROR);
        // setProgressAndStatus makes one status change and setFilePath makes none, so heard ends
        // with exactly two entries.
        service.setFilePath("http://host/b.mp3", "/music/b.mp3");

        assertEquals(DownloadStatus.QUEUED, service.getStatus("http://host/a.mp3"));
        assertEquals(DownloadStatus.ERROR, service.getStatus("http://host/b.mp3"));
        assertEquals(40, service.getItem("http://host/b.mp3").progress);
        assertEquals("/music/b.mp3", service.getFilePath("http://host/b.mp3"));
        // The temp path ends with the URI's last path segment.
        assertTrue(service.getTempPath("http://host/b.mp3").endsWith("/b.mp3"));
        assertFalse(service.contains("http://host/c.mp3"));
        assertEquals(DownloadStatus.NONE, service.getStatus("http://host/c.mp3"));
        assertEquals(List.of("http://host/a.mp3 QUEUED", "http://host/b.mp3 ERROR"), heard);

        // Runs whatever is posted to the main looper before the sent broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(created.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.cymedex.char3iya.AudioCache.broadcast.STATUS_CHANGE", last.getAction());
        assertEquals("ERROR", last.getStringExtra("com.cymedex.char3iya.extra.STATUS"));
        assertEquals("http://host/b.mp3", last.getStringExtra("com.cymedex.char3iya.extra.FILE"));
    }
}
