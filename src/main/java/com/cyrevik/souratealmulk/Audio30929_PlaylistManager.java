/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome by broadcast. LOAD reads a file through Playlist.PlaylistLoader
 * into the static currentPlaylist; EXPAND builds a full playlist from the current one plus four
 * string-array resources, replaces currentPlaylist and can then save it; SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers.
 * CANCEL takes effect in onStartCommand, before the intent is queued, by flagging the service and
 * marking the live loader and builder cancelled. EXPAND and SAVE need currentPlaylist to be set
 * first, by a LOAD or by setCurrentPlaylist.
 */
package com.cyrevik.souratealmulk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30929_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status: broadcastError and the PLAYLIST_NOT_LOADED reply send its
     * name, and onDestroy reads it so that a loader is not cancelled while status is SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by a CANCEL on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save, kept in a field so onStartCommand and onDestroy can mark
     * it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the current expansion, kept in a field for the same reason as loader.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives a single service instance and is shared with callers; LOAD and EXPAND
     * replace it only when they succeed without being cancelled.
     */
    private static Playlist currentPlaylist;

    public Audio30929_PlaylistManager() {
        super( "Audio30929_PlaylistManager" );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it loaded and is fresh. Otherwise it returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The age is measured from the start of the request, before open.
                long milliSecsAtStart = System.currentTimeMillis();
                loader.open( Audio30929_PlaylistManager.this, filename );
                // A cancelled loader sets no status here; onHandleIntent sees the cancellation and
                // reports CANCELLED_LOADING.
                if ( !loader.isCancelled() && !loader.hasFailed() ) {
                    // With the default 86400000 ms and a file saved 25 hours ago, the age is
                    // 90000000 ms, above the limit, so STALE and null; maxAgeMilliSecs of 0 or
                    // less turns the check off.
                    long playlistModifiedMilliSecsAgo = milliSecsAtStart - loader.savedTimeMillis;
                    // Stale when older than the allowed age or dated in the future
                    if ( maxAgeMilliSecs > 0 && ( playlistModifiedMilliSecsAgo < 0 || playlistModifiedMilliSecsAgo > maxAgeMilliSecs ) )
                        setStatus( PlaylistStatus.STALE );
                    else {
                        // Only a fresh file is read; a stale one is opened but its playlist is
                        // never read.
                        playlist = loader.read( Audio30929_PlaylistManager.this );
                        setStatus( PlaylistStatus.FRESH );
                    } // if
                } else if ( !loader.isCancelled() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                } // if
            }
            catch ( FileNotFoundException fileNotFoundException ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException ioException ) {
                ioException.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            } // try
        } // if
        return playlist;
    } // loadPlaylist

    /**
     * Reads the name written by setStatus from the same preferences file and returns UNKNOWN when
     * nothing was written yet; valueOf throws IllegalArgumentException if the stored string is not
     * a PlaylistStatus name.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( "com.cyrevik.souratealmulk.Audio30929.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) )
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        return status;
    }

    /**
     * Lets a caller seed the playlist that a later EXPAND or SAVE works on without going through
     * LOAD.
     */
    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    } // setCurrentPlaylist

    /**
     * On null playlist or null or empty filename it sets ERROR_SAVING and broadcasts an error;
     * otherwise it saves through a loader wrapping the playlist and broadcasts PLAYLIST_SAVED, or
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if ( playlist == null || filename == null || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        } else {
            setStatus( PlaylistStatus.SAVING );
            // Replacing the field lets a CANCEL reach this loader, while onDestroy leaves it alone
            // because status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader == null )
                return;
            try {
                loader.save( Audio30929_PlaylistManager.this, filename );
                // SAVED is committed before the broadcast, so a receiver calling readStatus
                // already sees it.
                setStatus( PlaylistStatus.SAVED );
                Intent intent = new Intent();
                intent.setAction( "com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", filename );
                sendBroadcast( intent );
            }
            catch ( IOException ioe ) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            } // try
        } // if
    } // savePlaylist

    /**
     * commit writes synchronously, so the persisted status matches the field before any broadcast
     * that follows.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences( "com.cyrevik.souratealmulk.Audio30929.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    } // setStatus

    /**
     * Callers set status first, since its name is the one extra always sent; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError( String sourceFilename, String intermediatePlaylistId ) {
        Intent intent = new Intent();
        intent.setAction( "com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", status.name() );
        if ( sourceFilename != null )
            intent.putExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", sourceFilename );
        if ( intermediatePlaylistId != null )
            intent.putExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", intermediatePlaylistId );
        sendBroadcast(intent);
    } // broadcastError

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is marked CANCELLED, but not while status is SAVING, so
        // a loader doing a save is left untouched.
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ( builder != null && ( builder.isPending() || builder.isRunning() ) )
            builder.cancel();
        super.onDestroy();
    } // onDestroy

    /**
     * Runs on the worker thread for each queued intent; each action sets a status first and ends
     * with a broadcast, except CANCEL, whose work was done in onStartCommand.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( "com.cyrevik.souratealmulk.Audio30929.PlaylistManager.action.LOAD".equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME" );
                // Without the extra the maximum age is 86400000 ms, that is 24 hours.
                long maxAgeMilliSecs = intent.getLongExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                // A null or empty filename fails before any loader is created, with ERROR_LOADING.
                if ( filename == null || "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                } else {
                    Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
                    // Cancellation wins over a result: even a playlist read before the CANCEL
                    // arrived is dropped and CANCELLED_LOADING is broadcast.
                    if ( cancelled || ( loader != null && loader.isCancelled() ) || ( builder != null && builder.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    } else if ( playlist != null ) {
                        if ( playlist != null ) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction( "com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // currentPlaylist is set before the broadcast so receivers can fetch
                            // it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            responseIntent.putExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( responseIntent );
                        } // if
                    } else {
                        // Any uncancelled null result ends here, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, and the STATUS extra says which.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction( "com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        responseIntent.putExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", status.name() );
                        responseIntent.putExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", filename );
                        sendBroadcast( responseIntent );
                    } // if
                } // if
            } else if ( "com.cyrevik.souratealmulk.Audio30929.PlaylistManager.action.EXPAND".equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // The current playlist is the source; its id, title, description, image name,
                // category and author carry over to the expanded playlist.
                Playlist intermediatePlaylist = currentPlaylist;
                Playlist playlist = null;
                if ( intermediatePlaylist != null ) {
                    String intermediatePlaylistId = intermediatePlaylist.id;
                    int filesResId = intent.getIntExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", 0 );
                    int titlesResId = intent.getIntExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int descriptionsResId = intent.getIntExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesResId = intent.getIntExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    String filename = intent.getStringExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME" );
                    // A null filename passes the empty check, so with the flag set savePlaylist is
                    // still called and then broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    // A CANCEL that arrived earlier stops the expansion before any resource is
                    // read.
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, intermediatePlaylist.id );
                        return;
                    } else if ( intermediatePlaylist != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            // Stored in the field before tracks are added so a CANCEL during
                            // addTracks or build can reach it.
                            builder = new Playlist.PlaylistBuilder( intermediatePlaylist.id, intermediatePlaylist.title );
                            if ( builder != null ) {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
                                builder.description = intermediatePlaylist.description;
                                builder.imageName = intermediatePlaylist.imageName;
                                builder.category = intermediatePlaylist.category;
                                builder.author = intermediatePlaylist.author;
                                playlist = builder.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    } // if
                    // A cancel during building is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if ( builder != null && builder.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, intermediatePlaylistId );
                    } else if ( playlist != null ) {
                        // EXPANDED is set and broadcast before the optional save, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error, while
                        // status moves on to SAVING.
                        setStatus( PlaylistStatus.EXPANDED );
                        if ( playlist != null ) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction( "com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = playlist;
                            responseIntent.putExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                            sendBroadcast( responseIntent );
                        } // if
                        if ( saveAfterExpanding )
                            savePlaylist( playlist, filename );
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, intermediatePlaylistId );
                    } // if
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( "com.cyrevik.souratealmulk.Audio30929.PlaylistManager.action.SAVE".equals( action ) ) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                String filename = intent.getStringExtra( "com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME" );
                savePlaylist( currentPlaylist, filename );
            } else if ( "com.cyrevik.souratealmulk.Audio30929.PlaylistManager.action.CANCEL".equals( action ) ) {
                // Do nothing
            } // if
        } // if
    } // onHandleIntent

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // CANCEL is handled here because the worker thread runs one intent at a time; queued
        // behind a running LOAD or EXPAND it would only arrive after that work had ended.
        if ( intent != null && "com.cyrevik.souratealmulk.Audio30929.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
            cancelled = true;
            if ( loader != null )
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if ( builder != null )
                builder.cancel();
            stopSelf();
        }
        // The CANCEL intent is still handed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * These helpers read the persisted status, so they report the last step written even after the
     * service has stopped.
     */
    static boolean isExpanding( ContextWrapper context ) {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
