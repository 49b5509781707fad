/*
 * Runs save and load round trips through Host, which starts each sent intent in its service and
 * idles the main looper until a condition holds. Files written to the app's private storage
 * outlast each Host within a test, so a fresh Host can load what an earlier one saved. The tests
 * cover reloaded fields, the default file loading as an empty map, playItem switching files by
 * saving first, onDestroy saving, and a corrupt file ending in ERROR while the current cache is
 * kept.
 */
package com.cymedex.char3iya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    // a new service instance that has loaded fileName
    private static AudioCacheService load(String fileName) throws Exception {
        // A fresh Host has no built services, so the load runs in a new AudioCacheService
        // instance.
        Host host = new Host();
        host.send("LOAD_CACHE", "FILENAME", fileName);
        // The wait is on both the LOADED broadcast and currentFileName equal to the requested
        // name.
        host.runUntil(() -> host.broadcast("LOADED") != null && fileName.equals(host.service().currentFileName));
        return host.service();
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        Host host = new Host();
        host.send("START", null, null);
        AudioCacheService service = host.service();
        service.setFilePath("http://host/a.mp3", "/music/a.mp3");
        service.setCached("http://host/a.mp3", true);
        service.setStatus("http://host/a.mp3", DownloadStatus.DOWNLOADED);
        // b.mp3 gets only a status, so the reload below must give it the default cached value of
        // false.
        service.setStatus("http://host/b.mp3", DownloadStatus.ERROR);
        host.send("SAVE_CACHE", "FILENAME", "music.dat");
        // Waiting for SAVED ensures the file is written before another service reads it.
        host.runUntil(() -> host.broadcast("SAVED") != null);

        AudioCacheService loaded = load("music.dat");
        assertEquals("/music/a.mp3", loaded.getFilePath("http://host/a.mp3"));
        assertTrue(loaded.isCached("http://host/a.mp3"));
        assertEquals(DownloadStatus.DOWNLOADED, loaded.getStatus("http://host/a.mp3"));
        assertEquals(DownloadStatus.ERROR, loaded.getStatus("http://host/b.mp3"));
        assertFalse(loaded.isCached("http://host/b.mp3"));
    }

    @Test
    public void loadWithoutNameLoadsTheDefaultFileFirstAsAnEmptyMap() throws Exception {
        Host host = new Host();
        host.send("LOAD_CACHE", null, null);
        host.runUntil(() -> host.broadcast("LOADED") != null);
        // With no FILENAME the service uses its default name. Nothing has been saved under that
        // name, so the map is empty.
        assertEquals("com.muslim.music2018_cache.dat", host.service().currentFileName);
        assertFalse(host.service().contains("http://host/a.mp3"));
    }

    @Test
    public void playItemOfAnotherFileSavesTheCurrentOneThenLoadsIt() throws Exception {
        Host host = new Host();
        host.send("START", null, null);
        AudioCacheService service = host.service();
        service.playItem("first.dat");
        host.runUntil(() -> "first.dat".equals(service.currentFileName));
        service.setStatus("http://host/a.mp3", DownloadStatus.READY);

        service.playItem("second.dat");
        host.runUntil(() -> "second.dat".equals(service.currentFileName));
        // Switching to second.dat first saves first.dat, then loads the new file, which does not
        // exist and so gives a map without a.mp3.
        assertNotNull(host.broadcast("SAVED"));
        assertFalse(service.contains("http://host/a.mp3"));
        // Reloading first.dat shows the status that was set before the switch.
        assertEquals(DownloadStatus.READY, load("first.dat").getStatus("http://host/a.mp3"));
    }

    @Test
    public void destroyedServiceSavesItsFile() throws Exception {
        AudioCacheService service = load("kept.dat");
        service.setStatus("http://host/a.mp3", DownloadStatus.CANCELLED);
        service.onDestroy();
        // onDestroy is called directly, and the save runs in a started saver service, so a new
        // Host starts pending intents until the file exists.
        new Host().runUntil(() -> service.getApplication().getFileStreamPath("kept.dat").exists());
        assertEquals(DownloadStatus.CANCELLED, load("kept.dat").getStatus("http://host/a.mp3"));
    }

    @Test
    public void corruptFileEndsInErrorAndKeepsTheCache() throws Exception {
        Host host = new Host();
        host.send("START", null, null);
        // the Parcel form of one item whose status is unknown
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        parcel.writeString("http://host/b.mp3");
        parcel.writeString("/music/b.mp3");
        // "PLAYING" is not a DownloadStatus name, so CREATOR throws in valueOf and the loader
        // answers ERROR.
        parcel.writeString("PLAYING");
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write(parcel.marshall());
        }
        host.service().setStatus("http://host/a.mp3", DownloadStatus.READY);
        host.send("LOAD_CACHE", "FILENAME", "bad.dat");
        host.runUntil(() -> host.broadcast("ERROR") != null);
        // The failed load leaves the earlier cache in place, and currentFileName is not switched
        // to bad.dat.
        assertEquals(DownloadStatus.READY, host.service().getStatus("http://host/a.mp3"));
        assertEquals("", host.service().currentFileName);
    }
}
