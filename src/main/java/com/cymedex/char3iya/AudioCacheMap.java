/*
 * Keeps one CacheItem per URI in the order each URI was first touched. Setters create the entry
 * when it is absent, while getters fall back to a fresh default item and do not store it. Only
 * setStatus passes changes on to the listener. The Parcel form is a count followed by uri,
 * filePath, status name, cached flag and progress for each item, and CREATOR reads those fields
 * back in that same order, so writeToParcel and CREATOR must change together.
 */
package com.cymedex.char3iya;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache itself: CacheItems by URI. A setter on a URI not in the map yet adds it. It travels
 * between the services as a Parcelable, and that same Parcel form is what the cache file holds.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * The LinkedHashMap keeps insertion order, so writeToParcel writes the items in the order they
     * were first touched and CREATOR rebuilds that same order.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Null until setListener is called. It is not written to the Parcel, so a map rebuilt by
     * CREATOR starts with no listener.
     */
    AudioCacheListener listener;

    public AudioCacheMap() {
    }

    // the item for uri, added when absent
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // The key is copied into the item so that writeToParcel can write each entry from its
            // values alone.
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String getCacheDirPath() {
        // the map has no Context, so the folder is this package's under the shared music directory
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath()
                + "/com.cymedex.char3iya";
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets a new default item that is not stored, so contains stays false and
        // any write to the returned item is lost; getStatus on such a uri gives NONE.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public DownloadStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, DownloadStatus status) {
        setProgress(uri, progress);
        // Progress is written first, so a listener woken by the status change already sees the new
        // progress.
        setStatus(uri, status);
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public String getTempPath(String fromUri) {
        return getCacheDirPath() + "/" + getFileName(fromUri);
    }

    @Override
    public void setStatus(String fromUri, DownloadStatus status) {
        item(fromUri).status = status;
        // The listener runs after the field is set, and it runs on every call even when the status
        // is unchanged.
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    @Override
    public void setCached(String fromUri, boolean isCached) {
        item(fromUri).cached = isCached;
    }

    @Override
    public boolean contains(String fromUri) {
        // True only for URIs that a setter or CREATOR has added; getItem never adds one.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.uri);
            out.writeString(item.filePath);
            // The status is stored by its enum name, so renaming a constant breaks maps saved
            // earlier.
            out.writeString(item.status.name());
            // The boolean is written as 1 or 0.
            out.writeInt(item.cached ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // A count of zero or less yields an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                // Going through item() means a uri that appears twice merges into one entry, and
                // the later fields win.
                CacheItem item = map.item(in.readString());
                item.filePath = in.readString();
                // valueOf throws IllegalArgumentException on a name that is not a DownloadStatus
                // constant, which makes the whole read fail.
                item.status = DownloadStatus.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
