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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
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
 * Implements the click listener for the transport buttons and both PlaylistAdapter callbacks, so
 * the adapter reports row taps to onItemClick and long-press menus to populateContextMenu with the
 * row position. Most playback work goes through audioService once onServiceConnected has set it.
 */
public class Audio30923 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids. Showing DIALOG_GET_TRACK_INFO shows a progress dialog, and its
     * onPrepareDialog step starts the metadata task. showTrackInfo then removes that dialog and
     * shows DIALOG_TRACK_INFO with the text it gathered.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu ids are passed as the menu group id, while the item id carries the row
     * position; onContextItemSelected switches on the group and reads the position back from
     * getItemId.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_FILE_INFO = 6;

    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * REQUEST_SET_* values serve both as the pending request type and as the runtime permission
     * request code, so onRequestPermissionsResult can map them back to a RingtoneManager type.
     * REQUEST_WRITE_SETTINGS is only used with startActivityForResult and comes back through
     * onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * SAVE_PLAYBACK_STATE names the shared preferences file that holds SHUFFLE_MODE and
     * REPEAT_MODE. TRACK_INDEX, LIST_INDEX and PLAYER_STATE are written to the activity's own
     * getPreferences file in savePlaybackState, not to this one.
     */
    static final String SAVE_PLAYBACK_STATE = "com.cyrevik.souratealmulk.AudioActivity";
    static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";
    static final String TRACK_INDEX = "currentTrack";
    static final String LIST_INDEX = "listIndex";
    static final String PLAYER_STATE = "playerState";

    private static boolean sShowMetadata = true;

    /**
     * Shared across instances; isParentReachable asks it whether the "material" theme is
     * available.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * -1 means not yet chosen. onCreate replaces it with AppUtils.getDefaultThemeIndex, and the
     * share fallbacks use it to look up a theme name.
     */
    int themeColorIndex = -1;

    /**
     * Set by onToolbarSwatchReady and used as the background of the music_controls bar.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is kept in the saved instance state and compared
     * against the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Filled from the binder in onServiceConnected and nulled only in onDestroy, so it can still
     * be non-null after the connection drops or the activity is unbound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the boolean result of bindService in onStart, is set again on connect and is cleared
     * on disconnect or unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created fresh each time the cache service connects and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Text for the track-info dialog. showTrackInfo fills these fields and they go through the
     * saved instance state, so a recreated dialog can be filled again without fetching the
     * metadata a second time.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null from the moment a track-info request
     * starts until showTrackInfo or a cancel clears it, and it is saved as a parcelable so a
     * re-prepared progress dialog can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata AsyncTask; it is kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * hasNewHtml compares a live item's url against this value, and an equal url skips the network
     * fetch. The value is carried through the saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager.
     * It decides whether onCreate, onRestart and onStop go through LOAD, EXPAND and SAVE.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupAdapter call starts track 0. onCreate always
     * resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set when a non-configuration instance is handed over and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action can be requested before the options menu exists. showRefreshProgress
     * remembers such a request so onCreateOptionsMenu can expand the item later, and
     * needRefreshAction decides whether the item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress;
    private boolean needRefreshAction;

    /**
     * True while DIALOG_TRACK_INFO is up. The dialog's OK and cancel handlers clear it, and
     * onCreate reads it to shorten the playlist max age.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder cacheSession;

    /**
     * Views are found lazily and cached. onStop drops seekBar and trackTitleView so they are
     * looked up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 in either field means no request is pending. They carry the request type and row position
     * across the settings screen and the permission prompt, and every terminal path resets both to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated toggles replace the text instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    /**
     * Starting tints. applyThemeColors overwrites both, and the shuffle and repeat icons use
     * accentColor for their off state and defaultColor for active modes.
     */
    private int defaultColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates one context menu entry and its handler; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blink; each blinkTimer tick applies it and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the thread whose Looper built it, the
     * main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * On connect it unwraps AudioService from the ServiceBinder, refreshes the controls and
     * reconciles the service's playlist with this screen's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio30923.this.serviceBound = true;

            // Refreshes the seek bar and buttons before the playlist check, then starts blinking
            // the time if the service is paused on this playlist.
            Audio30923.this.updateSeekBar();
            if (Audio30923.this.isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio30923.this.blinkTimer != null) {
                    Audio30923.this.blinkTimer.start();
                }
            }

            // If the service already holds a non-empty playlist that isSameAs ours, this screen
            // adopts the service's object so both share one current index and state. If the
            // service's playlist is empty, it receives ours. A different non-empty playlist is
            // left playing untouched.
            if (Audio30923.this.playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (Audio30923.this.playlist.isSameAs(svcPlaylist)) {
                        Audio30923.this.playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The sequence of setPlaylist, startIndex = 0 and setAutoStart(false) recurs
                    // wherever the activity hands its playlist to the service.
                    audioService.setPlaylist(Audio30923.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A refresh that was deferred until the service existed starts track 0 now and is
                // marked done.
                if (Audio30923.this.pendingRefresh) {
                    Audio30923.this.playTrackAt(0);
                    Audio30923.this.pendingRefresh = false;
                }
            }
            // Icons follow the saved preferences rather than the service's playlist, so they match
            // what loadShuffleMode and loadRepeatMode report elsewhere.
            Playlist.ShuffleMode shuffleMode = Audio30923.this.loadShuffleMode();
            Audio30923.this.updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio30923.this.loadRepeatMode();
            Audio30923.this.updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference.
            Audio30923.this.serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at this screen's own cache file and then runs
     * CacheUpdateTask to reconcile cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio30923.this.cacheBound = true;
            // switchCache runs before the task starts, so the task reads and updates this screen's
            // cache file and no other.
            cacheService.switchCache("Audio30923_cache.dat");
            // owner must be set before execute because doInBackgroundImpl reads the activity's
            // fields through it.
            Audio30923.this.cacheTask = new CacheUpdateTask();
            Audio30923.this.cacheTask.owner = Audio30923.this;
            Audio30923.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio30923.this.cacheBound = false;
            Audio30923.this.cacheSession = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each tick shows the current-time view when blinkOn is true and hides it otherwise, then
     * flips blinkOn. Starting from false, ticks go hide, show, hide, and so on. blinkOutputFinish
     * stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position about once per second. It re-posts itself only while isPlaying is
     * true, so a pause or stop ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30923_activity_title);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent screen is reachable only when the "material" theme is available.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isAvailable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio30923_activity_title);
        // Puts the music_controls layout into the stub. An inflated id of -1 (View.NO_ID) leaves
        // the inflated root with its own id, and onToolbarSwatchReady later finds it as
        // R.id.music_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later. The other buttons are looked up only to attach this listener.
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

        // The layout manager is kept in a field because savePlaybackState reads the first visible
        // row from it and setupAdapter scrolls it back to that row.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColorIndex == -1) {
            this.themeColorIndex = AppUtils.getDefaultThemeIndex(this);
        }

        // restoredTrackInfo is true when the info dialog was showing or a fetch was pending; in
        // that case the playlist load below uses a max age of 0.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            restoredTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item here lets onPrepareDialog start the metadata fetch again when the
            // progress dialog is prepared once more.
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoredTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back on the title view, which setTrackTitle looks up if
            // needed.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Refresh-spinner state and the expandable flag are restored here so the menu can be
            // rebuilt the same way.
            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A saved pendingRefresh is never carried over; a new start never auto-plays.
        this.pendingRefresh = false;

        // If the manager is idle, an expandable playlist is requested with LOAD and a
        // non-expandable one is built right away from the four resource arrays. If the manager is
        // busy loading or expanding, only the flags are set up and the spinner is shown while it
        // expands; PlaylistManagerReceiver delivers the result.
        if (!Audio30923_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio30923_track_types, R.array.Audio30923_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It drops to 0 when track info was
                // showing or pending.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || restoredTrackInfo) {
                    maxAge = 0L;
                }
                Audio30923.this.schedulePlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio30923.this);
                // The same id is given to the seed playlist in expandPlaylist.
                builder.id = "Audio30923/playlist_280826_62321_30923";
                builder = builder.fromResources(Audio30923.this, R.array.Audio30923_track_files, R.array.Audio30923_track_titles, R.array.Audio30923_track_descriptions, R.array.Audio30923_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The direct-built playlist starts in the saved shuffle and repeat modes.
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = Audio30923.this.getClass().getName();
                this.playlist = builder.build();
                Audio30923.this.setupAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is computed here so
            // the refresh action is included. After a restart the saved values from above are
            // kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio30923_track_types, R.array.Audio30923_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio30923_PlaylistManager.isExpanding(this)) {
                Audio30923.this.showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Back from the system write-settings screen. If permission is now granted and a
            // request is still pending, the flow moves on to the storage permission step;
            // otherwise the pending request is dropped.
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                        requestSaveToStorage(this.pendingPermissionType, this.pendingPermissionTrack);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the two managed dialogs. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A new info view is inflated each time the dialog is created, and trackInfoView
                // always points to the current dialog's view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The OK button and cancelling both clear showingTrackInfo, so a later
                // onSaveInstanceState does not record the dialog as open.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(Audio30923.this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Audio30923.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio30923.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // An indeterminate progress dialog whose cancel listener stops the fetch.
                ProgressDialog progressDialog = new ProgressDialog(Audio30923.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the dialog cancels the task with interruption and clears the
                        // pending item. removeDialog means the next showDialog creates the dialog
                        // again and runs onPrepareDialog again. Nothing happens if no task is set.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Cancels any metadata task and drops the item and service references, so the cancelled task
     * delivers no onPostExecute.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Checks the submenu item that matches the stored modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int checkedId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = loadRepeatMode();
                int checkedId;

                // Every repeat mode not listed maps to the "off" item.
                switch (repeat) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For DIALOG_TRACK_INFO it copies the stored info fields into the dialog view. For
     * DIALOG_GET_TRACK_INFO it starts the metadata fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section has a heading, a divider line and a text view. All
                    // three are shown when the value is non-empty and all three are GONE
                    // otherwise, so no empty headings appear. The same pattern repeats for album,
                    // year, the trackInfoShoutcast block and the description.
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (Audio30923.this.trackInfoArtist != null && Audio30923.this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(Audio30923.this.trackInfoArtist);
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
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (Audio30923.this.trackInfoAlbum != null && Audio30923.this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(Audio30923.this.trackInfoAlbum);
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
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (Audio30923.this.trackInfoYear != null && Audio30923.this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(Audio30923.this.trackInfoYear);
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
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (Audio30923.this.trackInfoShoutcast != null && Audio30923.this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(Audio30923.this.trackInfoShoutcast);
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
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (Audio30923.this.trackInfoDescription != null && Audio30923.this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(Audio30923.this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after this method returns and after the description text is set.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio30923.this.trackInfoScrollY);
                                    }
                                });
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
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Chooses the fetch by item kind: a live stream runs MetadataFetchTask on its url, a
            // local asset runs AssetInfoTask on an opened file descriptor, and anything else runs
            // FileMetadataTask on its url. Each task reports through a load handler that ends in
            // showTrackInfo.
            if (this.pendingTrackInfoItem != null) {
                final AudioItem item = this.pendingTrackInfoItem;
                if (item.stream.isLive()) {
                    // A url equal to lastBadHtml skips the network fetch and shows the item's own
                    // title and description with empty live-stream info.
                    if (hasNewHtml(item.url)) {
                        this.pendingTrackInfoItem = item;
                        ShoutcastLoadHandler loadHandler = new ShoutcastLoadHandler(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(loadHandler);
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    AudioFileLoadHandler loadHandler = new AudioFileLoadHandler(this, item);
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(loadHandler);
                        this.metadataTask = assetTask;
                        try {
                            String assetPath = item.url;
                            // The playlist folder prefixes the asset path. For example, folder
                            // "audio" and url "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // leaves the url unchanged.
                            if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                assetPath = this.playlist.folder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(loadHandler);
                        this.metadataTask = fileTask;
                        fileTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after a cancel, the progress dialog is removed
                // in a posted runnable rather than left spinning.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop send service intents. Prev
     * and next go to the service only when it is on this playlist and otherwise move the local
     * cursor. Shuffle toggles between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The whole playlist is handed over before the play intent. TRACK_INDEX
                    // carries the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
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
                // When the service is playing another playlist, prev and next only move this
                // playlist's selection and redraw the rows; nothing is sent to the service.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = this.getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = this.getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        String message = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        String message = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            this.playTrackAt(itemIndex);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row, with the action as the group id and the row position
     * as the item id. Nothing is added when there is no playlist or the position is outside it.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = playlist.itemAt(position);
                if (item != null) {
                    // A null item still gets a generic header and the sound and share entries, but
                    // no info, download, cancel or delete entries.
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_FILE_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs both the flag and phone capability, so devices without
                // telephony never see it.
                if (this.ringtoneEnabled && hasPhoneCapability()) {
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
                // Download entries appear only for remote, non-live items.
                if (item != null && item.isRemote() && !item.stream.isLive()) {
                    menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                // Cancel download is offered for any item whenever the cache service is bound.
                if (item != null && cacheService != null) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                // Pause and stop apply only when the service holds a playlist isSameAs this one.
                if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                    menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind also appears while the cache service is bound, because it can then reset
                // the stored progress even when the service plays something else.
                if (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) || cacheService != null)) {
                    menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                if (item != null) {
                    menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Reads the row position from the item id, runs the action for the group and reports the item
     * consumed. An invalid position or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed;
        int position = item.getItemId();
        if (position != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                // The sound-setting actions first need write-settings permission. With it they go
                // straight to the storage step; without it requestWriteSettings stores the type
                // and position and asks for it.
                case CONTEXT_MENU_RINGTONE: {
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSaveToStorage(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveToStorage(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveToStorage(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                }
                // Shares describeTrack's text for the chosen row, falling back to a theme-name
                // sentence when the text is empty. A missing playlist or item shows an error toast
                // and no share sheet.
                case CONTEXT_MENU_SHARE: {
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                CharSequence title = describeTrack(audioItem);
                                String content = title.toString();
                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to, AppUtils.getThemeName(Audio30923.this, themeColorIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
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
                }
                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch.
                case CONTEXT_MENU_FILE_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            boolean isShoutcast = audioItem.stream.isLive();
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // If the cache service is bound it is called directly; otherwise a DOWNLOAD intent
                // carries the url to AudioCacheService. The third download argument is true here
                // and false in the plain download case, matching the AUTOPLAY extra.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.stream.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.stream.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                // Play and Stream both go through playTrackAt.
                case CONTEXT_MENU_PLAY: {
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_STREAM: {
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service is on this playlist and selectIndex
                // accepts the position. That moves the selection to the row before the action is
                // sent.
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.selectIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.selectIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // If the service is on this playlist and the row can be selected, the service
                // seeks to 0 and any cached progress for the row is reset. Otherwise only the
                // cached progress is reset, and only when the cache service is bound. The rows
                // redraw only when one of these happened.
                case CONTEXT_MENU_REWIND: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean selected = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.selectIndex(position)) {
                                selected = true;
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.urlAt(position), 0);
                                }
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.urlAt(position), 0);
                                    selected = true;
                                }
                            }
                            if (selected) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Removes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group counts as consumed, even when its flag turned the action off.
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Looks the view up on first use and caches it; blinkOutputFinish depends on this cached view.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) Audio30923.this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) Audio30923.this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist and a valid item
     * exist, that the item is not a live stream, and that a ringtone is requested only on a device
     * with phone capability. When all pass it starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type; each failure shows its own toast.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        boolean available = Environment.MEDIA_MOUNTED.equals(state);
        if (available) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.itemAt(position);
                }
                // An out-of-range position leaves item null and shows the "could not get selected
                // item" toast.
                if (item != null) {
                    boolean isShoutcast = item.stream.isLive();
                    String err;
                    if (isShoutcast) {
                        err = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhoneCapability();
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            err = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String err = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
            } else {
                String err = getString(R.string.error_no_playlist);
                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            }
        } else {
            String err = getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type));
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED status expands again, SAVED
     * reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio30923_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                schedulePlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Applies the mode to the local playlist, shuffling it if needed, then to the service's
     * playlist. Afterwards it updates the icon, saves the mode with a synchronous commit and shows
     * the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        // The service copy is reshuffled only when hasSameOrder says its order differs from the
        // local one; with no local playlist it is always reshuffled. The menu handlers pass null
        // as the message, so they change modes without a toast.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (this.playlist != null) {
                    reshuffle = !audioPlaylist.hasSameOrder(this.playlist);
                }
                if (reshuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(SAVE_PLAYBACK_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(SHUFFLE_MODE, shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then updates the icon and
     * stores the mode with commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            this.audioService.setRepeat(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(SAVE_PLAYBACK_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored shuffle name, defaulting to SEQUENTIAL. Enum.valueOf throws
     * IllegalArgumentException for a name that is not a constant. The fallback chain through the
     * playlist and the service runs only when prefs is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences(SAVE_PLAYBACK_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffle = prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffle();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern for repeat, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences(SAVE_PLAYBACK_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeat = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeat();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1, as in an empty list) saved as 0,
     * plus the playlist's state and current index. Nothing is written when the layout manager is
     * missing. setupAdapter reads LIST_INDEX back to scroll.
     */
    private void savePlaybackState() {
        int listIndex = -1;
        if (this.layoutManager != null) {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LIST_INDEX, listIndex);
                    if (this.playlist != null) {
                        edit.putString(PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with the accent tint. ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS keeps the plain one, both ending with defaultColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(Audio30923.this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Saves the list position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Share is forced onto the action bar when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a spinner request that arrived before the menu existed is
     * applied now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Share builds its text from the service's current track or the
     * local selection, stop sends a stop intent, refresh saves state and expands the playlist, and
     * the mode items set shuffle or repeat.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // With a service track, the text is listening_to formatted with the title (skipped
                // when the title is the no_track string), then a space and the url if the item
                // displays its url. With title T and url U that gives listening_to(T) + " " + U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlDisplayed()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.get();
                        shareText = describeTrack(current);
                    }
                }
                // An empty result falls back to a sentence built from the theme name, so the share
                // sheet always gets text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getThemeName(this, this.themeColorIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            // The shuffle cases leave consumed false, so these items also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items are consumed only when a playlist exists; otherwise they fall through
            // to the superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything that onCreate reads back. The scroll offset is captured from the live
     * dialog view only while the info dialog is showing; otherwise no offset is written and the
     * restore defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Below API 23 (M) there is no runtime write-settings check, so the answer is true. From M on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the request, then explains and, on OK, opens the system write-settings screen for
     * this package. The answer comes back in onActivityResult with REQUEST_WRITE_SETTINGS; Cancel
     * or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettings(int requestType, int position) {
        this.pendingPermissionType = requestType;
        this.pendingPermissionTrack = position;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyrevik.souratealmulk"));
                        Audio30923.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio30923.this.pendingPermissionType = -1;
                        Audio30923.this.pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio30923.this.pendingPermissionType = -1;
                Audio30923.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Stores the request. Without storage permission it either shows a rationale and then asks
     * with pendingPermissionType as the request code, or asks right away with requestType. With
     * permission it maps the type to a RingtoneManager constant, calls setAsSound and clears the
     * pending fields. An unknown type only clears them.
     */
    private void requestSaveToStorage(int requestType, int position) {
        this.pendingPermissionType = requestType;
        this.pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio30923.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio30923.this.pendingPermissionType = -1;
                                Audio30923.this.pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio30923.this.pendingPermissionType = -1;
                        Audio30923.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_SET_RINGTONE: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * A grant for one of the three request codes runs setAsSound on the stored row. Any other code
     * goes to the superclass. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the player type, binds the audio and cache services if not yet bound and registers the
     * receivers. bindService is asynchronous, so the updateSeekBar call at the end may find
     * audioService still unset, and the connection callback refreshes the controls again later.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            Intent intent = new Intent("com.cyrevik.souratealmulk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes the bindService result directly, so a failed bind is retried on the
            // next onStart.
            this.cacheBound = bindService(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already present, and onStop unregisters it and
        // nulls the field, so every registration is matched by one unregistration.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.souratealmulk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds both services, unregisters the receivers, drops cached
     * views, hides the spinner and stops blinking, undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio30923_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Nulling trackTitleView makes the next updateSeekBar set the title from the service
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
        this.blinkOutputFinish();
    }

    /**
     * Applies service broadcasts to the controls, but ignores all of them unless the service holds
     * a playlist isSameAs this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cyrevik.souratealmulk.extra.STATE");
                    int playerTypeNumber = intent.getIntExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws otherwise.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button and resets the
                        // position to zero.
                        case Preparing: {
                            if (Audio30923.this.audioService != null) {
                                Audio30923.this.setTrackTitle(audioService.getTrackTitle());
                            }
                            Audio30923.this.updatePlayPauseButtons(true);
                            Audio30923.this.blinkOutputFinish();
                            if (Audio30923.this.seekBar != null) {
                                Audio30923.this.seekBar.setProgress(0);
                            }
                            Audio30923.this.setCurrentTime("0:00");
                            break;
                        }
                        // Stopped resets the position, shows the play button and blanks the title
                        // unless it currently reads no_track.
                        case Stopped: {
                            if (Audio30923.this.seekBar == null) {
                                Audio30923.this.seekBar = (SeekBar) Audio30923.this.findViewById(R.id.seekbar);
                            }
                            if (Audio30923.this.seekBar != null) {
                                Audio30923.this.seekBar.setProgress(0);
                            }
                            Audio30923.this.setCurrentTime("0:00");
                            Audio30923.this.updatePlayPauseButtons(false);
                            Audio30923.this.blinkOutputFinish();
                            if (Audio30923.this.statusText != null && !Audio30923.this.statusText.equals(getString(R.string.no_track))) {
                                Audio30923.this.setTrackTitle("");
                            }
                            break;
                        }
                        // Playing re-runs updateSeekBar, which sets the new duration and starts
                        // polling.
                        case Playing: {
                            Audio30923.this.updateSeekBar();
                            Audio30923.this.updatePlayPauseButtons(true);
                            Audio30923.this.blinkOutputFinish();
                            break;
                        }
                        // Paused shows the play button and starts blinking the current time.
                        case Paused: {
                            Audio30923.this.updatePlayPauseButtons(false);
                            if (Audio30923.this.blinkTimer != null) {
                                Audio30923.this.blinkTimer.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio30923.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.cyrevik.souratealmulk.extra.SEEK_POSITION", 0);
                        Audio30923.this.seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string. While the service is stopped, any
                    // text is shown as empty unless the title already reads no_track.
                    String prefix = intent.getStringExtra("com.cyrevik.souratealmulk.extra.NOW_PLAYING_TEXT");
                    String display;
                    if (prefix != null && prefix.length() != 0) {
                        display = prefix;
                        if (Audio30923.this.audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (Audio30923.this.statusText != null && !Audio30923.this.statusText.equals(getString(R.string.no_track))) {
                                display = "";
                            }
                        }
                    } else {
                        display = getString(R.string.no_track);
                    }
                    Audio30923.this.setTrackTitle(display);
                } else if ("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.cyrevik.souratealmulk.broadcast.ERROR".equals(action)) {
                    // Playback errors are shown in the title line; a missing message leaves the
                    // title as it is.
                    String errorMessage = intent.getStringExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio30923.this.setTrackTitle(errorMessage);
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
     * Reacts to the playlist manager's LOAD, EXPAND, SAVE and ERROR results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new playlist only
                // if it has none or is on the old one.
                boolean switchPlayback = Audio30923.this.audioService != null &&
                        (Audio30923.this.audioService.getPlaylist() == null ||
                        Audio30923.this.audioService.getPlaylist().isSameAs(Audio30923.this.playlist));

                Playlist.RepeatMode repeatMode = Audio30923.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio30923.this.loadShuffleMode();
                // The new playlist gets the saved modes, is synced with the service, feeds the
                // adapter and is saved back through the manager.
                Playlist newPlaylist = Audio30923_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio30923.this.playlist = newPlaylist;
                    Audio30923.this.playlist.repeatMode = repeatMode;
                    Audio30923.this.playlist.shuffleMode = shuffleMode;
                    Audio30923.this.syncServicePlaylist(Audio30923.this.playlist);

                    Audio30923.this.setupAdapter();
                    Audio30923.this.updateShuffleIcon(loadShuffleMode());
                    Audio30923.this.updateRepeatIcon(loadRepeatMode());
                    Audio30923.this.savePlaylist();

                    if (switchPlayback) {
                        Audio30923.this.audioService.setPlaylist(Audio30923.this.playlist);
                        Audio30923.this.audioService.startIndex = 0;
                    }

                    Audio30923.this.updateSeekBar();

                    // Blinking resumes if the service is paused on this playlist.
                    if (Audio30923.this.audioService != null && isPlayingCurrentPlaylist() && Audio30923.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio30923.this.blinkTimer != null) {
                            Audio30923.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                Audio30923.this.expandPlaylist();
            } else if ("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED except that nothing is saved here, because the EXPAND intent
                // asked for SAVE_AFTER_EXPANDING. The spinner is hidden even when no playlist came
                // back.
                boolean switchPlayback = Audio30923.this.audioService != null &&
                        (Audio30923.this.audioService.getPlaylist() == null ||
                        Audio30923.this.audioService.getPlaylist().isSameAs(Audio30923.this.playlist));
                Playlist.RepeatMode repeatMode = Audio30923.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio30923.this.loadShuffleMode();
                Playlist newPlaylist = Audio30923_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio30923.this.playlist = newPlaylist;
                    Audio30923.this.playlist.repeatMode = repeatMode;
                    Audio30923.this.playlist.shuffleMode = shuffleMode;
                    Audio30923.this.syncServicePlaylist(Audio30923.this.playlist);

                    Audio30923.this.setupAdapter();
                    Audio30923.this.updateShuffleIcon(loadShuffleMode());
                    Audio30923.this.updateRepeatIcon(loadRepeatMode());

                    if (switchPlayback) {
                        Audio30923.this.audioService.setPlaylist(Audio30923.this.playlist);
                        Audio30923.this.audioService.startIndex = 0;
                    }
                }
                Audio30923.this.hideRefreshAction();
            } else if ("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error ends the spinner; other statuses, and a STATUS that is
                // not a PlaylistStatus name, are ignored.
                String statusName = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = null;
                    try {
                        status = PlaylistStatus.valueOf(statusName);
                    } catch (IllegalArgumentException e) {
                    }
                    if (status != null) switch (status) {
                        case ERROR_EXPANDING: {
                            Audio30923.this.hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * At the call sites this.playlist has already been set to newPlaylist. If the service holds a
     * different object that is not isSameAs the new playlist, the method returns and leaves the
     * service alone. If it is the same content, the service's current track is kept selected in
     * the new playlist and the service's state is copied across. Then the service receives the new
     * playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.reseed();
                if (!current.isSameObject(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on selected in the new playlist
                    int foundIndex = current.getCurrentIndex();
                    // If the service's stored index no longer points at the item it is playing,
                    // the new playlist is searched first by item and then by url. A null current
                    // item leaves the index at -1, and no selection is made.
                    if (foundIndex == -1 || !AudioItem.isSameItem(current.itemAt(foundIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            foundIndex = newPlaylist.indexOf(currentItem);
                            if (foundIndex == -1) {
                                // Fall back to using URL to match the current item
                                foundIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            foundIndex = -1;
                        }
                    }
                    // Only an index inside the new playlist is applied; -1 keeps whatever
                    // selection the new playlist already had.
                    if (newPlaylist.isValidIndex(foundIndex)) {
                        newPlaylist.setCurrentIndex(foundIndex);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * The playlist reaches the manager through setLoadedPlaylist, not through the intent; the
     * intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.action.SAVE", null, this, Audio30923_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30923_playlist.json");
        Audio30923_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the id, source, modes and class name, then
     * passes the four resource array ids to fill it. SAVE_AFTER_EXPANDING asks the manager to save
     * it once expanded, and the reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio30923_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio30923/playlist_280826_62321_30923";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = this.getClass().getName();
        Audio30923_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30923_track_files);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30923_track_titles);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30923_track_descriptions);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30923_track_types);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30923_playlist.json");
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // show a busy spinner while the playlist expands
        this.showRefreshAction();
    }

    /**
     * The manager loads the saved file if it is no older than maxAgeMillis and answers
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; NOT_LOADED leads to expandPlaylist.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.action.LOAD", null, this, Audio30923_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30923_playlist.json");
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Creates the adapter once and afterwards swaps in the current playlist, then scrolls to the
     * saved LIST_INDEX, defaulting to 0.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio30923));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = Audio30923.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(Audio30923.LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh) {
                if (this.playlist != null) {
                    if (this.audioService != null) {
                        boolean sameMedia = this.playlist.isSameAs(this.audioService.getPlaylist());
                        // A pending refresh plays track 0 only if the service is idle, or paused
                        // on a different playlist. It is marked done whenever the service exists,
                        // even if nothing was played.
                        if (this.audioService.isIdle() || (this.audioService.isPaused() && !sameMedia)) {
                            int currentIndex = 0;
                            playTrackAt(currentIndex);
                        }
                        this.pendingRefresh = false;
                    }
                }
            }
        }
    }

    /**
     * Selects the index locally, then asks the adapter for that item. A missing adapter or item
     * means nothing is sent. Otherwise the service gets the playlist and a play intent with the
     * index.
     */
    private void playTrackAt(int currentIndex) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(currentIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", currentIndex);
                this.startService(intent);
                // Nulling trackTitleView makes updateSeekBar set the title from the service again.
                trackTitleView = null;
                // If the service object exists but the connection is not up, the same play intent
                // is used to bind again; the connection callback then refreshes the controls.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again each call. It is enabled only when the service is on this
     * playlist and is then set up with the duration as max, the current position, the time labels,
     * polling while playing, a drag listener and the play/pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int seekPosition = this.audioService.getPosition();
                    // A position or duration of -1 shows "0:00".
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    seekPosition = this.audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // the time label follows the thumb in either case.
                        if (fromUser) {
                            if (Audio30923.this.audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    Audio30923.this.audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when forcePlaying is true and the
     * service is on this playlist. With forcePlaying true but the service on another playlist,
     * play stays visible.
     */
    private void updatePlayPauseButtons(boolean forcePlaying) {
        boolean newPlaying = forcePlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (newPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (newPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, whatever the playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Clears the fetch state at once, then in a posted runnable removes the progress dialog,
     * builds the dialog text from the item and result and shows DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // result is compared by reference with ShoutcastInfo.empty(). A real result
                    // puts the stream title, when present, after the item title with two line
                    // separators between them. It also builds a status block of online state,
                    // listeners, peak, maximum and bitrate, one per line.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String delim = System.getProperty("line.separator");
                        if (result.getTitle().length() > 0) {
                            Audio30923.this.trackInfoTitle = audioItem.title + delim + delim + result.getTitle();
                        } else {
                            Audio30923.this.trackInfoTitle = audioItem.title;
                        }

                        String title = Audio30923.this.getString(R.string.metadata_status_offline);
                        if (result.online != 0) {
                            title = Audio30923.this.getString(R.string.metadata_status_online);
                        }
                        title += delim;
                        title += Audio30923.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        title += delim;
                        title += Audio30923.this.getString(R.string.metadata_peak_listeners, result.peakListeners);
                        title += delim;
                        title += Audio30923.this.getString(R.string.metadata_max_listeners, result.maxListeners);
                        title += delim;
                        title += Audio30923.this.getString(R.string.metadata_bitrate, result.bitrate);
                        Audio30923.this.trackInfoShoutcast = title;
                    } else {
                        Audio30923.this.trackInfoTitle = audioItem.title;
                        Audio30923.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so only the title, the
                    // trackInfoShoutcast block and the description rows can appear.
                    Audio30923.this.trackInfoArtist = "";
                    Audio30923.this.trackInfoAlbum = "";
                    Audio30923.this.trackInfoYear = "";
                    Audio30923.this.trackInfoDescription = audioItem.description;
                    Audio30923.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio30923.this.showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Acts only once the current-time view has been found; it stops the timer and leaves the time
     * visible.
     */
    private void blinkOutputFinish() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null url counts as not new. With no lastBadHtml recorded, any non-null url is new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(Audio30923.this.lastBadHtml);
    }

    /**
     * -1 derives defaultColor from the toolbar theme style; any other value is used as the color
     * itself. accentColor mixes the theme style with defaultColor and equals defaultColor when the
     * attribute cannot be resolved. The transport controls and time labels take defaultColor, and
     * the shuffle and repeat indicators take the accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                this.defaultColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, attrId));
            }
        } else {
            this.defaultColor = color;
        }

        this.accentColor = this.defaultColor;
        int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            this.accentColor = ThemeUtils.mixColor(ThemeUtils.getThemeStyle(this, attrId), defaultColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.defaultColor);
        }
    }

    /**
     * Expands the refresh item's action view now if the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.showRefreshProgress = false;
        } else {
            this.showRefreshProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.showRefreshProgress = false;
    }

    /**
     * Background pass that brings cache records in line with the playlist and the service, then
     * redraws the rows if any record changed. It checks for cancellation before each row, and
     * onStop cancels it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio30923 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            return this.doInBackgroundImpl(params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            this.onPostExecuteImpl(result);
        }

        @Override
        protected final void onCancelled() {
        }

        protected final Object doInBackgroundImpl(Object[] args) {
            AudioService audioService = this.owner.audioService;
            boolean changed = false;
            Playlist currentPlaylist = this.owner.playlist;
            if (currentPlaylist != null && this.owner.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean canDownload = CachePolicy.canDownload();
                CacheItem cacheItem = null;
                AudioItem currentAudioItem = null;
                // With a bound service it reconciles playback status as well as files. Without one
                // it only checks that downloaded files still exist.
                if (audioService != null) {
                    boolean isSameAudio = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (isSameAudio) {
                        currentAudioItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, each row is matched against
                        // AudioItem.empty(), and isSameAudio being false keeps the status updates
                        // below from running.
                        currentAudioItem = AudioItem.empty();
                    }
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = currentPlaylist.itemAt(i);
                        if (audioItem != null) {
                            String path = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentAudioItem);
                            if (this.owner.cacheService.contains(path)) {
                                cacheItem = this.owner.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    // Caching disabled makes existsFile false, so every downloaded
                                    // record is marked not downloaded.
                                    boolean existsFile = cacheEnabled && this.owner.cacheService != null && path != null && path.length() > 0 && new File(this.owner.cacheService.getPath(path)).exists();
                                    if (!existsFile) {
                                        this.owner.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record starts downloading when downloads are allowed
                                // and the item is remote and not live. Otherwise a PLAYING or
                                // STREAMING record is set to STOPPED unless it is the service's
                                // current item on this playlist. Because of the else, a queued
                                // record is never also stopped.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.stream.isLive()) {
                                        this.owner.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSameAudio || !isCurrent)) {
                                    this.owner.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; any other service state leaves it as
                            // it is.
                            if (isSameAudio && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.owner.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = currentPlaylist.itemAt(i);
                        if (audioItem != null) {
                            String path = audioItem.url;
                            if (this.owner.cacheService.contains(path)) {
                                cacheItem = this.owner.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean existsFile = cacheEnabled && this.owner.cacheService != null && path != null && path.length() > 0 && new File(this.owner.cacheService.getPath(path)).exists();
                                    if (!existsFile) {
                                        this.owner.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the rows only for a true result from a task that was not cancelled.
         */
        protected final void onPostExecuteImpl(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled()) {
                if (changed != null) {
                    if (changed) {
                        if (this.owner.recyclerView != null) {
                            RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the calls in setAsSound pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private boolean hasPhoneCapability() {
        TelephonyManager telephonyManager = (TelephonyManager) Audio30923.this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on devices
        // without a cellular radio, reports false.
        boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Builds the "listening to" sentence for a track. The title is followed by whichever of album,
     * artist and year exist, in brackets and separated by commas, then by the url when the item
     * displays it. With title T, album A and year Y it gives "T (A, Y)"; with only artist R it
     * gives "T (R)". A titleless item uses its url or an empty string, and the result is always
     * passed through listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                if (audioItem.isUrlDisplayed()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
            } else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    title = audioItem.url;
                } else {
                    title = "";
                }
            }
        }

        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) Audio30923.this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Supplies audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the colors are applied again in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeIndex) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyThemeColors(themeIndex);
    }

    /**
     * Load handler for file and asset metadata. Only onDownloadEnd acts: it posts removal of the
     * progress dialog and showTrackInfo with empty live-stream info, so these tracks show the
     * item's title and description.
     */
    private class AudioFileLoadHandler implements AdvancedLoadHandler {
        Audio30923 owner;
        AudioItem item;

        AudioFileLoadHandler(Audio30923 activity, AudioItem key) {
            this.owner = activity;
            this.item = key;
        }

        @Override
        public void onCommitted() {
        }

        @Override
        public void onContent(String url) {
        }

        @Override
        public void onContent(String url, boolean canHandle) {
        }

        @Override
        public void onDownloadEnd() {
            if (Audio30923.this.handler != null) {
                Audio30923.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio30923.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        Audio30923.this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                });
            }
        }

        @Override
        public void onDownloadStart() {
        }

        @Override
        public void onReceived(Object result, String url) {
        }

        @Override
        public void onReceived(ShoutcastInfo result, String url) {
        }
    }

    /**
     * Load handler for live streams. Its typed onReceived posts showTrackInfo with the result,
     * which posts once more before the dialog appears; its other callbacks do nothing.
     */
    private class ShoutcastLoadHandler implements AdvancedLoadHandler {
        Audio30923 owner;
        AudioItem item;

        ShoutcastLoadHandler(Audio30923 activity, AudioItem key) {
            this.owner = activity;
            this.item = key;
        }

        @Override
        public void onCommitted() {
        }

        @Override
        public void onReceived(Object result, String url) {
        }

        @Override
        public void onReceived(ShoutcastInfo tip, String url) {
            final ShoutcastInfo result = tip;
            final Handler handler = Audio30923.this.handler;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio30923.this.showTrackInfo(ShoutcastLoadHandler.this.item, result);
                }
            });
        }

        @Override
        public void onContent(String url) {
        }

        @Override
        public void onContent(String url, boolean canHandle) {
        }

        @Override
        public void onDownloadStart() {
        }

        @Override
        public void onDownloadEnd() {
        }
    }

    /**
     * Creates the single Toast on first use and afterwards only replaces its text, so a new
     * message replaces the one already showing. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

}
