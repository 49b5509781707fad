package com.cymedex.char3iya;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the map from the app's private file named by FILENAME, off the main thread, and answers
 * LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME. A file that does not exist yet
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cymedex.char3iya.extra.FILENAME");
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymedex.char3iya.AudioCacheLoader.broadcast.LOADED");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.FILENAME", fileName);

        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            // first use: nothing saved under this name yet
            broadcast.putExtra("com.cymedex.char3iya.extra.AUDIO_CACHE", new AudioCacheMap());
        } else {
            Parcel parcel = Parcel.obtain();
            try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                broadcast.putExtra("com.cymedex.char3iya.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            } catch (IOException | RuntimeException e) {
                broadcast.setAction("com.cymedex.char3iya.AudioCacheLoader.broadcast.ERROR");
            } finally {
                parcel.recycle();
            }
        }
        sendBroadcast(broadcast);
    }
}
