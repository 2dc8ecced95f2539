/*
 * Runs playlist jobs on the worker thread of an IntentService: LOAD reads a saved playlist if it
 * is fresh enough, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. The playlist in use is kept in one
 * static field shared by all three jobs, so EXPAND and SAVE act on whatever the last load,
 * expansion or setCurrentPlaylist left there. Every status change is also stored in shared
 * preferences, which lets the static query methods report progress from any context, and each
 * outcome is announced by a broadcast. CANCEL is acted on in onStartCommand by flagging the
 * running loader and builder.
 */
package com.cyrevik.souratealmulk;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30926_PlaylistManager extends IntentService {
    /**
     * Set by a successful load or expansion and by setCurrentPlaylist. While it is null, EXPAND
     * ends in ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * It is only ever set to true, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The builder and loader of the job in progress, kept so that onStartCommand and onDestroy can
     * cancel them from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status. Broadcasts read this copy, while other components read
     * the stored copy through getStatus.
     */
    private volatile PlaylistStatus status;

    public Audio30926_PlaylistManager() {
        // The name labels the worker thread. The status starts as UNKNOWN and is not stored until
        // the first setStatus call.
        super("Audio30926_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file opened, was neither cancelled nor failed, and is
     * young enough; otherwise it returns null, with the status recording why. For example, with a
     * maximum age of 86400000 ms and a file saved 90000000 ms ago, the age exceeds the limit, the
     * status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(final String filename, final long maximumAgeMilliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before opening, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A cancelled load returns null and leaves the status unchanged, which is LOADING
                // when called from onHandleIntent. A failed load sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Age is measured against the time stored in the file. A negative age, from a
                    // saved time later than now, also counts as stale below.
                    final long age = now - this.loader.savedTimeMillis;
                    // A maximum age of zero or less accepts a playlist of any age
                    if (maximumAgeMilliseconds > 0L && (age < 0L || age > maximumAgeMilliseconds)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A FileNotFoundException from open is reported as NOT_FOUND, kept apart from
                // other read errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                // Any other I/O error while opening or reading ends as ERROR_LOADING with a null
                // result.
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus, using the same preferences name in private mode, so
     * any component can check a job's progress. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cyrevik.souratealmulk.Audio30926.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio30926_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the playlist under the given file name and broadcasts PLAYLIST_SAVED with that name. A
     * null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast carrying the name.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one wrapping this playlist, so it becomes the job that
            // cancel and onDestroy see.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", s);
                this.sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error handling below.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }

    // Keeps the status in the service and in the shared preferences
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyrevik.souratealmulk.Audio30926.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // Unlike apply, commit writes before returning, so the stored status is in place
                // before any broadcast that follows this call.
                edit.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast whose STATUS extra is the current status name, which tells
     * receivers which step failed or was cancelled. The file name and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Each query reads the stored status, so it reflects the service's last setStatus even when
     * called from another component.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled by setting its state directly. This is skipped
        // while the status is SAVING, so a save in progress is not flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The builder is cancelled through its own cancel method when it is pending or running.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file name is checked, so a missing name moves from
            // LOADING to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String stringExtra = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
            if (stringExtra != null && !"".equals(stringExtra)) {
                // Default maximum age: one day
                final Playlist loadPlaylist = this.loadPlaylist(stringExtra, intent.getLongExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                // The load counts as cancelled if any of three flags is set: the service flag, the
                // loader's state or the builder's state. In that case CANCELLED_LOADING replaces
                // the status that loadPlaylist left.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is set before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            currentPlaylist = loadPlaylist;
                            intent2.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", stringExtra);
                            this.sendBroadcast(intent2);
                        }
                        return;
                    }
                    // The status sent here is what loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    final Intent intent3 = new Intent();
                    intent3.setAction("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", stringExtra);
                    this.sendBroadcast(intent3);
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, null);
            }
        } else if ("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is stored first, so isLoading and isSaving report true for the whole
            // expansion.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final String playlistId = playlist.id;
                // The four resource ids default to 0 when an extra is missing and are passed to
                // getStringArray unchanged.
                final int intExtra = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a name that is not empty. A missing name is null, so
                // it passes this check and then makes savePlaylist end in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(stringExtra2)
                        && intent.getBooleanExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expand2 = null;
                // A cancel that arrived before this point stops the job before any resources are
                // read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The new builder keeps the id and title of the current playlist, and
                        // below it also takes its description, category, author and link. The
                        // tracks come from the four arrays.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (this.expander != null) {
                            final String[] stringArray = resources.getStringArray(intExtra);
                            final String[] stringArray2 = resources.getStringArray(intExtra2);
                            final String[] stringArray3 = resources.getStringArray(intExtra3);
                            final String[] stringArray4 = resources.getStringArray(intExtra4);
                            final Playlist.PlaylistBuilder expander = this.expander;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            // build runs on this thread, so its result is checked only after it
                            // returns.
                            expand2 = expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                        }
                    }
                }
                // If the builder was cancelled, its result is not used and CANCELLED_EXPANDING is
                // reported with the old playlist's id.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expand2 != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (expand2 != null) {
                        final Intent intent4 = new Intent();
                        intent4.setAction("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the static one before the broadcast, so a
                        // following SAVE or EXPAND works on it.
                        currentPlaylist = expand2;
                        intent4.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", expand2.id);
                        this.sendBroadcast(intent4);
                    }
                    // A save after expanding moves the status on to SAVING and then to SAVED or
                    // ERROR_SAVING, so in that case EXPANDED is not the last stored status.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expand2, stringExtra2);
                    }
                } else {
                    // Reached when no playlist was built, for example when getResources returns
                    // null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, and the error broadcast
                // carries neither a name nor an id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE uses the static playlist and the FILENAME extra. savePlaylist sets SAVING again
            // and decides the final status.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME"));
        } else if ("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.cyrevik.souratealmulk.Audio30926.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // super still receives the intent afterwards, and onHandleIntent takes no action for
            // CANCEL.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
