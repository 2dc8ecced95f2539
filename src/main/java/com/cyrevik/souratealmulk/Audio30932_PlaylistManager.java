/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * keeps the result in a static current playlist that other code reads and replaces through static
 * accessors. Each step records a PlaylistStatus both in a field and in shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context. Outcomes are
 * announced as broadcasts carrying filename, status or playlist id extras. EXPAND rebuilds the
 * current playlist from four string-array resources and can chain into a save. CANCEL is handled
 * in onStartCommand on the main thread, flagging the service and the active loader or builder
 * before stopping the service.
 */
package com.cyrevik.souratealmulk;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30932_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; a successful load or expand replaces it, and
     * SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it to false, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * The builder and loader currently at work, kept in fields so onStartCommand and onDestroy can
     * cancel them from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Last value passed to setStatus; the same value is mirrored in shared preferences under
     * STATUS.
     */
    private volatile PlaylistStatus status;

    public Audio30932_PlaylistManager() {
        super("Audio30932_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return Audio30932_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. On cancel
     * the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long ttlMillis) {
        long now;
        long age;
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {
                // The clock is read before open, so the age is measured from the start of this
                // load rather than from when reading finishes.
                now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    if(!this.loader.isCancelled()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: a playlist saved 25 hours before now gives an age of 90,000,000 ms,
                // which exceeds the default 86,400,000 ms limit and yields STALE. A negative age,
                // from a saved time in the future, counts as stale too.
                age = now - this.loader.savedTimeMillis;
                // a non-positive max age disables the staleness check
                if((ttlMillis > 0) && ((age < 0) || (age > ttlMillis))) {
                    this.setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // FRESH is set here even if a CANCEL arrives later; onHandleIntent checks for
                // cancellation separately after this returns.
                result = this.loader.read(this);
                this.setStatus(PlaylistStatus.FRESH);
            }
            catch(FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return result;
            }
            catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last committed by setStatus; returns UNKNOWN when nothing has been stored
     * yet. Enum valueOf throws IllegalArgumentException if the stored string names no
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus ret;
        ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.cyrevik.souratealmulk.Audio30932.PlaylistManager", 0);
        if(prefs != null) {
            if(!prefs.contains("STATUS")) {
                return ret;
            }
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Lets other code install the playlist that later SAVE and EXPAND requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio30932_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the given file and broadcasts PLAYLIST_SAVED with the filename on
     * success. A null playlist or filename, an empty filename or an IOException from save each end
     * in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist != null) && (filename != null)) {
            if("".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
                return;
            }
            else {
                this.setStatus(PlaylistStatus.SAVING);
                // This loader replaces any loader left from a load; onDestroy leaves it alone
                // while the status is SAVING, so a save is not marked cancelled.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if(this.loader != null) {
                    try {
                        this.loader.save(this, filename);
                        this.setStatus(PlaylistStatus.SAVED);
                        Intent broadcastBuilder = new Intent();
                        broadcastBuilder.setAction("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        broadcastBuilder.addCategory("android.intent.category.DEFAULT");
                        broadcastBuilder.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcastBuilder);
                        // Returning here skips the shared error path below.
                        return;
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the value is written with commit(), which is synchronous,
     * so the stored status is on disk before this returns and before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.cyrevik.souratealmulk.Audio30932.PlaylistManager", 0);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status first to give the right reason;
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastBuilder = new Intent();
        broadcastBuilder.setAction("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.ERROR");
        broadcastBuilder.addCategory("android.intent.category.DEFAULT");
        broadcastBuilder.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            broadcastBuilder.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            broadcastBuilder.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(broadcastBuilder);
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        boolean expanding = Audio30932_PlaylistManager.getStoredStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
        return expanding;
    }

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus storedStatus = Audio30932_PlaylistManager.getStoredStatus(ctxWrapper);
        boolean loading = (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
        return loading;
    }

    /**
     * EXPANDING counts as saving as well, so during an expand all three static checks return true.
     */
    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus storedStatus = Audio30932_PlaylistManager.getStoredStatus(ctxWrapper);
        boolean saving = (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels a load still pending or running when the service is torn down.
        if((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // A builder still working is told to cancel so onHandleIntent reports CANCELLED_EXPANDING.
        if((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; a null intent does nothing.
        if(intent != null) {
            String action = intent.getAction();
            if("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true for the
                // whole request.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
                // The default max age of 86,400,000 ms is 24 hours.
                long maxAge = intent.getLongExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if((filename != null) && (!"".equals(filename))) {
                    Playlist result = this.loadPlaylist(filename, maxAge);
                    // Results are delivered only if no cancel was seen: the service flag, the
                    // loader state and the builder state are all checked, because CANCEL can
                    // arrive while loadPlaylist is running.
                    if((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
                        if(result != null) {
                            if(result != null) {
                                Intent broadcastBuilder = new Intent();
                                broadcastBuilder.setAction("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastBuilder.addCategory("android.intent.category.DEFAULT");
                                // The static playlist is set before the broadcast, so receivers
                                // can read it through getCurrentPlaylist.
                                Audio30932_PlaylistManager.currentPlaylist = result;
                                broadcastBuilder.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcastBuilder);
                            }
                        }
                        else {
                            Intent broadcastBuilder = new Intent();
                            broadcastBuilder.setAction("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastBuilder.addCategory("android.intent.category.DEFAULT");
                            // The status tells receivers why loading failed: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastBuilder.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastBuilder.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastBuilder);
                        }
                    }
                    else {
                        // Overrides whatever status loadPlaylist set, including FRESH after a load
                        // that finished just before the cancel.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    // Reached for a null or empty filename extra, before any file access.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist already held, carrying over its id, title and
                // metadata.
                Playlist playlist = Audio30932_PlaylistManager.currentPlaylist;
                if(playlist != null) {
                    String basePlaylistId = playlist.id;
                    // Missing resource extras default to 0.
                    int filesResource = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResource = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResource = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResource = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedPlaylistFilename = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename extra passes this check, so the save flag is read;
                    // savePlaylist then ends in ERROR_SAVING for the null filename.
                    if(!"".equals(expandedPlaylistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist playlist2 = null;
                    // Read once, so both the early report and the branch below see the same value.
                    boolean cancelledBeforeExpanding = this.cancelled;
                    if(cancelledBeforeExpanding) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    }
                    else if(playlist != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            // Stored in the field before tracks are added, so a CANCEL on the main
                            // thread can reach the builder during addTracks.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if(this.expander != null) {
                                String[] files = resources.getStringArray(filesResource);
                                String[] titles = resources.getStringArray(titlesResource);
                                String[] descriptions = resources.getStringArray(descriptionsResource);
                                String[] trackTypes = resources.getStringArray(trackTypesResource);
                                this.expander.description = playlist.description;
                                this.expander.category = playlist.category;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;
                                playlist2 = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if(cancelledBeforeExpanding) {
                        // CANCELLED_EXPANDING was already reported above.
                    }
                    else if((this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    }
                    else if(playlist2 != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if(playlist2 != null) {
                            Intent broadcastBuilder = new Intent();
                            broadcastBuilder.setAction("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastBuilder.addCategory("android.intent.category.DEFAULT");
                            Audio30932_PlaylistManager.currentPlaylist = playlist2;
                            broadcastBuilder.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            this.sendBroadcast(broadcastBuilder);
                        }

                        // The save runs inside the same request, moving the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            this.savePlaylist(playlist2, expandedPlaylistFilename);
                        }
                    }
                    else {
                        // Reached when the builder was never created or build returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    // No current playlist to expand, so the error broadcast carries no playlist
                    // id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A missing filename extra is passed on as null, which savePlaylist turns into
                // ERROR_SAVING.
                this.savePlaylist(Audio30932_PlaylistManager.currentPlaylist, intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME"));
            }
            else {
                // cancellation is handled in onStartCommand
                "com.cyrevik.souratealmulk.Audio30932.PlaylistManager.action.CANCEL".equals(action);
            }

            return;
        }

        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(this.expander != null) {
                    this.expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels a pending or running
                // loader or builder.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
