/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download and playing states.
 * onCreate either builds the playlist straight from resource arrays or, when those arrays are
 * expandable, asks the Audio30930_PlaylistManager service to load or expand it and waits for that
 * service's broadcasts. onStart binds both services and registers three broadcast receivers, and
 * onStop saves, cancels, unbinds and unregisters them again. Service broadcasts update the seek
 * bar, title, play/pause buttons and list rows. Shuffle and repeat modes persist in shared
 * preferences and are copied into both the local playlist and the service's playlist. The context
 * menu leads to ringtone setting with a permission chain, cache downloads and deletes, and a
 * track-info dialog that is filled by a background metadata fetch.
 */
package com.cyrevik.souratealmulk;

import android.Manifest;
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
import android.graphics.Color;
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
import android.support.v4.content.ContextCompat;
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
 * Serves as the click listener for the player buttons and as the row click and context-menu
 * listener handed to PlaylistAdapter in updateRecyclerAdapter, so all list and control input comes
 * back into the methods of this class.
 */
public class Audio30930 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One static helper is shared by every instance and is consulted only by isParentReachable.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /*
     * GUI
     */
    int themeColor = -1;
    /**
     * Set only by onToolbarSwatchReady when it gets a real color, and then used as the background
     * of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Created in onCreate before any playlist is attached; playTrackAt, the receivers and the
     * click handlers call getAdapter on it without a null check, so they depend on onCreate having
     * run.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is stored by savePlaylistState under "listIndex" and
     * scrolled back to by updateRecyclerAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the inflated options menu keeps the refresh action; when it is null,
     * startRefreshSpinner records the request in progressSpinning so that onCreateOptionsMenu can
     * start the spinner later.
     */
    private MenuItem refreshMenuItem;

    // Tint colors of the player controls
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both tints start equal; applyThemeColors recomputes them, and the two indicator updaters
     * choose between them according to the current mode.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Playlist management
    private Playlist playlist;
    /**
     * Reads the repeat mode from the shared preferences file that setRepeatMode writes, with OFF
     * as the default when no key is stored yet. The chain below (local playlist, then service,
     * then OFF) is consulted only when the preference read leaves mode null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored text comes from mode.name() in setRepeatMode, so it is the name of an
            // enum constant and valueOf can map it back.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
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
     * Same scheme as getRepeatMode, using the "PLAYLIST_MODE" key written by setShuffleMode, with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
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
     * Taken from the binder's weak-style serviceReference when the connection comes up and set to
     * null in onDestroy; most callers check it for null because the activity can run before the
     * bind completes.
     */
    private AudioService audioService;
    /**
     * Cleared by onServiceDisconnected and onStop; playTrackAt uses it to decide between binding
     * and just refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Runs once per successful bind: it stores the service, refreshes the controls, resumes the
     * paused-time blink, and then reconciles the activity's playlist with the one the service
     * already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshing the seek bar first makes the time, title and play/pause buttons reflect
            // what the service is already doing before the playlists are compared.
            updateSeekBar();
            // If the service is paused on this activity's playlist, the current time starts
            // blinking again just as the Paused broadcast would have made it.
            if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // When the service already holds a playlist that isSameAs ours, its instance replaces
            // the local one and is pushed into the adapter, so the list shows the service's
            // current index and state. When the service holds nothing, our playlist is handed over
            // instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this branch and the next resets startIndex to 0 and
                        // turns auto start off, the same pair of settings playTrackAt uses.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A refresh that wanted playback before the service was bound is honoured here by
                // starting the first track, and the flag is cleared so that it fires only once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from the service, so they
            // match what onPrepareOptionsMenu will check.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy, so
            // null checks on audioService do not detect a lost connection.
            serviceBound = false;
        }
    };
    /**
     * Marks a bind call that is still pending, so that onStart and playTrackAt do not bind twice
     * and onStop still unbinds even if onServiceConnected never ran.
     */
    private boolean bindRequested = false;

    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart and again on connection, so it is true
     * as soon as the bind request is accepted.
     */
    private boolean cacheBound;
    private CacheServiceHolder pendingLoader;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // Same binder unwrapping as for the audio service.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache is pointed at this activity's own data file before the sync task reads any
            // entries from it.
            cacheService.switchCache("Audio30930_cache.dat");
            // A fresh sync task runs each time the cache connects; the field keeps it so that
            // onStop can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio30930.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility: with blinkOn false the first tick hides the time and
                // the next shows it. The owners of blinkTask stop it and force the view visible,
                // so the time never stays hidden after playback resumes.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    private AudioServiceReceiver audioReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Context menu fields
    private final Handler mainHandler = new Handler();
    /**
     * Gates the share action in the options menu; the four flags after it gate context menu
     * entries, and all are true in this class.
     */
    private boolean shareVisible = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Track information
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2; updateTrackInfoView and onSaveInstanceState read
     * from it, and both skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * The six trackInfo fields hold the dialog contents. They are filled by showTrackInfo, saved
     * and restored through the instance state, and rendered by updateTrackInfoView.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; it is captured in onSaveInstanceState only while
     * the dialog is showing and reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is non-null from the context menu choice until
     * showTrackInfo or a failure clears it, and it is saved under "GettingTrackInfo"; a restored
     * value makes onCreate load the playlist with a zero age limit.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A url compared by isNewHtml: a live item whose url equals it skips the network fetch and
     * shows empty info straight away. It survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need the playlist manager; it decides whether onStop
     * saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next adapter update or service connection starts playback at track 0.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * Records a spinner request that arrived before the refresh menu item existed; it is saved
     * under "StartProgressWhenActionReady".
     */
    private boolean progressSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    private static boolean initialized = true;

    /**
     * Builds the share text "title (artist, album, year)" with only the parts that are present,
     * then appends the url if the item asks for it. For example, title "A", artist "B", no album
     * and year "1999" gives "A (B, 1999)". Without a title, the url alone (or an empty string) is
     * used. The result is always wrapped in the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty; each later part is prefixed with ", " only when an earlier part
                // was written.
                if (hasArtist || hasAlbum || hasYear) {
                    text +=  " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // A url shown for the item is appended after a space, or on its own if the text so
                // far is empty.
                if (item.isUrlDisplayed()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Lowercases the fixed type name, so the result is always "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Persists the list scroll position and, when a playlist exists, its playback state name and
     * current index into the activity's private preferences. It runs from onPause and before a
     * manual refresh, so updateRecyclerAdapter can scroll back after the list is rebuilt.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, and 0 is stored instead so the later scrollToPosition gets
            // a valid start.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values exist before the activity
                    // continues toward stop or before the expand request starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means "the service holds a playlist equal to ours", not "audio is playing"; a paused or
     * stopped service still counts. Most controls check this before acting on the service.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 the write-settings permission is granted at install time, so only newer
     * versions are asked.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = android.provider.Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * A TelephonyManager phone type of 0 is PHONE_TYPE_NONE, as on Wi-Fi-only tablets; the method
     * defaults to true when the manager is unavailable. It hides the ringtone menu entry and
     * blocks setting a ringtone.
     */
    private boolean hasPhoneHardware() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != 0;
        }
        return result;
    }

    /**
     * Expanding the refresh item's action view shows the progress spinner. Without the item, the
     * request is remembered in progressSpinning and onCreateOptionsMenu replays it once the menu
     * is built.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressSpinning = false;
        } else {
            progressSpinning = true;
        }
    }

    /**
     * Always clears the remembered request too, so a stopped spinner is not restarted by a later
     * menu rebuild.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressSpinning = false;
    }

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so it ends on its own after pause or stop, and the Playing broadcast path restarts
     * it through updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has no position to give, and the time
                    // label shows "0:00" instead of a formatted value.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Looks up the seek bar again on each call, because onStop clears the field. The bar is
     * enabled only while the service holds our playlist. In that case its max becomes the track
     * duration, the current and total time labels are filled (with "0:00" for -1), polling starts
     * while playing, and the play/pause buttons are set.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // titleView is null after onStop and after playTrackAt, so the title is pulled
                // from the service once after those points and is otherwise left to the
                // NOW_PLAYING broadcasts.
                if (titleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                progress = audioService.getDuration();
                if (progress != -1) {
                    setTotalTimeText(TimeFormatter.format(progress));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call. Only user drags seek, and only
            // while our playlist is in the service; the time label follows the drag in either
            // case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one button is visible: pause only when playing on our playlist, play otherwise.
        // A service playing another playlist therefore shows play here.
        boolean inPlaylist = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (inPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (inPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time label is looked up lazily, so it works both before and after the controls stub is
     * inflated; blinkTask and the receivers rely on this field once it is set.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Also records the text in statusText, which is saved in the instance state and compared
     * against the no_track string by the Stopped and NOW_PLAYING handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace the message on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The cases are RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4);
     * any other value throws, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1: {
                name = getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and, for ringtones, that the device has phone
     * hardware. The first failed check shows its own toast. When all pass, the item, the playlist
     * folder and the type go to SetRingtoneService, which reports back through broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setRingtoneOfType(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(itemIndex)? playlist.itemAt(itemIndex): null;
                if (selectedItem != null) {
                    if (selectedItem.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches, which would otherwise leave the pending
     * request set.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Together with pendingItemIndex it carries a ringtone request (1 ringtone, 2 notification, 3
     * alarm) across the settings screen and the permission prompt; -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Stores the request, then asks the user. On OK it opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there. Cancel or
     * dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cyrevik.souratealmulk"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case Dialog.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Second step of the chain: the request codes 1 to 3 are also used as permission request
     * codes, so onRequestPermissionsResult can tell which sound type to set. If storage access is
     * already granted, the sound is set at once and the pending values are cleared.
     */
    private void checkStoragePermissionAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown (after an earlier denial), the
            // app's own dialog comes first, and the system prompt opens only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio30930.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                case Dialog.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The item index comes from the pending field, because the system passes back only the request
     * code. An empty grantResults array means the request was interrupted and counts as denied.
     * The pending values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Mirror of the title text, kept so the title can be restored after recreation and compared
     * with the no_track string.
     */
    private String statusText;

    /**
     * Moves the local cursor, hands the playlist to the service and sends a play intent carrying
     * the track index. It does nothing past the first step until the service is connected, because
     * it needs audioService. Clearing titleView makes the next updateSeekBar fetch the new title.
     * If the service is not bound, the same intent binds it and onServiceConnected refreshes the
     * controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is fetched through the adapter, so an index outside the displayed list yields
        // no item and no playback request.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preferences file
     * that getRepeatMode reads. The toast shows only for a non-empty message, so menu choices
     * (which pass null) are silent and button taps announce the new mode.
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
     * ALL_TRACKS and OFF both use the plain repeat icon and differ only in tint (active or
     * inactive); ONE_TRACK uses the repeat-one icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    // This later SRC_IN filter with activeColor is the one left on the view.
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Stores the mode on the local and service playlists and reorders them for SHUFFLE. The
     * service copy is reshuffled only when there is no local playlist or hasSameOrder reports a
     * different order, so an order that already matches is not reshuffled. Choosing SEQUENTIAL
     * only records the mode and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist(): null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; every other mode sets the shuffle
     * icon and tints it inactive, so the icon alone shows the state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Renders the saved trackInfo fields into the dialog view. A missing title shows
     * track_has_no_title. The artist, album, year, shoutcast and description sections each show
     * their heading, divider and text when the value is non-empty and are hidden with GONE
     * otherwise, so empty sections take no space.
     */
    private void updateTrackInfoView() {
        if (trackInfoView != null) {
            TextView titleTextView =
                (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the new text has been laid out;
                    // otherwise the restored offset could be beyond the content height at the
                    // moment of the call.
                    final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }
                        );
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Entry point for every metadata callback. Clearing trackInfoTask and pendingTrackInfoItem
     * first means a recreation after this point starts no second fetch. The dialog changes are
     * posted to mainHandler, so they run on the main thread whichever thread the callback used.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Dialog 3 is the "getting track info" progress dialog; removeDialog
                        // discards it so the next showDialog(3) builds a fresh one.
                        removeDialog(3);
                        // ShoutcastInfo.empty() is compared by identity, so only that exact instance
                        // counts as "no info".
                        if (info != null && info != ShoutcastInfo.empty()) {
                            final String delimiter = System.getProperty("line.separator");
                            // With stream info, the title becomes the track title, a blank line
                            // and the stream title, for example "Radio" and "Song" give "Radio",
                            // an empty line, then "Song".
                            if (info.getTitle().length() > 0) {
                                trackInfoTitle = item.title + delimiter + delimiter + info.getTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // Five lines follow: online or offline status, current and unique
                            // listeners, peak listeners, maximum listeners and bitrate, each
                            // produced by its own format string.
                            trackInfoShoutcast =
                                ((info.online != 0)? getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline))
                                + delimiter
                                + getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)
                                + delimiter
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + delimiter
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + delimiter
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are always blank on this path, so
                        // updateTrackInfoView hides those three sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        // Setting the flag before showDialog lets onPrepareDialog fill the view
                        // and lets the state survive recreation while the dialog is up.
                        showingTrackInfo = true;
                        showDialog(2);

                        isNewHtml(item.url);
                    }
                }
            );
        }
    }

    /**
     * Returns true for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewHtml(String newHtml) {
        boolean isNew = newHtml != null && !newHtml.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Background pass that reconciles the cache entries of every playlist track with the file
     * system and the service's current state. It returns whether any entry changed, and
     * onPostExecute then refreshes the list. Its activity field must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio30930 activity;

        /**
         * Runs off the main thread but reads the activity's playlist and services directly; the
         * loop checks isCancelled on each step, so the cancel in onStop ends it early.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean modifiedItems = false;
            if (playlist != null && activity.cacheService != null) {
                // downloadApproved decides whether downloaded entries are kept at all;
                // streamingApproved decides whether entries in the QUEUED state get their download
                // started.
                boolean downloadApproved = CachePolicy.isCacheEnabled();
                boolean streamingApproved = CachePolicy.canDownload();
                if (audioService != null) {
                    boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays a different playlist, the service's item is not used
                    // as current; isCurrent only matters below when combined with inPlaylist.
                    AudioItem current = inPlaylist? audioService.getCurrentItem(): AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(uri);

                                // A downloaded item whose file is gone is no longer downloaded
                                if (cacheItem.downloaded) {
                                    // A downloaded entry is downgraded when downloadApproved is
                                    // false, when the url is empty, or when the cached file no
                                    // longer exists on disk, so the list does not offer a file
                                    // that is missing.
                                    if (!downloadApproved ||
                                        !(activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getPath(uri)).exists())) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        modifiedItems = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are started only for remote tracks that are not
                                // live streams, the same condition the context menu uses for its
                                // download entries.
                                if (streamingApproved && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.stream.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!inPlaylist || !isCurrent)) {
                                    // Entries still marked PLAYING or STREAMING that are not the
                                    // current track of our loaded playlist are reset to STOPPED,
                                    // clearing marks left from earlier playback.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modifiedItems = true;
                                }
                            }
                            // The current track's entry follows the live service state: STREAMING
                            // or PLAYING while playing, PAUSED while paused; a stopped service
                            // leaves the entry as it is.
                            if (inPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                        modifiedItems = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modifiedItems = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modifiedItems = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service connection only the file check runs; no playing states are
                    // changed.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;

                            // A downloaded item whose file is gone is no longer downloaded
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!downloadApproved ||
                                        !(activity.cacheService != null &&
                                          uri != null && uri.length() > 0 &&
                                          new File(activity.cacheService.getPath(uri)).exists())) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        modifiedItems = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(modifiedItems);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the adapter is redrawn only when the pass was not cancelled and
         * actually changed something, which avoids needless list rebuilds.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean modifiedItems = (Boolean)result;
            if (!isCancelled() && modifiedItems) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Asks the shared helper whether the parent screen is available, using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio30930_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from a resource array instead of being fixed in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout that the base activity installs.
        setContentView(R.layout.audio_main);
    }

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Inflates the player controls, wires every button to onClick, sets up the list, restores the
     * saved instance state, and then picks the playlist source. For expandable arrays, or while
     * the playlist manager is already busy, the playlist arrives later by broadcast; otherwise it
     * is built here and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio30930_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps whatever id its own layout gives it instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields nothing, the stub is hidden so no empty control area takes
            // space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, because they live in the
        // music_controls layout.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize lets the list skip relayout of its own size when row contents change,
        // which happens on every adapter refresh from broadcasts.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker; the default theme index read here is used only for the fallback
        // share text.
        if (themeColor == -1) {
            themeColor = AppUtils.getDefaultThemeIndex(this);
        }

        boolean pendingInfo = false;
        // These keys mirror the ones written in onSaveInstanceState; missing keys come back as
        // null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is shown again straight away instead of waiting for the next NOW_PLAYING
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // When the manager is idle, the choice is made now. When it is already loading or
        // expanding, its broadcast will deliver the playlist, and only the refresh state and the
        // spinner are set up here.
        if (!Audio30930_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio30930_track_types, R.array.Audio30930_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than one day is reloaded
                long timeout = showingTrackInfo || pendingInfo? 0: 86400000L;
                // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
                // the receiver expand the playlist from resources instead.
                loadPlaylist(timeout);
            } else {
                Playlist.PlaylistBuilder expander;
                expander = new Playlist.PlaylistBuilder(this);
                // Uses the same id string as expandPlaylist, so both routes label the playlist the
                // same way.
                expander.id = "Audio30930/playlist_280826_62321_30930";
                expander = expander.fromResources(this, R.array.Audio30930_track_files,
                    R.array.Audio30930_track_titles, R.array.Audio30930_track_descriptions,
                    R.array.Audio30930_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Saved user modes are applied to the new playlist before it is built.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = getRepeatMode();
                expander.shuffleMode = shuffleMode;
                expander.repeatMode = repeatMode;
                expander.className = getClass().getName();
                Playlist playlist = expander.build();
                this.playlist = playlist;

                // Creates the adapter the first time, restores the scroll position and may start
                // pending playback.
                updateRecyclerAdapter();
            }
        } else {
            // On a fresh start expandability is computed again; after recreation the restored
            // flags are kept, so the refresh action stays as it was.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio30930_track_types, R.array.Audio30930_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio30930_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adContainer);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color.WHITE selects the toolbar-theme branch of applyThemeColors; onToolbarSwatchReady
        // can recolor the controls later with a real text color.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Handles playback broadcasts from the audio service. Every broadcast is ignored unless the
     * service holds this activity's playlist, so a service playing another screen's list never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.cyrevik.souratealmulk.extra.STATE");
                int playerType = intent.getIntExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
                // The state extra is expected to be a PlaybackState name; valueOf maps it back to
                // the enum.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00, stopping any paused-time blink.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, except when it already shows the
                        // no_track text, which is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updateSeekBar restarts the once-a-second polling and sets the duration
                        // for the track now playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows play and starts the blink; Stopped and Playing stop it
                        // again.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows, so the row highlight and state match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cyrevik.souratealmulk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            } else if ("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text is blanked when the
                // service is stopped and the current title is something other than no_track, so a
                // late title update does not bring back a stopped track's name.
                String title =
                    intent.getStringExtra("com.cyrevik.souratealmulk.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.cyrevik.souratealmulk.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line, not as a toast.
                String errorMessage = intent.getStringExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: loaded or expanded playlists replace the local one,
     * a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service exists and
                // either holds no playlist or holds one that isSameAs the old local playlist. For
                // example, a service playing another screen's list gives false, and the new list
                // is not pushed to it.
                boolean changeOngoing =
                    !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences so the loaded playlist takes the user's current
                // choices instead of the ones saved with the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio30930_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track over to the new instance
                    // before the adapter shows it.
                    syncPlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back, which also registers it with the manager
                    // as the current playlist.
                    savePlaylist();
                    if (changeOngoing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are refreshed against the new instance, and the blink resumes
                    // if the service is paused on it.
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(action)) {
                // No usable saved playlist exists, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changeOngoing =
                    !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio30930_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (changeOngoing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Unknown status names are ignored because valueOf throws and status stays null;
                // of the known statuses, only ERROR_EXPANDING has an effect.
                String stateString =
                    intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus status = null;
                    try {
                        status = PlaylistStatus.valueOf(stateString);
                    } catch (IllegalArgumentException e) {
                    }
                    if (status != null) switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyrevik.souratealmulk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Binds the audio service unless a bind is already done or pending, binds the cache service,
     * and registers the three receivers. Each registration is guarded by a null field, and onStop
     * nulls the field again, so each start and stop pair registers and unregisters once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.cyrevik.souratealmulk.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache bind result is stored directly, so a refused bind leaves cacheBound false
            // and onStop does not try to unbind.
            cacheBound = bindService(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.souratealmulk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the cache sync,
     * ends the blink with the time visible, unbinds, unregisters, and drops the cached title and
     * seek bar views so that the next start looks them up and refreshes them.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio30930_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // bindRequested is included so that a bind still waiting for its connection is also
        // undone.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Only expandable playlists are rechecked. A manager status of EXPANDED starts a new
     * expansion, and SAVED reloads the saved file with a one-day age limit (86400000 ms), so
     * changes made while the screen was stopped are picked up.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio30930_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The dialog's scroll offset is read from the live view only while the info dialog is showing;
     * otherwise no offset is stored and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
     * The list position is stored on every pause, so updateRecyclerAdapter restores it after a
     * restart or recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Cancels a metadata fetch still running, so its callback does not reach a destroyed activity,
     * and releases the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Shows share as an action icon, keeps the refresh item only when needRefreshAction is set,
     * and restarts a spinner that was requested before the menu existed. The base class's
     * three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = (MenuItem)menu.findItem(R.id.share);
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

        final boolean result;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshMenuItem != null) {
                if (progressSpinning) {
                    startRefreshSpinner();
                }
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Ticks the submenu entries from the stored modes each time the menu opens, so the menu
     * matches the indicator buttons. An unknown shuffle mode maps to the "on" entry and an unknown
     * repeat mode to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = (MenuItem)menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = (SubMenu)shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL: {
                        menuItemId = R.id.shuffle_mode_off;
                        break;
                    }
                    case SHUFFLE: {
                        menuItemId = R.id.shuffle_mode_on;
                        break;
                    }
                    default: {
                        menuItemId = R.id.shuffle_mode_on;
                        break;
                    }
                }
                MenuItem selectedMode = subMenu.findItem(menuItemId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = (MenuItem)menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = (SubMenu)repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem selectedMode = subMenu.findItem(menuItemId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // With a track in the service, the share text uses its title (skipped when it
                // equals no_track) plus the url when the item shows one. For example, title "T"
                // gives listening_to with "T", then " " and the url.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isUrlDisplayed()) {
                        boolean missingText = message.length() == 0;
                        if (!missingText) {
                            message += " ";
                        }
                        message += current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the local current item is described, which needs a
                    // current index other than -1.
                    AudioItem currentItem = playlist.get();
                    message = describeItem(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getThemeName(this, themeColor));
                }
                Intent msgIntent = new Intent(android.content.Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(msgIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so updateRecyclerAdapter can restore it once
                // the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                String event = getEventName();
                String name = getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Mode entries leave consumed false, so the base class still gets the selection
                // after the mode is applied.
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries act only when a playlist exists; without one they are passed on
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                consumed = false;
                break;
            }
        }
        // The base handler runs only for items that were not consumed above.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no color was found; the controls then keep their background, but they are still
        // retinted with textColor.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Routes the player buttons. Play and pause go to the service as intents. Prev and next use
     * the service only when it holds our playlist and otherwise move the local cursor. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each
     * step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    // Playback starts at the local cursor, or at 0 when there is no playlist.
                    intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
                    intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventName();
                    String name = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying also proves audioService is non-null, so the next line can use
                // it.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    // Without playback the cursor moves locally and the list is redrawn, so the
                    // highlighted row changes; the next play starts from there.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row that is being
        // removed, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            String event = getEventName();
            String name = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires phone hardware, matching the check in
            // setRingtoneOfType.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Download entries appear only for remote tracks that are not live streams, the same
            // rule used by the download handlers and the cache sync.
            if (item != null && item.isRemote() && !item.stream.isLive()) {
                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (item != null && cacheService != null) {
                menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(15, index, Menu.NONE, R.string.audio_context_menu_stream);
            // Pause and stop are offered only for the current track of our playlist while the
            // service holds it.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Rewind is offered for the current track of our loaded playlist, or for any track
            // when the cache service is bound, because it can reset the stored progress.
            if (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) || cacheService != null)) {
                menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
            if (item != null) {
                menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        // The item id is the track index set in populateContextMenu; -1 sends the item to the base
        // class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: { // ringtone
                    // Each sound type first needs write-settings access and then storage access;
                    // the request codes 1 to 3 follow the item through that chain.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: { // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: { // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem item1 = playlist.itemAt(trackIndex);
                        if (item1 != null && item1.isRemote() && !item1.stream.isLive()) {
                            if (cacheService != null) {
                                // With the cache bound, the download is requested directly;
                                // otherwise an intent starts the cache service with the url and
                                // the autoplay flag.
                                cacheService.download(item1.url, false, true);
                            } else {
                                Intent startCacheIntent = new Intent(
                                    "com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI",
                                    item1.url);
                                startCacheIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY",
                                    true);
                                startService(startCacheIntent);
                            }
                            String event = getEventName();
                            String name = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: { // queue download
                    if (playlist != null) {
                        AudioItem item1 = playlist.itemAt(trackIndex);
                        if (item1 != null && item1.isRemote() && !item1.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item1.url, false, false);
                            } else {
                                Intent startCacheIntent = new Intent(
                                    "com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI",
                                    item1.url);
                                startCacheIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY",
                                    false);
                                startService(startCacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: { // evict
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.itemAt(trackIndex);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.url);
                        }
                    }
                    break;
                }
                case 14:
                case 15: { // play
                    // Play and stream both go through playTrackAt.
                    playTrackAt(trackIndex);
                    String event = getEventName();
                    String name = getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        // Pause acts only for the current track of our playlist while the service
                        // holds it, matching the menu condition.
                        boolean pausePlaylist =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (pausePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        boolean stopPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean stopTrack = stopPlaylist && playlist.isCurrentIndex(trackIndex);
                        if (stopTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: { // seek to beginning
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset too; for other tracks only the cached progress is reset. The list is
                    // redrawn only when a reset happened.
                    if (audioService != null && playlist != null) {
                        boolean seek;
                        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean fromAudioService =
                            isPlaylistPlaying && playlist.isCurrentIndex(trackIndex);
                        if (fromAudioService) {
                            seek = true;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            }
                        } else if (cacheService != null) {
                            seek = true;
                            cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                        } else {
                            seek = false;
                        }
                        if (seek) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete cached file
                    if (playlist != null) {
                        AudioItem item1 = playlist.itemAt(trackIndex);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.url);
                            } else {
                                Intent deleteIntent = new Intent(
                                    "com.cyrevik.souratealmulk.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI",
                                    item1.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.itemAt(trackIndex);
                        if (item1 != null) {
                            boolean shouldStream = item1.stream.isLive();
                            // Showing dialog 3 makes onPrepareDialog start the fetch for this
                            // item; the result later arrives through showTrackInfo.
                            pendingTrackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 4: { // share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.itemAt(trackIndex);
                            if (item1 != null) {
                                // The same text builder as the options menu's share fallback.
                                String text = describeItem(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        AppUtils.getThemeName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                default: {
                    consumed = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Creates the adapter once and later swaps only its playlist, then scrolls to the stored
     * position. With pendingRefresh set, playback of track 0 starts when the service is idle, or
     * paused on another playlist, and the flag is cleared either way.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio30930));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isPlaylistPlaying =
                    playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: idle, or (paused and not on our
                // playlist).
                if (audioService.isIdle() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress dialog, and cancelling it
     * cancels the running fetch. Dialog 2 is the track info dialog built around trackInfoView.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: { // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before every showDialog. For dialog 2 it fills the view from the saved fields. For
     * dialog 3 it starts a fetch matched to the item: live streams use MetadataFetchTask and
     * report through onReceived, local assets use AssetInfoTask, and other files use
     * FileMetadataTask; the last two report through onDownloadEnd with empty stream info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                updateTrackInfoView();
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // For live streams the web lookup is skipped when the uri equals lastBadHtml, and
                // an empty ShoutcastInfo is shown straight away instead.
                if (item.stream.isLive()) {
                    // A live url equal to lastBadHtml skips the network request and goes straight
                    // to an empty info result.
                    boolean newItem = isNewHtml(item.url);
                    if (newItem) {
                        pendingTrackInfoItem = item;
                        AdvancedLoadHandler callback = new AdvancedLoadHandler() {
                            @Override
                            public void onReceived(ShoutcastInfo info, String url) {
                                showTrackInfo(item, info);
                            }
                            public void onCommitted() {}
                            public void onContent(String url) {}
                            public void onContent(String url, boolean canHandle) {}
                            public void onDownloadStart() {}
                            public void onDownloadEnd() {}
                            public void onReceived(Object result, String url) {}
                        };
                        MetadataFetchTask webTask = new MetadataFetchTask(callback);
                        trackInfoTask = webTask;
                        webTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    AdvancedLoadHandler callback = new AdvancedLoadHandler() {
                        @Override
                        public void onDownloadEnd() {
                            // Non-live tracks carry no stream statistics, so the finished fetch is
                            // shown with the empty info.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        public void onCommitted() {}
                        public void onContent(String url) {}
                        public void onContent(String url, boolean canHandle) {}
                        public void onDownloadStart() {}
                        public void onReceived(Object result, String url) {}
                        public void onReceived(ShoutcastInfo result, String url) {}
                    };
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.url;
                            if (playlist != null && playlist.folder != null &&
                                !"".equals(playlist.folder)) {
                                // The asset path is prefixed with a non-empty playlist folder, for
                                // example folder "audio" and url "a.mp3" give "audio/a.mp3".
                                path = playlist.folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, no task runs, the pending state is
                            // cleared and the progress dialog is removed after this prepare call
                            // returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask streamTask = new FileMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // Without a pending item, for example after it was cleared, the progress dialog is
                // removed after this prepare call instead of waiting forever.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system retains state across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the playlist manager to load the saved file, rejecting copies older than timeout
     * milliseconds; the result comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long timeout) {
        Intent loadIntent = new Intent("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.action.LOAD", null, this,
            Audio30930_PlaylistManager.class);
        loadIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30930_playlist.json");
        loadIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.action.SAVE", null, this,
            Audio30930_PlaylistManager.class);
        saveIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30930_playlist.json");
        // The manager saves its static current playlist, so the field must be registered before
        // the save request starts.
        Audio30930_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds an empty playlist with the current id, source and modes, registers it with the
     * manager, and asks the manager to fill it from the four resource arrays and save it
     * afterwards. PLAYLIST_EXPANDED then takes the filled playlist from getCurrentPlaylist, and
     * the spinner runs until that or an error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30930.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio30930_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio30930/playlist_280826_62321_30930";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist playlist = expander.build();
        Audio30930_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30930_track_files);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30930_track_titles);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio30930_track_descriptions);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30930_track_types);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30930_playlist.json");
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Hands an incoming playlist to the service while keeping the service's current track. If the
     * service's playlist is a different object that does not match the incoming one, the service
     * is left alone. Otherwise the service's index is kept when it still points at the service's
     * current item, or else the item is searched for in the incoming list, first by item and then
     * by url. For example, a playing url found at position 7 of the new list makes 7 the current
     * index.
     */
    private void syncPlaylist(Playlist incomingPlaylist) {
        if (audioService != null && incomingPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.reseed();
                // The comparison is with the old local field; when the service already holds that
                // exact object, the index search is skipped.
                boolean samePlaylist = sp.isSameObject(playlist);
                if (!samePlaylist) {
                    boolean playingPlaylist = sp.isSameAs(incomingPlaylist);
                    if (!playingPlaylist) {
                        return;
                    }
                    int currentTrackIndex = sp.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                        !AudioItem.isSameItem(sp.itemAt(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem oldCurrentItem = audioService.getCurrentItem();
                        if (oldCurrentItem != null) {
                            currentTrackIndex = incomingPlaylist.indexOf(oldCurrentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = incomingPlaylist.indexOfUrl(oldCurrentItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A search that found nothing (-1) leaves the incoming playlist's own current
                    // index.
                    if (incomingPlaylist.isValidIndex(currentTrackIndex)) {
                        incomingPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied so the list shows the right state for the
                // carried-over track.
                incomingPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(incomingPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Picks the control tints. White means the toolbar theme's style color becomes the active
     * color; any other value is used as it is. The inactive color mixes the theme style with the
     * active one, or equals it when there is no toolbar theme. Buttons, title and times get the
     * active tint and both indicators the inactive one; later indicator updates retint them by
     * mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == Color.WHITE) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.mixColor(ThemeUtils.getThemeStyle(this, theme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(activeColor);
        }
    }
}
