/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and hands playback to a bound AudioService by sending it play, pause,
 * stop, previous and next intents. onStart binds AudioService and AudioCacheService and registers
 * broadcast receivers, and onStop saves the playlist, cancels the cache refresh task, unbinds and
 * unregisters, so audioService, cacheService and the receivers are only live between those two
 * calls. Service broadcasts about state, position and now-playing text come back through
 * AudioServiceReceiver and update the seek bar, time labels, play/pause buttons and title.
 * Playlist loading and expansion run in Audio30925_PlaylistManager and report back through
 * PlaylistManagerReceiver. Context-menu actions cover track info, setting a ringtone, notification
 * or alarm sound behind permission prompts, sharing, and cache download, cancel or delete.
 */
package com.cyrevik.souratealmulk;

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
 * The activity itself takes three listener roles: clicks on the transport controls, filling the
 * context menu for a playlist row, and taps on a row. All three act on the same playlist field and
 * the same bound service, so the UI and the service share one view of the current track and its
 * index.
 */
public class Audio30925 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Group ids passed to menu.add in populateContextMenu. onContextItemSelected switches on the
     * group id to pick the action and reads the row index back from the item id, so every entry
     * for one row carries the same item id and differs only by group.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_START_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSED = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOPPED = 17;
    private static final int CONTEXT_MENU_GROUP_ID_BEGINNING = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

    /**
     * Request codes for the storage permission prompt. The same values are stored in
     * pendingRequest, and both requestStorageAccess and onRequestPermissionsResult map each one to
     * a RingtoneManager type: 1 to ringtone, 2 to notification, 3 to alarm.
     */
    private static final int WRITE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int WRITE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before it
     * resumes a pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Ids of the two managed dialogs: onCreateDialog builds each one once, and onPrepareDialog
     * fills or starts it before every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent is
     * available.
     */
    private static AndromoActivity.ThemeHelper parentHelper = new AndromoActivity.ThemeHelper();

    /**
     * Text for the track info dialog. fillTrackInfo sets these fields, onPrepareDialog reads them,
     * and onSaveInstanceState together with onCreate carry them across recreation so a rotated
     * dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when this is
     * set, and onCreate uses it to skip the automatic playlist refresh after a recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState saves it, and a
     * posted scrollTo restores it after the description text is set.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog's loader is
     * pending, and it is saved as a Parcelable so a recreated activity can tell that a fetch was
     * under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; it is kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL compared by isNewHtml: a live item whose URL equals this value skips the metadata fetch
     * and gets info without listener figures. The value travels through the saved instance state
     * under "LastBad7Html".
     */
    volatile String lastBad7Html;

    /**
     * Theme index. onCreate fills it from AppUtils.getDefaultThemeIndex while it is still -1, and
     * the share actions use it to name the app when no track text is available.
     */
    int appId = -1;
    /**
     * Last text put into the title view through setTrackTitle. It is saved with the instance
     * state, and a Stopped broadcast compares it against the no-track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Ringtone request code and playlist row waiting on a permission prompt or the settings
     * screen. -1 means nothing is pending; a decline, a cancel or a completed request resets both
     * to -1.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;

    /**
     * A single toast that showToast reuses, so quick mode toggles change the text of one toast.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar. applyThemeColors recomputes both colors, and the repeat and
     * shuffle icon updaters choose active for enabled modes and inactive for off modes.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background color of the music control bar, taken from the swatch title color in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Set when the activity hands over a configuration-change instance, and cleared again in
     * onPause.
     */
    private boolean retaining;
    /**
     * True when the resource track list can be expanded by the playlist manager. Such a list is
     * loaded or expanded by the manager service and saved in onStop, instead of being built inline
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item whose action view serves as the spinner. It is null when the menu has
     * not been created or the item was removed.
     */
    private MenuItem refreshItem;
    private Playlist playlist;

    /**
     * Filled in when the bind connects and cleared in onDestroy. The bind finishes some time after
     * onStart, so most UI paths check this field for null before they use it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * serviceBound turns true in onServiceConnected. bindPending marks that bindService has been
     * called, so onStart does not bind twice and onStop unbinds even when the connection never
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * A request to play track 0 once both the playlist and the service are ready. onCreate clears
     * it, and onServiceConnected or setupAdapter consume it and reset it to false.
     */
    private boolean pendingStart;
    /**
     * Holds the return value of bindService for the cache service and turns true again on
     * connection. onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheServiceHolder cacheHolder;

    /**
     * Player type read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches for the context menu. They are checked both when the menu is built and
     * again when a choice is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its share icon;
     * when false it removes the item.
     */
    private boolean showShareAction = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started once the cache service connects and cancelled in onStop before the cache service is
     * unbound.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Rotation of the default display, recorded in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * These views are looked up by findViewById on first use and then cached. onStop clears
     * titleView and seekBar so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick so the elapsed-time label alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Handler on the thread that creates the activity, the main thread. Loader callbacks post
     * their dialog and toast work through it so that work runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * List of tracks; its adapter is a PlaylistAdapter created in setupAdapter. Several methods
     * cast it back to reach the playlist or call notifyDataSetChanged.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way, then returns whatever the superclass
        // chooses to retain.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30925_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeHelper with the "material" key.
        return parentHelper.isAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the AudioService once the bind completes. It reconciles this screen's playlist with
     * whatever list the service already holds, so a screen reopened during playback shows the
     * service's live state instead of a fresh copy.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder boundBinder = (ServiceBinder) binder;
            // The binder carries the service in serviceReference and is cast back to AudioService
            // here.
            AudioService openingService = (AudioService) boundBinder.serviceReference.get();
            Playlist servicePlaylist = null;
            // Both values stay 0 and false here, so connecting never starts playback by itself;
            // only pendingStart leads to playTrack(0).
            int startIndex = 0;
            boolean startPlayback = false;

            audioService = openingService;
            serviceBound = true;
            // Now that the service is known, this enables or disables the seek bar and, if this
            // playlist is playing, starts the once-a-second progress polling.
            updateSeekBar();

            // A paused track from this playlist makes the elapsed time blink, the same response
            // AudioServiceReceiver gives to a Paused broadcast.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null) {
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();

                    // A service with no list or an empty list adopts this playlist, with
                    // auto-start switched off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = startIndex;
                        audioService.setAutoStart(startPlayback);
                    } else {
                        // When the service already holds the same list, its object replaces the
                        // local one so both share one current index and playback state, and the
                        // adapter is pointed at it. A service holding a different list is left
                        // alone.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = startIndex;
                            audioService.setAutoStart(startPlayback);

                            PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // The deferred start runs here only when both the playlist and the service
                    // exist. The flag is cleared after playTrack(0) so a later connection does not
                    // start playback again.
                    if (pendingStart) {
                        playTrack(0);
                        pendingStart = false;
                    }
                }
            }

            // Repaints the shuffle and repeat icons from the modes stored in preferences.
            refreshModes();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection this selects this screen's cache file, then starts a CacheRefreshTask that
     * reconciles cache records with the playlist and the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder boundBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) boundBinder.serviceReference.get();
            cacheBound = true;
            // The cache file must be selected before the refresh task runs, because the task
            // queries records by URL through this same service.
            cacheService.switchCache("Audio30925_cache.dat");
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio30925.this;
            cacheRefreshTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound keeps onStop from unbinding a connection that has already gone
            // away.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible. stopBlink stops the
     * timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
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
     * Polls the service position into the seek bar and the time label, and posts itself again
     * after 1000 ms only while the service reports playing, so the loop ends by itself on pause or
     * stop. updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted time.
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
     * Before Android M no runtime grant is needed to modify system settings, so the check passes;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(Audio30925.this);
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a confirmed PHONE_TYPE_NONE
     * hides the ringtone option and blocks setAsRingtone for ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds share text as "title (artist, album, year)", keeping only the non-empty parts and the
     * comma separators between them, then adds the URL when the item displays it. For title "A",
     * an empty artist, album "B" and year "2001" it gives "A (B, 2001)"; with only a title it
     * gives "A". Without a title the URL alone is used. The result always goes through the
     * listening_to string, so a null item still gives that string with an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String message = "";
        String title;
        String artist, album, year;
        boolean hasArtist, hasAlbum, hasYear;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Only when at least one of artist, album or year is present does the
                // parenthesized part appear, so the output never contains empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) message += ", " + album;
                        if (hasYear) message += ", " + year;
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) message += ", " + year;
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                // The URL is added after a space only on the titled path; the untitled path below
                // already uses the URL as the whole message.
                if (item.isUrlDisplayed()) {
                    if (message.length() > 0) message += " ";
                    message += item.url;
                }
            } else {
                title = item.url;
                if (title != null && title.length() > 0) message = item.url;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener handles a back press or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request first, because a grant arrives later in onRequestPermissionsResult, which
     * reads pendingPosition to find the row. When the permission is already granted, it acts at
     * once and clears the pending pair.
     */
    private void requestStorageAccess(int request, int position) {
        pendingRequest = request;
        pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android suggests showing a rationale, an explanation dialog comes first, and
            // only its OK button triggers the system prompt, with pendingRequest as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // There is an explanation for this permission that can be displayed

                String explanation = getString(R.string.file_save_permission_request);

                showConfirmDialog(explanation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Audio30925.this,
                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Negative and any other button fall through to clearing the pending
                            // request, so declining leaves nothing behind.
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                });
            } else {

                // No explanation necessary, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request);
            }
        } else {
            // Maps the request code to a RingtoneManager type. An unknown code does nothing, but
            // the pending pair is still cleared.
            switch (request) {
                case WRITE_PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_PERMISSION_REQUEST_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Used when the app may not modify system settings. After the user agrees, it opens the system
     * write-settings screen for this package and waits for onActivityResult with
     * WRITE_SETTINGS_REQUEST, which goes on to requestStorageAccess. The pending pair must stay
     * set across that screen, so only decline and cancel clear it.
     */
    private void setRingtoneRequest(int request, int position) {
        pendingRequest = request;
        pendingPosition = position;

        String explanation = getString(R.string.write_settings_permission_request);
        showConfirmDialog(explanation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI limits the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.cyrevik.souratealmulk"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both are
     * received without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.cyrevik.souratealmulk.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates. It returns at once unless the service's playlist
     * matches this screen's, so playback of another list never disturbs this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String action = intent.getAction();

            // Ignore all broadcasts unless this list
            // is playing
            if (!isPlayingThisPlaylist()) return;

            if ("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED".equals(action)) {
                // Update the list
                String value = intent.getStringExtra("com.cyrevik.souratealmulk.extra.STATE");
                int type = intent.getIntExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, because valueOf throws on
                // any other name and on null.
                state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Stopped resets the bar to 0 and blanks the title unless it already shows the
                    // no-track text, so a no-track message survives the stop.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the upcoming title and the pause button, and zeroes the
                    // progress before the new track reports a position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing calls updateSeekBar, which restarts the progress poller; the poller
                    // stops by itself once playback stops.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                }
                // Every state change redraws all rows through the adapter, so the list follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED".equals(action)) {
                // The service reports the seek position directly, so the bar and the label are set
                // without asking the service.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cyrevik.souratealmulk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.cyrevik.souratealmulk.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is replaced by "" while
                // the service is stopped and the title is not already the no-track string, so a
                // stopped player shows a blank title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.cyrevik.souratealmulk.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE");
                // A null error message leaves the current title in place.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receiver type for cache service broadcasts; its handler takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Off the main thread, reconciles each playlist URL's cache record with the files on disk and
     * with what the service is playing. Back on the main thread it redraws the list if any record
     * changed. The activity field must be set before execute, as cacheConnection does.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio30925 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The activity's playlist and service are read once at the start; the loop works on
            // these local copies even if the activity replaces its fields meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // allowRemoval decides whether an existing file may keep its downloaded flag, and
                // allowDownload decides whether queued downloads are resumed.
                boolean allowRemoval = CachePolicy.isCacheEnabled();
                boolean allowDownload = CachePolicy.canDownload();

                if (audioService != null) {
                    String url;
                    // current is the service's item only when the service plays this same list;
                    // otherwise AudioItem.empty() is used. When matches is false, sameTrack has no
                    // effect, because both later tests also check matches.
                    boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = matches ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    AudioItem item;
                    boolean sameTrack;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;

                    for (int i = 0; i < count; i++) {
                        // Checked for every item so that cancel(true) from onStop ends the loop
                        // early.
                        if (isCancelled()) break;

                        item = playlist.itemAt(i);
                        if (item != null) {
                            url = item.url;
                            sameTrack = item.matches(current);
                            if (activity.cacheService.contains(url)) {
                                cacheItem = activity.cacheService.getItem(url);

                                // A downloaded flag is cleared when cache removal is disabled or
                                // the file is missing on disk. Example: allowRemoval true with the
                                // file present keeps the flag; allowRemoval false, or a missing
                                // file, clears it.
                                if (cacheItem.downloaded &&
                                    !(allowRemoval && activity.hasCachedFile(url))) {

                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                cacheState = cacheItem.state;

                                // Queued entries resume downloading only for remote, non-live
                                // items. The third argument is false, the same as the plain
                                // Download menu action, not the Download-and-play one.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.stream.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {

                                    if (!matches || !sameTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track in this list is then marked STREAMING,
                            // PLAYING or PAUSED from the live service state. This step runs
                            // whether or not the cache holds a record for the URL.
                            if (matches && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    String url;
                    int count = playlist.size();
                    AudioItem item;
                    CacheItem cacheItem;

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        item = playlist.itemAt(i);
                        if (item != null) {
                            url = item.url;
                            if (activity.cacheService.contains(url)) {
                                cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded &&
                                    !(allowRemoval && activity.hasCachedFile(url))) {

                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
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

            // The result is returned boxed because the raw AsyncTask type passes Object to
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio30925_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout instead of
            // taking one from the stub.
            musicStub.setInflatedId(View.NO_ID);
            View infView = musicStub.inflate();
            if (infView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The null check keeps buttons already cached. Every control gets this activity as its
        // click listener, and onClick dispatches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Set up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // measuring itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) appId = AppUtils.getDefaultThemeIndex(this);

        // Read any saved state
        boolean gettingTrackInfo = false;
        boolean needRefresh = false;

        if (savedInstanceState != null) {
            // Restores the dialog contents and flags written by onSaveInstanceState. A saved
            // trackInfoItem means an info fetch was under way, which also stops the automatic
            // refresh further down.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restored through setTrackTitle so the title view shows it before any broadcast
            // arrives.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingStart = false;

        // A load already running keeps its own state. On a fresh start the expandable check
        // decides whether the refresh action appears, and an expansion in progress starts the
        // spinner now.
        if (Audio30925_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio30925_track_types, R.array.Audio30925_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio30925_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Check for static playlist
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio30925_track_types, R.array.Audio30925_track_files);
            if (playlistExpandable) {
                // The saved playlist is loaded with a max age of 86400000 ms, 24 hours, only when
                // no info dialog is shown or being fetched; otherwise 0 is passed.
                needRefresh = !showingTrackInfo && !gettingTrackInfo;
                needRefreshAction = true;
                startPlaylistLoad(needRefresh ? 86400000L : 0L);
            } else {
                // Load the playlist
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets this same id, source, modes and class name, so both ways of
                // producing the list tag it the same way.
                builder.id = "Audio30925/playlist_280826_62321_30925";
                builder = builder.fromResources(this, R.array.Audio30925_track_files,
                    R.array.Audio30925_track_titles,
                    R.array.Audio30925_track_descriptions,
                    R.array.Audio30925_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from shared preferences, so the user's choice carries
                // across launches.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();

                playlist = builder.build();

                setupAdapter();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(Audio30925.this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the foreground color from the toolbar theme;
        // onToolbarSwatchReady repaints later with the swatch color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            int modeId;
            Playlist.ShuffleMode mode;
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(modeId);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            int modeId;
            Playlist.RepeatMode mode;
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS: modeId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: modeId = R.id.repeat_mode_single; break;
                    default: modeId = R.id.repeat_mode_off;
                }

                item = subMenu.findItem(modeId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyColor) {
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
            LinearLayout controlGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (controlGroup != null) controlGroup.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(swatchBodyColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingPosition != -1) {
                    requestStorageAccess(pendingRequest, pendingPosition);
                }
            } else {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                String eventName = getEventName();
                String title = getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            case R.id.share: {
                String s = "";
                // Example: service track "X" with a displayed URL "u" gives the listening_to text
                // for "X", a space, then "u". The no-track string itself is never shared as a
                // title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {

                        s = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrlDisplayed()) {
                        if (s.length() > 0) s += " ";
                        s += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = buildListeningText(playlist.get());
                }

                // An empty result falls back to the theme name, so the shared text always has
                // content.
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppUtils.getThemeName(this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);
                processed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.goto_current_track:
                // Only shows a toast; the list does not scroll.
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retaining = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Clearing the flag on OK and on cancel stops onSaveInstanceState from
                            // saving a closed dialog as open.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a loader exists; a cancel after the loader has finished
                        // leaves the state as it is.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View dividerView, headingView;
        int visibility;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows a placeholder instead of hiding the section.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional field shows or hides its heading, divider and text together,
                    // so no heading is left without its text.
                    headingView = (View) trackInfoView.findViewById(R.id.artist_heading);
                    dividerView = (View) trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) headingView.setVisibility(visibility);
                        if (dividerView != null) dividerView.setVisibility(visibility);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (headingView != null) headingView.setVisibility(visibility);
                        if (dividerView != null) dividerView.setVisibility(visibility);
                        if (textView != null) textView.setVisibility(visibility);
                    }

                    headingView = (View) trackInfoView.findViewById(R.id.album_heading);
                    dividerView = (View) trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) headingView.setVisibility(visibility);
                        if (dividerView != null) dividerView.setVisibility(visibility);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (headingView != null) headingView.setVisibility(visibility);
                        if (dividerView != null) dividerView.setVisibility(visibility);
                        if (textView != null) textView.setVisibility(visibility);
                    }

                    headingView = (View) trackInfoView.findViewById(R.id.year_heading);
                    dividerView = (View) trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) headingView.setVisibility(visibility);
                        if (dividerView != null) dividerView.setVisibility(visibility);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (headingView != null) headingView.setVisibility(visibility);
                        if (dividerView != null) dividerView.setVisibility(visibility);
                        if (textView != null) textView.setVisibility(visibility);
                    }

                    headingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) headingView.setVisibility(visibility);
                        if (dividerView != null) dividerView.setVisibility(visibility);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (headingView != null) headingView.setVisibility(visibility);
                        if (dividerView != null) dividerView.setVisibility(visibility);
                        if (textView != null) textView.setVisibility(visibility);
                    }

                    headingView = (View) trackInfoView.findViewById(R.id.description_heading);
                    dividerView = (View) trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) headingView.setVisibility(visibility);
                        if (dividerView != null) dividerView.setVisibility(visibility);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(visibility);

                            // The scroll is posted so it runs after the view has been laid out
                            // with the new description text.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        visibility = View.GONE;
                        if (headingView != null) headingView.setVisibility(visibility);
                        if (dividerView != null) dividerView.setVisibility(visibility);
                        if (textView != null) textView.setVisibility(visibility);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    if (item.stream.isLive()) {
                        String url = item.url;
                        // A live URL equal to lastBad7Html skips the fetch and shows info without
                        // listener figures.
                        if (isNewHtml(url)) {
                            trackInfoItem = item;
                            AdvancedLoadHandler ui = new AdvancedLoadHandler() {

                                @Override
                                public void onReceived(
                                    ShoutcastInfo result,
                                    String url) {

                                    // The result is compared by reference with
                                    // ShoutcastInfo.empty(), and that value is handled as a failed
                                    // fetch.
                                    if (result == ShoutcastInfo.empty()) {
                                        handleError(item, null);
                                    } else {
                                        showTrackInfo(item, result);
                                    }
                                }

                                public void onCommitted() {}
                                public void onContent(String url) {}
                                public void onContent(String url, boolean canHandle) {}
                                public void onDownloadStart() {}
                                public void onDownloadEnd() {}
                                public void onReceived(Object result, String url) {}
                                // Clears the loader fields at once, then posts the dialog removal
                                // and the toast to the handler so that UI work runs on the main
                                // thread.
                                public void handleError(
                                    AudioItem item,
                                    Exception ex) {

                                    trackInfoLoader = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Toast.makeText(Audio30925.this,
                                                    R.string.track_info_not_available,
                                                    Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(ui);
                            trackInfoLoader = task;
                            String [] params = new String [] {url};
                            task.execute(params);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // For a non-live item only onDownloadEnd matters: it shows the dialog with
                        // no listener figures.
                        trackInfoItem = item;
                        AdvancedLoadHandler ui = new AdvancedLoadHandler() {

                            @Override
                            public void onDownloadEnd() {

                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            public void onCommitted() {}
                            public void onContent(String url) {}
                            public void onContent(String url, boolean canHandle) {}
                            public void onDownloadStart() {}
                            public void onReceived(Object result, String url) {}
                            public void onReceived(ShoutcastInfo result, String url) {}
                            public void handleError(
                                AudioItem item,
                                Exception ex) {

                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio30925.this,
                                                R.string.track_info_not_available,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled assets sit under the playlist folder when one is set. Example:
                        // folder "audio" with URL "a.mp3" opens "audio/a.mp3"; a null or empty
                        // folder opens "a.mp3".
                        if (item.isLocalAsset()) {
                            AssetInfoTask task = new AssetInfoTask(ui);
                            trackInfoLoader = task;

                            String uriString = item.url;
                            String fullTitle;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fullTitle = folder + "/" + uriString;
                            } else {
                                fullTitle = uriString;
                            }
                            try {
                                AssetFileDescriptor afd = getAssets().openFd(fullTitle);
                                AssetFileDescriptor [] params = new AssetFileDescriptor [] {afd};
                                task.execute(params);
                            } catch (IOException ioex) {
                                // An asset that cannot be opened ends the same way as a loader
                                // error: state cleared, dialog removed, toast shown.
                                ioex.printStackTrace();

                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio30925.this,
                                                R.string.track_info_not_available, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(ui);
                            trackInfoLoader = task;
                            String [] params = new String [] {item.url};
                            task.execute(params);
                        }
                    }
                } else {
                    // With no item to describe, the request only posts the not-available toast and
                    // removes the dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio30925.this, R.string.track_info_not_available,
                                    Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
        }
    }

    /**
     * Called from loader callbacks. It clears the loader state at once, then posts the dialog swap
     * to the main thread: remove progress, fill the fields, reset the scroll to the top, show the
     * info dialog. showingTrackInfo must be true before showDialog, since onPrepareDialog fills
     * the dialog only when it is set.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // False for a null URL and for the URL stored in lastBad7Html; true for any other.
        return url != null && !url.equals(lastBad7Html);
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {

        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (shoutcastInfo.getTitle().length() > 0) {
                trackTitle = item.title + lineBreak + lineBreak +
                    shoutcastInfo.getTitle();
            } else {
                trackTitle = item.title;
            }
            // Any nonzero online value counts as online.
            trackShoutcast =
                (shoutcastInfo.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + lineBreak +
                getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners) + lineBreak +
                getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners) + lineBreak +
                getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners) + lineBreak +
                getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        int position = item.getItemId();
        int group = item.getGroupId();
        String eventName;
        String title;

        if (position != -1) {
            switch (group) {
                case CONTEXT_MENU_GROUP_ID_PLAY: {
                    playTrack(position);
                    eventName = getEventName();
                    title = getActivityTitleForAnalytics();
                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_START_PLAY: {
                    playTrack(position);
                    eventName = getEventName();
                    title = getActivityTitleForAnalytics();
                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_RINGTONE: {
                    // When the matching switch is off the choice is still reported as handled, so
                    // nothing else receives it.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(WRITE_PERMISSION_REQUEST_RINGTONE,
                                position);

                        } else {
                            setRingtoneRequest(WRITE_PERMISSION_REQUEST_RINGTONE,
                                position);
                        }
                    }
                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(WRITE_PERMISSION_REQUEST_NOTIFICATION,
                                position);

                        } else {

                            setRingtoneRequest(WRITE_PERMISSION_REQUEST_NOTIFICATION,
                                position);
                        }
                    }
                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(WRITE_PERMISSION_REQUEST_ALARM,
                                position);
                        } else {
                            setRingtoneRequest(WRITE_PERMISSION_REQUEST_ALARM,
                                position);
                        }
                    }
                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.itemAt(position);
                            if (item2 != null) {
                                String s = buildListeningText(item2);

                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppUtils.getThemeName(this, appId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    processed = true;
                    break;
                }
                // Downloads only remote, non-live items. Without a bound cache service the request
                // goes as a DOWNLOAD intent that starts the service, with AUTOPLAY true here and
                // false for a plain download.
                case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(position);
                        if (item2 != null && item2.isRemote() && !item2.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item2.url, false, true);
                            } else {
                                Intent serviceIntent = new Intent(
                                    "com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", item2.url);
                                serviceIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            eventName = getEventName();
                            title = getActivityTitleForAnalytics();
                        }
                    }
                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(position);
                        if (item2 != null && item2.isRemote() && !item2.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item2.url, false, false);
                            } else {
                                Intent serviceIntent = new Intent(
                                    "com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", item2.url);
                                serviceIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it no request is sent.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.itemAt(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                        }
                    }
                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_PAUSED: {
                    // Pause and stop apply only when the service holds this same list and
                    // selectIndex accepts the row; the intent then goes to the service with
                    // auto-start switched off.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) &&
                            playlist.selectIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                Audio30925.this, audioService.getClass()));
                        }
                    }

                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_STOPPED: {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) &&
                            playlist.selectIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                Audio30925.this, audioService.getClass()));
                        }
                    }

                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_BEGINNING: {
                    // On the service's list this seeks the service to 0 and zeroes the cached
                    // progress; on another list only the cache record's progress is zeroed. The
                    // rows redraw only when one of these happened.
                    boolean sync = false;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) &&
                            playlist.selectIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            sync = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                                sync = true;
                            }
                        }
                        if (sync) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_DELETE: {
                    // Deletes through the bound cache service, or sends a DELETE intent that
                    // starts the service when none is bound.
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.url);
                            } else {
                                Intent serviceIntent = new Intent(
                                    "com.cyrevik.souratealmulk.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", item2.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    processed = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_ID_INFO: {
                    // Stores the item and shows the progress dialog; onPrepareDialog then starts
                    // the actual loader for it.
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(position);
                        if (item2 != null) {
                            boolean isLive = item2.stream.isLive();
                            trackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    processed = true;
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onItemClick(int position) {
        String eventName;
        String title;

        if (position >= 0) {
            playTrack(position);
            eventName = getEventName();
            title = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_ID_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0,
                    R.string.audio_context_menu_share);
            }
            if (item != null && item.isRemote() && !item.stream.isLive()) {
                menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            if (item != null && cacheService != null) {
                menu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(CONTEXT_MENU_GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
            menu.add(CONTEXT_MENU_GROUP_ID_START_PLAY, position, 0, R.string.audio_context_menu_stream);
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                menu.add(CONTEXT_MENU_GROUP_ID_PAUSED, position, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_GROUP_ID_STOPPED, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) || cacheService != null)) {
                menu.add(CONTEXT_MENU_GROUP_ID_BEGINNING, position, 0, R.string.audio_context_menu_rewind);
            }
            if (item != null) {
                menu.add(CONTEXT_MENU_GROUP_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED adopt the manager's playlist,
     * keep the user's shuffle and repeat, sync the current track from the service and refresh the
     * list; LOADED also saves the list and repaints progress. NOT_LOADED falls back to expanding,
     * and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            String action = intent.getAction();

            if ("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service takes the new list only if it
                // had no list or held the old version of this one.
                boolean rebuildService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio30925_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistFromService(playlist);

                    setupAdapter();
                    refreshModes();
                    savePlaylist();

                    if (rebuildService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {

                        startBlink();
                    }
                }
            } else if ("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                expandPlaylist();
            } else if ("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Same rule as for LOADED, again computed before the field changes.
                boolean rebuildService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio30925_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistFromService(playlist);

                    setupAdapter();
                    refreshModes();

                    if (rebuildService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // A status name that is not a PlaylistStatus constant is ignored.
                    PlaylistStatus state = null;
                    try {
                        state = PlaylistStatus.valueOf(value);
                    } catch (IllegalArgumentException e) {
                    }
                    // Only ERROR_EXPANDING stops the spinner; other known statuses are ignored.
                    if (state != null) switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }

        }
    }

    /**
     * Carries the service's current track into a newly loaded list. If the service holds a
     * different list, the method returns without touching the service. Otherwise the index comes
     * from the service's list when it still points at the service's current item, else the new
     * list is searched by item and then by URL; an invalid result leaves the index alone. The new
     * list then takes the service's playback state and becomes the service's list.
     */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reseed();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: if the service's list is at index 3 and that item is the service's
                    // current item, the new list is set to 3; if not, the current item is searched
                    // for in the new list instead.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.isSameItem(servicePlaylist.itemAt(index),
                        audioService.getCurrentItem())) {

                        index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUrl(item.url);
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager service to read the saved JSON file, no older than maxAge milliseconds; the
     * result comes back through PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent serviceIntent = new Intent("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.action.LOAD", null,
            Audio30925.this, Audio30925_PlaylistManager.class);
        serviceIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30925_playlist.json");
        serviceIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Gives the manager a playlist built with only this screen's id, source and modes, together
     * with the resource array ids to expand, and asks it to save afterward. The spinner runs until
     * EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio30925_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);

        builder.id = "Audio30925/playlist_280826_62321_30925";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();

        // The playlist goes into the manager's static slot because the intent carries only
        // resource ids and the file name.
        Audio30925_PlaylistManager.setPlaylist(builder.build());
        serviceIntent.putExtra(
            "com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio30925_track_files);
        serviceIntent.putExtra(
            "com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio30925_track_titles);
        serviceIntent.putExtra(
            "com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio30925_track_descriptions);
        serviceIntent.putExtra(
            "com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio30925_track_types);
        serviceIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME",
            "Audio30925_playlist.json");
        serviceIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * row stored by savePosition. A pending start plays track 0 only when the service is idle, or
     * paused on a different list.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio30925);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingStart && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                boolean startPlayback =
                    audioService.isIdle() ||
                    (audioService.isPaused() && !sameList);

                if (startPlayback) {
                    playTrack(0);
                }
                pendingStart = false;
            }
        }
    }

    @Override
    public void onClick(View view) {
        String eventName;
        String title;

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play)  {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                    // With no playlist, index 0 is sent.
                    serviceIntent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    eventName = getEventName();
                    title = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        (Uri) null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop)  {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        (Uri) null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev)  {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                        (Uri) null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next)  {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                        (Uri) null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle)  {
                // Each tap flips between shuffle and sequential and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)  {
                // Each tap moves Off to one track, one track to all tracks, and all tracks back to
                // Off, with a toast for each step.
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio30925_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent startIntent = new Intent(
                "com.cyrevik.souratealmulk.audio.action.START",
                null,
                this,
                AudioService.class);

            startIntent.putExtra(
                "com.cyrevik.souratealmulk.extra.PLAYER_TYPE",
                0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a failed bind is not unbound
            // later.
            cacheBound = bindService(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.cyrevik.souratealmulk.broadcast.STATE_CHANGED");

            filter.addAction("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.ERROR");

            // The filters declare the default category alongside the broadcast actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
        }

        // Register receiver for ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.souratealmulk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register receiver for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.cyrevik.souratealmulk.Audio30925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be connected yet; onServiceConnected calls updateSeekBar again once
        // it is.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopBlink();

        if (playlistExpandable && !Audio30925_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        stopRefreshAnimation();
    }

    /**
     * The current playlist goes into the manager's static slot before the SAVE intent, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.cyrevik.souratealmulk.Audio30925.PlaylistManager.action.SAVE", null,
            Audio30925.this, Audio30925_PlaylistManager.class);
        serviceIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30925_playlist.json");
        Audio30925_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    private void setAsRingtone(int position, int type) {
        // Needs mounted external storage and a valid row. A live stream cannot be used, and
        // neither can a ringtone on a device without telephony. Otherwise the item, its folder and
        // the type go to SetRingtoneService, whose outcome comes back as a broadcast.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Start SetRingtoneService
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.itemAt(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(
                            this,
                            SetRingtoneService.class);

                        serviceIntent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_ITEM",
                            item);
                        serviceIntent.putExtra(
                            "com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        serviceIntent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(serviceIntent);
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
                getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's list matches this screen's list by isSameAs.
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private void resetProgress() {
        // The seek bar is looked up again here because onStop clears it.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Always fetches the seek bar again. When this list is playing it sets the maximum to the
        // duration, the position and both time labels, restarts the poller if playing, installs
        // the drag listener and syncs the buttons; otherwise it disables the bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                int total = -1;
                int position;
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when the view was dropped, as onStop and playTrack
                    // do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 in the total label.
                    total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this list; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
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
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing and the service plays
        // this list, otherwise play.
        boolean show = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so the text is still
        // saved and restored.
        statusText = title;

        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    private boolean hasCachedFile(String uri) {
        // True only when a cache service is bound, the URI is non-empty, and a file exists at the
        // path the service gives for it.
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getPath(uri)).exists();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the recorded request as well, so a menu created later does not start the spinner.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void refreshModes() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // A color of -1 means the foreground color is taken from the toolbar theme
    private void applyThemeColors(int titleBodyColor) {
        // The active color comes from the toolbar theme or from the given color. The inactive
        // color is mixed from the theme, or equals the active color when no theme resolves. Play,
        // pause, the labels, previous and next get the active tint; the shuffle and repeat
        // indicators get the inactive tint, and their update methods tint them again.
        int foreColor = activeColor;
        int themeId;

        if (titleBodyColor == -1) {
            themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context contextThemeWrapper = ThemeUtils.getThemeStyle(this, themeId);
                foreColor = ThemeUtils.getStyleColor(contextThemeWrapper);
            }
        } else {
            foreColor = titleBodyColor;
        }
        activeColor = foreColor;
        inactiveColor = activeColor;

        themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context contextThemeWrapper = ThemeUtils.getThemeStyle(this, themeId);
            inactiveColor = ThemeUtils.mixColor(contextThemeWrapper, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView =  (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);

        imageView =  (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView =  (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView =  (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView =  (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    private void savePosition() {
        // Stores the first fully visible row, or 0 when none, for setupAdapter to scroll back to,
        // plus the playlist's playback state name and current index.
        int index;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int position) {
        // Selects the row locally. If the adapter has an item at that position and the service is
        // known, it gives the service this list and sends a play intent with the index. With no
        // live connection it binds again using the same intent; otherwise it refreshes the seek
        // bar.
        PlaylistAdapter adapter = null;
        AudioItem item = null;

        if (playlist != null) playlist.setCurrentIndex(position);
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) item = (AudioItem) adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

            serviceIntent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Dropping titleView makes updateSeekBar fill the title in from the service.
            titleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and the playlist, repaints the icon, and stores the name
        // under REPEAT_MODE so getRepeatMode returns it on the next launch.
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (audioService != null) audioService.setRepeat(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        preferences = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Off shows the plain repeat icon in the inactive tint. One track shows the repeat-one
        // icon and all tracks the plain icon, both in the active tint.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    int toolbarBackgroundColor =
                        ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(toolbarBackgroundColor);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE with OFF as the default. valueOf throws if the stored name is not a
        // RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences;

        preferences = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeat();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Reshuffles the local list when shuffle turns on, and the service's list only when its
        // order differs from the local one or there is no local list. It then repaints the icon
        // and stores the mode name under PLAYLIST_MODE.
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ?
            audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        preferences = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Shuffle only changes the tint to active and keeps the current drawable; sequential and
        // any other mode reset the shuffle icon in the inactive tint.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf throws if the stored name is
        // not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences;

        preferences = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffle();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void showToast(String message) {
        // Reuses one Toast so a new message replaces the one on screen instead of queuing behind
        // it.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startBlink() {
        // Starts the timer that flips the elapsed-time label on each tick.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Does nothing until the elapsed-time view has been looked up. After that it stops the
        // timer and forces the label visible, so the label is never left hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static String getEventName() {
        // Lower-cases "Audio" and adds "_event", giving "audio_event".
        String eventName = "Audio";

        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

}
