/*
 * Shows one playlist in a RecyclerView with a music control bar and drives playback by sending
 * Intents to a bound AudioService, while a bound AudioCacheService tracks downloads and cached
 * files. The playlist is either built directly from resource arrays or, when it is expandable,
 * loaded and expanded by the Audio30926_PlaylistManager service, whose broadcasts swap the new
 * playlist into the list and the player. Services and the three broadcast receivers are bound and
 * registered in onStart and released in onStop, so every callback assumes the activity is between
 * those two calls. Track-info dialog fields, spinner and refresh flags go through the
 * saved-instance Bundle. Shuffle and repeat modes are kept in SharedPreferences and read back
 * whenever a playlist is built or a menu is shown.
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
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio30926 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstLaunch = true;

    /**
     * RecyclerView.
     */
    protected RecyclerView recyclerView;

    /**
     * RecyclerView.LayoutManager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Current playlist.
     */
    private Playlist playlist;

    private CacheServiceHolder cacheLoader;

    /**
     * -1 is the "not yet set" sentinel: onCreate replaces it with AppUtils.getDefaultThemeIndex,
     * and the value is later passed to AppUtils.getThemeName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Set only by onToolbarSwatchReady when it receives a color other than -1; it is then used as
     * the background of the music controls bar.
     */
    private int toolbarColor;

    /** Used to check whether the parent activity is reachable. */
    private static AndromoActivity.ThemeHelper sActivityHelper = new AndromoActivity.ThemeHelper();

    /** RequestCode for a pending permission request */
    private int pendingRequestCode = -1;
    /** Pending item index for a pending permission request */
    private int pendingItemIndex = -1;

    /** Title of track info dialog */
    String trackInfoTitle;
    /** Album of track being displayed */
    String trackInfoAlbum;
    /** Artist of track being displayed */
    String trackInfoArtist;
    /** Year of track being displayed */
    String trackInfoYear;
    /** Description of track being displayed */
    String trackInfoDescription;
    /** Shoutcast metadata */
    String trackInfoShoutcast;
    /** Scroller Y value of track info view */
    int trackInfoScrollY;
    /** True if track info dialog is showing or should be reshown after a
     * configuration change */
    boolean showingTrackInfo;
    /** Async task to get track info for a single item */
    TrackInfoTask currentTask;
    /** Current or pending AudioItem to show info for */
    AudioItem pendingTrackItem;
    /** View for our TrackInfo dialog content */
    private View trackInfoView;
    /** Restored from the saved instance state and compared with the URI of a live item */
    volatile String lastBadHtml;

    /** Task that syncs the cache state of the playlist items */
    private CacheSyncTask cacheSyncTask;

    /** Track Title view */
    private TextView trackTitleView;
    /** Current Time view */
    private TextView currentTimeView;
    /** Total Time view */
    private TextView totalTimeView;
    /** Seekbar */
    private SeekBar seekBar;
    /** Text last shown as track title */
    private String statusText;
    /** Play button */
    private ImageButton playButton;
    /** Pause button */
    private ImageButton pauseButton;

    /** Audio service. */
    private AudioService audioService;
    /** Audio cache service. */
    private AudioCacheService cacheService;

    /** Type of audio source we're playing */
    private PlayerType streamType = PlayerType.STREAM;
    /** Toast reused for short messages */
    private Toast toast = null;
    /** Active _text_ button view color */
    private int activeColor = -536870913;
    /** Inactive _text_ button view color */
    private int inactiveColor = -536870913;
    /** bind flags */
    private boolean serviceBound = false, serviceBinding = false;
    /** Receiver for player events. */
    private AudioServiceReceiver audioReceiver;
    /** Receiver for PlaylistManager events. */
    private PlaylistManagerReceiver playlistReceiver;
    /** Receiver for SetRingtoneService events. */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags gate both which context menu entries populateContextMenu adds and whether
     * onContextItemSelected acts on them; all start true and no shown code changes them.
     * shareEnabled only controls the share action in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;

    /**
     * Flipped on every tick of the blinker runnable; when true the next tick makes the
     * current-time view visible, otherwise invisible.
     */
    private boolean blinkOn = false;
    /** Set while the instance is retained across a configuration change */
    private boolean retainingInstance;

    /**
     * Null whenever the refresh action was removed from the menu or the menu has not been created
     * yet; showRefreshIcon and hideRefreshIcon only touch the action view through this reference.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu starts
     * the spinner once the item is found, and the value survives rotation through the
     * "StartProgressWhenActionReady" Bundle key.
     */
    private boolean startProgressWhenReady;
    /** Does current playlist support expansion */
    private boolean playlistExpandable;
    /** Should the first track be played once the playlist is ready? */
    private boolean pendingRefresh;
    /** Need Refresh action to make playlist updatable? */
    private boolean needRefreshAction;

    /**
     * Created with no Looper argument, so it posts to the thread that constructed the activity;
     * track-info results and dialog removals are routed through it to run after the current
     * message.
     */
    private final Handler handler = new Handler();

    /** Rotation of the default display at creation */
    private int displayRotation = -1;

    /**
	 * Called when the Activity is first created.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below looks views up by id, so it runs after the superclass has finished its
        // own creation.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio30926_activity_title);

		// make sure music controls are inserted
		final ViewStub stub =
				(ViewStub) findViewById(R.id.music_controls);
		// The stub is only present the first time; with an inflated id of -1 (View.NO_ID) the
		// inflated root keeps the id declared in its own layout, which onToolbarSwatchReady later
		// finds as R.id.music_controls.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			final View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// make sure play button listener is attached
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

		// make sure pause button listener is attached
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

		// make sure prev button listener is attached
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.
                setOnClickListener(this);

		// make sure next button listener is attached
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // make sure shuffle button listener is attached
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        // make sure repeat button listener is attached
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The layout must contain R.id.recycler; the next line calls a method on it without a null
        // check, and refreshAdapter, playTrackAt and several handlers rely on it being set.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        // A vertical LinearLayoutManager is kept in a field so savePlaybackState can read the
        // first fully visible row and refreshAdapter can scroll back to it.
        recyclerView.setLayoutManager(layoutManager);

		// Only the -1 sentinel is replaced, so a value set before onCreate is kept.
		if (accentColor == -1) {
			accentColor = AppUtils.getDefaultThemeIndex(this);
		}

        // restartSaved becomes true when the track-info dialog was showing or a track-info fetch
        // was in progress before the activity was recreated; it forces the stored playlist to be
        // loaded with a max age of 0 below.
        boolean restartSaved = false;
        if (savedInstanceState != null) {
			// Re-acquire references from Bundle
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restartSaved = showingTrackInfo;
			// The key string must match the one written in onSaveInstanceState; a missing key
			// yields null, which makes hasNewErrorHtml return true for every non-null URI.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A pending track item means the progress dialog (id 3) was open; when the framework
			// recreates that managed dialog, onPrepareDialog reads this field and starts the fetch
			// again.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restartSaved = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring statusText also writes it into the title view, so the bar shows the last
			// title before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
        // When the manager is not already loading, this activity decides where the playlist comes
        // from: an expandable playlist is loaded from its stored file, any other is built in place
        // from the resource arrays.
        if (Audio30926_PlaylistManager.isLoading(this) == false) {
			// Get expandable status based on its stored playlist file, if any
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio30926_track_types,
					R.array.Audio30926_track_files);
			if (playlistExpandable) {
				// Expandable playlists get the refresh action so the user can ask the manager to
				// expand them again.
				needRefreshAction = true;
				// While showing track info, load the stored playlist regardless of its age
				loadPlaylist(!showingTrackInfo && !restartSaved ? 86400000L : 0L);
			} else {
				// Build the static playlist from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id literal is used by expandPlaylist, so a built playlist and an
				// expanded one carry the same id.
				builder.id = "Audio30926/playlist_280826_62321_30926";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
						this, R.array.Audio30926_track_files,
						R.array.Audio30926_track_titles,
						R.array.Audio30926_track_descriptions,
						R.array.Audio30926_track_types
				);
                // Modes come from the stored preferences through getPlaylistMode and
                // getRepeatMode, so a freshly built playlist starts in the user's last chosen
                // modes.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                // With a static playlist there is no manager broadcast to wait for, so the adapter
                // is filled right away and scrolled to the saved row.
                refreshAdapter();
            }
        } else {
			// If we're loading, no need to go through same motions again
			if (savedInstanceState == null) {
				// Set expandable status based on type of stored playlist
				playlistExpandable = needRefreshAction =
						Playlist.isExpandable(this,
								R.array.Audio30926_track_types,
								R.array.Audio30926_track_files);
			}
			// A running expansion means a PLAYLIST_EXPANDED broadcast is still to come; if the
			// menu does not exist yet showRefreshIcon only sets startProgressWhenReady.
			if (Audio30926_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}

		// Assist with volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout frame = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad container is looked up by id and handed to AdManager together with this activity.
		AdManager.attach(this, frame);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is read only when the window manager returns a default display.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the control colors from the toolbar theme;
        // onToolbarSwatchReady later repaints them with the swatch text color.
        applyThemeColors(-1);
	}

	/**
	 * Saves the instance state.
	 * 
	 * @param savedInstanceState The instance state.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

        // The parcelable is only written when a fetch is pending; onCreate treats a missing key as
        // no pending fetch.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // key stays absent and onCreate falls back to 0.
        if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
    	}
        // Null strings are stored as null and come back as null, which onPrepareDialog treats like
        // empty sections.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText is the last title set through setTrackTitle, so the title bar text survives
        // recreation.
        savedInstanceState.putString("StatusText", statusText);
	}

    /**
     * Restores the instance state.
     *
     * @param savedInstanceState The instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gets the parent Activity class names for up navigation.
     * 
     * @return The parent Activity names.
     */
    @Override
	public String[] getParentClassNamesArray() {
        // The names come from the shared string array resource, not from this activity's own
        // resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets the activity title for analytics.
     * 
     * @return The title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30926_activity_title);
    }

    /**
     * Gets the activity type for analytics.
     * 
     * @return The type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	/**
	 * @return Whether this activity requests handling of
	 * custom window color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Sets content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gets the detail activity state.
     * 
     * @return The state.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gets the toolbar enabled state.
     * 
     * @return The state.
     */
    @Override
	protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * @return Whether parent is reachable via up navigation
	 */
    @Override
	protected boolean isParentReachable() {
		// Delegates to the static ThemeHelper with the "material" key; the helper is shared by all
		// instances of this class.
		return sActivityHelper.isAvailable(this, "material");
	}

    /**
	 * Called when the Activity becomes visible.
	 */
    @Override
    protected void onStart() {
        super.onStart();

		// in case we return from the preferences screen
		streamType = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bindService while the first connection is still
		// pending; both flags are cleared together in onStop.
		if(!serviceBound && !serviceBinding)
		{
            serviceBinding = true;
            // The same START action and PLAYER_TYPE extra 0 are used every time this activity
            // binds the player.
            final Intent i = new Intent("com.cyrevik.souratealmulk.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService returns whether the bind was accepted; storing it in cacheBound means onStop
		// only calls unbindService for a bind that actually took place.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// set up as a receiver for player events
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.souratealmulk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

		// Set ringtone event listener
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.souratealmulk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

		// Set Playlist event listener
        if (playlistReceiver == null) {
            // All five playlist actions carry this activity's own prefix, so broadcasts from
            // managers of other audio activities do not reach this receiver.
            final IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

		// The player may not be bound yet, in which case the seek bar is disabled here and enabled
		// later when playerConnection calls updateSeekBar again.
		updateSeekBar();
	}

	/**
	 * Called when the Activity is no longer visible.
	 */
	@Override
	protected void onStop() {

        super.onStop();
        // Stopping the blinker mid-cycle could leave the time hidden, so it is forced visible
        // again.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

		// Expandable playlists are written back to their file on every stop, unless the manager is
		// already saving one.
		if (playlistExpandable) {
            if (Audio30926_PlaylistManager.isSaving(this) == false) {
                savePlaylistFile();
            }
        }
        // stop checking for cache changes
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // unbind the service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

		// unregister our receiver
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// unregister our receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
		}

		// unregister our receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// release dynamic widget references
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears startProgressWhenReady, so a later menu creation does
		// not restart it.
		hideRefreshIcon();
	}

	/**
	 * Called before activity is destroyed
	 */
	@Override
	protected void onDestroy() {
        super.onDestroy();
		// A running info task is cancelled so its callback never posts into a destroyed activity.
		// The Bundle was already written by onSaveInstanceState, so a pending fetch is restarted
		// from it after recreation.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Called when the Activity receives the Back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }

    /**
	 * Called when the user causes the Activity to leave.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Called when the Activity is sent to the background.
	 */
    @Override
    protected void onPause() {
        super.onPause();

		// Saves the visible list row and the playlist's playback state each time the activity
		// loses the foreground.
		savePlaybackState();

		retainingInstance = false;
    }

	/**
	 * Called when the Activity is brought back to the foreground.
	 */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the Activity is restarted after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

		// Only expandable playlists re-sync on restart: an EXPANDED status rebuilds the list
		// through the manager, a SAVED status reloads the stored file with the 86400000 ms max
		// age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio30926_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
            }
        }
	}

	/**
	 * Called to retain the instance across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Creates the track info dialog (2) and the progress dialog (3).
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			// Id 2 is the track-info dialog. Its content view is kept in trackInfoView so
			// onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton) {
								// Clearing the flag on OK or cancel keeps the dialog from being
								// reshown after the next configuration change.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			// Id 3 is the indeterminate progress dialog shown while track info is being fetched.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the running task and calls removeDialog(3), so the next
						// showDialog(3) builds a new dialog and a new fetch instead of reusing
						// this one.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    /**
     * Called when the Activity is ready to display a dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 the dialog is filled from the trackInfo* fields each time it is shown. Every
        // optional section (artist, album, year, stream, description) shows its heading, separator
        // line and text only when its string is non-empty; otherwise all three are set to GONE.
        if(id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					View headingView;
					View lineView;
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or null title is replaced by the no-title string, so the title
						// line is never blank.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll after the content is laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
			}
		} else
        if (id == 3) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.stream.isLive()) {
					// hasNewErrorHtml is false for a null URL or one equal to lastBadHtml; for
					// example with lastBadHtml "x" and URL "x" no metadata request is made.
					if (hasNewErrorHtml(trackItem.url)) {
                        this.pendingTrackItem = trackItem;
                        final AdvancedLoadHandler listener =
								new AdvancedLoadHandler() {
							@Override
							public void onReceived(ShoutcastInfo info, String uri) {
								showTrackInfo(trackItem, info);
							}
							public void onCommitted() {}
							public void onContent(String url) {}
							public void onContent(String url, boolean canHandle) {}
							public void onDownloadStart() {}
							public void onDownloadEnd() {}
							public void onReceived(Object result, String url) {}
						};
						// The task is stored in currentTask so cancelling the progress dialog or
						// destroying the activity can stop it.
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
						currentTask = shoutcastTask;
						shoutcastTask.execute(new String[]{trackItem.url});
					} else {
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				} else {
                    this.pendingTrackItem = trackItem;
                    final AdvancedLoadHandler listener =
							new AdvancedLoadHandler() {
						public void onCommitted() {}
						public void onContent(String url) {}
						public void onContent(String url, boolean canHandle) {}
						public void onDownloadStart() {}
						public void onDownloadEnd() {}
						public void onReceived(ShoutcastInfo result, String url) {}
						@Override
						public void onReceived(Object result, String uri) {
							// A null result still opens the dialog, with empty artist, album and
							// year.
							final TrackInfo info = (TrackInfo) result;
							if (handler != null) {
								// The result is applied through the handler, so the field updates
								// and dialog swap run on the thread that created the activity.
								handler.post(new Runnable() {
									@Override
									public void run() {
										currentTask = null;
										pendingTrackItem = null;
										// The progress dialog is removed before the info dialog is
										// shown, and removal also makes the next showDialog(3)
										// build a fresh one.
										removeDialog(3);
										trackInfoTitle = trackItem.title;
										trackInfoAlbum = (info != null) ? info.album : "";
										trackInfoArtist = (info != null) ? info.artist : "";
										trackInfoYear = (info != null) ? info.year : "";
										trackInfoDescription = trackItem.description;
										trackInfoScrollY = 0;
										trackInfoShoutcast = "";
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Bundled assets are opened from the APK, with the playlist folder as a prefix
					// when it is non-empty; for example folder "audio" and URL "a.mp3" open
					// "audio/a.mp3".
					if (trackItem.isLocalAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						currentTask = assetTask;
                        try {
                            String assetName = trackItem.url;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // below clears the task and item and removes the progress dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (final IOException ioe) {
                            ioe.printStackTrace();
                            currentTask = null;
                            this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
                        }
					} else {
						// Any other non-live track, local or remote, is read by FileMetadataTask
						// from its URL.
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						currentTask = fileTask;
						fileTask.execute(new String[]{trackItem.url});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
    }

    /**
     * Creates the Options Menu.
     * 
     * @param menu The menu.
     * 
     * @return True if the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // inflate the menu XML resource
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed from the inflated menu.
        if (shareEnabled) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only when needRefreshAction is set; the item reference is
        // stored so the spinner can be started, and a spin request made before the menu existed is
        // applied now.
        if (false == needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepares Options Menu.
     *
     * @param menu The menu.
     *
     * @return True if the menu was prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The check marks are taken from the stored preferences each time the menu opens, not from
        // the playlist object.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (null != shuffleMenu) {
                int id;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Every shuffle mode other than SEQUENTIAL checks the "on" entry.
                id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(id);
                if (null != shuffleItem) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (null != repeatMenu) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Unknown repeat modes fall through to OFF.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (null != repeatItem) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles an Options Menu item click.
     * 
     * @param item The menu item.
     * 
     * @return True if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The share text comes from the service's current track when it has one (skipping a
            // title equal to the no_track string, and appending the URL when the item shows it),
            // otherwise from the playlist's current item through buildNowPlayingText.
            case R.id.share:
				String listeningTo = "";
                if (audioService != null &&
						audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (false == trackTitle.equals(getString(R.string.no_track))) {
							listeningTo = getString(R.string.listening_to, trackTitle);
						}
					}
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (null != trackItem) {
                        if (trackItem.isUrlDisplayed()) {
                            // The URL is appended after a space only when a title was already
                            // written, giving "title url" or just the URL.
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += trackItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.get();
                    listeningTo = buildNowPlayingText(trackItem);
                }
				// When neither branch produced text, the share falls back to listening_to with the
				// theme name.
				if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppUtils.getThemeName(this, accentColor));
                }
				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
				break;

			// Stop is sent as an Intent with the service's own stop action and class; nothing
			// happens while the player is unbound.
			case R.id.stop:
				if(audioService != null) {
					final Intent stopIntent =
							new Intent(audioService.getStopAction(), null, Audio30926.this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

            // Saves the row position first, then asks the manager to expand; the spinner runs
            // until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shuffle entries apply the change and then leave handled false, so the item is still
            // passed on to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
				break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

			// Repeat entries only act with a loaded playlist; without one the item is passed to
			// super.
			case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
				break;

			case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
				break;
			case R.id.goto_current_track:
			    // This entry always answers with the no_current_track toast.
			    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			    handled = true;
			    break;

		}

        return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Called when the user selects an item in the context menu.
     * The group id tells the action, the item id the track index.
     */
    @Override
	public boolean onContextItemSelected(final MenuItem item) {
        // populateContextMenu puts the track index in the item id and the action in the group id;
        // -1 as item id marks an entry not created there.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int type = item.getGroupId();
        switch (type) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. If the app may
            // write system settings it goes straight to the storage permission step; otherwise the
            // user is first sent to the write-settings screen, and the group and index are kept in
            // pendingRequestCode and pendingItemIndex across those steps.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4:
                // Shares the selected track using the same listening_to text as the options menu,
                // falling back to the theme name when the built text is empty.
                if (shareAllowed) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem track = playlist.itemAt(index);
                        if (track != null) {
                            String listeningTo = buildNowPlayingText(track);
                            String shareText = listeningTo.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getThemeName(this, accentColor))
                                    : listeningTo;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG)
                                    .show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                                .show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info is started indirectly: the item is stored and showDialog(3) lets
            // onPrepareDialog begin the fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem track = playlist.itemAt(index);
                    if (track != null) {
                        track.stream.isLive();
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;

            // Group 11 downloads and then plays, group 12 only downloads; both are offered and
            // accepted only for remote, non-live tracks.
            case 11:
                if (playlist != null) {
                    final AudioItem track = playlist.itemAt(index);
                    if (track != null && track.isRemote() && !track.stream.isLive()) {
                        if (cacheService != null) {
                            // The third argument true matches the AUTOPLAY extra sent on the
                            // Intent path used when the cache service is not bound.
                            cacheService.download(track.url, false, true);
                        } else {
                            final Intent downloadIntent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    final AudioItem track = playlist.itemAt(index);
                    if (track != null && track.isRemote() && !track.stream.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(track.url, false, false);
                        } else {
                            final Intent downloadIntent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it the request is
            // dropped.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem track = playlist.itemAt(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;

            // Play and stream entries both start the track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and selectIndex accepts
            // the index; auto-start is switched off before the command is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.selectIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, Audio30926.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.selectIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, Audio30926.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewind seeks the player to 0 when it holds this playlist; the stored progress for
            // the track is reset whenever the cache service is bound. The list is redrawn only if
            // one of these resets happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.selectIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(index), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(index), 0);
                        reset = true;
                    } else {
                        reset = false;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly through the bound cache service, or with a DELETE
            // Intent that starts it when unbound.
            case 19:
                if (playlist != null) {
                    final AudioItem track = playlist.itemAt(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.url);
                        } else {
                            final Intent deleteIntent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", track.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when a permission flag or missing
        // playlist made it do nothing.
        return true;
    }

    /**
     * Starts the spinning refresh icon
     */
    private void showRefreshIcon() {

        // Without a menu item the request is remembered in startProgressWhenReady and applied in
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the spinning refresh icon
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
	public void onClick(final View v) {
		if (v != null) {
            final int id = v.getId();
            // Play hands this activity's playlist to the service and asks it to start at the
            // playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
				if (audioService != null) {
					// set the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, Audio30926.this,
                            audioService.getClass());
					playIntent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
				if (audioService != null) {
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, Audio30926.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
				if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,  Audio30926.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they just move the playlist's current index and redraw the list without starting
                // audio.
                if (isPlayingCurrentPlaylist()) {
                    // Send an Intent to the service to go back.
                    final Intent rewindIntent =
                            new Intent(audioService.getPrevAction(), null, Audio30926.this,
                            audioService.getClass());
					startService(rewindIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Send an Intent to the service to advance.
                    final Intent advanceIntent =
                            new Intent(audioService.getNextAction(), null, Audio30926.this,
                            audioService.getClass());
					startService(advanceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode and shows a confirming toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    private void savePlaylistFile() {
        final Intent intent =
                new Intent("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.action.SAVE", null, this,
                Audio30926_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30926_playlist.json");
        // The manager receives the playlist through its static slot, which is set before the SAVE
        // Intent is sent.
        Audio30926_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist() {
        final Intent intent =
                new Intent("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio30926_PlaylistManager.class);
        Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);
        // Id, source and modes match what onCreate uses, so the expanded playlist looks like one
        // built from resources with the user's modes.
        builder.id = "Audio30926/playlist_280826_62321_30926";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // hand an empty playlist with the current settings to the manager
        Audio30926_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio30926_track_files);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio30926_track_titles);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio30926_track_descriptions
            );
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio30926_track_types
            );
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30926_playlist.json");
        // The four resource array ids tell the manager where the track data lives;
        // SAVE_AFTER_EXPANDING asks it to write the result to the same file LOAD reads.
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshIcon();
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, and that is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            final SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playback state is saved by enum name, together with the current
                        // index (which may be -1).
                        ed.putString("playerState",
                                playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    ed.commit();
                }
            }
        }
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 there is no separate write-settings grant, so the check always passes
        // there.
        return (Build.VERSION.SDK_INT < 23) ? true : Settings.System.canWrite(this);
    }

    /**
	 * Sets track title
	 * 
	 * @param title Title to set.
	 */
	private void setTrackTitle(final String title) {
		// statusText is updated even when the view is missing, so the title can still be saved and
		// restored.
		statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
			trackTitleView.setText(title);
        }
    }

    /**
     * Syncs the seek bar, times and buttons with the service.
     */
    private void updateSeekBar() {
        // The view is looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is only live while the service plays this activity's playlist; otherwise it
            // is disabled and no listener is attached.
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
					// The service reports -1 for an unknown position or duration, and both are
					// then shown as "0:00".
					seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) setTrackTitle(audioService.getTrackTitle());
                    int position = audioService.getPosition();
                    if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
                    } else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
                    } else {
						setTotalTimeText("0:00");
					}
					// If playing, reschedule update
					if (audioService.isPlaying()) {
						// progressUpdater refreshes the position once a second and keeps
						// rescheduling itself while the player is playing.
						seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(
									SeekBar seekBar,
									int progressValue, boolean fromUser) {
								// Only user drags seek, and only when the service plays this
								// playlist; the time label follows the drag either way.
								if (fromUser) { // user initiated
									if (audioService != null) {
										if (isPlayingCurrentPlaylist()) {
											audioService
													.seekTo(progressValue);
										}
										setCurrentTimeText(TimeFormatter.format(progressValue));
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
				// isPlaying is passed as the argument, so a playing player shows the pause button.
				updatePlayButtons(audioService.isPlaying());
            } else {
				seekBar.setEnabled(false);
			}
		}
    }

	/**
	 * Refreshes the adapter.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
            // The adapter is created once, with this activity as its click and context menu
            // listener; later calls only give it the new playlist.
            if (recyclerView.getAdapter() == null) {

                final PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this,
                        playlist, R.layout.audio_list_row_audio30926);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            if (settings != null) {
                // Scrolls back to the row stored by savePlaybackState, or to row 0 when none was
                // stored.
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // With a refresh pending, playback of the first track starts when the player is idle,
            // or is paused on a different playlist; the flag is then cleared.
            if (pendingRefresh && playlist != null &&
                    audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isIdle())
                        || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
		}
    }

	/**
	 * Updates the Play/Pause button states.
	 */
	private void updatePlayButtons(final boolean isPaused) {
		// When the argument is true and the service plays this playlist, play is hidden and pause
		// shown; in every other case play is shown and pause hidden.
		boolean hide = isPaused && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
			if (hide) {
                // swap visible state of play and pause buttons.
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
		}
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
			if (hide) {
                // swap visible state of play and pause buttons.
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
		}
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service's playlist matches this one; it says nothing about whether audio
        // is currently playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the user to allow writing the system settings;
     * the result arrives in onActivityResult with request code 50.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        // The group and index are stored before the dialog so onActivityResult can continue the
        // same request.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent writeSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI limits the system write-settings screen to this
                                // app; its return arrives in onActivityResult with request code
                                // 50.
                                writeSettings.setData(Uri.parse("package:com.cyrevik.souratealmulk"));
                                startActivityForResult(writeSettings, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Continues a pending request once the user returns
     * from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {

        switch (requestCode) {
            case 50:
                // The result code is not used; the permission is checked again directly, and a
                // refusal clears the pending request.
                if (canWriteSystemSettings()) {
                    // Both pending values must be set, so a request cleared by cancel or a
                    // negative answer is not resumed.
                    if (pendingRequestCode != -1 &&
                            pendingItemIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        boolean telephonyOK = true;

        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
        // having it.
        if (telephonyManager != null && telephonyManager.getPhoneType() ==
                TelephonyManager.PHONE_TYPE_NONE) {
            telephonyOK = false;
        }

        return telephonyOK;
    }

    /**
     * Makes sure external storage may be written, then sets the sound.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Three paths: with storage permission the sound is set right away; when a rationale is
        // due an explanation dialog comes first; otherwise the system request is made directly.
        // The request code equals the context group (1 to 3), which onRequestPermissionsResult
        // maps back to a sound type.
        if (PackageManager.PERMISSION_GRANTED !=
                android.support.v4.content.ContextCompat.checkSelfPermission(
                        Audio30926.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio30926.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // pendingRequestCode was just set to requestCode, so this chooses the sound type from
            // the original context group.
            switch (pendingRequestCode) {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after use so a later permission result cannot repeat the action.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and its whichButton argument tells OK from cancel.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * @param permsResult is GRANTED (0) or DENIED (-1)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] permsResult) {
        // Request codes 1 to 3 are the context groups; the track comes from pendingItemIndex saved
        // before the request. A denied or empty result does nothing.
        switch (requestCode) {
            case 1:
                if (permsResult.length > 0
                        && permsResult[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (permsResult.length > 0
                        && permsResult[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (permsResult.length > 0
                        && permsResult[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, permsResult);
                break;
        }
        // The pending request is cleared after every result, including codes handed to super.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Updates current-time counter and reschedules itself while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while both the service and the seek bar exist, so clearing seekBar in
            // onStop stops further updates.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // If playing, reschedule update
                    if (audioService.isPlaying()) seekBar.postDelayed(Audio30926.this.progressUpdater, 1000);
                }
            }
        }
    };

	/**
     * Sets current time
     *
     * @param time to set.
     */
    private void setCurrentTimeText(final String time) {
        // onStop does not clear this field, so the view found first is reused.
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets total time text
     *
     * @param time to set.
     */
	private void setTotalTimeText(final String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
			totalTimeView.setText(time);
        }
    }

	/**
	 * Shows a toast message.
	 *
	 * @param text Text to show.
	 */
	private void showToast(final String text) {
		// Null or empty text is ignored; a single Toast is reused, so quick repeated changes
		// replace its text instead of queuing more toasts.
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(Audio30926.this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
		        toast.show();
			}
		}
	}

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index starts playback of that track.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * @param menu the context menu to fill
     * @param index the index of the track
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        // Each entry carries the action in its group id and the track index in its item id, the
        // pair onContextItemSelected decodes.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.itemAt(index);

                if (null != item) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info
                        );
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, matching the refusal in
                // startSetRingtone.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, index, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, index, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, index, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
                // Download entries appear only for remote, non-live tracks.
                if (item != null && item.isRemote() && !item.stream.isLive()) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                // Cancel download is offered for any track while the cache service is bound.
                if (item != null && cacheService != null) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                menu.add(15, index, 0, R.string.audio_context_menu_stream);
                // Pause and stop only appear when the service holds this playlist; rewind also
                // appears when the cache service is bound, since it can reset stored progress.
                if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) || cacheService != null)) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                if (item != null) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Show an info dialog with title and description
     * with special handling for shoutcast metadata
     *
     * @param item for dialog
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task fields are cleared right away; the dialog changes are posted to the handler.
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // An info object equal by reference to ShoutcastInfo.empty() is treated like
                    // null: the dialog shows the plain title and no stream block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String NEW_LINE = System.getProperty("line.separator");
                        // A non-empty stream title is appended after a blank line; for example
                        // title "Station" and stream title "Song" give "Station", an empty line,
                        // then "Song".
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + NEW_LINE + NEW_LINE + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block lists online or offline status (any non-zero online
                        // value counts as online), then current and unique listeners, peak, max
                        // and bitrate, one per line.
                        trackInfoShoutcast = (info.online != 0 ?
                                                     getString(R.string.metadata_status_online) :
                                                     getString(
                                                             R.string.metadata_status_offline)) +
                                NEW_LINE + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + NEW_LINE + getString(R.string.metadata_peak_listeners,
                                                       info.peakListeners)
                                + NEW_LINE + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + NEW_LINE + getString(R.string.metadata_bitrate,
                                                       info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Returns true if the uri differs from the one stored in lastBadHtml.
     */
    private boolean hasNewErrorHtml(String uri) {
        // For example, with lastBadHtml null any non-null URI returns true, and a null URI always
        // returns false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Task that syncs the cache state of the playlist items
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity must be assigned before execute, as cacheConnection does; onPreExecute then
         * copies the playlist and service references on the main thread.
         */
        Audio30926 activity;
        /** Playlist and services read on the main thread before the background work starts */
        private Playlist playlist;
        private AudioCacheService cacheService;
        private AudioService audioService;

		@Override
		protected final void onPreExecute() {
			playlist = activity.playlist;
			cacheService = activity.cacheService;
			audioService = activity.audioService;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object object) {
			// doInBackground always returns a Boolean; the list is redrawn only when something
			// changed and the task was not cancelled.
			boolean changes = ((Boolean)object).booleanValue();
			if (!isCancelled() && changes) {
				RecyclerView recyclerView = activity.recyclerView;
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean changes = false;
            // Without a playlist or cache service nothing is checked and the result is false.
            if (playlist != null &&
					cacheService != null) {
                // When keeping cached files is off, every downloaded entry is treated as missing
                // and marked not downloaded.
                boolean keepCached = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.canDownload();
				if (audioService != null) {
					// Calculate these values only once
					boolean samePlaylist = playlist.isSameAs(
							audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item, so no row in this list counts as playing.
					AudioItem audioItem = (samePlaylist) ?
							audioService.getCurrentItem() :
							AudioItem.empty();

					int n = playlist.size();
					for (int i = 0; i < n; i++) {
						// Cancellation is checked before each item, so onStop can end the loop
						// early.
						if (isCancelled()) break;

						AudioItem item = playlist.itemAt(i);
						if (item != null) {
							String uri = item.url;
							boolean itemPlaying = item.matches(audioItem);

							// If cached file has been deleted, mark it as not downloaded
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = false;
									// A downloaded entry counts as present only if caching is kept
									// and its file exists at cacheService.getPath; otherwise
									// setDownloaded(false) is called and a change is recorded.
									if (keepCached && cacheService != null &&
											uri != null && uri.length() > 0) {
										if ((new File(cacheService.getPath(uri))).exists()) {
											exists = true;
										}
									}

									if (!exists) {
										cacheService.setDownloaded(uri, false);
										changes = true;
									}
								}

								CacheItem.CacheState thisState = cacheItem.state;

								// If auto-download is enabled and the item is queued, download it
								if (autoDownload && thisState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() &&
											false == item.stream.isLive()) {
										cacheService.download(item.url, false, false);
									}
								} else if (thisState == CacheItem.CacheState.PLAYING ||
										thisState == CacheItem.CacheState.STREAMING) {
									// an item that is no longer the current one is not playing anymore
									if (!samePlaylist || !itemPlaying) {
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
								}
							}

							// The current item's status is then set from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; each write counts as a
							// change, so the list is redrawn.
							if (samePlaylist && itemPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changes = true;
                                    } else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changes = true;
                                    }
                                } else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
						    }
						}
					}
                } else {
                    // Without a bound player only the cached-file check runs; play status is left
                    // as stored.
                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;

                            // If cached file has been deleted, mark it as not downloaded
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem =
                                        cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (keepCached &&
                                            cacheService != null && uri != null &&
                                            uri.length() > 0) {
                                        if ((new File(cacheService.getPath(
                                                uri))).exists()) {
                                            exists = true;
                                        }
                                    }

                                    if (!exists) {
                                        cacheService.setDownloaded(uri, false);
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

			return Boolean.valueOf(changes);
		}
	}

    /**
     * Carries the service's current track over to the new playlist
     * and hands the playlist to the service.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist target = audioService.getPlaylist();
            if (target != null) {
                Playlist.reseed();
                // When the service holds a different playlist object, it is only updated if it
                // matches the new playlist; the service's current item is then located in the new
                // list.
                if (!target.isSameObject(playlist)) {
                    if (!target.isSameAs(newPlaylist)) {
                        // The service keeps playing an unrelated playlist unchanged.
                        return;
                    }
                    int currentIndex = target.getCurrentIndex();
                    // The service index is trusted only when the item at it is the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by URL, and -1 means it was not found.
                    if (currentIndex == -1 || !AudioItem.isSameItem(target.itemAt(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            // match by item first, then fall back to the URI
                            currentIndex = newPlaylist.indexOf(savedItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(savedItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that fails isValidIndex, such as -1, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player's state is copied onto the new playlist whenever the service had a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached on every path except the early return; auto-start is not changed here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Class for BroadcastReceiver that is
	 * notified of PlaylistManager events.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,
				final Intent intent) {
			final String action = intent.getAction();

			// Loaded playlist from json
            if ("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
				// Computed before the swap, so it compares the service with the old playlist; a
				// service with no playlist also counts as the same.
				boolean samePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));

				// keep the user's modes on the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded result is taken from the manager's static slot; a null slot leaves
                // everything unchanged.
                Playlist temp = Audio30926_PlaylistManager.getCurrentPlaylist();

				if (temp != null) {
					playlist = temp;
                    // The user's stored modes override whatever modes were saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is written back through the manager right away.
					savePlaylistFile();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Matches the Paused broadcast handling: a paused player on this playlist
					// makes the time label blink.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
                }

            } else if ("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
				// get the playlist again from its sources
				expandPlaylist();
            } else if ("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
				// Handled like PLAYLIST_LOADED except that no save is requested here; the EXPAND
				// Intent already set SAVE_AFTER_EXPANDING.
				boolean samePlaylist = (audioService != null &&
    					(audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

				// keep the user's modes on the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist temp = Audio30926_PlaylistManager.getCurrentPlaylist();

				if (temp != null) {
					playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// reset playlist-related action bar items
				hideRefreshIcon();

            } else if ("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A STATUS extra that names no PlaylistStatus constant is ignored. Only
                    // ERROR_EXPANDING has an effect; it stops the refresh spinner that
                    // expandPlaylist started.
                    PlaylistStatus status = null;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                    }
					if (status != null) switch (status)
					{
						case ERROR_EXPANDING:
						   hideRefreshIcon();
						   break;
						default:
						   break;
					}
				}
			}
		}

	}

    /**
     * Receiver for AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Receiver for AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every player broadcast is ignored unless the service plays this activity's playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED".
                        equals(action)) {
                    final String statusString =
                        intent.getStringExtra("com.cyrevik.souratealmulk.extra.STATE");
                    intent.getIntExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                    // a null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(statusString)) {
                    // Preparing shows the new title, shows the pause button, stops blinking and
                    // resets the time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and the play button, and blanks the title unless it
                    // already shows the no_track string.
                    case Stopped:
				        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						if (statusText != null && (false == statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
						break;

                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						break;

					// Paused shows the play button and starts the time blink.
					case Paused:
						updatePlayButtons(false);
						if(blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
					}
					// Any state change redraws the list so row status follows the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
				if ("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED".
						equals(action)) {
					if (seekBar != null) {
						int position =
								intent.getIntExtra("com.cyrevik.souratealmulk.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
                } else
                if ("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED".
                        equals(action)) {
                    String nowPlaying =
						intent.getStringExtra("com.cyrevik.souratealmulk.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string; a stopped player blanks the title
                    // unless it already shows that string.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() ==
								AudioService.PlaybackState.Stopped &&
								statusText != null &&
								false == statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
                    setTrackTitle(nowPlaying);
				} else
				if ("com.cyrevik.souratealmulk.broadcast.ERROR".
						equals(action)) {
                    String message = intent.getStringExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // Error messages replace the title text; a missing message leaves the
                        // title unchanged.
                        setTrackTitle(message);
                    }
				}
			}
		}

	}

	/**
	 * Sets the shuffle mode of the playlists and stores it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String userText) {
        // The activity playlist is reshuffled each time SHUFFLE is chosen.
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
		Playlist servicePlaylist = (null != audioService)
                ? audioService.getPlaylist() : null;
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
                // The service playlist is shuffled only when its order differs from the activity
                // playlist (or there is none), so a shared playlist already shuffled above is not
                // shuffled again.
                if ((null == playlist) ||
                        false ==
                        servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is stored in the "com.cyrevik.souratealmulk.AudioActivity" preferences under
        // PLAYLIST_MODE, which getPlaylistMode reads.
        final SharedPreferences settings =
                getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", 0);
        if (settings != null) {
            final SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (userText != null && userText.length() > 0) {
            showToast(userText);
        }
	}

    /**
     * Gets the stored shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences settings =
                getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", 0);
        if (settings != null) {
            // A missing key gives SEQUENTIAL; the stored value must be a ShuffleMode name or
            // valueOf throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // This fallback runs only if no SharedPreferences object was returned.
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

    /**
     * Sets the repeat mode of the service and the playlist and stores it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String userText) {
		// The repeat mode goes to the player and to the playlist, then is stored under
		// REPEAT_MODE.
		if (audioService != null) {
            audioService.setRepeat(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences settings =
                getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", 0);
        if (settings != null) {
            final SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

		if (userText != null && userText.length() > 0)
		{
			showToast(userText);
		}
	}

    /**
     * Gets the stored repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings =
                getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity",
                0
                );
        if (settings != null) {
            // A missing key gives OFF; the stored string must be a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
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

    /**
     * Updates the shuffle indicator.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL and unknown modes reset the drawable and use the inactive tint; SHUFFLE
            // keeps the drawable and only switches to the active tint.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

            default:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

    /**
     * Updates the repeat indicator.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted
            // with the active color, OFF and unknown modes with the inactive one.
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int themeColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                repeatButton.setColorFilter(themeColor);
				repeatButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

            default:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

    @Override
	protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color; the bar then keeps its current background while the text color
        // is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout myControls = (LinearLayout)findViewById(R.id.music_controls);
            if (myControls != null) {
                myControls.setBackgroundColor(toolbarColor);
            }
        }

		applyThemeColors(textColor);
	}

	/**
	 * Colors the music controls; -1 takes the color from the toolbar theme.
	 */
	private void applyThemeColors(int textColor) {
        // With -1 the active color comes from the toolbar theme style when that attribute
        // resolves; otherwise activeColor keeps its previous value.
        if (textColor == -1) {
			int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.getStyleColor(
						ThemeUtils.getThemeStyle(this, themeRes));
			}
		}
		else
		{
			activeColor = textColor;
		}
		// Inactive starts equal to active and is replaced by a mix of the toolbar theme style and
		// the active color when the theme attribute resolves.
		inactiveColor = activeColor;
		int themeColor = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeColor != 0) {
			inactiveColor = ThemeUtils.mixColor(
					ThemeUtils.getThemeStyle(this, themeColor),
					activeColor);
		}

		// paint already-added views
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.pause);
		if (stopButton != null) {
			stopButton.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTextView = (TextView)findViewById(R.id.track_title);
		if (trackTextView != null) {
			trackTextView.setTextColor(activeColor);
		}
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

    /**
     * Connects our application to the audio service.
     */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// The service runs in our own process, so its binder holds a reference to it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// The seek bar is refreshed now that the player is known.
			updateSeekBar();
            // A bind that finds the player paused starts the time blink, matching the Paused
            // broadcast handling.
            if (isPlayingCurrentPlaylist() && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
				if (blinker !=  null) {
					blinker.start();
				}
			}

			// If the service already holds a non-empty playlist matching this one, the activity
			// adopts the service's object so both share it; if the service has none or an empty
			// one, this playlist is handed over; a different non-empty playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A pending refresh starts the first track as soon as the player is bound.
				if (pendingRefresh) {
					playTrackAt(0);
                    pendingRefresh = false;
                }
            }

			// Icons are repainted from the stored modes once the service is available.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connects our application to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
            // The cache store for this activity is selected before syncing; each connection starts
            // a new sync task, which onStop cancels.
            cacheService.switchCache("Audio30926_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio30926.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Set from the bindService return value in onStart and cleared on unbind or disconnect.
     */
    private boolean cacheBound;

	/**
     * Blinks the current time view
     */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current-time view between visible and invisible; the blink
			// period is set inside BlinkTimer.
			if(currentTimeView != null)
			{
				if(blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * SetRingtoneReceiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            if ("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyrevik.souratealmulk.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Builds the "listening to" text for a track.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying;
        // Builds title plus non-empty details in brackets; for example title "Song", artist "A",
        // album "B" gives "Song (A, B)", and the URL follows after a space when the item shows it.
        if (null != item) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                // add the non-empty details in brackets
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isUrlDisplayed()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.url;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }

        return getString(R.string.listening_to, nowPlaying);
    }

	private static String getEventName() {
        // Always returns "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Plays the track at the specified index.
     * 
     * @param index The track index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The current index is set before looking up the item, so the playlist points at the
            // chosen track even when the player is unbound.
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so recyclerView must already be set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (null != item && audioService != null) {
            // set the current playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Send an Intent to the service.
            final Intent playIntent =
                    new Intent(audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
            playIntent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view lets updateSeekBar refill the title from the service.
            trackTitleView = null;

            // If the player is not bound yet, the play Intent is reused to bind it;
            // onServiceConnected then updates the bar.
            if (false == serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        // Only the three RingtoneManager types are accepted; startSetRingtone is only called with
        // those.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void startSetRingtone(int index, int ringtoneType) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                final AudioItem track = (playlist.isValidIndex(index)) ? playlist.itemAt(index) : null;

                if (track != null) {
                    // Live streams cannot be set as a sound, and a ringtone is refused on devices
                    // without telephony.
                    if (track.stream.isLive()) {
                        Toast.makeText(Audio30926.this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio30926.this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The item, playlist folder and sound type go to SetRingtoneService, whose
                        // results arrive as RINGTONE_SET or ERROR broadcasts.
                        final Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_ITEM",
                                track);
                        ringtoneIntent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
					}
				} else {
                    Toast.makeText(Audio30926.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Audio30926.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Audio30926.this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void loadPlaylist(long maxAge) {
        final Intent intent =
                new Intent("com.cyrevik.souratealmulk.Audio30926.PlaylistManager.action.LOAD", null, this,
                Audio30926_PlaylistManager.class);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30926_playlist.json");
        // The max age is passed through as MAX_AGE_MILLISECS; callers pass either 0 or 86400000,
        // and the manager answers with a loaded or not-loaded broadcast.
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

}
