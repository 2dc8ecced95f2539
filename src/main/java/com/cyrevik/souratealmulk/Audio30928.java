/*
 * Shows one audio playlist and drives playback through AudioService, which it binds to and sends
 * action intents. The playlist is either built from resource arrays or loaded and expanded by
 * Audio30928_PlaylistManager, arriving later through a broadcast. A second binding to
 * AudioCacheService starts a background CacheStatusTask that matches each track's download and
 * playback state with the disk and the player. Three broadcast receivers are registered in onStart
 * and removed in onStop; they feed service, playlist-manager and ringtone events back into the
 * controls. The playlist field can end up as the very object the service holds, and shuffle and
 * repeat modes persist in shared preferences. Track info, ringtone setting and downloads run from
 * each row's context menu.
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
 * Passed as all three listener arguments to PlaylistAdapter in refreshPlaylistAdapter, so row taps
 * arrive in onItemClick and context menus are filled by populateContextMenu.
 */
public class Audio30928 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	// Static fields - retained in memory regardless of instances
	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent is
	 * available.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	// Instance fields
	int defaultNameRes = -1;
	/**
	 * A value of -1 in both pending fields means no ringtone, notification or alarm request is
	 * waiting. They are filled before a permission detour and cleared once the request finishes,
	 * is refused or is cancelled.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences in every onStart, since the preference can change while the
	 * activity is stopped.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One reused Toast, created lazily by showToast, so a new message replaces the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	private int toolbarColor;              // Toolbar swatch color
	/**
	 * Both icon colors are overwritten by applyThemeColors in onCreate and again when the toolbar
	 * swatch is ready, before any indicator is drawn with them.
	 */
	private int activeIconColor = -536870913; // Active color for vector icons based on theme
	private int inactiveIconColor = -536870913; // Inactive color for vector icons based on theme
    /**
     * The last text passed to setTrackTitle; saved as "StatusText" and compared against the
     * no_track string when playback stops.
     */
    private String statusText;

	private ImageButton playButton;         // Start playback
	private ImageButton pauseButton;        // Pause playback
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Set when the player binding connects and cleared in onDestroy; nearly every control path
	 * checks it for null before building an intent from it.
	 */
	private AudioService audioService;           // The service object obtained when binding to the service
	private boolean serviceBound = false; // Service is bound
	/**
	 * Set whenever a bind is requested and cleared only in onStop, which unbinds if either this
	 * flag or serviceBound is set, so a bind still pending is also undone.
	 */
	private boolean bindingInProgress = false;
	/**
	 * Flipped on every blink tick to choose whether the current time is shown or hidden next.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	/**
	 * Set false in onCreate; when it is true, onServiceConnected and refreshPlaylistAdapter each
	 * start track 0 and clear it, so playback from the start happens at most once.
	 */
	private boolean playFromStartPending;
	/**
	 * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;		// View for dialog
	/**
	 * Restored from "TrackInfoScrollY" and applied after layout in onPrepareDialog; showTrackInfo
	 * resets it to 0 for new info.
	 */
	int trackInfoScrollY;			// For restoring the scroll position
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is open; saved so a rotated activity reopens the info sheet and loads
	 * the playlist with an age limit of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; saved as "GettingTrackInfo" so onCreate can tell a
	 * fetch was interrupted.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewStatusHtml; a stream URL equal to it skips the network fetch and shows
	 * empty Shoutcast info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * Recorded from the default display in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean wasRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request that arrived before refreshMenuItem existed; onCreateOptionsMenu
	 * starts the spinner once the item is created.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	// To enable/disable context menu items.
	// True means visible, False means hidden.
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Either built from resources in onCreate or replaced by the manager's playlist on
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheServiceHolder pendingDownload;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Created on every cache-service connection and cancelled in onStop.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * Receives the AudioService object after bindService and reconciles the activity's playlist
	 * with the one the service holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get the service object after a binding call
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Update the track info
			updateSeekBar();
            // A paused track of this playlist shows its time blinking; the Paused broadcast starts
            // the same timer later on.
            if (isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
			// Apply playlist
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// Make sure the service's state matches the current playlist/UI state
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// An empty service is given this playlist without starting; startIndex 0 with
					// setAutoStart(false) keeps the bind itself from beginning playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Same tracks: the activity takes the service's instance, so index and state
					// changes made on either side are seen by both, and the adapter is pointed at
					// it.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Deferred start for a request made before the service was bound.
				if (playFromStartPending)
				{
					playTrackAt(0);
					playFromStartPending = false;
				}
			}
			// Indicators are redrawn from stored preferences, which getPlaylistMode and
			// getRepeatMode read before any fallback.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Callbacks for binding to the cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get the service object after a binding call
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// Set here and also from bindService's return value in onStart, so onStop unbinds in
			// both cases.
			cacheServiceBound = true;

			// Use the correct cache for this activity
			cacheService.switchCache("Audio30928_cache.dat");
			// A new CacheStatusTask runs on each connection; its activity field must be set before
			// execute because doInBackground reads the activity's fields through it.
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio30928.this;
			cacheStatusTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Any download request waiting on the connection is dropped with it.
			pendingDownload = null;
		}

	};

	/**
	 * Each tick flips currentTimeView between visible and invisible; every caller that stops the
	 * timer then sets the view VISIBLE so it is not left hidden mid-blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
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
	 * Shows the service position on the seek bar and re-posts itself every 1000 ms only while the
	 * service is playing, so the loop ends by itself after a pause or stop. A position of -1 sets
	 * the bar to -1 and the text to 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the main thread, so the seekbar is updated directly
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int sliderPos = audioService.getPosition();

					// Display current position
					if (sliderPos != -1)
					{
						seekBar.setProgress(sliderPos);
						setCurrentTimeText(TimeFormatter.format(sliderPos));
					}
					else
					{
						seekBar.setProgress(sliderPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wires the controls and the list, restores saved state, then starts the playlist. An
	 * expandable playlist is requested from the manager and arrives later through
	 * PlaylistManagerReceiver; a fixed one is built from resources and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the activity title
		setToolbarTitle(R.string.Audio30928_activity_title);

		// Attach and configure the player controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id its own layout gives it instead of taking
			// one from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// The button fields are looked up lazily, here or in updatePlayPauseButtons, whichever
		// runs first.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Theme index used for the share text when no track title is available.
		if (defaultNameRes == -1)
		{
			defaultNameRes = AppUtils.getDefaultThemeIndex(this);
		}

		// Becomes true when a track info fetch was interrupted by the restart; it shortens the
		// accepted playlist file age below.
		boolean keepTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Set state variables from saved data
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				keepTrackInfo = true;
			}

			// Metadata
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Status text
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again right away, before the service has connected.
			if (statusText != null)
			{
                setTrackTitle(statusText);
			}

			// Refresh flags survive rotation so a spinner that was running restarts once the menu
			// item exists.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Do not start playback when service is bound
		playFromStartPending = false;

		// While the manager is already loading or expanding, no new request is made; the activity
		// only restores its flags and waits for the manager's broadcast.
		if (!Audio30928_PlaylistManager.isLoadingOrExpanding(this))
		{
			// See if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio30928_track_types, R.array.Audio30928_track_files);

			// Expandable playlists load the saved file, accepted if younger than 86400000 ms (24
			// hours), or with an age limit of 0 when a track info dialog was open or being
			// fetched. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (playlistExpandable)
			{
				// Ready to expand
				needRefreshAction = true;

				// Load the playlist from a file
				loadPlaylistFromFile(showingTrackInfo || keepTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// Fixed playlist defined in resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is used by expandPlaylist, so both paths describe one playlist.
				builder.id = "Audio30928/playlist_280826_62321_30928";
				builder = builder.fromResources(this, R.array.Audio30928_track_files, R.array.Audio30928_track_titles, R.array.Audio30928_track_descriptions, R.array.Audio30928_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();
				playlist = builder.build();

				// The adapter is created here with the fixed playlist; there is no manager
				// broadcast on this path.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Manager is already loading or expanding
			if (savedInstanceState == null)
			{
				// On a fresh start the flags are recomputed; after rotation they were already read
				// from the saved state.
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio30928_track_types, R.array.Audio30928_track_files);
			}
			// Only expansion shows the spinner; a plain load in progress does not.
			if (Audio30928_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}
		
		// Ensure the volume controls adjust the stream the app is playing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Banner ad
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Track rotation changes
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay may return null, in which case lastRotation stays -1.
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Apply theme colors at runtime and save active color
		applyThemeColors(-1);
	}


	/**
	 * Keeps the share action always visible and hands the refresh item to startRefreshing, which
	 * may have been asked to spin before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Always show the share action
		if (shareActionEnabled)
		{
			// Share is promoted to an always-shown action with its icon; when disabled it is
			// removed from the menu.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keep reference to menu item for use later when updating UI
		if (needRefreshAction)
		{
			// The held item is what startRefreshing and stopRefreshing expand and collapse; with
			// no refresh action it is removed and the field set null, so those calls leave the
			// menu alone.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        // The superclass overload is given the inflater and the menu, with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds dialog 3, an indeterminate progress dialog shown while track info is fetched, and
	 * dialog 2, the track info sheet. Managed dialogs are kept after creation, so content that
	 * changes per showing is filled in onPrepareDialog, and removeDialog(3) discards the progress
	 * dialog so the next show builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 3:
				// Progress while getting track info
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling aborts the running fetch and forgets the pending item, so
						// onSaveInstanceState does not store it for a retry.
						if (trackInfoTask != null)
						{
							// Cancel the track info request.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = trackInfoDialog;
				break;

			case 2:
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both clear showingTrackInfo, so a closed sheet is not
						// saved as open.
						showingTrackInfo = false;
					}
				});
				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = alertBuilder.create();
				break;

			default: dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs every time a managed dialog is shown. For 2 it copies the stored metadata strings into
	 * the sheet; for 3 it starts a fetch for pendingTrackInfoItem, so each showDialog(3) begins a
	 * new request.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Nothing is filled unless the sheet is flagged as showing and its view has been
				// inflated.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set title
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// A null or empty title shows the track_has_no_title string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// Show or hide artist
					View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// The sections below for artist, album, year, shoutcast and description follow
					// one pattern: heading, rule and text are shown only when the string is
					// non-empty, and all three are hidden otherwise, so an empty field leaves no
					// empty heading.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					// Show or hide album
					View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					// Show or hide year
					View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					// Show or hide shoutcast
					View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Show or hide Description
					View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the sheet is laid out with its
								// new text; scrolling before layout would be clamped to the old
								// content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Get track information if possible
				AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					// Live streams are fetched by URL with MetadataFetchTask unless
					// isNewStatusHtml reports the URL equals lastBadHtml; other items read tags
					// from the asset or file itself.
					boolean isStream = item.stream.isLive();

					if (isStream)
					{
						if (isNewStatusHtml(item.url))
						{
							// Get track information for web stream
							pendingTrackInfoItem = item;
							MetadataFetchTask fetchTask = new MetadataFetchTask(new WebTrackInfoCallback(this, item));
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{item.url});
						}
						else
						{
							// Has the same bad status html as last time - leave blank
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						LocalTrackInfoCallback callback = new LocalTrackInfoCallback(this, item);
						// Bundled assets are opened with the AssetManager, prefixed by the
						// playlist folder when one is set; for example folder "a" and url "b.mp3"
						// open "a/b.mp3".
						if (item.isLocalAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try
							{
								// Android assets
								String filePath = item.url;
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								{
									filePath = playlist.folder + "/" + item.url;
								}

								AssetFileDescriptor afd = this.getAssets().openFd(filePath);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// A missing asset clears the pending fetch and posts
								// TrackInfoErrorRunnable to the handler.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								// Show empty track info.
								if (handler != null)
								{
									handler.post(new TrackInfoErrorRunnable(this, item));
								}
							}
						}
						else
						{
							// Other files
							FileMetadataTask fileTask = new FileMetadataTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.url});
						}
					}
				}
				else
				{
					// With no pending item, for example after the fetch was cancelled,
					// NoItemRunnable is posted instead.
					if (handler != null)
					{
						handler.post(new NoItemRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Ticks the submenu items that match the stored shuffle and repeat modes each time the menu is
	 * shown; a repeat mode outside the three known cases ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		// Configure the shuffle menu
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem shuffleItem = null;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				switch (shuffleMode)
				{
					case SHUFFLE:
						shuffleItem = subMenu.findItem(R.id.shuffle_mode_on);
						break;
					case SEQUENTIAL:
						shuffleItem = subMenu.findItem(R.id.shuffle_mode_off);
						break;
				}
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}

		// Configure the repeat menu
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int repeatMenuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						repeatMenuId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatMenuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatMenuId = R.id.repeat_mode_all;
						break;

					default:
						repeatMenuId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatItem = subMenu.findItem(repeatMenuId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// The scroll position is saved before expansion replaces the list data, so
			// refreshPlaylistAdapter can restore it afterwards.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// handled stays false for both shuffle items, so the superclass also receives them
			// after the mode is changed.
			case R.id.shuffle_mode_on:
				// Set the playlist to shuffle mode
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				// Set the playlist to sequential order
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat items are handled only when a playlist exists; otherwise they fall through to
			// the superclass.
			case R.id.repeat_mode_off:
				// Set the playlist to repeat off mode
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				// Set the playlist to repeat single track mode
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				// Set the playlist to repeat all tracks mode
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// This item always reports that there is no current track.
			case R.id.goto_current_track:
				// Report that there is no current track
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				// Stop playback
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Share text comes from, in order: the service's current track (the listening_to text
			// around its title, plus its URL when the item displays it), the local playlist's
			// current item through buildTrackTitle, or a generic listening_to message with the
			// theme name.
			case R.id.share:
				// Share the current playing item
				String trackName = "";

				if (audioService != null && audioService.hasTrack())
				{
					String noTrackName = getString(R.string.no_track);
					trackName = audioService.getTrackTitle();
					// A title equal to the no_track placeholder counts as empty, so only the URL
					// or the fallback is shared.
					if (trackName != null && trackName.length() > 0 && !trackName.equals(noTrackName))
					{
						trackName = getString(R.string.listening_to, trackName);
					}
					else
					{
						trackName = "";
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isUrlDisplayed())
					{
						if (trackName.length() > 0)
						{
							trackName = trackName + " ";
						}
						trackName = trackName + item2.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item2 = playlist.get();
					trackName = buildTrackTitle(item2);
				}

				if (trackName.length() == 0)
				{
					trackName = getString(R.string.listening_to, AppUtils.getThemeName(this, defaultNameRes));
				}

				Intent intentShareFile = new Intent(Intent.ACTION_SEND);
				intentShareFile.setType("text/plain");
				intentShareFile.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(intentShareFile);

				handled = true;
				break;
		}

		// Call superclass callback in case it wants to do something
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
 	 * Called after onRestoreInstanceState(Bundle), onRestart(), or onPause().
 	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Called when the activity becomes visible to the user.
	 */
	@Override
	protected void onStart()
	{
		// Call superclass method
		super.onStart();

		// Get player type in case it was changed
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service if it was stopped
		if (!serviceBound && !bindingInProgress)
		{
			// Bind to the service
			bindingInProgress = true;
			// The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
			// service if it is not running, and playerConnection receives it.
			Intent playerIntent = new Intent("com.cyrevik.souratealmulk.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService's return value becomes the bound flag at once, so onStop unbinds even if
		// onServiceConnected has not run yet.
		if (!cacheServiceBound)
		{
			cacheServiceBound = bindService(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null and is unregistered and nulled
		// in onStop, keeping registration paired with the start and stop cycle.
		if (audioReceiver == null)
		{
			// Register BroadcastReceiver to receive event messages
			IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED");
			filter.addAction("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyrevik.souratealmulk.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Register BroadcastReceiver to receive event messages
			IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyrevik.souratealmulk.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// Register BroadcastReceiver to receive event messages
			IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Update seek bar after service started
		updateSeekBar();
	}

	/**
	 * Shows pause while this playlist is playing and play otherwise; a service playing another
	 * playlist counts as not playing, so isPlaying true with a different playlist still shows the
	 * play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlayingOurPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called when the activity no longer visible to the user.
	 */
	@Override
	protected void onStop()
	{
		// Order: stop blinking and save the playlist, cancel the cache task, unbind both services,
		// unregister the receivers, then drop cached views and the spinner.
		super.onStop();
		// The time is made visible because the timer may stop during the hidden half of a blink.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// An expandable playlist is handed to the manager to be saved, unless the manager is
		// already saving or expanding it.
		if (playlistExpandable)
		{
			if (!Audio30928_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Cancelled before unbinding, so its loop stops at the next isCancelled check and
		// onPostExecute skips the redraw.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbind from the service
		if (serviceBound || bindingInProgress)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these forces a fresh findViewById later; a null trackTitleView also makes
		// updateSeekBar reapply the service's title.
		trackTitleView = null;
		seekBar = null;

		// The spinner is collapsed and refreshSpinning cleared, so a stopped activity does not
		// restart it from saved state.
		stopRefreshing();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is saved on every pause, ready for refreshPlaylistAdapter to restore.
		saveListPosition();
		wasRetained = false;
	}

	/**
	 * Saves the metadata, dialog flags and refresh flags that onCreate reads back; the scroll
	 * offset is stored only while the info sheet is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);

		// Remember the item whose track info is being fetched
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			// Remember the scroll position of the metadata
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the track information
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The fetch is cancelled with interruption allowed and the pending item dropped, since the
		// dialogs it would feed belong to this activity.
		if (trackInfoTask != null)
		{
			// Cancel the read.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes from the write-settings screen opened by
		// requestWriteSettingsPermission; if access was granted, the parked request resumes
		// through requestSaveAudio, which may still ask for storage permission.
		switch (requestCode)
		{
			case 50:
				// Check if settings were modified where we can set the ringtone in our saved request
				if (canWriteSettings())
				{
					// Are we expecting a ringtone to be set?
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					{
						requestSaveAudio(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the sound types that requestSaveAudio passed as request
		// codes, mapped back here to ringtone, notification and alarm.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending fields are cleared after every result, granted, denied or unknown.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int fallbackColor)
	{
		// When defaultColor is -1 the controls' background is left as is; icon colors are
		// reapplied from the fallback either way.
		if (defaultColor != -1)
		{
			// Cache the toolbar color
			toolbarColor = defaultColor;

			// Update the player controls background
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(fallbackColor);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// An expandable playlist re-syncs with the manager on return: EXPANDED repeats the
		// expansion, SAVED reloads the file with the 24-hour limit, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio30928_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Provide the name of your activity for analytics tracking.
	 *
	 * @return Return the title you want to see in the analytics report for this activity.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio30928_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent counts as reachable only when the shared checker reports "material"
		// available.
		return parentChecker.isAvailable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Ensure we have a valid position
		if (position >= 0)
		{
			// Play track at position
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id picks the action in onContextItemSelected and its item id carries the
	 * playlist index; Share on row 5, for example, arrives as group 4 with id 5.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.itemAt(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that isCellularDevice accepts.
			if (ringtoneMenuEnabled && isCellularDevice())
			{
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Download entries appear only for remote items that are not live streams.
			if (item != null && item.isRemote() && !item.stream.isLive())
			{
				menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
			}
			if (item != null && cacheService != null)
			{
				menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(15, index, Menu.NONE, R.string.audio_context_menu_stream);
			// Pause and stop are offered only when the service holds a playlist with the same
			// tracks.
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
				menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
			}
			if (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) || cacheService != null))
			{
				menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
			}
			if (item != null)
			{
				menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		Intent intent;

		// The item id is the playlist index set in populateContextMenu; -1 is passed to the
		// superclass.
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				// Groups 1 to 3 need write-settings access first; without it the request is parked
				// in the pending fields and resumed from onActivityResult.
				case 1:
					// Set as ringtone
					if (ringtoneMenuEnabled)
					{
						// Do we have access to settings?
						if (canWriteSettings())
						{
							// Yes - go ahead
							requestSaveAudio(1, index);
						}
						else
						{
							// Request special permission
							requestWriteSettingsPermission(1, index);
						}
					}
					break;

				case 2:
					// Set as notification sound
					if (notificationMenuEnabled)
					{
						// Do we have access to settings?
						if (canWriteSettings())
						{
							// Yes - go ahead
							requestSaveAudio(2, index);
						}
						else
						{
							// Request special permission
							requestWriteSettingsPermission(2, index);
						}
					}
					break;

				case 3:
					// Set as alarm sound
					if (alarmMenuEnabled)
					{
						// Do we have access to settings?
						if (canWriteSettings())
						{
							// Yes - go ahead
							requestSaveAudio(3, index);
						}
						else
						{
							// Request special permission
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				// Track info opens progress dialog 3, whose onPrepareDialog starts the fetch for
				// pendingTrackInfoItem.
				case 6:
					// Track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.itemAt(index);
						if (audioItem != null)
						{
							audioItem.stream.isLive();

							pendingTrackInfoItem = audioItem;

							// Show progress while the track info is fetched
							showDialog(3);
						}
					}
					break;

				case 4:
					// Share the track
					if (shareMenuEnabled)
					{
						intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.itemAt(index);
							if (audioItem != null)
							{
								String trackTitle = buildTrackTitle(audioItem);
								if (trackTitle.length() == 0)
								{
									trackTitle = getString(R.string.listening_to, AppUtils.getThemeName(this, defaultNameRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				// With the cache service bound, the download goes through it directly; otherwise a
				// DOWNLOAD intent starts the service with the same URL and the autoplay flag set.
				case 11:
					// Download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.itemAt(index);
						if (audioItem != null && audioItem.isRemote() && !audioItem.stream.isLive())
						{
							if (cacheService != null)
							{
								// Initiate the download
								cacheService.download(audioItem.url, false, true);
							}
							else
							{
								// Initiate the download
								final Intent startIntent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", audioItem.url);
								startIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", true);

								startService(startIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Same as group 11 but with autoplay false, so the track is only fetched.
				case 12:
					// Download without playing
					if (playlist != null)
					{
						AudioItem audioItem = playlist.itemAt(index);
						if (audioItem != null && audioItem.isRemote() && !audioItem.stream.isLive())
						{
							if (cacheService != null)
							{
								// Initiate the download
								cacheService.download(audioItem.url, false, false);
							}
							else
							{
								// Initiate the download
								final Intent startIntent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", audioItem.url);
								startIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", false);

								startService(startIntent);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.itemAt(index);
						if (audioItem != null)
						{
							// Cancel the download
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case 14:
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Delete removes the cached copy of the track, through the bound service or with a
				// DELETE intent when it is not bound.
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.itemAt(index);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								String url = audioItem.url;
								// Delete the file and remove the cache item
								cacheService.deleteCachedFile(url);
							}
							else
							{
								final Intent cacheIntent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", audioItem.url);
								startService(cacheIntent);
							}
						}
					}
					break;

				// Rewind: if the service holds this playlist and the row can be selected, the
				// service seeks to 0; in either case, when the cache service is bound, the URL's
				// stored progress is reset to 0 and the list is redrawn.
				case 18:
					// Clear the saved position
					if (audioService != null && playlist != null)
					{
						boolean updateAdapter = false;
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist && playlist.selectIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.urlAt(index), 0);
							}
							updateAdapter = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.urlAt(index), 0);
							updateAdapter = true;
						}

						if (updateAdapter)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Group 15 takes the same path as group 14 here.
				case 15:
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop select the row first and act only when the service holds this
				// playlist and the selection succeeds.
				case 16:
					// Pause
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

						if (samePlaylist)
						{
							// Only works on active media player track
							if (playlist.selectIndex(index))
							{
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent tempIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(tempIntent);
							}
						}
					}
					break;

				case 17:
					// Stop
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

						if (samePlaylist)
						{
							// Only works on active media player track
							if (playlist.selectIndex(index))
							{
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent tempIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(tempIntent);
							}
						}
					}
					break;

				// Groups this activity does not add go to the superclass.
				default:
					handled = super.onContextItemSelected(item);   // Invoke the superclass to handle it
					break;
			}
		}
		else
		{
			// No item selected - invoke the superclass to handle it
			handled = super.onContextItemSelected(item);
		}


		return handled;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				// Play gives the service the current playlist again in case a load or expansion
				// replaced it, and starts from the playlist's current index, or 0 without a
				// playlist.
				case R.id.play:
					// Media player
					if (audioService != null)
					{
						// Assign current playlist in case it has changed
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					// Media player
					if (audioService != null)
					{
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					// Media player
					if (audioService != null)
					{
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// While the service is not playing this playlist, prev and next only move the
				// local cursor and redraw the list; no playback starts.
				case R.id.prev:
					if (isPlayingOurPlaylist())
					{
						final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingOurPlaylist())
					{
						final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
				// toast naming the new state.
				case R.id.indicator_shuffle:
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Formats "title (artist, album, year)" from the non-empty parts only and appends the URL when
	 * the item displays it; for example title "Intro", empty artist, album "Live" and year "1999"
	 * give "Intro (Live, 1999)". Without a title the URL alone is used. The result is always
	 * wrapped in the listening_to string, even for a null item.
	 */
	private String buildTrackTitle(AudioItem item)
	{
		// Display the media resource metadata
		String statusText = "";

		if (item != null)
		{
			statusText = item.title;
			if (statusText != null && statusText.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					statusText += " (";
					if (hasArtist)
					{
						statusText += artist;
						if (hasAlbum)
						{
							statusText += ", " + album;
						}
						if (hasYear)
						{
							statusText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						statusText += album;
						if (hasYear)
						{
							statusText += ", " + year;
						}
					}
					else if (hasYear)
					{
						statusText += year;
					}
					statusText += ")";
				}

				if (item.isUrlDisplayed())
				{
					if (statusText.length() > 0)
					{
						statusText = statusText + " ";
					}
					statusText = statusText + item.url;
				}
			}
			else
			{
				if (item.url != null && item.url.length() > 0)
				{
					statusText = item.url;
				}
				else
				{
					statusText = "";
				}
			}
		}

		statusText = getString(R.string.listening_to, statusText);

		return statusText;
	}

	/**
	 * Receives the broadcasts sent by SetRingtoneService.
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.cyrevik.souratealmulk.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Walks the playlist off the main thread, matching each cached entry with the disk and with
	 * the player, and returns whether anything changed so onPostExecute can redraw the list.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio30928 activity;

		@Override
		protected final Boolean doInBackground(Void... none)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				// Check if the cached file still exists.  If not, set downloaded flag to false.
				boolean allow = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.canDownload();
				final AudioService service = activity.audioService;
				if (service != null)
				{
					// Playback-related checks apply only when the service holds a playlist with
					// the same tracks.
					boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is used.
					// isCurrentItem is only acted on together with samePlaylist, so its value does
					// not matter then.
					AudioItem currentItem = samePlaylist ? service.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = playlist.itemAt(i);
						if (item != null)
						{
							String url = item.url;
							// Compared against the service's current item, or against
							// AudioItem.empty() when the service holds another playlist.
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.contains(url))
							{
								// An entry marked downloaded is reset when its file is gone or
								// caching is disabled; with allow false it is marked not
								// downloaded even if the file still exists.
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// Check if the item is downloaded and the cached file is missing
								if (cacheItem.downloaded && !(allow && activity.cachedFileExists(url)))
								{
									// Mark as not downloaded
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}

								// Do we autodownload?
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded when the policy allows it,
								// skipping live streams; otherwise an entry still marked playing
								// or streaming that is no longer the service's current track is
								// set to STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Auto-download in the background
									if (item.isRemote() && !item.stream.isLive())
									{
										// Initiate the download
										activity.cacheService.download(item.url, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem))
								{
									// Not playing this item because the playlist is different or the current item has changed
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// Check whether the item is currently streaming or playing
							if (samePlaylist && isCurrentItem)
							{
								// Check playback status
								if (service.isPlaying())
								{
									// The current track's state follows the service: streaming,
									// playing or paused; a stopped service leaves the entry as it
									// is.
									if (service.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (service.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Just update the downloaded items
					int size = playlist.size();
					// Without a bound player only the downloaded flags are checked.
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = playlist.itemAt(i);
						if (item != null)
						{
							String url = item.url;

							if (activity.cacheService.contains(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// Check if the item is downloaded and the cached file is missing
								if (cacheItem.downloaded && !(allow && activity.cachedFileExists(url)))
								{
									// Mark as not downloaded
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				// No playlist or service
				if (playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
				changed = false;
			}
			// The result reaches onPostExecute, which redraws the list only when it is true.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// A cancelled task does not touch the list, and an unchanged result skips the redraw.
			if (!isCancelled() && changed)
			{
				// Update the adapter
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives the broadcasts sent by the playlist manager.
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies results from Audio30928_PlaylistManager: a loaded or expanded playlist replaces
		 * the current one and is given to the service, and failures fall back to expansion or end
		 * the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// isPlaying is computed against the old playlist before it is replaced: it is true
			// when the service has no playlist or holds the same tracks.
			if ("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Refresh the data
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio30928_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The new playlist takes the modes stored in preferences rather than any saved
					// with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// At this point playlist already refers to the loaded one, so
					// applyPlaylistToService compares the service's list with it.
					applyPlaylistToService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Save it in a file
					savePlaylist();

					// A service that was empty or on the old copy is pointed at the new instance.
					if (isPlaying)
					{
						// Assign the loaded playlist to the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingOurPlaylist())
					{
						// Update play/pause/stop buttons
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}

			else if ("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is built by expansion instead.
				expandPlaylist();
			}

			else if ("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Refresh the data
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Audio30928_PlaylistManager.getPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying)
					{
						// Assign the loaded playlist to the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshing();
			}

			else if ("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is parsed into PlaylistStatus; only ERROR_EXPANDING changes
				// anything.
				String status = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// A status name the enum does not define is ignored.
					PlaylistStatus playlistStatus = null;
					try
					{
						playlistStatus = PlaylistStatus.valueOf(status);
					}
					catch (IllegalArgumentException e)
					{
					}
					if (playlistStatus != null) switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the broadcasts sent by the audio service.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Events are ignored unless the service is playing this activity's playlist, so playback
		 * of another playlist does not move these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingOurPlaylist())
			{
				if ("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED".equals(action))
				{
					AudioService.PlaybackState state;
					String stateString = intent.getStringExtra("com.cyrevik.souratealmulk.extra.STATE");
					intent.getIntExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);

					// The STATE extra must hold a PlaybackState name; valueOf throws for any other
					// string.
					state = AudioService.PlaybackState.valueOf(stateString);
					switch (state)
					{
						// Preparing shows the new title and the pause button, stops blinking and
						// resets the position to 0:00.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							// Stop blinking the current time
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Playing:
							// Continue position updates
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused shows the play button and blinks the current time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;

						// Stopped resets position and time and clears any real title, keeping only
						// the no_track placeholder.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Reset title if it has already been set
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
                                setTrackTitle("");
							}
							break;
					}

					// Refresh the adapter as the playback state has changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// The list is redrawn after every state change.
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// Get the slider position
						final int sliderPos = intent.getIntExtra("com.cyrevik.souratealmulk.extra.SEEK_POSITION", 0);
						seekBar.setProgress(sliderPos);

						// Display current position
						setCurrentTimeText(TimeFormatter.format(sliderPos));
					}
				}
				else if ("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String statusText2 = intent.getStringExtra("com.cyrevik.souratealmulk.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; while stopped, a real title already shown is
					// replaced by an empty one.
					if (statusText2 == null || statusText2.length() == 0)
					{
						statusText2 = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						// Reset title if it has already been set
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							statusText2 = "";
						}
					}
                    setTrackTitle(statusText2);
				}
				else if ("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED".equals(action))
				{

				}
				else if ("com.cyrevik.souratealmulk.broadcast.ERROR".equals(action))
				{
                    String statusText2 = intent.getStringExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE");
					if (statusText2 != null)
                    {
                        setTrackTitle(statusText2);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as default. Enum.valueOf never returns null, so the
	 * playlist, service and default fallbacks run only if getSharedPreferences returns null; a
	 * stored name the enum lacks throws IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		// Get current shuffle mode from preferences
		SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Set to defaults if not found
		if (mode == null)
		{
			// Get from playlist
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			// Get from service
			else if (audioService != null)
			{
				mode = audioService.getShuffle();
			}
			// Otherwise use default
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the activity's playlist, to the service's playlist, to the indicator and
	 * to preferences, then shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		// Set the mode for the UI
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Set the mode for the service
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when hasSameOrder says it differs from the
			// activity's, or when there is no activity playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only shuffle if the service's playlist has different items
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save preferences
		SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getPlaylistMode already sees the new
				// value.
				ed.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
	 * the drawable and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					indicatorShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup as getPlaylistMode, using key REPEAT_MODE with default OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		// Get current repeat mode from preferences
		SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Set to defaults if not found
		if (mode == null)
		{
			// Get from playlist
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			// Get from service
			else if (audioService != null)
			{
				mode = audioService.getRepeat();
			}
			// Otherwise use default
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Unlike shuffle, the service gets the mode through setRepeat rather than by editing its
	 * playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		// Set the mode for the service
		if (audioService != null)
		{
			audioService.setRepeat(mode);
		}

		// Set the mode for the UI
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save preferences
		SharedPreferences prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable; ALL_TRACKS, OFF and any other value show the plain
	 * repeat drawable, tinted active for ALL_TRACKS and inactive otherwise.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			switch (mode)
			{
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					indicatorRepeat.setColorFilter(colorPrimary);
					indicatorRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Selects the row, gives the service this playlist and sends a play intent with the index. If
	 * the service is not bound yet, the same intent is used to bind, and onServiceConnected later
	 * syncs the UI.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is taken from the adapter, so with no adapter yet, for example while the
		// playlist is still loading, nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(trackIndex)) : null;

		if (item != null && audioService != null)
		{
			// Assign the current playlist to the service
			audioService.setPlaylist(playlist);    // So they will be the same
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the title view makes the next updateSeekBar reapply the service's track
			// title.
			trackTitleView = null;

			// A bound service refreshes the seek bar at once; otherwise onServiceConnected does
			// it.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service on the
	 * track it is already playing. A service playlist with different tracks is left alone.
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reseed();
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is kept when it still points at the item the service is
					// playing; otherwise the item is looked up in the new playlist by item, then
					// by URL. For example, index 3 holding another track while the current track
					// sits at 5 in the new list sets the new playlist's index to 5.
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();

					// Make sure the service player is playing the correct track
					if (serviceTrackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(serviceTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Find the same track in the new playlist
							serviceTrackIndex = newPlaylist.indexOf(currentItem);
							if (serviceTrackIndex == -1)
							{
								serviceTrackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							serviceTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrackIndex))
					{
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}

				// The new playlist takes the service's playback state so the list shows the right
				// status.
				newPlaylist.playbackState = audioService.getState();
			}

			// Assign the loaded playlist to the service
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the id and modes, passes the resource
	 * array ids and file name, and asks it to save once expanded; PLAYLIST_EXPANDED or ERROR later
	 * stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		// Get the expanded playlist
		Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio30928_PlaylistManager.class);
		Playlist.PlaylistBuilder builder;
		builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio30928/playlist_280826_62321_30928";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		Audio30928_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30928_track_files);
		intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30928_track_titles);
		intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30928_track_descriptions);
		intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30928_track_types);
		intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30928_playlist.json");
		intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshing();
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise records the request in
	 * refreshSpinning for onCreateOptionsMenu.
	 */
	private void startRefreshing()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;  // Will start spinning once the menu item exists
		}
	}

	/**
	 * Always clears refreshSpinning, so a later menu creation does not restart the spinner.
	 */
	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Creates the adapter on first use or hands the current playlist to the existing one, restores
	 * the scroll position and runs any pending start from track 0.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				// Create a simple adapter to store the data
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio30928));
			}
			else
			{
				// Existing adapter updates its own playlist
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restore scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// The position comes from listIndex, written by saveListPosition in onPause and
				// before a refresh.
				int positionIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(positionIndex);
				}
			}

			// See if we need to start playing from the beginning
			if (playFromStartPending && playlist != null && audioService != null)
			{
				// Auto-play happens only when the service is idle or paused on a different
				// playlist; the pending flag is cleared either way.
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Play automatically if we have not started playback at all or we are switching to this playlist
				if (audioService.isIdle() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}
				playFromStartPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row plus the playlist's playback state and current index in
	 * this activity's preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1, meaning no row is fully visible, is stored as 0.
			if (positionIndex == -1)
			{
				positionIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", positionIndex);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Parks the request, then either asks for storage permission (with a rationale dialog when
	 * Android suggests one) or, if already granted, sets the sound right away and clears the
	 * pending fields.
	 */
	private void requestSaveAudio(final int type, final int index)
	{
		// Save this request for later in case we are forced to get permission to save settings
		pendingPermissionType = type;
		pendingTrackIndex = index;

		// Do we have permission to write to external storage?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending sound type, which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Audio30928.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission already granted
			switch (type)
			{
				// Types 1, 2 and 3 map to ringtone, notification and alarm; any other type does
				// nothing and the pending fields are still cleared.
				case 1:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Parks the request and explains why write-settings access is needed before sending the user
	 * to the system screen.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		// Save this in case we can continue the ringtone request later when permission is granted
		pendingPermissionType = type;
		pendingTrackIndex = index;

		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's entry on the write-settings screen;
						// request code 50 brings the answer back to onActivityResult.
						intent.setData(Uri.parse("package:com.cyrevik.souratealmulk"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE; back or outside taps go to the cancel listener.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener positiveLambda, DialogInterface.OnCancelListener cancelLambda)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
				.setMessage(msg)
				.setPositiveButton(R.string.ok, positiveLambda)
				.setNegativeButton(R.string.cancel, positiveLambda)
				.setOnCancelListener(cancelLambda)
				.create()
				.show();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and a ringtone is not being set on a non-phone device, showing a
	 * toast on the first failure. Otherwise SetRingtoneService is started with the item, the
	 * folder and the type.
	 */
	private void setTrackAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;
				if (item != null)
				{
					if (item.stream.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * A missing TelephonyManager counts as cellular; only PHONE_TYPE_NONE counts as a device
	 * without a phone.
	 */
	private boolean isCellularDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The playlist is handed over through the manager's static setter, and only the file name
	 * travels in the intent.
	 */
	private void savePlaylist()
	{
		// Hand the playlist to the manager so it can be saved to a file
		Intent cacheIntent = new Intent("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.action.SAVE", null, this, Audio30928_PlaylistManager.class);

		cacheIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30928_playlist.json");
		Audio30928_PlaylistManager.setPlaylist(playlist);
		startService(cacheIntent);
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so access is assumed.
	 */
	private boolean canWriteSettings()
	{
		boolean allow;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allow = Settings.System.canWrite(this);
		}
		else
		{
			allow = true;
		}
		return allow;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is missing or
	 * older than maxAgeMillis.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		// Ask the playlist manager to load the saved playlist
		Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30928.PlaylistManager.action.LOAD", null, this, Audio30928_PlaylistManager.class);
		intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30928_playlist.json");
		intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Re-finds the seek bar each call because onStop clears it, enables it only for this playlist,
	 * sets the maximum to the track duration, shows position and total time, and starts the 1000
	 * ms progress loop while playing. A new change listener is attached on each call; user drags
	 * seek only while this playlist is playing but always update the time text.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingOurPlaylist())
			{
				seekBar.setEnabled(true);

				// Does the current player have a track?
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
                        setTrackTitle(audioService.getTrackTitle());
					}
					int sliderPos = audioService.getPosition();

					// Display current position
					if (sliderPos != -1)
					{
						seekBar.setProgress(sliderPos);
						setCurrentTimeText(TimeFormatter.format(sliderPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Display duration of track
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// If we are playing, check the position regularly
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// SeekBar change listener (to update the displayed time when dragging or playing)
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// Move the slider to the new position, but only if playing our playlist
							if (isPlayingOurPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Reset since we aren't playing anything
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Compares the playlists by content with isSameAs, not by object identity.
	 */
	private boolean isPlayingOurPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A null or empty URL, or an unbound cache service, counts as no file.
	 */
	private boolean cachedFileExists(String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * With fallbackColor -1 the active color comes from the toolbar theme style, and otherwise the
	 * fallback is used; the inactive color mixes that style with the active one. Play, pause,
	 * prev, next and the texts take the active color, while shuffle and repeat start inactive
	 * until their indicators are updated.
	 */
	private void applyThemeColors(int fallbackColor)
	{
		if (fallbackColor == -1)
		{
			int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (style != 0)
			{
				int color = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, style));
				activeIconColor = color;
			}
		}
		else
		{
			activeIconColor = fallbackColor;
		}
		// Without a toolbar theme style the inactive color equals the active one.
		inactiveIconColor = activeIconColor;

		int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (style != 0)
		{
			int color = ThemeUtils.mixColor(ThemeUtils.getThemeStyle(this, style), activeIconColor);
			inactiveIconColor = color;
		}

		// Determine default colors for other views
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(activeIconColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(activeIconColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(activeIconColor);
		}
	}

	/**
	 * Returns true for a non-null URL that differs from lastBadHtml; with lastBadHtml null any
	 * non-null URL is new, and a null URL is never new.
	 */
	private boolean isNewStatusHtml(String newHtml)
	{
		boolean changed;

		if (newHtml != null)
		{
			// Has status changed?
			if (!newHtml.equals(lastBadHtml))
			{
				changed = true;
			}
			else
			{
				changed = false;
			}
		}
		else
		{
			changed = false;
		}

		return changed;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores the text in statusText so it is saved with the instance state, and shows it when the
	 * title view exists.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void showToast(String text)
	{
		// Create a Toast with the text to be displayed
		if (text != null && text.length() > 0)
		{
			// Create toast if needed - ensures a single toast at a time
			if (toast == null)
			{
				// The toast starts with empty text, and each call sets its text before showing it.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				// Set the text and show the toast
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Clears the pending fetch, then on the main thread closes progress dialog 3, fills the info
	 * fields from the item and the Shoutcast data, and shows dialog 2. Artist, album and year are
	 * always blanked on this path.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		// Clear pending task
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// For real Shoutcast info the title gains the stream's current title after a
					// blank line, and the status block lists online state, current and unique
					// listeners, peak, maximum and bitrate, one per line.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						String eol = System.getProperty("line.separator");
						if (shoutcastInfo.getTitle().length() > 0)
						{
							trackInfoTitle = item.title + eol + eol + shoutcastInfo.getTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ eol +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description comes from the item itself, and the scroll offset restarts
					// at the top for new info.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewStatusHtml(item.url);
				}
			});
		}
	}
}
