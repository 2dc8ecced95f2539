/*
 * Keeps an in-memory map of audio cache entries keyed by source URI and coordinates separate
 * services that download files and load or save that map to a named file. The CacheServiceHolder
 * methods forward to the current map, and a status listener on the map turns every status change
 * into a STATUS_CHANGE broadcast plus a call to an optional external listener. Loads and saves are
 * asynchronous: startLoad and startSave record the file in flight, and the nested receivers act
 * only on completion broadcasts that name that file. switchCache chains a save of the loaded file
 * before loading another one through pendingFile. Receivers are registered in onCreate and
 * unregistered in onDestroy, which also starts a final save and drops the map.
 */
package com.cyrevik.souratealmulk;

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

public class AudioCacheService extends Service implements CacheServiceHolder {
    /**
     * Each flag is set when a worker service is started and cleared together with the matching
     * filename field when that job finishes, is cancelled or fails.
     */
    private boolean loading, saving;

    /**
     * loadingFile and savingFile name the job in flight, and completion broadcasts for any other
     * name are ignored; pendingFile is the file to load once the current save ends; loadedFile is
     * the file the current map came from, and stays empty until a load succeeds.
     */
    private String loadingFile, savingFile, pendingFile, loadedFile;
    /**
     * External listener, called after the STATUS_CHANGE broadcast for each status change on the
     * current map.
     */
    private CacheServiceHolder.CacheStatusListener statusListener;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private final Handler handler = new Handler();
    /**
     * Every delegating method forwards here; it becomes null in onDestroy, which is why each
     * delegate checks for null and returns an empty value or does nothing.
     */
    private CacheServiceHolder cache;

    /**
     * A fresh map is created here so the delegates work even before onCreate, and the empty
     * strings let switchCache and the pending checks compare without null tests.
     */
    public AudioCacheService() {
        this.loadedFile = "";
        this.pendingFile = "";
        this.cache = new AudioCacheMap();
    }

