/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, previous, next and seek requests to AudioService,
 * while the seek bar, time labels and buttons follow the service's state. onStart binds
 * AudioService and AudioCacheService and registers three broadcast receivers; onStop unbinds and
 * unregisters them, and the service fields stay null until their connection callbacks run.
 * Expandable playlists are loaded, expanded and saved in the background by
 * Audio30931_PlaylistManager, and its broadcasts swap in the new list, resync the service and
 * rebind the adapter. Context-menu actions set ringtones after permission round trips, share
 * tracks, show a track-info dialog filled by background metadata tasks, or drive the download
 * cache.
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

public class Audio30931 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Dialog ids for the managed showDialog/removeDialog calls. onCreateDialog and onPrepareDialog
     * switch on them: 2 is the track-info dialog and 3 is the indeterminate progress dialog shown
     * while metadata is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Private preferences file that holds the shuffle and repeat mode enum names. getShuffleMode
     * and getRepeatMode read it, and setShuffleMode and setRepeatMode write it, so the modes
     * outlive the playlist object.
     */
    private static final String PREF_NAME = "com.cyrevik.souratealmulk.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Storage-permission request codes. populateContextMenu also uses 1, 2 and 3 as menu group
     * ids, so onContextItemSelected can pass a group id straight through as a request code, and
     * onRequestPermissionsResult maps each code back to a RingtoneManager type.
     */
    private static final int PERMISSION_WRITE_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it lies
     * outside 1..3, so it cannot be mistaken for a storage permission result.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    private static boolean firstLaunch = true;
    /**
     * Static and shared by all instances of this activity; isParentReachable asks it whether the
     * "material" theme is available.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    /**
     * Handler bound to the looper of the thread that creates the activity. showTrackInfo and
     * onPrepareDialog post dialog changes through it because metadata task callbacks also call
     * into them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Connection to the player service. On connect it stores the service, then either adopts the
     * service's playlist or hands it the local one, and refreshes the progress UI and the mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, and the cast assumes the
            // player service returns a ServiceBinder.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // If the activity starts up when the service is already playing,
            // show what's playing and update the seekbar time values.
            updateProgressUi();
            // A paused service that holds this playlist starts the current-time label blinking,
            // the same signal the Paused state broadcast gives.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler!=null) {
                    blinkHandler.start();
                }
            }
            if (playlist!=null && audioService!=null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service that already holds a non-empty list keeps it. The activity adopts that
                // list only when it has the same content, so an unrelated list the service is
                // playing is left alone. An empty or missing service list is replaced by the local
                // one.
                if (serviceList != null && serviceList.size() != 0) {

                    if (playlist.isSameAs(serviceList)) {
                        // After this swap, the activity, the adapter and the service all share one
                        // object, so the service's current index and playback state show up in the
                        // list without copying.
                        playlist = serviceList;
                        // Each hand-over of the list to the service in this class resets
                        // startIndex to 0 and turns auto start off; playback is started only by
                        // explicit play intents.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // Update adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter!=null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A pending refresh plays the first track once both the playlist and the service
                // are available. The flag is cleared right after, so the request fires once;
                // updateAdapter clears it too when it handles the refresh first.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are repainted here from the stored preferences, because the binding
            // can complete after onCreate has drawn the controls.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to the download cache service. On connect it selects this activity's cache file
     * and starts a PlaylistCacheTask that reconciles the cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // switchCache runs before the task starts, so the task's contains and getItem lookups
            // hit this activity's cache file.
            cacheService.switchCache("Audio30931_cache.dat");
            cacheCheckTask = new PlaylistCacheTask();
            // The task has no constructor arguments; it reads playlist, audioService and
            // cacheService through this back reference from its background thread.
            cacheCheckTask.activity = Audio30931.this;
            cacheCheckTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    /**
     * Values shown by the track-info dialog. showTrackInfo fills them, onSaveInstanceState saves
     * them and onCreate restores them, so onPrepareDialog can rebuild the dialog after recreation.
     * trackInfoScrollY restores the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null while the progress dialog runs. It is saved
     * as a Parcelable, and when it is restored in onCreate the playlist load uses a maximum age of
     * 0.
     */
    AudioItem trackInfoItem;
    /**
     * Metadata task in flight. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URL compared by hasNewBadHtml: a live stream whose URL equals it skips the network fetch and
     * gets empty stream info. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Theme index from AppUtils, -1 until onCreate fills it; share actions pass it to
     * AppUtils.getThemeName to build the fallback text.
     */
    int defaultColor = -1;
    View trackInfoView;
    /**
     * True while the track-info dialog should be visible. Saved across recreation; the dialog's OK
     * and cancel handlers set it to false.
     */
    boolean showingTrackInfo;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistCacheTask cacheCheckTask;
    /**
     * True when the track resources need expansion by the playlist manager. In that case the list
     * is loaded, expanded and saved through Audio30931_playlist.json instead of being built inline
     * from resources, and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a service exist. onCreate resets it;
     * updateAdapter and onServiceConnected consume it.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, or null before the menu exists or when the menu drops it.
     * refreshSpinning records a spinner request made while the item was missing, and
     * needRefreshAction decides whether onCreateOptionsMenu keeps the item.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * The activity's own list. It can be replaced by the service's instance on connect or by the
     * manager's list on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and every user of it allows for null
     * until one of those arrives.
     */
    private Playlist playlist;
    private AudioService audioService;
    private CacheServiceHolder cacheSession;
    private AudioCacheService cacheService;
    /**
     * Ringtone request kept across the permission dialog, the settings screen and the permission
     * callbacks: the request code (1..3) and the playlist position. pendingRingtoneType holds the
     * position, not a RingtoneManager type. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast; its text is replaced each time instead of a new toast being
     * created per message.
     */
    private Toast statusToast = null;
    /**
     * Control colors. applyToolbarColor always sets tintColor and sets accentColor unless it is
     * passed -1 and no toolbar theme attribute resolves; in that case these initial values remain.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect.
     * serviceBindRequested records that bindService was called, so onStart and playTrackAt do not
     * bind twice, and onStop unbinds even if the connection never completed.
     */
    private boolean serviceBound = false;
    /**
     * Holds bindService's return value from onStart, so it becomes true when the bind is accepted,
     * before the connection callback arrives.
     */
    private boolean cacheServiceBound;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches, all on. populateContextMenu checks them to decide which entries to add,
     * and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text put on the track label, saved across recreation. The Stopped-state and now-playing
     * handlers compare it with the no_track string to decide whether to blank the label.
     */
    private String statusText;
    private boolean blinkVisible = false;
    // Timer to blink the current time when playback is paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView!=null) {
                // The flag holds what the next tick should do. Starting from false, the first tick
                // hides the label and flips the flag to true, the second shows it again, and so on
                // until the timer is stopped.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * View references are looked up lazily and cached. onStop sets trackTitleView and seekBar to
     * null so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Update the seekbar time whenever the service is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // getPosition returns -1 when the service reports no position; the label then
                    // shows 0:00 instead of a formatted time.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    // Wait one second before updating again.
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself only while the service is playing, so a
                        // pause or stop ends the loop. updateProgressUi restarts it, and the
                        // Playing broadcast does too through updateProgressUi.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            return;
        }
    };

    /**
     * Evaluates to "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text: the title, then the non-empty album, artist and year in parentheses
     * joined by ", ", then the URL when the item shows it. For example, title "A", no album,
     * artist "B" and year "2001" give "A (B, 2001)". With no title the URL alone is used. The
     * result always goes through the listening_to format string, even for a null item, which gets
     * an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        if (item!=null) {
            trackText = item.title;
            if (trackText!=null && trackText.length()>0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean hasAlbum = (albumTitle!=null && albumTitle.length()>0);
                boolean hasArtist = (artistName!=null && artistName.length()>0);
                boolean hasYear = (year!=null && year.length()>0);
                if (hasAlbum || hasArtist ||hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += albumTitle;
                        if (hasArtist) {
                            trackText += ", " + artistName;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artistName;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // The URL is separated from the preceding text by a single space.
                if (item.isUrlDisplayed()) {
                    if (trackText.length()>0) {
                        trackText += " ";
                    }
                    trackText += item.url;
                }
            } else {
                // With no title, a null or empty URL becomes the empty string, so the format
                // argument is never null.
                trackText = item.url;
                if (trackText==null || trackText.length()<=0) {
                    trackText = "";
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Stores the request for the permission callbacks, then acts on the storage permission. If it
     * is already granted, startSetRingtone runs now. If not, the user is either asked first or the
     * system request is made directly. requestCode must be 1, 2 or 3; any other value with the
     * permission granted only clears the pending request.
     */
    private void startSetRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we provide an additional rationale to the user?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask the user before requesting the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Permission is not available, request it.
                                        ActivityCompat.requestPermissions(Audio30931.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in callback onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already available.
            switch (requestCode) {
                case PERMISSION_WRITE_STORAGE_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_STORAGE_NOTIFICATION:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_STORAGE_ALARM:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The direct path finishes synchronously, so the pending request is cleared at once.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks Audio30931_PlaylistManager, as a started service, to load the saved playlist JSON,
     * passing maxAgeMillis in the MAX_AGE_MILLISECS extra. The PlaylistManagerReceiver registered
     * in onStart handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.action.LOAD", null, this,
                Audio30931_PlaylistManager.class);
        loadIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30931_playlist.json");
        loadIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30931_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows the track info dialog for the given item.
     * @param item the AudioItem containing the track or stream.
     * @param info the Shoutcast info to display.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these first marks the fetch as done: a later onSaveInstanceState no longer
        // saves the item, and cancelling the progress dialog finds no task.
        pendingTask = null;
        trackInfoItem = null;
        if (handler!=null) {
            // Callers include metadata task callbacks, so the progress dialog is removed and the
            // info dialog shown from a runnable on the handler's looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackInfoTitle;
                    String trackInfoStreamInfo;
                    // Stream details are built only for a real ShoutcastInfo. The empty() value,
                    // compared by reference, or null leaves them blank, and onPrepareDialog then
                    // hides the stream section.
                    if (info!=null && info!=ShoutcastInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        // A non-empty stream title is appended after a blank line, for example the
                        // item title, two line separators, then the current stream title.
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream-only listener count lines.
                        trackInfoStreamInfo = ((info.online!=0)
                                ?getString(R.string.metadata_status_online)
                                :getString(R.string.metadata_status_offline))
                                + lineEnd
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineEnd
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineEnd
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineEnd
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoStreamInfo = "";
                    }
                    Audio30931.this.trackInfoTitle = trackInfoTitle;
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three rows.
                    Audio30931.this.trackInfoArtist = "";
                    Audio30931.this.trackInfoAlbum = "";
                    Audio30931.this.trackInfoYear = "";
                    Audio30931.this.trackInfoShoutcast = trackInfoStreamInfo;
                    Audio30931.this.trackInfoDescription = item.description;
                    // A newly shown dialog starts at the top of the description, unlike a restored
                    // one.
                    Audio30931.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses or creates the managed dialog, and onPrepareDialog fills
                    // it from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, repaints the indicator,
     * stores the mode name and shows message when it is non-empty. Turning on SHUFFLE shuffles the
     * lists at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Propagate adapter changes to playlist and service.
        if (playlist!=null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService!=null)?audioService.getPlaylist():null;
        if (serviceList!=null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist!=null) {
                    // The service list is shuffled again only when hasSameOrder reports that its
                    // order differs from the freshly shuffled local list, so one shared object or
                    // a list already in that order is not reshuffled.
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the next getShuffleMode
        // read sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and any
     * other value restore the shuffle icon with the plainer tint color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator!=null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the accent color with the repeat and repeat-one icons; OFF and
     * any other value show the repeat icon in the tint color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator!=null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the local list, repaints the indicator, stores the
     * mode name and shows message when it is non-empty. Unlike shuffle, the service gets it
     * through setRepeat instead of through its list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Propagate adapter- and menu-item changes to the service and playlist.
        if (audioService!=null) {
            audioService.setRepeat(mode);
        }
        if (playlist!=null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * One listener handles both OK and Cancel, so callers switch on which. cancelListener covers
     * dismissal by back press or touch outside, so every way out clears or continues the pending
     * request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * holds this activity's playlist; a service busy with another list still leaves play visible
     * here.
     */
    private void updateControlButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        // Update visibility of play button.
        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Update visibility of pause button.
        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when goodHtml is non-null and differs from lastBadHtml; false for null. onPrepareDialog
     * uses it to decide whether to fetch a live stream's metadata.
     */
    private boolean hasNewBadHtml(String goodHtml) {
        boolean hasNew = false;
        if (goodHtml!=null) {
            hasNew = !(goodHtml.equals(lastBadHtml));
        }
        return hasNew;
    }

    /**
     * True only with a cache service bound, a non-empty URI and an existing file at the path the
     * cache service gives for that URI. PlaylistCacheTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService!=null && uri!=null && uri.length()>0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hands a newly loaded list to the service and carries over the service's current track and
     * playback state. If the service holds a list that is neither the local object nor equal in
     * content to newList, it returns without touching the service, so a loaded list never replaces
     * an unrelated list being played.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService!=null && newList!=null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList!=null) {
                Playlist.reseed();
                if (!serviceList.isSameObject(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list.
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item the
                    // service reports as current. Otherwise that item is looked up in newList with
                    // indexOf, then by URL. For example, if the current item moved from position 3
                    // to 5, indexOf gives 5.
                    if (index == -1 || !AudioItem.isSameItem(serviceList.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem!=null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that finds nothing gives -1, which fails isValidIndex, so newList
                    // keeps its own current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the adapter show the playing or paused state on
                // the new list's rows.
                newList.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, so the service ends up holding newList
            // whenever the early return did not fire.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message!=null && message.length()>0) {
            if (statusToast==null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast!=null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Explains the request, then opens the system screen where the user can allow this package to
     * modify system settings. The pending request is stored so onActivityResult can resume it;
     * Cancel or dismissal drops it.
     */
    private void startWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this
                                // application's entry; it has to equal the application id.
                                intent.setData(Uri.parse("package:com.cyrevik.souratealmulk"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView==null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView!=null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Picks the colors for the controls. With -1 the accent comes from the toolbar theme's style
     * color, and is left unchanged if that attribute does not resolve. The tint starts as the
     * accent and becomes the accent mixed with the toolbar style when one exists. The accent
     * colors the play, pause, previous and next buttons and the time and title texts; the tint
     * colors the shuffle and repeat indicators.
     */
    private void applyToolbarColor(int color) {
        // Use given color if not missing, or derive it from the toolbar theme.
        if (color==-1) {
            int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (id!=0) {
                Context style = ThemeUtils.getThemeStyle(this, id);
                this.accentColor = ThemeUtils.getStyleColor(style);
            }
        } else {
            this.accentColor = color;
        }
        tintColor = accentColor;
        int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (id!=0) {
            tintColor = ThemeUtils.mixColor(ThemeUtils.getThemeStyle(this, id), accentColor);
        }
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button!=null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button!=null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView!=null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView!=null) {
            textView.setTextColor(accentColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button!=null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button!=null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Set tint for icons based on the action bar color.
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button!=null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button!=null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView!=null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks each condition before handing the item to SetRingtoneService: mounted external
     * storage, a playlist, an item at index, a stream that is not live, and for TYPE_RINGTONE a
     * device with telephony. Each failure shows a long toast, most naming the sound type.
     * getTypeLabel throws for anything other than the three RingtoneManager types.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        // Abort if no external storage mounted.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
        // Abort if the playlist hasn't been created yet.
            if (playlist!=null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                // Abort if the item doesn't exist or is a live stream.
                if (item!=null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    // Can't change if not connected to telephone network.
                    } else if (!hasTelephony() && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the requested
                        // RingtoneManager type as extras.
                        ringtoneIntent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView==null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView!=null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks index as current in the local list, hands the whole list to the service and sends a
     * play intent carrying TRACK_INDEX. The item is read from the adapter, so nothing is sent when
     * the adapter is missing or has no item at index. playlistView must already be set, which
     * onCreate does.
     */
    private void playTrackAt(int index) {
        if (playlist!=null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter!=null)?(AudioItem)adapter.getItem(index):null;
        if (item!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Play
            Intent trackIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            trackIntent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", index);
            startService(trackIntent);
            // Clearing the cached label view lets updateProgressUi reload the title from the
            // service, since it writes the title only when this reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // If the service is not bound yet, the same intent is used to bind, and
                // onServiceConnected then refreshes the UI; a bound service refreshes the UI at
                // once.
                bindService(trackIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the label view is missing, so the text survives
        // recreation through onSaveInstanceState.
        statusText = title;
        if (trackTitleView==null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView!=null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a playlist built only with the id, modes and class name as the manager's current
     * playlist. It then asks the manager service to expand it from the four parallel track
     * resource arrays and save the result to the JSON file. The refresh spinner starts here and
     * stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio30931_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio30931/playlist_280826_62321_30931";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio30931_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio30931_track_files);
        loadIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio30931_track_titles);
        loadIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio30931_track_descriptions);
        loadIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio30931_track_types);
        loadIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30931_playlist.json");
        loadIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as both click and context-menu
     * listener, or hands the current playlist to the existing adapter. It then scrolls to the row
     * saved by saveListState and handles a pending refresh.
     */
    private void updateAdapter() {
        if (playlistView!=null) {
            if (playlistView.getAdapter()==null) {
                // Click listener is called when an item in the list is clicked.
                // Context menu listener is called to create each item's context menu.
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio30931);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter!=null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs!=null) {
                // The "listIndex" key comes from saveListState in the activity's own preferences;
                // 0 when it was never saved.
                int positionIndex = prefs.getInt("listIndex", 0);
                if (layoutManager!=null) {
                    layoutManager.scrollToPosition(positionIndex);
                }
            }
            // If the playlist is refreshing on top of a changed list,
            // start playing from the first track.
            if (pendingRefresh) {
                AudioService service = audioService;
                if (playlist!=null && service!=null) {
                    boolean isSameList = playlist.isSameAs(service.getPlaylist());
                    // Track 0 starts when the service is idle, or when it is paused on a different
                    // list. A paused service on the same list is left alone, so the user's paused
                    // position survives a refresh.
                    if (service.isIdle() || (service.isPaused() && !isSameList)) {
                        playTrackAt(0);
                    }
                    // The flag is cleared only when both playlist and service exist; otherwise it
                    // stays set for onServiceConnected to act on.
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name, so the fallbacks below run only when prefs is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
        if (prefs!=null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode==null) {
            if (playlist!=null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService!=null) {
                repeatMode = audioService.getRepeat();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored name defaults to SEQUENTIAL, an unknown name makes
     * valueOf throw, and the fallbacks run only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
        if (prefs!=null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode==null) {
            if (playlist!=null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService!=null) {
                shuffleMode = audioService.getShuffle();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's state name and
     * current index, in the activity's own preferences. It runs on pause and before a refresh, so
     * updateAdapter can scroll back afterwards.
     */
    private void saveListState() {
        if (layoutManager!=null) {
            int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionIndex == RecyclerView.NO_POSITION) {
                positionIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putInt("listIndex", positionIndex);
                    if (playlist!=null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list equal in content to the local one, whether or not audio
     * is playing. Most UI reactions here, including the whole AudioServiceReceiver, depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, Settings.System.canWrite decides; older versions need no runtime grant, so
     * the answer is true.
     */
    private boolean canWriteSettings() {
        boolean allowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = android.provider.Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * telephony. It controls the ringtone menu entry and the TYPE_RINGTONE check in
     * startSetRingtone.
     */
    private boolean hasTelephony() {
        boolean telephonyAllowed = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager!=null) {
            // Returns PHONE_TYPE_NONE if the device is not capable of telephony.
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType==TelephonyManager.PHONE_TYPE_NONE) {
                telephonyAllowed = false;
            }
        }
        return telephonyAllowed;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * refreshSpinning, and onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Start once the menu item is available.
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks up the seek bar again on every call. If the service holds this playlist, it enables
     * the bar, sets max to the duration, shows the title (only when the label reference was
     * cleared), both times and the buttons, starts the one-second updater while playing and
     * installs the seek listener. Otherwise the bar is disabled.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar!=null) {
            if (audioService!=null && isPlayingCurrentPlaylist()) {
                // Set the seekBar range and the track label.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Display the current track info if it hasn't been overwritten.
                    if (trackTitleView==null) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int time = audioService.getPosition();
                    if (time!=-1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Total time is shown as 0:00 when the service reports a duration of -1.
                    time = audioService.getDuration();
                    if (time!=-1) {
                        setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Start the update timer while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set the change listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service; the setProgress calls from the updater
                        // and from broadcasts arrive with fromUser false, so they do not feed back
                        // into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Update the text regardless, to update immediately,
                            // even if not currently playing.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                        return;
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        return;
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        return;
                    }
                });

                updateControlButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the local list as the manager's current playlist and asks the manager to write
     * Audio30931_playlist.json. The list travels through the static setter because the intent
     * carries only the file name, so the setter must run before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.action.SAVE", null, this,
                Audio30931_PlaylistManager.class);
        saveIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30931_playlist.json");
        Audio30931_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a pending request resumes only if writing is
        // now allowed. It resumes through startSetRingtoneWithPermission, so the storage
        // permission is still checked next; otherwise the request is dropped.
        if (requestCode==PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode!=-1 && pendingRingtoneType!=-1) {
                    startSetRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view!=null) {
            int id = view.getId();
            if (id==R.id.play) {
                AudioService service = audioService;
                if (service!=null) {
                    // Play hands the local list to the service and requests its current index, or
                    // 0 when there is no list. Other code here treats getCurrentIndex as possibly
                    // -1.
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    // Play
                    Intent intent = new Intent(service.getPlayAction(), null,
                            this, service.getClass());
                    int index = (playlist!=null)?playlist.getCurrentIndex():0;
                    intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", index);
                    intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id==R.id.pause) {
                AudioService service = audioService;
                if (service!=null) {
                    Intent intent = new Intent(service.getPauseAction(), null,
                            this, service.getClass());
                    startService(intent);
                }
            } else if (id==R.id.stop) {
                AudioService service = audioService;
                if (service!=null) {
                    Intent intent = new Intent(service.getStopAction(), null,
                            this, service.getClass());
                    startService(intent);
                }
            } else if (id==R.id.prev) {
                AudioService service = audioService;
                // When the service holds this list, the service moves to another track. Otherwise
                // only the local current index moves and the rows are redrawn, so the next play
                // press starts from the newly selected track.
                if (isPlayingCurrentPlaylist() && service!=null) {
                    Intent intent = new Intent(service.getPrevAction(), null,
                            this, service.getClass());
                    startService(intent);
                } else {
                    if (playlist!=null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id==R.id.next) {
                AudioService service = audioService;
                if (isPlayingCurrentPlaylist() && service!=null) {
                    Intent intent = new Intent(service.getNextAction(), null,
                            this, service.getClass());
                    startService(intent);
                } else {
                    if (playlist!=null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id==R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode==Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id==R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to
                // OFF, each with its own toast.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // Called when the context menu for the item is about to be shown.
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // startSetRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries appear only for remote tracks that are not live streams.
            if (item != null && item.isRemote() && !item.stream.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (item != null && cacheService != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(15, position, 0, R.string.audio_context_menu_stream);
            // Pause and stop appear only for the current item of the list the service holds.
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // && binds tighter than ||, so rewind appears when a service exists and either the
            // item is current in the service's list or a cache service is bound.
            if (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) || cacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (item != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Check if item has a matching group.
        boolean consumed = false;
        // The item id is the playlist position set by populateContextMenu; -1 skips the switch and
        // leaves handling to super.
        int id = item.getItemId();
        if (id!=-1) {
            consumed = true;
            switch (item.getGroupId()) {
                case PERMISSION_WRITE_STORAGE_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked first. Without it the user is sent
                        // to the system screen, and onActivityResult continues with the storage
                        // permission step.
                        if (canWriteSettings()) {
                            startSetRingtoneWithPermission(PERMISSION_WRITE_STORAGE_RINGTONE, id);
                        } else {
                            startWriteSettingsPermission(PERMISSION_WRITE_STORAGE_RINGTONE, id);
                        }
                    }
                    break;
                case PERMISSION_WRITE_STORAGE_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startSetRingtoneWithPermission(PERMISSION_WRITE_STORAGE_NOTIFICATION, id);
                        } else {
                            startWriteSettingsPermission(PERMISSION_WRITE_STORAGE_NOTIFICATION, id);
                        }
                    }
                    break;
                case PERMISSION_WRITE_STORAGE_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startSetRingtoneWithPermission(PERMISSION_WRITE_STORAGE_ALARM, id);
                        } else {
                            startWriteSettingsPermission(PERMISSION_WRITE_STORAGE_ALARM, id);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist!=null) {
                            AudioItem shareItem = playlist.itemAt(id);
                            if (shareItem != null) {
                                String textToShare = describeTrack(shareItem);
                                // Fallback share text built from the theme name when describeTrack
                                // yields an empty string.
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, AppUtils.getThemeName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent!=null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog for that
                // dialog starts the right metadata task.
                case 6:
                    if (playlist!=null) {
                        AudioItem item2 = playlist.itemAt(id);
                        if (item2 != null) {
                            item2.stream.isLive();
                            trackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                case 12:
                    if (playlist!=null) {
                        AudioItem item2 = playlist.itemAt(id);
                        if (item2 != null && item2.isRemote() && !item2.stream.isLive()) {
                            // Audio streams cannot be saved.
                            if (cacheService!=null) {
                                // The last argument is true for group 11 (download and play) and
                                // false for group 12 (download only). Without a bound cache
                                // service, the same request goes as a DOWNLOAD intent with the
                                // AUTOPLAY extra.
                                cacheService.download(item2.url, false,
                                        item.getGroupId() != 12);
                            } else {
                                Intent downloadIntent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY",
                                        item.getGroupId() != 12);
                                startService(downloadIntent);
                            }
                            if (item.getGroupId() == 11) {
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist!=null && cacheService!=null) {
                        AudioItem item2 = playlist.itemAt(id);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                        }
                    }
                    break;
                // Play and stream entries both go through playTrackAt with the same position.
                case 14:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // The conditions are checked again because the service's list or current track
                    // may have changed since the menu was built.
                    if (audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Rewind the track to the beginning.
                    if (audioService!=null && playlist!=null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService!=null) {
                                cacheService.setProgress(playlist.urlAt(id), 0);
                            }
                            updated = true;
                        } else if (cacheService!=null) {
                            cacheService.setProgress(playlist.urlAt(id), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound cache service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist!=null) {
                        AudioItem item2 = playlist.itemAt(id);
                        if (item2 != null) {
                            if (cacheService!=null) {
                                cacheService.deleteCachedFile(item2.url);
                            } else {
                                Intent deleteIntent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", item2.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Use the super class's method if none was found here.
                    return super.onContextItemSelected(item);
            }
        }
        // consumed is false here only when the item id was -1.
        if (!consumed) {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in order: inflate controls, wire listeners, set up the list, restore state,
        // obtain a playlist, then ads and colors. Controls must be inflated before any lookup of
        // their buttons.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio30931_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub!=null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton!=null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton!=null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton!=null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton!=null) {
            imageButton.setOnClickListener(this);
        }
        // onCreate assumes the recycler exists; several methods later call getAdapter on
        // playlistView without a null check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (defaultColor==-1) {
            defaultColor = AppUtils.getDefaultThemeIndex(this);
        }
        boolean hadTrackInfo = false;
        // Restore instance state.
        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key strings must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem!=null) {
                hadTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText!=null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // While the manager is loading or expanding, no new request is made; the outcome arrives
        // through the receiver registered in onStart.
        boolean playlistInProgress = Audio30931_PlaylistManager.isLoadingOrExpanding(this);
        // Check for a loading or parsing playlist.
        if (!playlistInProgress) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio30931_track_types, R.array.Audio30931_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. It is replaced by 0 when a track-info dialog was
                // showing or being fetched before recreation.
                long timeToLiveMillis = 86400000L;
                if (showingTrackInfo || hadTrackInfo) {
                    timeToLiveMillis = 0L;
                }
                loadPlaylist(timeToLiveMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays and shown right away, with the stored modes applied.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio30931/playlist_280826_62321_30931";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio30931_track_files,
                        R.array.Audio30931_track_titles,
                        R.array.Audio30931_track_descriptions,
                        R.array.Audio30931_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandability flags are computed
            // here; after recreation the saved values stand.
            if (savedInstanceState==null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio30931_track_types, R.array.Audio30931_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh spinner resumes if an expansion is still running, deferred until the
            // menu exists if needed.
            if (Audio30931_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display!=null) {
            lastRotation = display.getRotation();
        }
        // Colors are derived from the theme for now; onToolbarSwatchReady calls this again with
        // the swatch accent when it is ready.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog can fill its children and
                // onSaveInstanceState can read its scroll offset. The managed dialog is created
                // once and refilled by onPrepareDialog each time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from coming
                                // back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and forgets the item, so a later save
                        // does not restore a fetch in progress. The dialog is also removed, so the
                        // next showDialog builds a new one.
                        if (Audio30931.this.pendingTask != null) {
                            Audio30931.this.pendingTask.cancel(true);
                            Audio30931.this.pendingTask = null;
                            Audio30931.this.trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier starts now. A non-expandable playlist gets no refresh item. The superclass
        // overload receives the inflater and supportedWidget false.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean supportedWidget = false;
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item!=null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item!=null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, supportedWidget);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the metadata task so its callback does not run showTrackInfo for this destroyed
        // instance, and drops the service reference.
        if (pendingTask!=null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Handle item selection.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.share:
                // Share text is the service's track title unless it is empty or equals no_track,
                // plus the URL when the item displays it. Without a service track, the local
                // current item is described. Empty text falls back to the theme name.
                String textToShare = "";
                if (audioService!=null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title!=null && title.length()>0 &&
                            !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2!=null && item2.isUrlDisplayed()) {
                        if (textToShare.length()>0) {
                            textToShare += " ";
                        }
                        textToShare += item2.url;
                    }
                } else if (playlist!=null && playlist.getCurrentIndex()!= -1) {
                    textToShare = describeTrack(playlist.get());
                }
                if (textToShare.length()==0) {
                    textToShare = getString(R.string.listening_to, AppUtils.getThemeName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.stop:
                AudioService service = audioService;
                if (service!=null) {
                    Intent serviceIntent = new Intent(service.getStopAction(), null,
                            this, service.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so updateAdapter can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries leave consumed false, so the item is also passed to super
                // afterwards.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists.
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            default:
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track every time the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id==DIALOG_TRACK_INFO) {
            // Fills the dialog from the trackInfo fields. Each section's heading, divider and text
            // appear only when its value is non-empty, and a missing title shows the
            // track_has_no_title string instead.
            if (showingTrackInfo && trackInfoView!=null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView!=null) {
                    if (trackInfoTitle!=null && trackInfoTitle.length()>0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                    if (artistLabel!=null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine!=null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView!=null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel!=null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine!=null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                    if (albumLabel!=null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine!=null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView!=null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel!=null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine!=null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear!=null && trackInfoYear.length()>0) {
                    if (yearLabel!=null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine!=null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView!=null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel!=null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine!=null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                    if (shoutcastLabel!=null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine!=null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView!=null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel!=null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine!=null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
                    if (descriptionLabel!=null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine!=null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView!=null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView!=null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; an immediate scrollTo would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel!=null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine!=null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id==DIALOG_GETTING_TRACK_INFO) {
            // Chooses the metadata source by item kind. Live streams use MetadataFetchTask on the
            // URL, local assets use AssetInfoTask on an asset file descriptor, and other files use
            // FileMetadataTask. Each path ends in showTrackInfo.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem!=null) {
                if (audioItem.stream.isLive()) {
                    // For streams, download the metadata.
                    if (hasNewBadHtml(audioItem.url)) {
                        trackInfoItem = audioItem;
                        AdvancedLoadHandler callback = new AdvancedLoadHandler() {
                            @Override
                            public void onReceived(ShoutcastInfo info, String url) {
                                showTrackInfo(audioItem, info);
                            }

                            public void onCommitted() {}
                            public void onContent(String url) {}
                            public void onContent(String url, boolean canHandle) {}
                            public void onDownloadStart() {}
                            public void onDownloadEnd() {}
                            public void onReceived(Object result, String url) {}
                            public void onFail() {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        pendingTask = task;
                        task.execute(audioItem.url);
                    } else {
                        ShoutcastInfo info = ShoutcastInfo.empty();
                        showTrackInfo(audioItem, info);
                    }
                } else {
                    // Read the audio metadata.
                    trackInfoItem = audioItem;
                    AdvancedLoadHandler callback = new AdvancedLoadHandler() {
                        @Override
                        public void onDownloadEnd() {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }

                        public void onCommitted() {}
                        public void onContent(String url) {}
                        public void onContent(String url, boolean canHandle) {}
                        public void onDownloadStart() {}
                        public void onReceived(Object result, String url) {}
                        public void onReceived(ShoutcastInfo result, String url) {}
                        public void onFail() {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    };
                    // The asset path is the playlist folder plus the URL, for example folder
                    // "audio" and URL "a.mp3" give "audio/a.mp3". If openFd throws IOException,
                    // the fetch is abandoned and the dialog shows the item with empty info.
                    if (audioItem.isLocalAsset()) {
                        // Load the metadata from the assets folder.
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String location = audioItem.url;
                            String audioFolder = (playlist!=null)?playlist.folder:null;
                            if (audioFolder!=null && !"".equals(audioFolder)) {
                                location = audioFolder + "/" + location;
                            }
                            task.execute(getAssets().openFd(location));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler!=null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        pendingTask = task;
                        task.execute(audioItem.url);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on the handler's looper
                // instead of being left open.
                if (handler!=null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared, so the checks follow changes made from the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the sub-menu items matching the current shuffle and repeat modes.
        MenuItem itemMenu = menu.findItem(R.id.shuffle_mode);
        if (itemMenu!=null) {
            SubMenu subMenu = itemMenu.getSubMenu();
            if (subMenu!=null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subId = (shuffleMode==Playlist.ShuffleMode.SEQUENTIAL)?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                itemMenu = subMenu.findItem(subId);
                if (itemMenu!=null) {
                    itemMenu.setChecked(true);
                }
            }
        }
        itemMenu = menu.findItem(R.id.repeat_mode);
        if (itemMenu!=null) {
            SubMenu subMenu = itemMenu.getSubMenu();
            if (subMenu!=null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        subId = R.id.repeat_mode_off;
                        break;
                }
                itemMenu = subMenu.findItem(subId);
                if (itemMenu!=null) {
                    itemMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // pendingRingtoneType carries the playlist position stored before the request. The pending
        // fields are cleared below for every request code, including codes passed to super.
        switch (requestCode) {
            case PERMISSION_WRITE_STORAGE_RINGTONE:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_STORAGE_ALARM:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, onRestart reruns the manager step suited to its saved status:
        // EXPANDED expands again, and SAVED loads with the 24-hour maximum age. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio30931_PlaylistManager.readStatus(this);
            if (status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status==PlaylistStatus.SAVED) {
                long timeToLiveMillis = 86400000L;
                loadPlaylist(timeToLiveMillis);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a metadata fetch is running, so onCreate can tell from
        // hadTrackInfo that one was interrupted.
        if (trackInfoItem!=null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
                // The scroll offset is read from the live dialog only while it is showing;
                // otherwise the key is omitted and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, so a changed preference applies without
        // recreating the activity.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already requested. The START intent also carries
        // PLAYER_TYPE, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            // Bind to the player service.
            serviceBindRequested = true;
            Intent service = new Intent("com.cyrevik.souratealmulk.audio.action.START",
                    null, this, AudioService.class);
            service.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache binding result is stored directly, so a refused bind is retried on the
            // next start.
            cacheServiceBound = bindService(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so each receiver is registered once per start.
        if (audioReceiver==null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver!=null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver==null) {
            IntentFilter toneFilter = new IntentFilter("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET");
            toneFilter.addAction("com.cyrevik.souratealmulk.SetRingtoneService.ERROR");
            toneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver!=null) {
                registerReceiver(ringtoneReceiver, toneFilter);
            }
        }
        if (playlistReceiver==null) {
            IntentFilter expandFilter = new IntentFilter("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            expandFilter.addAction("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            expandFilter.addAction("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            expandFilter.addAction("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandFilter.addAction("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.ERROR");
            expandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver!=null) {
                registerReceiver(playlistReceiver, expandFilter);
            }
        }
        // Draws the current service state at once; the binding may already exist when the activity
        // restarts.
        updateProgressUi();
    }

    @Override
    protected void onStop() {
        // Stops the blink and leaves the time label visible, so it is not hidden when the activity
        // comes back.
        super.onStop();
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Save the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio30931_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stop the cache checking task immediately.
        if (cacheCheckTask!=null) {
            // The cache task checks isCancelled between tracks, so cancelling here stops the pass
            // early and also stops onPostExecute from redrawing.
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbind from the service.
        if (serviceBound || serviceBindRequested) {
            // Unbinds even when only a bind was requested, since bindService was already called
            // with this connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver!=null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver!=null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver!=null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so updateProgressUi on the next start looks the views up again and reloads the
        // title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        // -1 means no toolbar color; then only the accent is applied, through applyToolbarColor.
        if (color!=-1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout!=null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles AudioCacheService entries with the playlist. It clears
     * downloaded flags whose files are gone, starts queued downloads when downloading is allowed,
     * marks the service's current track STREAMING, PLAYING or PAUSED, and stops stale PLAYING or
     * STREAMING marks. It returns whether it changed anything, so onPostExecute knows whether to
     * redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio30931 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean networkAvailable = CachePolicy.canDownload();
                if (audioService != null) {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, tracks are matched against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = playlist.itemAt(index);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrentTrack = track.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Clear the downloaded flag if the cached file is gone.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded only when downloading is allowed
                                // and the track is remote and not live; the last argument false
                                // requests no autoplay, as for the download-only menu entry.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.stream.isLive()) {
                                        activity.cacheService.download(track.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, with no change
                            // otherwise.
                            if (isCurrentList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = playlist.itemAt(index);
                        if (track != null) {
                            String uri = track.url;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled and something changed; the result is
            // never null here, so unboxing it is safe.
            if (!isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service's list
                // with the old local one. It is true when the service has no list or an equal one,
                // and false without a service.
                boolean isSameList = (audioService!=null)
                        ?(audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist))
                        :false;
                // The stored modes override those in the loaded file, so the user's current choice
                // wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio30931_PlaylistManager.getCurrentPlaylist();
                if (loadedList!=null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first, then the adapter is bound, the
                    // indicators repainted and the list saved back to its JSON file.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that held no list or the previous local list is given the loaded
                    // list explicitly, in addition to what syncServicePlaylist did.
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressUi();
                    AudioService service = audioService;
                    // A paused service on this list starts the blink, as in onServiceConnected.
                    if (service!=null && isPlayingCurrentPlaylist()) {
                        if (service.getState()== AudioService.PlaybackState.Paused &&
                                blinkHandler!=null) {
                           blinkHandler.start();
                       }
                    }
                }
            } else if ("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so build it from the resources.
                expandPlaylist();
            } else if ("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist has been saved.
            } else if ("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED but without saving or the progress refresh, and
                // the spinner stops whether or not a list arrived.
                boolean isSameList = (audioService!=null)?
                        (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist)):false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio30931_PlaylistManager.getCurrentPlaylist();
                if (expandedList!=null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner. A STATUS extra that
                // is not a PlaylistStatus name is ignored.
                String statusName = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS");
                if (statusName!=null) {
                    PlaylistStatus status = null;
                    try {
                        status = PlaylistStatus.valueOf(statusName);
                    } catch (IllegalArgumentException e) {
                    }
                    if (status != null) switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyrevik.souratealmulk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the player service's broadcasts to keep the label, seek bar, time text, buttons,
     * blink and list rows in step. It ignores every broadcast while the service holds a different
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            RecyclerView.Adapter adapter;
            // Only listen for changes to the current playlist.
            if (!isCurrentPlaylist) return;
            if ("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cyrevik.souratealmulk.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is replaced by "" when the
                // service is stopped and the label already shows something other than no_track, so
                // stale now-playing text from a stopped service blanks the label.
                if (text==null || text.length()==0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService!=null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state==AudioService.PlaybackState.Stopped) {
                            // Ignore if the track is not playing.
                            if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar!=null) {
                    // The seek position extra defaults to 0 when missing.
                    int time = intent.getIntExtra("com.cyrevik.souratealmulk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            } else if ("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyrevik.souratealmulk.extra.STATE");
                intent.getIntExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing state extra (NullPointerException) or for an
                // unknown name (IllegalArgumentException).
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar and time text, shows play, stops the blink and blanks
                    // the label unless it shows no_track.
                    case Stopped:
                        // Reset the progress bar and show the play button.
                        if (seekBar==null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkHandler!=null && currentTimeView!=null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the track label unless it shows the no-track message.
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the upcoming title and the pause button and resets the bar,
                    // before any position is known.
                    case Preparing:
                        if (audioService!=null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updateControlButtons(true);
                        if (blinkHandler!=null && currentTimeView!=null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing calls updateProgressUi, which sets the bar range and restarts
                        // the one-second updater.
                        updateProgressUi();
                        updateControlButtons(true);
                        if (blinkHandler!=null && currentTimeView!=null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blink; progressUpdater stops reposting
                    // because the service is no longer playing.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkHandler!=null) {
                            blinkHandler.start();
                        }
                        break;
                }
                // Every state change redraws the rows so their playing or paused markers match the
                // service.
                adapter = playlistView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrevik.souratealmulk.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE");
                // Playback errors replace the track label with the service's message.
                if (errorMessage!=null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
