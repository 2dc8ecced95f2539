/*
 * Runs one playlist screen: it builds or loads the playlist, lists it in a RecyclerView, and sends
 * play, pause, stop, seek and track changes to a bound AudioService through start-service intents.
 * Loading and expanding happen in Audio30932_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist, a rebound adapter and a synced service;
 * AudioServiceReceiver turns playback broadcasts into seek bar, timer, title and button updates.
 * onStart binds both services and registers the receivers, and onStop undoes all of it, so service
 * and receiver fields are only meaningful between those two calls. Track info goes through
 * progress dialog 3, whose preparation starts a loader whose callback replaces it with info dialog
 * 2.
 */
package com.cyrevik.souratealmulk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The class is its own listener for the control buttons, for row taps and for row context menus,
 * so every user action on the screen ends up in onClick, onItemClick, populateContextMenu or
 * onContextItemSelected below.
 */
public class Audio30932 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Posted to the main handler when progress dialog 3 is prepared without an item to load, so
     * the empty progress dialog is closed again instead of staying on screen.
     */
    private class ClearTrackInfo implements Runnable {
        private Activity activity = null;

        ClearTrackInfo(Activity activity) {
            this.activity = activity;
        }

        public void run() {
            try {
                // The runnable runs on a later pass of the main loop, by which time the activity
                // may be finishing or gone; removing a managed dialog is only attempted while it
                // is still alive.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.removeDialog(3);
                }
            } finally {
                // Dropping the reference makes a second run a no-op and stops the queued runnable
                // from keeping the activity reachable.
                activity = null;
            }
        }
    }

    /**
     * Posted when the asset behind a local item cannot be opened; it closes the progress dialog
     * and still opens the info dialog, filled only from the AudioItem because the status is the
     * empty ShoutcastInfo.
     */
    private class AssetLoadFailure implements Runnable {
        private Activity activity = null;
        private AudioItem item = null;

        AssetLoadFailure(Activity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            try {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.removeDialog(3);
                    // showTrackInfo posts its own runnable, so dialog 2 appears on a further pass
                    // of the main loop after this one.
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } finally {
                activity = null;
            }
        }
    }

    /**
     * Callback for metadata loaders of non-live items (assets and files). Both result callbacks
     * are empty, so the dialog it opens is filled from the AudioItem alone; onDownloadEnd and
     * onRequestError end the same way, closing dialog 3 and showing the item with an empty status.
     */
    private class FileTrackInfoCallback implements AdvancedLoadHandler {
        Audio30932 activity = null;
        AudioItem item = null;

        public FileTrackInfoCallback(Audio30932 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onCommitted() {}
        public void onContent(String url) {}
        public void onContent(String url, boolean canHandle) {}
        public void onDownloadStart() {}
        public void onReceived(Object result, String url) {}
        public void onReceived(ShoutcastInfo result, String url) {}
        /**
         * Whichever of onDownloadEnd and onRequestError arrives first does the work; the finally
         * block nulls both fields, so any later call finds activity null and does nothing.
         */
        public void onDownloadEnd() {
            try {
                if (activity != null) {
                    activity.removeDialog(3);
                    activity.showTrackInfo(item, ShoutcastInfo.empty());
                }
            } finally {
                activity = null;
                item = null;
            }
        }

        public void onRequestError() {
            try {
                if (activity != null) {
                    activity.removeDialog(3);
                    activity.showTrackInfo(item, ShoutcastInfo.empty());
                }
            } finally {
                activity = null;
                item = null;
            }
        }
    }

    /**
     * Callback for live items, whose info comes from MetadataFetchTask. A real status object is
     * shown with the item; the shared empty instance is treated as a failed fetch and handed to
     * onError, which also records the stream URL.
     */
    private class WebTrackInfoCallback implements AdvancedLoadHandler {
        Audio30932 activity = null;
        AudioItem item = null;

        public WebTrackInfoCallback(Audio30932 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onReceived(ShoutcastInfo info, String url) {
            // The shared fetch reports a failed one as no status at all.
            if (info == ShoutcastInfo.empty()) {
                // The check is by identity, so only the very object returned by
                // ShoutcastInfo.empty() counts as failure; any other object, even one with no data
                // in it, is shown as a result.
                onError(url);
                return;
            }
            try {
                // A null result is shown like the empty one but, unlike the failure path, leaves
                // lastHtml alone, so the next request for the same stream fetches its status
                // again.
                if (info == null) {
                    info = ShoutcastInfo.empty();
                }
                if (activity != null) {
                    activity.removeDialog(3);
                    activity.showTrackInfo(item, info);
                }
            } finally {
                activity = null;
                item = null;
            }
        }

        public void onCommitted() {}
        public void onContent(String url) {}
        public void onContent(String url, boolean canHandle) {}
        public void onDownloadStart() {}
        public void onDownloadEnd() {}
        public void onReceived(Object result, String url) {}
        /**
         * Called both from onReceived on failure and possibly by the loader itself; after it has
         * run once the fields are null and further calls only run the finally block.
         */
        public void onError(String error) {
            try {
                if (activity != null) {
                    // Remember the stream so its status page is not fetched again
                    activity.lastHtml = item.url;
                    activity.removeDialog(3);
                    activity.showTrackInfo(item, ShoutcastInfo.empty());
                }
            } finally {
                activity = null;
                item = null;
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop;
     * setAsSound starts that service, and its result broadcasts arrive here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here.
            if ("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyrevik.souratealmulk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio30932_PlaylistManager. The loaded or expanded playlist is not in the intent; it is read
     * from the manager's static current playlist, which expandPlaylist and savePlaylist also
     * write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist field before it is replaced. A bound service
                // with no playlist counts as playing this list, so the new playlist is pushed to
                // it below; an unbound service never does.
                boolean playingThisPlaylist = true;
                if (audioService == null) {
                    playingThisPlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    if (!audioService.getPlaylist().isSameAs(playlist)) {
                        playingThisPlaylist = false;
                    }
                }
                // Modes come from shared preferences before the new playlist is adopted, so the
                // user's saved shuffle and repeat choices override whatever modes the stored
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null current playlist means there is nothing to adopt, and the broadcast then
                // changes nothing on screen.
                Playlist playlist = Audio30932_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio30932.this.playlist = playlist;
                    Audio30932.this.playlist.repeatMode = repeatMode;
                    Audio30932.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylist hands the list to the service only if the service holds no list
                    // or one isSameAs this one, carrying over its current index; setupRecycler
                    // then binds the adapter, restores the scroll position and may start autoplay.
                    syncPlaylist(Audio30932.this.playlist);

                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager; the expanded branch
                    // below skips this because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(Audio30932.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service has no running position updates, so the blink timer is
                    // restarted to flash the current time as a paused cue.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is rebuilt from the track resource
                // arrays through expandPlaylist, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch, but without saving, seek bar update or blink restart,
                // and it always ends by stopping the spinner started in expandPlaylist.
                boolean playingThisPlaylist = true;
                if (audioService == null) {
                    playingThisPlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    if (!audioService.getPlaylist().isSameAs(playlist)) {
                        playingThisPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio30932_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio30932.this.playlist = playlist;
                    Audio30932.this.playlist.repeatMode = repeatMode;
                    Audio30932.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio30932.this.playlist);

                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(Audio30932.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist was published, so a finished expansion never leaves
                // the refresh spinner turning.
                stopRefreshSpinner();
            } else if ("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries the name of a PlaylistStatus constant; of all the
                // failures only ERROR_EXPANDING has an effect here, stopping the spinner that
                // expandPlaylist started.
                PlaylistStatus status = null;
                String statusName = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A name that is not a PlaylistStatus constant is ignored.
                    try {
                        status = PlaylistStatus.valueOf(statusName);
                    } catch (IllegalArgumentException e) {
                    }
                    if (status != null) switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into screen updates. Every action is dropped unless the
     * service's playlist isSameAs this one, so a track started from another playlist never moves
     * this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.cyrevik.souratealmulk.extra.STATE");
                    intent.getIntExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
                    // valueOf expects the STATE extra to hold the exact name of a PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Stopped:
                            // onStop nulls seekBar, so the view is looked up again before it is
                            // reset to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // On stop the title is blanked unless it already shows the "no track"
                            // text, so that message survives a stop while any real track title is
                            // cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                // In the paused state the elapsed time blinks instead of counting;
                                // Stopped, Playing and Preparing all stop the timer and set the
                                // view visible so it is never left hidden mid-blink.
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            // updateSeekBar reads duration and position from the service and
                            // restarts the once-a-second progressUpdater while playing.
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                // Preparing is the first state of a new track, so its title is
                                // fetched from the service and the position is reset to 0:00
                                // before any POSITION_CHANGED broadcast arrives.
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // After any state change the adapter rebinds every row so each one reflects
                    // the new playback state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek bar's maximum is the duration set in updateSeekBar, so the
                        // position is used as is for both the bar and the formatted time; a
                        // missing extra reads as 0.
                        int position = intent.getIntExtra("com.cyrevik.souratealmulk.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.cyrevik.souratealmulk.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the "no track" string. A non-empty text
                    // while the service is stopped is replaced by an empty title unless the title
                    // already shows "no track"; for example, stopped with title "Song A" and text
                    // "Song B" shows a blank title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.cyrevik.souratealmulk.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title in place; a present one replaces
                    // it so the error is shown where the track name was.
                    String errorMessage = intent.getStringExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's per-URL records in line with the files on
     * disk and with what the AudioService is playing. cacheConnection sets activity before
     * execute; the result reports whether any record changed, so the list is redrawn only when
     * needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio30932 activity = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Both references are read once; the loop then works on these snapshots even if the
            // activity's fields change meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With isCacheEnabled false, every downloaded flag in the playlist is cleared;
                // with it true, only entries whose cache file is missing on disk lose the flag.
                boolean isCleanupEnabled = CachePolicy.isCacheEnabled();
                boolean isAutoDownloadEnabled = CachePolicy.canDownload();
                if (audioService != null) {
                    boolean playingThisPlaylist = false;
                    AudioItem currentItem = null;
                    // When another playlist is playing, the empty AudioItem stands in for the
                    // current item so no row below is matched as playing.
                    playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // Cancellation is checked before every item, so cancel(true) from onStop ends
                    // the pass after at most the item in progress.
                    boolean cancelled = isCancelled();
                    for (int i = 0; i < count && !cancelled; i++) {
                        AudioItem item = playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isPlaying = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isCleanupEnabled) {
                                        if (activity.audioCacheService != null) {
                                            boolean found = false;
                                            if (uri != null) {
                                                if (uri.length() > 0) {
                                                    // A downloaded record is kept only if the file at
                                                    // the cache path exists; a null or empty URL counts
                                                    // as not found and is cleared.
                                                    File file = new File(activity.audioCacheService.getPath(uri));
                                                    found = file.exists();
                                                }
                                            }
                                            if (!found) {
                                                activity.audioCacheService.setDownloaded(uri, false);
                                                changed = true;
                                            }
                                        }
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is allowed
                                // and the item is remote and not a live stream, with the same
                                // arguments as the plain Download menu entry (group 12).
                                if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.stream.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The matched current item is marked from the service's live state,
                            // STREAMING or PLAYING while playing and PAUSED while paused; this
                            // runs whether or not the cache already had a record for the URL.
                            if (playingThisPlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        cancelled = isCancelled();
                    }
                } else {
                    int count = playlist.size();
                    boolean cancelled = isCancelled();
                    for (int i = 0; i < count && !cancelled; i++) {
                        AudioItem item = playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isCleanupEnabled) {
                                        boolean found = false;
                                        if (uri != null) {
                                            if (uri.length() > 0) {
                                                File file = new File(activity.audioCacheService.getPath(uri));
                                                found = file.exists();
                                            }
                                        }
                                        if (!found) {
                                            activity.audioCacheService.setDownloaded(uri, false);
                                            changed = true;
                                        }
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        cancelled = isCancelled();
                    }
                }
            }
            // True when at least one setDownloaded or setStatus call was made.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme is
     * available for this activity.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAvailable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base activity gets the class names of its parent screens from this resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The title string and the "Audio" type are what the base activity reports for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Vertical scroll of the info dialog's ScrollView, saved in onSaveInstanceState and applied
     * when dialog 2 is prepared; showTrackInfo resets it to 0 for each new info request.
     */
    int trackInfoScrollY = 0;
    String trackInfoTitle;
    /**
     * setTrackInfo always sets artist, album and year to empty strings, so onPrepareDialog hides
     * those sections; they keep other values only as restored from the saved bundle.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read when that dialog
     * is prepared, cleared once info is shown or the request is cancelled, and saved in the bundle
     * so a recreated activity still knows which item was loading.
     */
    AudioItem gettingTrackInfo = null;
    /**
     * The running metadata loader, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoLoader = null;
    /**
     * URL of the last live stream whose status fetch failed, written from a loader callback and
     * read on the main thread, hence volatile; isNewHtml compares against it to avoid fetching the
     * same failing page again.
     */
    volatile String lastHtml = null;
    /**
     * True from showTrackInfo until dialog 2 is dismissed; onPrepareDialog fills the dialog only
     * while it is set, and onCreate loads the playlist with no age allowance while it is set.
     */
    boolean showingTrackInfo = false;
    /**
     * Holds the value of AppUtils.getDefaultThemeIndex, filled once in onCreate and passed to
     * AppUtils.getThemeName for the fallback share text.
     */
    int localeCode = -1;
    /**
     * Both are -1 when no ringtone request is pending. pendingPermissionIndex holds the kind
     * requested (1 ringtone, 2 notification, 3 alarm), also used as the permission request code,
     * and pendingPermissionType holds the playlist position.
     */
    private int pendingPermissionIndex = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that quick repeated toggles replace the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColors sets them; primaryColor tints the controls and active
     * indicators, secondaryColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind that has not connected yet is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries populateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareButtonShown = true;
    private boolean blinkState = false;
    /**
     * Created on the main thread with the activity, so everything posted to it, including dialog
     * changes from loader callbacks, runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private static boolean sharedFlag = true;
    private int lastRotation = -1;
    private boolean playlistExpandable;
    /**
     * When set, the first track is started once both the playlist and the service are available,
     * either in setupRecycler or in playConnection.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is found, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; otherwise the refresh item is removed from the menu.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle, kept even while the view is missing; receivers compare it
     * with the "no track" string and it is restored into the title after recreation.
     */
    private String statusText;
    private View trackInfoView;

    // Audio cache
    private CacheServiceHolder pendingRequest;
    /**
     * Taken from the return of bindService, so a bind the system refuses leaves it false and
     * onStart tries again next time.
     */
    private boolean cacheBound;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * On connection the service reference is taken from the ServiceBinder, the seek bar and
     * indicators are refreshed, and this screen's playlist is offered to the service. A service
     * with no tracks receives it without autostart; a service already holding the same list
     * donates its instance instead.
     */
    private ServiceConnection playConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service sends no position updates, so the blinking time is the only cue; it
            // starts only when the paused track belongs to this playlist.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An empty service playlist, null or with zero items, is replaced by this one,
                // with autostart off so nothing begins playing just because the activity bound.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio30932.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (Audio30932.this.playlist.isSameAs(playlist)) {
                        // The activity adopts the service's instance, so later index, shuffle and
                        // state changes affect both at once and the isSameObject checks in
                        // setShuffleMode and syncPlaylist see one list.
                        Audio30932.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(playlist);
                        }
                    }
                }
                if (autoPlayPending) {
                    // A pending autoplay waits for the service connection; the flag is cleared
                    // right away so it fires at most once.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy or the next connection replaces it.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound it is pointed at this screen's cache file and a
     * CacheSyncTask is started; each connection starts a new task and onStop cancels the current
     * one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Switching first makes every lookup made by the sync task use this screen's cache
            // file.
            audioCacheService.switchCache("Audio30932_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio30932.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; callers that stop the
     * timer always set the view visible again so the time is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it reposts itself only while isPlaying is
     * true, so the chain ends on its own after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Builds the text used for sharing a row. With a title, the present parts among artist, album
     * and year follow in parentheses separated by commas, for example "Song" with artist "Band"
     * and album "Live" gives "Song (Band, Live)"; isUrlDisplayed appends a space and the URL.
     * Without a title the URL is used, and a null item gives an empty title. The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                if (item.isUrlDisplayed()) {
                    StringBuilder builder = new StringBuilder();
                    if (title.length() > 0) {
                        builder.append(title);
                        builder.append(" ");
                    }
                    builder.append(item.url);
                    title = builder.toString();
                }
            } else {
                // Just use URI
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The first parameter is the kind requested (1 ringtone, 2 notification, 3 alarm) and doubles
     * as the permission request code, the second is the playlist position. With storage permission
     * already granted, setAsSound runs at once; otherwise the answer arrives in
     * onRequestPermissionsResult, where the saved position is used.
     */
    private void requestStoragePermission(int ringtoneType, int index) {
        this.pendingPermissionIndex = ringtoneType;
        this.pendingPermissionType = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending kind 1 to 3, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio30932.this,
                                                new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionIndex);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionIndex = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionIndex = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // We have permission, so just do it.
            switch (ringtoneType) {
                // Kinds map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
                // other value does nothing but still clears the pending state.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionIndex = -1;
            pendingPermissionType = -1;
        }
    }


    /**
     * Asks the playlist manager to load the stored JSON file, passing maxAgeMillis as the age
     * limit; the outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.action.LOAD", null, this, Audio30932_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30932_playlist.json");
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from loader callbacks, so the bookkeeping is cleared at once and the dialog
     * work is posted to the main handler: close the progress dialog, fill the text fields, reset
     * the scroll, then show info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoLoader = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }


    /**
     * With a real status, the stream's current title is added under the item title after a blank
     * line, for example "Radio" and "Now" give "Radio", an empty line, then "Now", and a block of
     * status lines is built; a null or empty status leaves just the item title and no status text.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int statusCode = info.online;
            String status = "";
            // Any nonzero online value counts as online; only 0 shows the offline string.
            if (statusCode != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast = status + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks the indicator up on each call because the controls come from an inflated stub; SHUFFLE
     * only changes the tint, since both modes use the same shuffle drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, persists it and
     * optionally toasts. The preference written here is what getShuffleMode reads first, so it is
     * the mode the screen reports from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same list a second time
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameObject(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the preference is stored before the toast shows
                // and before any later call reads the mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain drawable in the secondary tint, ONE_TRACK the repeat-one drawable in the
     * primary tint, and ALL_TRACKS the plain drawable in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeat and to the screen's playlist
     * field separately, then is saved under REPEAT_MODE where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeat(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Back or outside taps go to cancelListener, so callers clear their pending state on all three
     * exits from the dialog.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The positive and the negative button share one listener
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this playlist;
     * exactly one of the two buttons is visible after each call.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL is never new; with lastHtml null, any other URL is new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Null or empty text shows nothing; otherwise the single shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen that lets this package write settings
     * with request code 50; onActivityResult then continues with requestStoragePermission if the
     * grant was given. The pending fields use the same layout as in requestStoragePermission.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int index) {
        this.pendingPermissionIndex = ringtoneType;
        this.pendingPermissionType = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cyrevik.souratealmulk"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionIndex = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionIndex = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Hands a new playlist to the service while keeping the service's position. If the service
     * holds a different list that is not isSameAs this one, the method returns without touching
     * the service; with no service playlist, the new one is simply handed over.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.reseed();
                if (!existingPlaylist.isSameObject(this.playlist)) {
                    if (!existingPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The old current index is kept if it still points at the service's playing
                    // item. Otherwise the playing item is looked up in the new list, first by
                    // indexOf, then by URL; for example, a hit at 6 becomes the new current index.
                    int currentIndex = -1;
                    currentIndex = existingPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameItem(existingPlaylist.itemAt(currentIndex), audioService.getCurrentItem())) {
                        currentIndex = -1;
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = playlist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUrl(playingItem.url);
                            }
                        }
                    }
                    // An index of -1 or one beyond the new list's size is not applied, leaving the
                    // new list's own current index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's state lets savePlaylistState and the adapter see whether
                // the adopted list is playing or paused.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the tint colors and applies them to the controls. A value of -1 means no color was
     * given, and the toolbar theme style's color is used instead if the theme defines one; the
     * secondary color is a mix of that style and the primary color, or the primary color itself
     * when no toolbar theme is set.
     */
    private void applyThemeColors(int primaryColor) {
        int selectedTheme = 0;
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
        } else {
            selectedTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (selectedTheme != 0) {
                this.primaryColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, selectedTheme));
            }
        }
        secondaryColor = this.primaryColor;
        selectedTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (selectedTheme != 0) {
            secondaryColor = ThemeUtils.mixColor(ThemeUtils.getThemeStyle(this, selectedTheme), this.primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device is a phone; each failure
     * shows its own toast. On success SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the track as current, takes the item from the adapter, so the recycler must already
     * have its adapter, and starts the service's play action for that index. Without a bound
     * service or with no item at that position nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the cached view makes the next updateSeekBar see no title view and copy
                // the new track's title from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // If the connection is not up yet, binding with the same intent lets
                    // onServiceConnected refresh the seek bar and indicators once it arrives.
                    bindService(intent, playConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventKey() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Every caller passes one of the three RingtoneManager types that setAsSound was given; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is recorded even while the view cannot be found, so it still reaches the saved
     * bundle and the receivers' "no track" checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Publishes an empty playlist with this screen's id, class name and saved modes through the
     * manager's static setter, then asks the manager to fill it from the four track resource
     * arrays and save it as JSON. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio30932_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio30932/playlist_280826_62321_30932";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist playlist = builder.build();
        Audio30932_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30932_track_files);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30932_track_titles);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30932_track_descriptions);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30932_track_types);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30932_playlist.json");
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }


    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the
     * recycler keeps one adapter. The scroll position saved by savePlaylistState is restored from
     * the activity's own preferences.
     */
    private void setupRecycler() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio30932));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay starts only when the service is idle, or paused on another playlist; if the
            // playlist or service is still missing the flag stays set for playConnection to use.
            if (autoPlayPending) {
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isIdle() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The saved preference wins, defaulting to OFF when nothing is stored; the fallbacks to the
     * playlist, the service and finally OFF are used only when getSharedPreferences returns null.
     * The stored text must be a RepeatMode constant name for valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", Context.MODE_PRIVATE);
        String name;
        if (prefs != null) {
            name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeat();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved PLAYLIST_MODE first, SEQUENTIAL when unset, and the
     * playlist or service only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", Context.MODE_PRIVATE);
        String name;
        if (prefs != null) {
            name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffle();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, in the activity's own
     * preferences for setupRecycler to scroll back to; the playback state and current index are
     * stored too when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when unbound, when this screen has no playlist, or when the service holds a playlist
     * that is not isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Play, pause and stop go to the service as start-service intents. Prev and next do the same
     * while this list is playing; otherwise they only move the local current index and redraw, so
     * the next Play starts from the new track. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, which prev, next and row taps
                    // keep up to date; without a playlist index 0 is sent.
                    intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores the track-info and menu state, and then picks how
     * the playlist arrives. A load already running in the manager is left to finish and report by
     * broadcast; an expandable list is loaded from its stored file; a fixed list is built from
     * resources at once and bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio30932_activity_title);
        // The controls are inflated into a ViewStub, so every control lookup happens after this
        // inflate.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (localeCode == -1) {
            localeCode = AppUtils.getDefaultThemeIndex(this);
        }
        boolean readingTrackInfo = false;
        // Track-info fields, title text and menu flags come back from the bundle; a saved
        // gettingTrackInfo means an info request was still loading and the playlist must be
        // reloaded for it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                readingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;

        // Skipping a new request while the manager is loading keeps a recreated activity from
        // starting a second load; it waits for the broadcast of the first one.
        if (!Audio30932_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio30932_track_types, R.array.Audio30932_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is showing or loading, 0 is passed as the age limit; otherwise
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || readingTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            } else {
                // A list that cannot expand is built synchronously from the same four resource
                // arrays, with the saved modes, and bound to the recycler right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio30932/playlist_280826_62321_30932";
                builder = builder.fromResources(this, R.array.Audio30932_track_files, R.array.Audio30932_track_titles, R.array.Audio30932_track_descriptions, R.array.Audio30932_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                setupRecycler();
            }
        } else {
            // After recreation the bundle already holds these flags, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio30932_track_types, R.array.Audio30932_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio30932_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Applies the theme's colors now; onToolbarSwatchReady may call this again later with a
        // color from the toolbar swatch.
        applyThemeColors(-1);
    }

    /**
     * Share is always shown as an action unless hidden. The refresh item exists only for
     * expandable playlists, and a spinner requested earlier through startProgressWhenReady is
     * started as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareButtonShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is the handle startRefreshSpinner and stopRefreshSpinner use; it is null
        // whenever the refresh item was removed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info loader and drops the service reference so nothing keeps using them
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service's current track if it has one, from the local current
     * item through describeTrack if not, and falls back to the listening_to string with the theme
     * name when the text is empty. Refresh saves the scroll position first, then re-expands.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSomething = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isUrlDisplayed()) {
                    StringBuilder builder = new StringBuilder();
                    if (message.length() > 0) {
                        builder.append(message);
                        builder.append(" ");
                    }
                    builder.append(item1.url);
                    message = builder.toString();
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeTrack(playlist.get());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.getThemeName(this, localeCode));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            didSomething = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            didSomething = true;
        } else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            didSomething = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Shuffle items leave didSomething false, so super.onOptionsItemSelected also receives
            // them after the mode is set.
            didSomething = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            didSomething = false;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items act only when a playlist exists; without one the event goes on to the
            // base activity.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                didSomething = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                didSomething = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                didSomething = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            didSomething = true;
        }
        return didSomething || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll, playback state and current track each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Dialog 2 is the track info view, inflated once and kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState. Dialog 3 is the indeterminate progress dialog shown while info
     * loads; both are managed dialogs, created on first show and prepared on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the next
                                // onPrepareDialog for dialog 2 only fills it after a new
                                // showTrackInfo.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling the wait stops the loader and removes the dialog so the next
                        // info request prepares a fresh dialog 3; with no loader running, cancel
                        // only dismisses it.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Dialog 2 is filled from the track-info fields, each section shown only when its text is
     * non-empty. Preparing dialog 3 is what starts loading: its loader's callback later removes
     * dialog 3 and opens dialog 2, so each info request needs a fresh dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setText(trackInfoArtist);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tvAlbum != null) {
                        tvAlbum.setText(trackInfoAlbum);
                        tvAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tvAlbum != null) {
                        tvAlbum.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tvYear != null) {
                        tvYear.setText(trackInfoYear);
                        tvYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tvYear != null) {
                        tvYear.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tvShoutcast != null) {
                        tvShoutcast.setText(trackInfoShoutcast);
                        tvShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tvShoutcast != null) {
                        tvShoutcast.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tvDescription != null) {
                        tvDescription.setText(trackInfoDescription);
                        tvDescription.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's views have been laid
                        // out; scrolling before layout would have no content to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tvDescription != null) {
                        tvDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams fetch their status page, but a URL whose last fetch failed, as
                // recorded in lastHtml, goes straight to the info dialog with an empty status.
                if (item.stream.isLive()) {
                    if (isNewHtml(item.url)) {
                        gettingTrackInfo = item;
                        AdvancedLoadHandler callback = new WebTrackInfoCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoLoader = fetchTask;
                        fetchTask.execute(item.url);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // See whether it's a file or an asset
                    gettingTrackInfo = item;
                    AdvancedLoadHandler callback = new FileTrackInfoCallback(this, item);
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoLoader = assetTask;
                        try {
                            String file = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set, for example
                            // folder "tracks" and URL "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(file);
                            assetTask.execute(assetFd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                // The failure path is posted so the dialog swap happens after
                                // showDialog(3), which is calling this method, has returned.
                                handler.post(new AssetLoadFailure(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        trackInfoLoader = fileTask;
                        fileTask.execute(item.url);
                    }
                }
            } else {
                // Dialog 3 was shown with no item, so it is closed again on the next pass.
                if (handler != null) {
                    handler.post(new ClearTrackInfo(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the saved modes each time the menu
     * opens; any repeat mode other than the three known ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuGroup != null) {
            SubMenu shuffleMenu = shuffleMenuGroup.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem selectItem = null;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selectItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuGroup = menu.findItem(R.id.repeat_mode);
        if (repeatMenuGroup != null) {
            SubMenu repeatMenu = repeatMenuGroup.getSubMenu();
            if (repeatMenu != null) {
                MenuItem selectItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                selectItem = repeatMenu.findItem(itemId);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The info dialog's scroll is read from the live view only while it is showing; otherwise the
     * last known value is not saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
     * stored status: EXPANDED re-expands, SAVED reloads with a one-day age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio30932_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService unless a bind is done or pending, binds the cache service, and registers
     * the three receivers once each. onStop undoes every step, so each visible period has exactly
     * one set of bindings and receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.cyrevik.souratealmulk.audio.action.START", null, this, AudioService.class);
                int type = 0;
                intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", type);
                bindService(intent, playConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The return of bindService becomes the flag, so a refused bind is retried on the next
        // onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.souratealmulk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The seek bar is refreshed now in case the service was already connected; otherwise
        // playConnection does it.
        updateSeekBar();
    }

    /**
     * Undoes onStart in order: stops the blinking and leaves the time visible, saves an expandable
     * list unless the manager is already saving, cancels the cache sync, unbinds both services and
     * unregisters the receivers. The cached seek bar and title views are dropped so they are
     * looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (playlistExpandable) {
            if (!Audio30932_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both binding flags are reset when the connection was made or is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(playConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and select the ringtone,
     * notification or alarm type; the playlist position saved in pendingPermissionType is used.
     * The pending state is cleared after every result, granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionIndex = -1;
        pendingPermissionType = -1;
    }

    /**
     * A primary of -1 means no toolbar color, leaving the controls' background alone; the swatch's
     * secondary color becomes the tint for buttons and text through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position, which
     * onContextItemSelected reads back through getItemId. An invalid index leaves the menu empty.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.itemAt(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone entries are offered only on devices with a phone type, matching the
                // check in setAsSound.
                if ((ringtoneEnabled && isCellularPhone())) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
                if (item != null && item.isRemote() && !item.stream.isLive()) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                if (item != null && audioCacheService != null) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                menu.add(15, index, 0, R.string.audio_context_menu_stream);
                // Pause and stop are offered only while the service holds this playlist; rewind
                // also when the cache service is bound, since it can reset saved progress alone.
                if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) || audioCacheService != null)) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                if (item != null) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The item id is the playlist position stored by populateContextMenu; NO_POSITION goes to the
     * base activity. Every known group marks the event handled, even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();
        if (itemIndex != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound needs both write-settings access and storage permission.
                        // Without settings access the user is sent to the system screen first, and
                        // onActivityResult (code 50) then calls requestStoragePermission with the
                        // saved kind and position.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.itemAt(itemIndex);
                            if (playlistItem != null) {
                                String message = describeTrack(playlistItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getThemeName(this, localeCode));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.itemAt(itemIndex);
                        if (playlistItem != null) {
                            // Track info for any item shows progress dialog 3, whose preparation
                            // picks the loader from the item's type.
                            playlistItem.stream.isLive();

                            gettingTrackInfo = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Start/resume download
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.itemAt(itemIndex);
                        if (playlistItem != null) {
                            if (playlistItem.isRemote()) {
                                if (!playlistItem.stream.isLive()) {
                                    // With the cache service bound the download is started
                                    // directly; otherwise an intent starts the service with the
                                    // URL and an autoplay flag.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(playlistItem.url, false, true);
                                    } else {
                                        Intent downloadItem = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadItem.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", playlistItem.url);
                                        downloadItem.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", true);
                                        startService(downloadItem);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.itemAt(itemIndex);
                        if (playlistItem != null) {
                            if (playlistItem.isRemote()) {
                                if (!playlistItem.stream.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(playlistItem.url, false, false);
                                    } else {
                                        Intent downloadItem = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadItem.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", playlistItem.url);
                                        downloadItem.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", false);
                                        startService(downloadItem);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem playlistItem = playlist.itemAt(itemIndex);
                            if (playlistItem != null) {
                                audioCacheService.cancelDownload(playlistItem.url);
                            }
                        }
                    }
                    break;
                case 14: // Stream
                {
                    playTrack(itemIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
                case 15: // Play
                {
                    playTrack(itemIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: // Pause
                {
                    // Pause and stop apply only when the service is playing this list and the row
                    // can be selected as its current track.
                    boolean canHandle = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.selectIndex(itemIndex)) {
                                    canHandle = true;
                                }
                            }
                        }
                    }
                    if (canHandle) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                break;
                case 17: // Stop
                {
                    boolean canHandle = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.selectIndex(itemIndex)) {
                                    canHandle = true;
                                }
                            }
                        }
                    }
                    if (canHandle) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                break;
                case 18: // Reset to beginning
                {
                    boolean reset = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            // On the playing list the service seeks to 0 and the cached progress
                            // is cleared; for another list only the cached progress is reset,
                            // which needs the cache service.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.selectIndex(itemIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.urlAt(itemIndex), 0);
                                }
                                reset = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.urlAt(itemIndex), 0);
                                    reset = true;
                                }
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;
                case 19: // Remove downloaded file
                    // Deletes the cached file through the bound service or, when unbound, by
                    // starting the service with a DELETE intent.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.itemAt(itemIndex);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(playlistItem.url);
                            } else {
                                Intent deleteItem = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteItem.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", playlistItem.url);
                                startService(deleteItem);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request 50 returns from the write-settings screen; with access granted and a request still
     * pending, the flow continues to the storage permission step, otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (this.pendingPermissionIndex != -1 && this.pendingPermissionType != -1) {
                        requestStoragePermission(pendingPermissionIndex, pendingPermissionType);
                    }
                } else {
                    pendingPermissionIndex = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Settings.System.canWrite exists only from Android M; on older versions true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            // Granted at installation time
            result = true;
        }
        return result;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a phone.
     */
    private boolean isCellularPhone() {
        boolean result = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case (TelephonyManager.PHONE_TYPE_NONE):
                    result = false;
                    break;
                default:
                    result = true;
                    break;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a spinner asked for before the menu existed does not
     * start later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on every call. It is enabled only while the service plays this
     * playlist; with a track loaded, its max becomes the duration, position and total time are
     * shown, the title is copied from the service if the title view is not cached, and polling
     * starts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing; the time label
                // follows the drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE request,
     * because the manager takes it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30932.PlaylistManager.action.SAVE", null, this, Audio30932_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30932_playlist.json");
        Audio30932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