    @Override
    public final CacheItem getItem(String from) {
        // With no map, callers get an empty item rather than null.
        return cache != null ? cache.getItem(from) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setStatusListener(CacheServiceHolder.CacheStatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final void setProgress(String from, int progress) {
        // Like the other setters here, this silently does nothing once the map has been dropped.
        if (cache != null) {
            cache.setProgress(from, progress);
        }
    }

    @Override
    public final void setProgressStatus(String from, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(from, progress, status);
        }
    }

    @Override
    public final void setStatus(String from, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    @Override
    public final void setPath(String from, String path) {
        if (cache != null) {
            cache.setPath(from, path);
        }
    }

    @Override
    public final void setDownloaded(String from, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(from, downloaded);
        }
    }

    /**
     * The whole map is put into the intent for AudioCacheSaver together with the target name. A
     * repeat request for the name already being saved is skipped, but a different name replaces
     * savingFile, so a completion broadcast for the earlier name is then ignored. Empty or null
     * names never start a save.
     */
    private void startSave(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The cast holds because every assignment to cache in this class stores an
                // AudioCacheMap.
                intent.putExtra("com.cyrevik.souratealmulk.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.cyrevik.souratealmulk.extra.FILENAME", filename);
                saving = true;
                savingFile = filename;
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the request was served from the cache or a download was started. It
     * returns false when there is no map, the URI is null or empty, or CachePolicy refuses
     * downloads.
     */
    public final boolean download(final String from, boolean overwrite, boolean autoPlay) {

        if (cache != null && from != null && from.length() > 0) {
            // A cached entry is served only if its file still exists on disk; if the file is gone,
            // control falls through to a fresh download.
            if (!overwrite && cache.isCached(from)) {
                String path = cache.getPath(from);
                File file = new File(path);
                if (file.exists()) {
                    // The entry is marked READY and receivers get ALREADY_IN_CACHE with the stored
                    // path and the autoplay flag, so no network request is made.
                    cache.setStatus(from, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.cyrevik.souratealmulk.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", from);
                    intent.putExtra("com.cyrevik.souratealmulk.extra.TO_PATH", path);
                    intent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (CachePolicy.canDownload()) {
                // The entry is marked QUEUED before the downloader starts; the
                // FileDownloaderReceiver moves it on to DOWNLOADING, DOWNLOADED, CANCELLED or
                // ERROR.
                cache.setStatus(from, CacheItem.CacheState.QUEUED);
                File mainPath = new File(cache.getCacheDirPath());
                // Makes sure the cache directory exists before the downloader writes into it; the
                // result is ignored, and an existing directory is fine.
                mainPath.mkdirs();
                // A new path is generated and stored before the downloader starts, so getPath and
                // the later broadcasts refer to the same file.
                String path = cache.generatePath(from);
                cache.setPath(from, path);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", from);
                intent.putExtra("com.cyrevik.souratealmulk.extra.TO_PATH", cache.getPath(from));
                intent.putExtra("com.cyrevik.souratealmulk.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", autoPlay);
                // The overwrite argument only decides whether the cache check above is skipped;
                // the downloader is always given false here.
                intent.putExtra("com.cyrevik.souratealmulk.extra.OVERWRITE", false);
                ArrayList<String> values = new ArrayList<>();
                values.add("text/html");
                intent.putStringArrayListExtra("com.cyrevik.souratealmulk.extra.UNACCEPTABLE_MIME_TYPES", values);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE extra, used when no file name or message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.souratealmulk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.souratealmulk.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatus(String from, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.souratealmulk.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers have to map it back with valueOf.
        intent.putExtra("com.cyrevik.souratealmulk.extra.STATUS", status.name());
        intent.putExtra("com.cyrevik.souratealmulk.extra.FILE", from);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String key) {
        return cache != null && cache.contains(key);
    }

    @Override
    public final boolean isCached(String from) {
        return cache != null && cache.isCached(from);
    }

    @Override
    public final CacheItem.CacheState getStatus(String from) {
        return cache != null ? cache.getStatus(from) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String from) {
        return cache != null ? cache.getPath(from) : "";
    }

    @Override
    public final String getFileName(String from) {
        return cache != null ? cache.getFileName(from) : "";
    }

    @Override
    public final String generatePath(String key) {
        return cache != null ? cache.generatePath(key) : "";
    }

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading. The map
     * itself is replaced only when the LOADED broadcast arrives in AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.cyrevik.souratealmulk.extra.FILENAME", filename);
                loading = true;
                loadingFile = filename;
                startService(intent);
                // Clearing pendingFile here stops the saver receiver from starting the same load a
                // second time when the save finishes.
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    // Saves the currently loaded cache first, then loads the requested one once saving finishes.
    public final void switchCache(String filename) {
        // An empty name is ignored. With nothing loaded yet, the load starts at once. With "a.dat"
        // loaded, switchCache("b.dat") sets pendingFile to "b.dat" and saves "a.dat", and the
        // saver receiver then loads "b.dat". Asking for the file that is already loaded clears any
        // earlier pending switch. If "a.dat" is already being saved, startSave skips it, and the
        // pending load still starts when that save ends.
        if (filename.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                startLoad(filename);
            } else if (!filename.equals(loadedFile)) {
                pendingFile = filename;
                startSave(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * Does nothing without a map or with a null or empty URI.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(uri);
            // A cancel request is sent only when the status is DOWNLOADING; a QUEUED entry is left
            // as it is.
            if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
                // The CANCEL action is sent to the FileDownloader service by explicit component,
                // and the URI identifies which download to stop.
                Intent intent = new Intent("com.cyrevik.souratealmulk.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the entry is cached and downloads are allowed, even when the path is empty
     * or the deletion has not finished yet. The real outcome is reported later through the DELETED
     * or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && CachePolicy.canDownload() && cache.isCached(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The listener receives the delete result. On success it clears the downloaded
                    // flag, sets READY and broadcasts DELETED with the URI and path. On failure it
                    // broadcasts ERROR with a formatted message naming the path.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean result) {

                            if (result) {
                                AudioCacheService.this.setDownloaded(uri, false);
                                AudioCacheService.this.setStatus(uri, CacheItem.CacheState.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.cyrevik.souratealmulk.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", uri);
                                intent.putExtra("com.cyrevik.souratealmulk.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else {
                                String message = getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("com.cyrevik.souratealmulk.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.cyrevik.souratealmulk.extra.FILE", uri);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    deleteTask.execute(new String[]{path});
                } else {
                    // The file is already gone, so only the entry is reset; no DELETED broadcast
                    // is sent.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * From Android 13, receivers registered at runtime must declare whether they are exported.
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching them, and older
     * versions use the plain overload.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Used for both load and save cancellations, so only the file name tells which job it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.souratealmulk.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.souratealmulk.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, so clients can call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY instance is replaced, so status listeners are never
        // installed on the shared empty map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // This listener has to be installed again whenever the map is replaced;
        // AudioCacheLoaderReceiver does that after each load.
        cache.setStatusListener(new CacheServiceHolder.CacheStatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheState status) {
                broadcastStatus(uri, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(uri, status);
                }
            }
        });

        // The null checks register each receiver only once, even if onCreate runs again before
        // onDestroy has cleared the fields.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.souratealmulk.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyrevik.souratealmulk.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyrevik.souratealmulk.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.souratealmulk.FileDownloader.broadcast.ERROR");
            // Every broadcast sent in this class adds CATEGORY_DEFAULT, and the filters require it
            // as well.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.souratealmulk.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyrevik.souratealmulk.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.souratealmulk.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, intentFilter);
                // The saving state is reset when the receiver is registered, so no earlier job
                // name can block the next save.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.souratealmulk.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyrevik.souratealmulk.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.souratealmulk.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, intentFilter);
                // The loading state is reset for the same reason, so the next startLoad is not
                // skipped.
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service. Each remaining action maps
        // onto a public method, and a missing file name falls back to the default cache file.
        final String action = intent.getAction();
        if (action.equals("com.cyrevik.souratealmulk.AudioCache.action.START")) {
        } else if (action.equals("com.cyrevik.souratealmulk.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.cyrevik.souratealmulk_cache.dat";
            }
            startSave(filename);
        } else if (action.equals("com.cyrevik.souratealmulk.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.cyrevik.souratealmulk_cache.dat";
            }
            startLoad(filename);
        } else if (action.equals("com.cyrevik.souratealmulk.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyrevik.souratealmulk.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", false);
            download(from, overwrite, autoPlay);
        } else if (action.equals("com.cyrevik.souratealmulk.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FROM_URI");
            deleteCachedFile(from);
        }

        // After being killed, the service is not recreated until something starts or binds it
        // again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so the completion broadcast for the final save
        // below is never handled here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Because savingFile was reset just above, the save of the loaded map cannot be skipped as
        // a duplicate. An empty loadedFile makes startSave do nothing, so a service that never
        // loaded a file saves nothing.
        startSave(loadedFile);
        if (cache != null) {
            cache.setStatusListener(null);
        }
        // From here on the delegates return empty defaults and the setters do nothing.
        cache = null;
    }

    /**
     * Turns FileDownloader broadcasts into cache updates and AudioCache broadcasts. Only URIs that
     * already have an entry in the current map are handled, so a download whose entry disappeared
     * when the map was replaced is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

            final String action = intent.getAction();

            // DOWNLOADING is tested in its own if; the other three actions form a separate else-if
            // chain.
            if ("com.cyrevik.souratealmulk.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String path = intent.getStringExtra("com.cyrevik.souratealmulk.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                        Intent newIntent = new Intent();
                        newIntent.setAction("com.cyrevik.souratealmulk.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", uri);
                        newIntent.putExtra("com.cyrevik.souratealmulk.extra.TO_PATH", path);
                        sendBroadcast(newIntent);
                    }
                }
            }

            if ("com.cyrevik.souratealmulk.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String path = intent.getStringExtra("com.cyrevik.souratealmulk.extra.TO_PATH");

                        // The downloaded flag is set before the status becomes DOWNLOADED, and the
                        // autoplay flag from the download request is passed on unchanged.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", false);

                        Intent newIntent = new Intent();
                        newIntent.setAction("com.cyrevik.souratealmulk.AudioCache.broadcast.DOWNLOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", uri);
                        newIntent.putExtra("com.cyrevik.souratealmulk.extra.TO_PATH", path);
                        newIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", autoplay);
                        sendBroadcast(newIntent);
                    }
                }
            } else if ("com.cyrevik.souratealmulk.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        // Only the status changes here; there is no dedicated AudioCache broadcast
                        // for a cancelled download.
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.cyrevik.souratealmulk.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        String msg = intent.getStringExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE");
                        // When the downloader supplies a message, it is forwarded in the FILE
                        // extra; without one, the generic error with an empty FILE extra is sent.
                        if (msg != null && msg.length() > 0) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.cyrevik.souratealmulk.AudioCache.broadcast.ERROR");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.cyrevik.souratealmulk.extra.FILE", msg);
                            sendBroadcast(newIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results only when the name matches loadingFile, and the same match clears the
     * loading state for LOADED, CANCELLED and ERROR.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.souratealmulk.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The whole map is replaced by the parcelled copy from the loader, which has
                    // no listener on it, so the status listener is installed again just below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.cyrevik.souratealmulk.extra.AUDIO_CACHE");
                    // The file just loaded cannot still be pending.
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    cache.setStatusListener(new CacheStatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
                            broadcastStatus(uri, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.cyrevik.souratealmulk.AudioCache.broadcast.LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.cyrevik.souratealmulk.extra.FILENAME", filename);
                    sendBroadcast(newIntent);
                    // The loading state is cleared only after LOADED has been broadcast.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.cyrevik.souratealmulk.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.cyrevik.souratealmulk.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * SAVED, CANCELLED and ERROR for the file being saved all clear the saving state and then
     * start any pending load. So with "b.dat" pending after a save of "a.dat", "b.dat" loads even
     * if that save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.souratealmulk.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.cyrevik.souratealmulk.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.cyrevik.souratealmulk.extra.FILENAME", filename);
                    sendBroadcast(newIntent);
                    saving = false;
                    savingFile = "";
                    // startLoad already clears pendingFile for the file it starts; the extra reset
                    // also covers a load that startLoad skipped because that file was already
                    // loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.cyrevik.souratealmulk.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Receivers get the generic CANCELLED broadcast with the file name.
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.cyrevik.souratealmulk.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save is reported only through the generic error with an empty FILE
                    // extra.
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
}
