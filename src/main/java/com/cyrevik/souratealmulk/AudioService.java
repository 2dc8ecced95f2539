/*
 * Plays a Playlist's tracks one at a time with a single MediaPlayer that is rebuilt for each
 * track. Commands arrive as start intents (PLAY, PAUSE, STOP, PREV, NEXT) or as direct calls
 * through the binder. play() picks the source and prepares it asynchronously; the player's
 * listeners then start playback, advance at the end, or stop on error. A receiver records the
 * cache's downloaded copies by url so play() can prefer them. Each state change is copied into the
 * playlist and broadcast as STATE_CHANGED.
 */
package com.cyrevik.souratealmulk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a screen's playlist with MediaPlayer: an asset, a file or a remote url (a downloaded copy
 * when the cache has one), moves on at the end of a track by the list's repeat and shuffle modes,
 * and tells the screens what it does through broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.cyrevik.souratealmulk.audio.action.";
    private static final String BROADCAST = "com.cyrevik.souratealmulk.broadcast.";
    private static final String EXTRA = "com.cyrevik.souratealmulk.extra.";

    /** The index PLAY starts from when it names none and the list has no current track. */
    public int startIndex;

    /**
     * setPlaylist reads this flag, so it must be set before the playlist is handed over if
     * playback is to start at startIndex.
     */
    private boolean autoStart;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; position, duration and seeking depend on
     * it.
     */
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    /** Downloaded copies of remote tracks, by url, as the cache service reports them. */
    private final Map<String, String> downloads = new HashMap<>();
    private BroadcastReceiver cacheReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        cacheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String uri = intent.getStringExtra(EXTRA + "FROM_URI");
                // DELETED drops the copy, while DOWNLOADED and ALREADY_IN_CACHE both record the
                // path the file was saved to.
                if (intent.getAction().endsWith(".DELETED")) {
                    downloads.remove(uri);
                    return;
                }
                downloads.put(uri, intent.getStringExtra(EXTRA + "TO_PATH"));
                // Download and play: the track plays from its new copy.
                if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) && playlist != null && playlist.indexOfUrl(uri) != -1) {
                    play(playlist.indexOfUrl(uri));
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.cyrevik.souratealmulk.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.cyrevik.souratealmulk.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From Android 13, a receiver registered at runtime takes an export flag; NOT_EXPORTED
        // keeps out broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, then frees the player without broadcasting a
        // state.
        unregisterReceiver(cacheReceiver);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The index is -1 when the intent names no track. For example, with track 2 current
            // and no valid index given, PLAY resumes or restarts track 2; with no current track,
            // it uses startIndex.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // With no playlist, the index stays as it is and play() returns at once, because it
            // finds no item.
            if (playlist != null && !playlist.isValidIndex(index)) {
                index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
            }
            // A paused player on the same url resumes where it stopped instead of being rebuilt.
            // Any other track, or a stopped or preparing service, goes through play().
            if (state == PlaybackState.Paused && playlist != null && AudioItem.isSameItem(currentItem, playlist.itemAt(index))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored unless the service is playing, so a pause during Preparing never
            // touches the unprepared player.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Plays only when the playlist reports that it moved its current index.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver a command.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null) {
            play(startIndex);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a file on the device. */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public int getPosition() {
        // Returns -1 until the player is prepared, and again after it is released.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // Seeks are ignored before preparation. Listeners receive the requested position in
            // POSITION_CHANGED.
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist.ShuffleMode getShuffle() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeat() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeat(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.itemAt(index) : null;
        if (item == null) {
            return;
        }
        // The index is set before setup, so the playlist points at this track even if its source
        // then fails.
        playlist.setCurrentIndex(index);
        // Only one player exists at a time: the previous one and its listeners are released before
        // the new one is built.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of a track, the playlist decides from its repeat and shuffle modes
                // whether and where to continue; when it declines, the service stops.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                    play(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("Playback error " + what);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and advance.
                return true;
            }
        });
        // Screens hear of the new track before its source opens, so a failing source is followed
        // by STATE_CHANGED Stopped and then ERROR.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        try {
            String download = downloads.get(item.url);
            streaming = false;
            if (item.isLocalAsset()) {
                // Asset urls are relative to the playlist's folder when it has one: folder "audio"
                // and url "a.mp3" open "audio/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (download != null && new File(download).exists()) {
                player.setDataSource(download);
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.url);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so their toString is reported instead.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void fail(String message) {
        // Stops first, so STATE_CHANGED Stopped goes out before the ERROR broadcast.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every outgoing intent carries CATEGORY_DEFAULT, so a receiver's filter must list that
        // category to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
