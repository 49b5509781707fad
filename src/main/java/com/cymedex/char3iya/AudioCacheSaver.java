package com.cymedex.char3iya;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, in its Parcel form, to the app's private file named by FILENAME, off
 * the main thread, and answers SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cymedex.char3iya.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.cymedex.char3iya.extra.AUDIO_CACHE");
        String action = "com.cymedex.char3iya.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            action = "com.cymedex.char3iya.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }

        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
