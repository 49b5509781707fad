/*
 * Runs in the background as the keeper of an audio cache map. It answers the AudioCacheStore calls
 * from that map, starts downloads, cancellations and deletions, and saves or loads the map through
 * separate services. Work goes out to those services with startService. Results come back as
 * broadcasts to the three receivers registered in onCreate, which update this service's shared
 * fields: cache, currentFileName, the saving and loading flags and names, and pendingFileName.
 * Outcomes are then re-announced under the service's own AudioCache broadcast actions. Requests
 * arrive through onStartCommand actions or through the binder returned by onBind.
 */
package com.cymedex.char3iya;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    private final Handler handler = new Handler();

    // the cache in use and the file it was loaded from
    AudioCacheStore cache;
    /**
     * Stays empty until the loader receiver accepts a LOADED reply. playItem treats an empty value
     * as no file in use.
     */
    String currentFileName = "";

    /**
     * savingFileName and loadingFileName are null until onCreate sets them to empty. Each names
     * the file of the save or load currently in progress, and the receivers ignore replies
     * carrying any other name.
     */
    boolean saving;
    String savingFileName;
    boolean loading;
    String loadingFileName;
    // cache file to load once the current one is saved
    String pendingFileName = "";

    AudioCacheListener listener;

    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

    public AudioCacheService() {
        super();
        this.cache = new AudioCacheMap();
    }

    /**
     * Each AudioCacheStore method below forwards to cache when it is non-null; otherwise it
     * returns a neutral value: an empty string, CacheItem.empty(), DownloadStatus.NONE or false.
     * setListener is the exception and keeps the listener on the service instead.
     */
    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath(): "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final DownloadStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri): DownloadStatus.NONE;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) cache.setProgress(uri, progress);
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, DownloadStatus status) {
        if (cache != null) cache.setProgressAndStatus(uri, progress, status);
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri): "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri): "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        return cache != null ? cache.getTempPath(fromUri): "";
    }

    @Override
    public final void setStatus(String fromUri, DownloadStatus status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) cache.setFilePath(fromUri, filePath);
    }

    @Override
    public final void setCached(String fromUri, boolean isCached) {
        if (cache != null) cache.setCached(fromUri, isCached);
    }

    @Override
    public final boolean contains(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri): false;
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The three-argument registerReceiver and RECEIVER_NOT_EXPORTED exist from API 33 on; with
        // that flag only broadcasts from this app reach the receiver. Older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Every broadcast helper sets this app's package, so only its own components receive the
     * intent. Each also adds CATEGORY_DEFAULT, so a receiving filter must list that category as
     * well, since every category of an intent has to appear in the filter.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay){
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymedex.char3iya.AudioCache.broadcast.DOWNLOADED");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.cymedex.char3iya.extra.TO_PATH", toPath);
        broadcast.putExtra("com.cymedex.char3iya.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }
    /**
     * The three error helpers share the ERROR action and differ only in extras. This one carries a
     * message plus the URI in FILE. broadcastError sends an empty FILE. broadcastFileError puts
     * its argument in FILE and sends no message.
     */
    final void broadcastErrorMessage(String fromUri, String message){
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymedex.char3iya.AudioCache.broadcast.ERROR");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.cymedex.char3iya.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }
    final void broadcastError(){
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymedex.char3iya.AudioCache.broadcast.ERROR");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.FILE", "");
        sendBroadcast(broadcast);
    }
    final void broadcastDownloading(String fromUri, String toPath){
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymedex.char3iya.AudioCache.broadcast.DOWNLOADING");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.cymedex.char3iya.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String fromUri, String toPath){
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymedex.char3iya.AudioCache.broadcast.DELETED");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.cymedex.char3iya.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }
    final void broadcastStatusChange(String fromUri, DownloadStatus status){
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymedex.char3iya.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.STATUS", status.name());
        broadcast.putExtra("com.cymedex.char3iya.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }
    final void broadcastSaved(String fileName){
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymedex.char3iya.AudioCache.broadcast.SAVED");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
    final void broadcastLoaded(String fileName){
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymedex.char3iya.AudioCache.broadcast.LOADED");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
    final void broadcastCancelled(String fileName){
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymedex.char3iya.AudioCache.broadcast.CANCELLED");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    final void broadcastFileError(String fileName){
        Intent broadcast = new Intent();
        broadcast.setAction("com.cymedex.char3iya.AudioCache.broadcast.ERROR");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymedex.char3iya.extra.FILE", fileName);
        sendBroadcast(broadcast);
    }
    /**
     * Sends the whole map to the saver service as a parcel extra, so cache has to be an
     * AudioCacheMap here or the cast fails. A request for the file already being saved is dropped.
     * A different name takes over savingFileName, and from then on the saver receiver accepts only
     * replies for that newest name.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // do not perform same saving concurrently:
            if (fileName.equals(savingFileName)) return;

            Intent i = new Intent(this, AudioCacheSaver.class);
            i.putExtra("com.cymedex.char3iya.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            i.putExtra("com.cymedex.char3iya.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFileName = fileName;
            startService(i);
        }
    }
    /**
     * Starts the loader service. The cache object is only replaced once the loader receiver
     * accepts a LOADED reply for this name. As with saving, a repeated name is dropped and a new
     * one takes over loadingFileName.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // do not perform same loading concurrently:
            if (fileName.equals(loadingFileName)) return;

            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.cymedex.char3iya.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFileName = fileName;
            startService(i);
            // clear pending if needed
            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }
    /**
     * Switches the cache file in use. Example: with currentFileName "a.dat", playItem("b.dat")
     * stores "b.dat" as pending and saves "a.dat". The saver receiver then loads "b.dat", and the
     * loader receiver makes it current. Passing the current name only cancels any pending switch.
     */
    public final void playItem(String fileName) {
        if (fileName== null || fileName.length() <= 0) return;

        // no cache file in use yet: load this one
        if (currentFileName == null || currentFileName.length() == 0) {
            loadCache(fileName);
            return;
        }
        // different file:
        if (!fileName.equals(currentFileName)) {
            // set pending and save:
            pendingFileName = fileName;
            saveCache(currentFileName);
            return;
        }
        // clear pending file:
        pendingFileName = "";
    }

    /**
     * Returns true when the file is already present or a download has been handed to the
     * downloader. Returns false for a null cache, an empty URI or no network; in those cases the
     * entry's status is left unchanged.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0) return false;

        // check if overwrite:
        if (!overwrite && cache.isCached(uri)) {
            String fullPathName = cache.getFilePath(uri);
            // check if file really exists:
            File file = new File(fullPathName);
            // An entry marked cached whose file has gone missing falls through and is downloaded
            // again.
            if (file.exists()) {
                // and broadcast:
                cache.setStatus(uri, DownloadStatus.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.cymedex.char3iya.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.setPackage(getPackageName());
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.cymedex.char3iya.extra.FROM_URI", uri);
                broadcast.putExtra("com.cymedex.char3iya.extra.TO_PATH", fullPathName);
                broadcast.putExtra("com.cymedex.char3iya.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
                return true;
            }
        }

        // check network
        if (NetworkChecker.isAvailable() == false) return false;

        // The entry's path is set to its temp path before the downloader starts, so the TO_PATH
        // sent below is that temp path.
        cache.setStatus(uri, DownloadStatus.QUEUED);
        // make sure dirs
        File file = new File(cache.getCacheDirPath());
        file.mkdirs();

        String tempName = cache.getTempPath(uri);
        cache.setFilePath(uri, tempName);

        // call downloader service
        Intent dlIntent = new Intent(this, FileDownloader.class);
        dlIntent.putExtra("com.cymedex.char3iya.extra.FROM_URI", uri);
        dlIntent.putExtra("com.cymedex.char3iya.extra.TO_PATH", cache.getFilePath(uri));
        dlIntent.putExtra("com.cymedex.char3iya.extra.ACCEPT_HEADER", "audio/*");
        dlIntent.putExtra("com.cymedex.char3iya.extra.AUTOPLAY", autoplay);
        // The downloader is always told not to overwrite. The overwrite argument only decides
        // whether the already-cached shortcut above is taken.
        dlIntent.putExtra("com.cymedex.char3iya.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        dlIntent.putStringArrayListExtra("com.cymedex.char3iya.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(dlIntent);

        return true;
    }

    /**
     * Only an entry in DOWNLOADING state gets a cancel request; QUEUED and all other statuses are
     * left alone. The CANCELLED status is recorded by the downloader receiver when the downloader
     * reports it.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            DownloadStatus status = cache.getStatus(uri);
            if (status!= DownloadStatus.QUEUED) {
                // not queued, perhaps downloading
                if (status == DownloadStatus.DOWNLOADING) {
                    Intent cancel = new Intent("com.cymedex.char3iya.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                    cancel.putExtra("com.cymedex.char3iya.extra.FROM_URI", uri);
                    // ask the downloader to cancel
                    startService(cancel);
                }
            }
        }
    }

    /**
     * Returns false for a null cache, an empty URI, no network or an entry not marked cached, and
     * true otherwise, even when the recorded path is empty. A cached entry whose file exists goes
     * to CacheFileTask with a PlayFileCallback. One whose file is missing is marked uncached and
     * READY instead.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) return false;
        if (!NetworkChecker.isAvailable()) return false;

        // check if is cached:
        if (cache.isCached(uri)) {
            String toPath = cache.getFilePath(uri);
            // check exists:
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    new CacheFileTask(new PlayFileCallback(this, uri, toPath)).execute(toPath);
                }
                else {
                    // no such file!
                    cache.setCached(uri, false);
                    cache.setStatus(uri, DownloadStatus.READY);
                }
            }
        }
        else return false;

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Only a null cache or the shared EMPTY_CACHE is replaced, so the map made by the
        // constructor is kept. A map that arrives later through the loader receiver gets its own
        // listener there.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // listen to cache changes:
        cache.setListener(new CacheEventListener(this));

        // Each receiver is registered at most once, guarded by its null field. The saving and
        // loading state is reset alongside, so no operation counts as in progress at start.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cymedex.char3iya.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cymedex.char3iya.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cymedex.char3iya.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cymedex.char3iya.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filterSave = new IntentFilter("com.cymedex.char3iya.AudioCacheSaver.broadcast.SAVED");
            filterSave.addAction("com.cymedex.char3iya.AudioCacheSaver.broadcast.CANCELLED");
            filterSave.addAction("com.cymedex.char3iya.AudioCacheSaver.broadcast.ERROR");
            filterSave.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filterSave);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filterLoad = new IntentFilter("com.cymedex.char3iya.AudioCacheLoader.broadcast.LOADED");
            filterLoad.addAction("com.cymedex.char3iya.AudioCacheLoader.broadcast.CANCELLED");
            filterLoad.addAction("com.cymedex.char3iya.AudioCacheLoader.broadcast.ERROR");
            filterLoad.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filterLoad);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null){
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null){
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // savingFileName was just reset, so the duplicate check in saveCache cannot skip this
        // save. It must run before cache is nulled, because saveCache needs a non-null cache. With
        // no file in use, currentFileName is empty and nothing is saved.
        saveCache(currentFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched exactly. START and SET_ITEM are accepted and do nothing.
        String action = intent.getAction();
        if (action.equals("com.cymedex.char3iya.AudioCache.action.START")) {
            // just started, do nothing
        }
        else if (action.equals("com.cymedex.char3iya.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.cymedex.char3iya.extra.FILENAME");
            // A missing or empty FILENAME falls back to one fixed default name, and loading uses
            // the same default.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.muslim.music2018_cache.dat";
            }
            saveCache(fileName);
        }
        else if (action.equals("com.cymedex.char3iya.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.cymedex.char3iya.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.muslim.music2018_cache.dat";
            }
            loadCache(fileName);
        }
        else if (action.equals("com.cymedex.char3iya.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.cymedex.char3iya.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.cymedex.char3iya.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cymedex.char3iya.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cymedex.char3iya.extra.AUTOPLAY", false);
            startDownload(uri, overwrite, autoplay);
        }
        else if (action.equals("com.cymedex.char3iya.AudioCache.action.DELETE")) {
            // delete file
            String uri = intent.getStringExtra("com.cymedex.char3iya.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // With START_NOT_STICKY, a killed service is not restarted unless more start requests are
        // pending.
        return Service.START_NOT_STICKY;
    }
}
