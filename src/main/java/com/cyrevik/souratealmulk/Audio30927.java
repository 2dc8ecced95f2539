/*
 * Runs a playlist screen for one set of audio tracks. It builds or loads the playlist, shows it in
 * a RecyclerView and controls playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded and playing entries. Playback commands go to the service as
 * started-service intents. The service answers with broadcasts that AudioServiceReceiver turns
 * into seek-bar, title and button updates, but only while the service holds this screen's
 * playlist. Expandable playlists are loaded, expanded and saved by a separate playlist manager
 * service, which replies through PlaylistManagerReceiver. onStart binds both services and
 * registers the three receivers, onStop undoes all of that, and shuffle and repeat modes live in
 * shared preferences and override whatever a loaded playlist carries.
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
 * Acts as the click listener for the transport and mode buttons and as both the item click
 * listener and the context menu listener of the PlaylistAdapter, which refreshPlaylistAdapter
 * creates with this activity in all three roles.
 */
public class Audio30927 extends AndromoActivity implements 
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{

	/**
	 * Shared by all instances and only consulted by isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	
	//----------------------------------------------------------------------------
	// AudioCacheServiceReceiver
	//
	// Receives broadcasts from the audio cache service
	//----------------------------------------------------------------------------
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
	
	//----------------------------------------------------------------------------
	// SetRingtoneReceiver
	//
	// Receives broadcasts from the SetRingtoneService service
	//----------------------------------------------------------------------------
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	// nothing to update
	        } else if ("com.cyrevik.souratealmulk.SetRingtoneService.ERROR".equals(action)) {
	        	// nothing to update
	        }
	    }
	}
	private SetRingtoneReceiver setRingtoneReceiver;
	
	//----------------------------------------------------------------------------
	// PlaylistManagerReceiver
	//
	// Receives broadcasts from the playlist manager service
	//----------------------------------------------------------------------------
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

	    /**
	     * Handles the playlist manager's replies. LOADED and EXPANDED both replace this.playlist
	     * with the manager's static playlist, re-apply the persisted modes, sync it with the audio
	     * service and redraw the list. Only LOADED then saves the list back and updates the seek
	     * bar. NOT_LOADED falls back to a fresh expansion, and an ERROR whose status is
	     * ERROR_EXPANDING stops the refresh spinner.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        Playlist loadedPlaylist;
	        PlaylistStatus status;
	        
	        if ("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	boolean bindToCurrentService = true;
	        	
	        	// The service receives the new list only if it has no list yet or already holds
	        	// one equivalent to this screen's list, so a service playing some other playlist
	        	// is left alone. A null audioService also clears the flag, which guards the
	        	// dereference further down.
	        	if (audioService == null ||
	        		(audioService.getPlaylist() != null &&
	        		 !audioService.getPlaylist().isSameAs(Audio30927.this.playlist)))
	        	{
	        		bindToCurrentService = false;
	        	}
	    		
	        	// keep the settings from the old playlist
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		        
		        // The manager hands its result over through a static getter, not through the
		        // intent. A null result leaves the current playlist untouched.
		        loadedPlaylist = Audio30927_PlaylistManager.getPlaylist();
		        if (loadedPlaylist != null) {
		        	Audio30927.this.playlist = loadedPlaylist;
		        	
		        	// restore
		        	Audio30927.this.playlist.repeatMode = repeatMode;
		        	Audio30927.this.playlist.shuffleMode = shuffleMode;
		        	
		        	// syncPlaylist carries the service's current index and playback state into the
		        	// new object before the adapter is redrawn from it.
		        	syncPlaylist(Audio30927.this.playlist);
		        	
			        refreshPlaylistAdapter();
			        updateShuffleIndicator(getPlaylistMode());
			        updateRepeatIndicator(getRepeatMode());
			        
			        // Persists the list again, now carrying the re-applied repeat and shuffle
			        // modes.
			        savePlaylist();	// save the playlist
		        	
		        	if (bindToCurrentService)
		        	{
			        	audioService.setPlaylist(Audio30927.this.playlist);
			        	audioService.startIndex = 0;
		        	}
		        	
		        	updateSeekBar(); // update the views
		        	
			        // If the service is paused on this list, the current time starts blinking,
			        // just as a Paused state broadcast would make it.
			        if (audioService != null && hasPlayingPlaylist() &&
			        	audioService.getState() == AudioService.PlaybackState.Paused) {
			        	startBlinking();
	                }
		        }
	        }
	        else if ("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// With no usable saved file, the list is rebuilt from the resource arrays, and the
	        	// answer arrives later as PLAYLIST_EXPANDED.
	        	requestPlaylistExpand();
	        }
	        else if ("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	boolean bindToCurrentService = true;
	        	
	        	if (audioService == null ||
	        		(audioService.getPlaylist() != null &&
	        		 !audioService.getPlaylist().isSameAs(Audio30927.this.playlist))) {
		        	bindToCurrentService = false;
		        }
	        	
	        	// keep the settings from the old playlist
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getPlaylistMode();

		        loadedPlaylist = Audio30927_PlaylistManager.getPlaylist();
		        if (loadedPlaylist != null) {
		        	Audio30927.this.playlist = loadedPlaylist;
		        	
		        	// restore
		        	Audio30927.this.playlist.repeatMode = repeatMode;
		        	Audio30927.this.playlist.shuffleMode = shuffleMode;
		        	
		        	syncPlaylist(Audio30927.this.playlist);
		        	
			        refreshPlaylistAdapter();
			        updateShuffleIndicator(getPlaylistMode());
			        updateRepeatIndicator(getRepeatMode());
		            
		        	// update all the currently bound services
		            if (bindToCurrentService)
			        {
		            	audioService.setPlaylist(Audio30927.this.playlist);
		            	audioService.startIndex = 0;
			        }
		        }
		        
		        // Expansion has ended whether or not a playlist arrived, so the refresh spinner is
		        // collapsed in both cases.
		        hideRefreshMenuItem();
	        }
	        else if ("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		        // nothing to update
	        }
	        else if ("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	String strStatus = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS");
	            if (strStatus != null) {
		            // A name that is not a PlaylistStatus constant is ignored.
		            status = null;
		            try {
		            	status = PlaylistStatus.valueOf(strStatus);
		            } catch (IllegalArgumentException e) {
		            }
		            // Only ERROR_EXPANDING has a visible effect: it ends the spinner started by
		            // requestPlaylistExpand. Every other error status is dropped.
		            if (status != null) switch (status) {
			        	case ERROR_EXPANDING:
			        		hideRefreshMenuItem();
			        		break;
			        	default:
			        		break;
		            }
	            }
	        }
	    }
	}
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	//----------------------------------------------------------------------------
	// AudioServiceReceiver
	//
	// Receives broadcasts from the audio service
	//----------------------------------------------------------------------------
	
	public class AudioServiceReceiver extends BroadcastReceiver {

	    /**
	     * Every broadcast is dropped unless hasPlayingPlaylist confirms that the service is on
	     * this screen's playlist. That way, playback of a different list never moves this screen's
	     * seek bar, title or buttons.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if (!hasPlayingPlaylist())
	        	return;	// do nothing
	        
	        if ("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED".equals(action)) {
	        	String strState;
	        	
	            strState = intent.getStringExtra("com.cyrevik.souratealmulk.extra.STATE");
	            
	            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
	            switch (state) {
	            	// A new track is being prepared. Its title is shown, the pause button appears,
	            	// any pause blink stops, and the position resets to 0:00 until the first
	            	// POSITION_CHANGED arrives.
	            	case Preparing:
	            		if (audioService != null)
	            			setTrackTitleText(audioService.getTrackTitle());
	            		updatePlayPauseButtons(true);
	            		stopBlinking();
	            		
	            		if (seekBar != null)
	            			seekBar.setProgress(0);
	            		setCurrentTimeText("0:00");
		            	break;
	                case Stopped:
	                	// onStop nulls the seek bar field, so it is looked up again here before
	                	// being reset.
	                	if (seekBar == null)
	                        seekBar = (SeekBar)findViewById(R.id.seekbar);
	                    if (seekBar != null)
	                        seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                    	
	                    // The title is cleared on stop unless it already shows the no-track
	                    // string, which is left in place.
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                    setTrackTitleText("");
	                    }
	                    break;
	                case Playing:
	                	// updateSeekBar re-reads the duration and position from the service and
	                	// schedules progressRunnable, which keeps the bar moving between
	                	// broadcasts.
	                	updateSeekBar();

	                    updatePlayPauseButtons(true);
	                    stopBlinking();
	                    break;
	                case Paused:
	                	updatePlayPauseButtons(false);
	                	// The blink keeps running until a Preparing, Stopped or Playing state
	                	// calls stopBlinking.
	                	startBlinking();
	                    break;
	                default:
	                	break;
	            }
	            
	            // Every state change redraws the whole list so each row can reflect the new
	            // playback state.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
	            	adapter.notifyDataSetChanged();
	        } else if ("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
	                // The position uses the same unit as the maximum that updateSeekBar sets from
	                // getDuration. A missing extra counts as 0.
	                int seekPosition = intent.getIntExtra("com.cyrevik.souratealmulk.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition);
	                setCurrentTimeText(TimeFormatter.format(seekPosition));
	            }
	        } else if ("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlayingText;
	        	
	        	nowPlayingText = intent.getStringExtra("com.cyrevik.souratealmulk.extra.NOW_PLAYING_TEXT");
	        	// An empty or missing text becomes the no-track string. A real text is blanked
	        	// while the service is stopped and the title shows anything other than the
	        	// no-track string, so the blank left by the Stopped case above stays blank.
	        	if (nowPlayingText == null || nowPlayingText.length() == 0) { 
	        		nowPlayingText = getString(R.string.no_track); 
	        	} else {
	        		if (audioService != null &&
	        			audioService.getState() == AudioService.PlaybackState.Stopped &&
	        			statusText != null &&
	        			!statusText.equals(getString(R.string.no_track)))
	        		{
	        			nowPlayingText = "";
	        		}
	        	}
	        	setTrackTitleText(nowPlayingText);
	        } else if ("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED".equals(action)) {
	        	// nothing to update
	        } else if ("com.cyrevik.souratealmulk.broadcast.ERROR".equals(action)) {
	            String error = intent.getStringExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE");
	            	
	            if (error != null) {
	            	setTrackTitleText(error);
	            }
	        }
	    }
	}
	private AudioServiceReceiver audioServiceReceiver;
	
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * This screen's playlist. Loads and expansions replace it wholesale, and onServiceConnected
	 * may swap in the service's own object, so holders of the old object must be handed the new
	 * one, as the adapter is through setPlaylist.
	 */
	private Playlist playlist;
	
	/**
	 * Set when Playlist.isExpandable accepts the track types and files. The list then comes from
	 * the playlist manager (loaded in onCreate, saved in onStop, reloaded in onRestart) instead of
	 * being built directly from the arrays.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable lists and survives
	 * recreation through the saved state.
	 */
	private boolean needRefreshAction;
	
	private boolean retainingInstance;

	/**
	 * Contents of the track info dialog. They are kept in fields so onPrepareDialog can fill the
	 * view and onSaveInstanceState can carry them across a recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is up, saved as a
	 * parcelable so onPrepareDialog can start the fetch again after recreation, and cleared when a
	 * result or a cancel arrives.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose live metadata fetch is skipped. A live item with this URL is shown at once with
	 * empty stream info.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	private CacheServiceHolder cacheItemLoader;
	boolean showingTrackInfo;
	
	/**
	 * -1 means not yet resolved. onCreate replaces it with AppUtils.getDefaultThemeIndex, and the
	 * value later feeds getThemeName for the fallback share text.
	 */
	int defaultColor = -1;
	
	/**
	 * Request codes 1 to 3 equal MENU_RINGTONE, MENU_NOTIFICATION_SOUND and MENU_ALARM_SOUND,
	 * because the context menu group id is passed straight on as the permission request code, so
	 * each pair must stay equal.
	 */
	private static final int ALLOW_PERMISSION_REQUEST_FILE_SAVE = 1;
	private static final int ALLOW_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int ALLOW_PERMISSION_REQUEST_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Context menu group and row awaiting a permission answer, with -1 meaning none.
	 * pendingRingtoneType holds the playlist index passed as the menu item id, not a
	 * RingtoneManager type.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	
	// maximum age of the saved playlist (one day)
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
	
	private Toast toast = null;
	/**
	 * Last text handed to the title view. It is kept even when the view is missing, so receivers
	 * can compare it with the no-track string, and it is restored after recreation.
	 */
	private String statusText;
	private int toolbarColor;
	private int accentColor = -536870913;
	private int dimmedColor = -536870913;
	
	// service bindings
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * When set, playback starts at track 0 once both the playlist and the service are available.
	 * onCreate clears it.
	 */
	private boolean pendingProgressStart;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareAsAction = true;
	
	/**
	 * Taken from the binder's serviceReference. It is null until connected and again after
	 * onDestroy, hence the null checks around its uses.
	 */
	private AudioService audioService;
	private boolean blinkOn = false;
	/**
	 * Each tick flips the current time between visible and invisible, and blinkOn holds the
	 * visibility to apply on the next tick. BlinkTimer decides when the ticks happen.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {

			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
                    else
                    	currentTimeView.setVisibility(View.INVISIBLE);
					
                    blinkOn = !blinkOn;
                }
			}
		}
	);
	/**
	 * Created together with the activity on its thread. Task callbacks use it to move dialog work
	 * onto that thread.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Runs after bindService from onStart or playTrackAt. If the service already holds an
		// equivalent non-empty list, this screen adopts the service's object and gives it to the
		// adapter. If the service has no list or an empty one, it receives this screen's list with
		// auto-start off. A service holding a different list keeps it. The shuffle and repeat
		// indicators are redrawn in every case.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			
			updateSeekBar();
            if (hasPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            	startBlinking();
            }
            
        	if (playlist != null && audioService != null) {
        		Playlist audioServicePlaylist = audioService.getPlaylist();
        		
        		if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
        			if (playlist.isSameAs(audioServicePlaylist)) {
        				// adopt the current playlist instead
        				playlist = audioServicePlaylist;
        				audioService.startIndex = 0;
        				// don't start playing when first binding
        				audioService.setAutoStart(false);
		        	
        				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        				if (adapter != null)
        					adapter.setPlaylist(audioServicePlaylist);
        			}
        		} else {
        			audioService.setPlaylist(playlist);
        			audioService.startIndex = 0;
        			audioService.setAutoStart(false);
        		}
	        	
	            if (pendingProgressStart) {
	            	playTrackAt(0);
	        		pendingProgressStart = false;
	        	}
        	}
            
        	updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
		
	};
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Once connected, the cache service is switched to this screen's cache file, and a
		// CacheUpdateTask reconciles every cache entry with the playlist and the player state in
		// the background.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			
			audioCacheService.switchCache(CACHE_FILENAME);
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.owner = Audio30927.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheItemLoader = null;
		}
		
	};
    
	// AudioCacheService related
	private final static String CACHE_FILENAME = "Audio30927_cache.dat";
	
	/**
	 * Walks the playlist off the main thread and brings each cache entry's flags in line with the
	 * disk and the player. It returns whether anything changed, so onPostExecute redraws only when
	 * needed. owner must be set before execute, as the cache connection does.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
		
		Audio30927 owner;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
        protected final Object doInBackground(Object[] params) {
			// The owner's playlist and service are read once at the start, so a later reassignment
			// on the activity does not affect this run.
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean modified = false;
			
			if (playlist == null || owner.audioCacheService == null) {
				modified = false;
			} else {
				// cachingEnabled decides whether downloaded files count as present, and
				// prefetchEnabled decides whether queued entries may start downloading.
				boolean cachingEnabled = CachePolicy.isCacheEnabled();
				boolean prefetchEnabled = CachePolicy.canDownload();
				boolean isSamePlaylist;
				String url;
				AudioItem currentItem;
				AudioItem item;
				CacheItem cacheItem;
				boolean cachedOnDisk;
				boolean isSameItem;
				
				if (audioService != null) {	
					// Only when the service plays this playlist is its current item used for
					// matching. Otherwise every entry is compared with AudioItem.empty(), and
					// isSamePlaylist stays false for the later checks.
					isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isSamePlaylist == true)
						currentItem = audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						// Cancellation from onStop is checked once per item. A cancelled run stops
						// early and returns what it changed so far.
						if (isCancelled())
							break;
						item = playlist.itemAt(i);
						if (item == null)
							continue;
						
						url = item.url;
						isSameItem = item.matches(currentItem);
						
						if (owner.audioCacheService.contains(url))
						{
							cacheItem = owner.audioCacheService.getItem(url);
			
							if (cacheItem.downloaded == true) {
								// check that the file exists
								cachedOnDisk = cachingEnabled && owner.isCachedOnDisk(url); 
								if (cachedOnDisk == false) {
									owner.audioCacheService.setDownloaded(url, false);
									modified = true;
								}
							}
							
							CacheItem.CacheState state = cacheItem.state;
							// Queued remote, non-live items start downloading when prefetch is
							// allowed. The arguments match those of the plain download menu
							// action, whereas download-and-play passes true as the last argument.
							if (prefetchEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && (item.stream.isLive() == false))
								{
									owner.audioCacheService.download(item.url, false, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || 
									  state == CacheItem.CacheState.STREAMING) &&
									 (isSamePlaylist == false ||
									  isSameItem == false))
							{
								// An entry still marked PLAYING or STREAMING that is not the
								// service's current item on this playlist is reset to STOPPED.
								// This clears marks left by an earlier track or by another
								// playlist.
								owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
						// The current item's state is then taken from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused. If the player is doing
						// neither, the entry is left as it is.
						if (isSamePlaylist == true && isSameItem == true)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									modified = true;
								}
								else
								{
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									modified = true;
								}
							}
							else if (audioService.isPaused())
							{
								owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				} else {
					// Without the audio service, only the on-disk check runs, and play states are
					// left unchanged.
					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled())
							break;
						item = playlist.itemAt(i);
						if (item == null)
							continue;
						
						url = item.url;
						if (owner.audioCacheService.contains(url))
						{
							cacheItem = owner.audioCacheService.getItem(url);

							if (cacheItem.downloaded == true) {
								// check that the file exists
								cachedOnDisk = cachingEnabled && owner.isCachedOnDisk(url); 
								if (cachedOnDisk == false) {
									owner.audioCacheService.setDownloaded(url, false);
									modified = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(modified);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the list only when the run changed at least one entry and the owner still
			// has its list view.
			Boolean modified = (Boolean)result;
			if (isCancelled() == false && modified == true && owner.recyclerView != null) {
	        	RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
	           	if (adapter != null)
	           		adapter.notifyDataSetChanged();
	        }
		}
	}
	private CacheUpdateTask cacheUpdateTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Records a refresh spinner that was requested before the options menu existed.
	 * onCreateOptionsMenu shows it once the item is found, and the flag is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * These serve as context menu group ids. The item id of each added entry carries the playlist
	 * index, which onContextItemSelected reads back.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE_PLAYBACK = 16;
	private static final int MENU_STOP_PLAYBACK = 17;
	private static final int MENU_JUMP_START = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Ids of the managed dialogs, which onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	
	/**
	 * -1 means no explicit colour: the accent then comes from the toolbar theme's style colour,
	 * and if the theme attribute does not resolve, the field keeps its current value. The dimmed
	 * colour mixes the toolbar style with the accent and tints the shuffle and repeat indicators,
	 * which the indicator methods retint by mode later.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			// compute color based on theme
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
				accentColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, theme));
		}
		else
			accentColor = color;
		dimmedColor = accentColor;
		
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
			dimmedColor = ThemeUtils.mixColor(ThemeUtils.getThemeStyle(this, theme), accentColor);
		
		ImageView view;
		
		view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView;
		
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}
	
	/**
	 * The superclass passes a pair of swatch colours here, with -1 meaning none. The first paints
	 * the controls bar. The second becomes the accent, and when it is -1 the theme colour is used
	 * instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)Audio30927.this.findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(secondaryColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio30927_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isAvailable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	/**
	 * SHUFFLE tints the current icon in the accent colour. Any other mode resets the shuffle icon
	 * and tints it dimmed, so a single icon shows both states by colour alone.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both this screen's list and the service's list, persists it under
	 * PLAYLIST_MODE and toasts infoText when it is non-empty. Turning shuffle on reshuffles this
	 * screen's list on every call.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String infoText)
	{
		Playlist serviceList = null;
		SharedPreferences prefs;
		
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled too, but only when hasSameOrder reports that its
				// order differs from this screen's list, or when this screen has no list at all.
				if (playlist != null)
				{
					if (serviceList.hasSameOrder(playlist) == false)
						serviceList.shuffle();
				}
				else
					serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		
		// persist
		prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEdit.commit();
			}
		}
		
		if (infoText != null && infoText.length() > 0)
			showToast(infoText);
	}
	
	/**
	 * Preferences take precedence. The stored REPEAT_MODE name, defaulting to OFF, is converted
	 * with valueOf, which throws IllegalArgumentException for a name that is not a RepeatMode
	 * constant. The playlist, the service and finally OFF are consulted only when no preferences
	 * object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs;
		String strMode;
		
		prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			strMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(strMode);
		}
		else
			repeatMode = null;
		
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeat(); 
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Uses the same lookup order as getRepeatMode, applied to PLAYLIST_MODE with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs;
		String strMode;
		
		// this always returns the last Shuffle Mode set even if we open a new playlist
		prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			strMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(strMode);
		}
		else
			shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffle();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
	 * the accent. OFF shows the plain icon dimmed.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (view != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service and the playlist, redraws the indicator and persists the mode
	 * under REPEAT_MODE. Unlike shuffle, the service's playlist object is not touched directly.
	 */
	private void setRepeatMode(Playlist.RepeatMode _repeatMode, String infoText)
	{
		SharedPreferences prefs;
		
		if (audioService != null)
		{
			audioService.setRepeat(_repeatMode);
		}
		
		if (playlist != null)
		{	
			playlist.repeatMode = _repeatMode;
		}
		updateRepeatIndicator(_repeatMode);
		
		// persist
		prefs = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("REPEAT_MODE", _repeatMode.name());
				prefsEdit.commit();
			}
		}
		if (infoText != null && infoText.length() > 0)
			showToast(infoText);
	}
	
	/**
	 * Moves the selection to index, then hands this whole playlist to the service and starts it
	 * with the play action and TRACK_INDEX. The adapter lookup only confirms that the row exists,
	 * and nothing is sent without a connected service. If the service is not bound yet, it is
	 * bound with the same intent so onServiceConnected can finish the UI.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.startIndex = 0;
        	audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", index);
			startService(intent);
        
			// Dropping the cached view makes the next setTrackTitleText look the view up again,
			// and lets updateSeekBar refill the title from the service.
			trackTitleView = null;

			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// restore the UI for the current track
				updateSeekBar();
			}
		}
	}
	
	/**
	 * These setters find their view lazily and cache it, and they do nothing if the layout lacks
	 * the view.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * statusText is updated before the view lookup, so the text is remembered even when the view
	 * is missing.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	/**
	 * Looks the view up on every call because onStop drops the cached one. The bar is enabled only
	 * while the service plays this screen's list. A position or duration of -1 from the service is
	 * shown as 0:00. While playing, the first progress tick follows one second later. The change
	 * listener is installed again on each call and seeks only for user drags.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
        	if (audioService == null || hasPlayingPlaylist() == false)
        	{
        		seekBar.setEnabled(false);
        	}
        	else
        	{
        		seekBar.setEnabled(true);
        		if (audioService.hasTrack() == false) {
        			seekBar.setProgress(0);
        		} else {
        			seekBar.setMax(audioService.getDuration());
        			if (trackTitleView == null)
        				setTrackTitleText(audioService.getTrackTitle());

    				int seekPosition = audioService.getPosition();
    				if (seekPosition != -1)
    				{
    					seekBar.setProgress(seekPosition);
    					setCurrentTimeText(TimeFormatter.format(seekPosition));
    				} else {
    					seekBar.setProgress(0);
    					setCurrentTimeText("0:00");
    				}
    				int duration = audioService.getDuration();
    				if (duration != -1)
    					setTotalTimeText(TimeFormatter.format(duration));
    				else
    					setTotalTimeText("0:00");
    				
        			// if the track is playing with the correct playlist,
        			// start the update thread
        			if (audioService.isPlaying())
        				seekBar.postDelayed(progressRunnable, 1000);
        		}
        		seekBar.setOnSeekBarChangeListener(
        			new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
			                	if (hasPlayingPlaylist())
			                	{
			                		audioService.seekTo(progress);
			                	}
			                    setCurrentTimeText(TimeFormatter.format(progress));
			                }
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
        				
        			}
        		);
        		updatePlayPauseButtons(audioService.isPlaying());
        	}
        }
	}
	
	// updates the play and pause buttons
	// this takes the playlist into account
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playVisible;
		// A playing service counts as playing only when it is on this screen's list, so playback
		// of another list shows the play button here. Exactly one of play and pause ends up
		// visible when both views exist.
		isPlaying = (isPlaying && hasPlayingPlaylist());
		
		if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
        	if (isPlaying)
        		playVisible = false;
        	else
        		playVisible = true;
        	if (playVisible == true)
        		playButton.setVisibility(View.VISIBLE);
            else
            	playButton.setVisibility(View.GONE);
		}
		if (pauseButton == null)
           	pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
           	if (isPlaying)
            	pauseButton.setVisibility(View.VISIBLE);
           	else
           		pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Polls the service position once a second for as long as isPlaying stays true, independent of
	 * POSITION_CHANGED broadcasts. It stops simply by not rescheduling, which also happens once
	 * onStop has dropped the seek bar.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService == null)
				return;
			
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
		
	};
	
	/**
	 * The guard used by receivers, buttons, the seek bar and menus. It is true only when both
	 * sides exist and isSameAs matches the service's list with this one, and it says nothing about
	 * whether audio is actually playing.
	 */
	private boolean hasPlayingPlaylist() {
		if (audioService == null || playlist == null)
			return false;
		return playlist.isSameAs(audioService.getPlaylist());
	}
	
	// makes the current time blink (used while paused)
	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}
	
	// stops the blinking and leaves the current time visible
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True only with a bound cache service and a non-empty URL whose cache path, as the service
	 * computes it, exists on disk. The entry's cache state plays no part.
	 */
	private boolean isCachedOnDisk(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}
	
	// hands the given playlist to the audio service, keeping the current track where possible
	private void syncPlaylist(Playlist newPlaylist) {
		// Decides where the new list should resume. If the service's list is not this.playlist by
		// isSameObject, it must be isSameAs newPlaylist, or else the service keeps its own list
		// and this method returns without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reseed();
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The index comes from the service's list when its item at that index matches
					// the service's current item. Otherwise the current item is looked up in
					// newPlaylist, by item and then by URL. Example: service list at 3, current
					// item X at position 5 in newPlaylist; if the item at 3 in the service's list
					// is X, 3 is applied, and otherwise 5 is found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl(currentItem.url);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the live playback state into the new list, which saveListPosition later
				// stores.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Both buttons go to the same listener, which tells them apart by its which argument.
	 * Dismissing with back or an outside touch goes to onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, onClickListener)
			.setNegativeButton(R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Wires the controls and then decides where the playlist comes from. If the playlist manager
	 * is idle, an expandable list is loaded from its saved file, and any other list is built
	 * directly from the resource arrays. If the manager is still busy for an earlier instance,
	 * nothing new is requested: its broadcast will deliver the list, and only the refresh spinner
	 * is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio30927_activity_title);
		
		// Inflating replaces the stub with the music_controls layout. With NO_ID as the inflated
		// id, the inflated root keeps whatever id that layout gives it.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }		
		
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
           	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
		
        ImageButton button;
        
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        	button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        	button.setOnClickListener(this); 
    	
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (defaultColor == -1)
        	defaultColor = AppUtils.getDefaultThemeIndex(this);
        
        boolean showingOrGettingTrackInfo;
        // Restores the track info state. showingOrGettingTrackInfo is true when a dialog was
        // visible or a fetch was pending, and it then changes the age passed to loadPlaylist from
        // one day to 0.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	showingOrGettingTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            	setTrackTitleText(statusText);
          	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	showingOrGettingTrackInfo = false;
        }

        pendingProgressStart = false;
        // A manager still loading or expanding must not be restarted. Its result reaches this
        // instance through the receiver registered in onStart.
        boolean loadingOrExpanding = Audio30927_PlaylistManager.isLoadingOrExpanding(this);
        if (loadingOrExpanding == false) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio30927_track_types, R.array.Audio30927_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// With no dialog involved, the saved file may be up to 86,400,000 ms old, which is
	        	// 24 × 60 × 60 × 1000.
	        	loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
	        }
	        else {
		        // load playlist from the static resource items
	        	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	        	// Uses the same id, source and modes as requestPlaylistExpand, so both ways of
	        	// building the list produce matching metadata.
	        	builder.id = "Audio30927/playlist_280826_62321_30927";
	        	Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio30927_track_files, R.array.Audio30927_track_titles, R.array.Audio30927_track_descriptions, R.array.Audio30927_track_types);
	        	resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
	        	resourceBuilder.shuffleMode = getPlaylistMode();
	        	resourceBuilder.repeatMode = getRepeatMode();
	        	resourceBuilder.className = this.getClass().getName();
			    playlist = resourceBuilder.build();
			    refreshPlaylistAdapter();
	        }
        } else {
        	// On a fresh start while the manager is busy, no saved state supplies the flags, so
        	// they are computed here.
        	if (savedInstanceState == null)
        	{
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio30927_track_types, R.array.Audio30927_track_files);
        	}
        	if (Audio30927_PlaylistManager.isExpanding(this)) {
				showRefreshMenuItem();
        	}
        }
        
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Ads are attached to contentAdLayout here, and onRestart refreshes them for expandable
        // lists.
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	displayRotation = display.getRotation();
        	
    	applyThemeColors(-1);
	}
	
	private int displayRotation = -1;
	
	/**
	 * Saves the scroll position and current track when the activity leaves the foreground.
	 * retainingInstance is reset here and set again by onRetainCustomNonConfigurationInstance
	 * during a configuration change.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * On returning from the background, an expandable list is refreshed according to the manager's
	 * status. EXPANDED triggers a new expansion and SAVED a reload of a file at most one day old,
	 * while any other status leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio30927_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				requestPlaylistExpand();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{ 
	}

	/**
	 * Called by the fetch callbacks with either live-stream info or the empty info. The work is
	 * posted to handler so the dialogs change on the activity's thread: the progress dialog is
	 * removed, the fields are filled, and the track info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// With stream info, the title gets two line breaks and the stream's own
						// title appended. The stream text then lists the status, current and
						// unique listeners, peak, maximum and bitrate on separate lines.
						String nextLine = System.getProperty("line.separator");
						
						// update the (shoutcast) values
						if (info.getTitle().length() > 0)
							trackInfoTitle = item.title + nextLine + nextLine + info.getTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = (info.online != 0 ? 
							getString(R.string.metadata_status_online):
							getString(R.string.metadata_status_offline)) +
							nextLine +	
							getString(R.string.metadata_current_listeners,
								info.currentListeners, 
								info.uniqueListeners) +
							nextLine +	
							getString(R.string.metadata_peak_listeners,
								info.peakListeners) + 
							nextLine +
							getString(R.string.metadata_max_listeners,	
								info.maxListeners) +
							nextLine +
							getString(R.string.metadata_bitrate, 
								info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					Audio30927.this.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isDifferentFromLastBad(item.url);
				}
				
			});
		}
	}
	
	/**
	 * A null URL counts as not different, so a live item without a URL skips the fetch and shows
	 * empty stream info.
	 */
	private boolean isDifferentFromLastBad(String url) {
		boolean differentFromLastBad = (url == null ? false : !url.equals(lastBadHtml));
    	
    	return differentFromLastBad;
    }
	
	/**
	 * Managed dialogs are created once per id and reused, with their content filled in
	 * onPrepareDialog each time they are shown. removeDialog discards one, so the next showDialog
	 * builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                	.setTitle(R.string.track_info_dialog_title)
                	.setView(trackInfoView)
                	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int whichButton) {
                    		// Both OK and cancel clear showingTrackInfo, so later prepares and
                    		// state saves treat the dialog as closed.
                    		showingTrackInfo = false;
		           		}
		        	})
		        	.setOnCancelListener(
		        		new DialogInterface.OnCancelListener() {
		        			@Override
		        			public void onCancel(DialogInterface dialog) {
		        				showingTrackInfo = false;
		        			}
				    	}
		        	)
		        	.create();
			break;
			case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

		    	progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        
		        // Cancelling the wait stops the running fetch and forgets the item, so a late
		        // result cannot open the track info dialog.
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio30927.this.trackInfoTask != null)
						{
							Audio30927.this.trackInfoTask.cancel(true);
							Audio30927.this.trackInfoTask = null;
							
							// clear this because we don't want to show the form once the task is cancelled
							Audio30927.this.pendingTrackInfoItem = null;
	            		
							Audio30927.this.removeDialog(DIALOG_GETTING_INFO);
						}
					}	
				});
		    break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		
		if (id == DIALOG_TRACK_INFO) 
		{
			// Content is filled only while showingTrackInfo is set, so a dialog shown after it was
			// closed keeps its earlier content.
			if (showingTrackInfo == true && trackInfoView != null) {
				View scrollView;
				
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the no-title string instead of hiding the title
					// row.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}					
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}	
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

        				// after changing the content of the TextView, restore the scroll
						scrollView = trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						final ScrollView scroll = (ScrollView)scrollView;

    						// The scroll is posted so it runs after the new text has been laid
    						// out. Scrolling immediately would be limited by the old content
    						// height.
    						scroll.post(new Runnable() { 
    	                        @Override
    	                        public void run() {
    	                        	scroll.scrollTo(0, trackInfoScrollY); 
    	                        } 
    	                    });
    	                }
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
			// Three fetch paths exist: live streams go to MetadataFetchTask, packaged assets to
			// AssetInfoTask, and everything else to FileMetadataTask. Each ends by showing
			// DIALOG_TRACK_INFO, and trackInfoTask holds the running task so a cancel or onDestroy
			// can stop it.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.stream.isLive())
                {
					// A live URL equal to lastBadHtml skips the network fetch and shows the
					// playlist's own info.
					if (isDifferentFromLastBad(item.url)) {
		                pendingTrackInfoItem = item;
		                
		                MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new AdvancedLoadHandler() {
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
		                });
		                trackInfoTask = metadataFetchTask;
		                metadataFetchTask.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
                }	
				else
				{
					pendingTrackInfoItem = item;
					AdvancedLoadHandler listener = new AdvancedLoadHandler() {
						public void onCommitted() {}
						public void onContent(String url) {}
						public void onContent(String url, boolean canHandle) {}
						public void onDownloadStart() {}
						public void onDownloadEnd() {}
						public void onReceived(ShoutcastInfo result, String url) {}
						@Override
						public void onReceived(Object result, String url) {
							// For files the result is a TrackInfo. An empty tag title falls back
							// to the playlist title, and the other tag fields are used as they
							// are, with onPrepareDialog hiding those that are empty.
							TrackInfo info = (TrackInfo) result;
							String title = info.title, artist = info.artist, album = info.album, year = info.year;
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_INFO);
							
							trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isLocalAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                		trackInfoTask = assetInfoTask;
						try {
							String url = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// Assets live under the playlist folder when one is set. For example,
							// folder audio and url a.mp3 open audio/a.mp3, while with no folder
							// the url itself is the asset path.
							String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
	                		// openFd throws for a missing asset and for an asset stored
	                		// compressed. The catch then shows the playlist's own info instead.
	                		assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ex) {
							ex.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
						    		public void run() {
										// fall back to the info known from the playlist
										showTrackInfo(item, ShoutcastInfo.empty());
								    }
						    	});
							}
						}
					} else {
						FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
						trackInfoTask = fileMetadataTask;
						fileMetadataTask.execute(new String[]{item.url});
					}
		        }
			} else {
				// With nothing to fetch, removal of the progress dialog is posted so it runs after
				// this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_INFO);
					    }
			    	});
				}
			}
		}
	}
    
	/**
	 * Handles the transport and mode buttons. With a connected service, play always hands over
	 * this screen's list and starts at its current index, or 0 without a list. Pause and stop act
	 * on whatever the service plays. Prev and next step the service only when it plays this list,
	 * and otherwise just move the selection here and redraw.
	 */
	@Override
	public void onClick(View v) {

		if (v == null)
			return;
		
		int id = v.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
        }
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
			}
        }
		else if (id == R.id.prev) {
			if (hasPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null)
	                	adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (hasPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);			
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null)
	                	adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles based on the persisted mode, not the playlist field, so it agrees with the
			// indicator and the options menu.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in a
			// toast.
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
	
	/**
	 * Writes the first fully visible row (0 when none is fully visible) and the playlist's state
	 * name and current index into this activity's own preferences, a file separate from the one
	 * holding the modes. refreshPlaylistAdapter reads listIndex back to scroll there.
	 */
	private void saveListPosition()
	{
		int firstVisiblePosition;
		
		if (layoutManager != null)
		{
			firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
				firstVisiblePosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null) {
		    	SharedPreferences.Editor prefsEdit = prefs.edit();
			    if (prefsEdit != null) {
				    prefsEdit.putInt("listIndex", firstVisiblePosition);
				    if (playlist != null) {
				    	prefsEdit.putString("playerState", playlist.playbackState.name());
				    	prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
				    }
				    prefsEdit.commit();
			    }
		    }
		}
	}
    
	/**
	 * Negative indexes are ignored; any other tap plays that row.
	 */
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Each entry uses its action constant as group id and the row index as item id. Which entries
	 * appear depends on state: download entries only for remote non-live items, pause and stop
	 * only when the service is on this list, rewind also when the cache service is bound, and
	 * ringtone only where isCellularPhone is true.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int index) {
		AudioItem item;

		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.itemAt(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isCellularPhone() == true)
				menu.add(MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled == true)
				menu.add(MENU_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled == true)
				menu.add(MENU_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			if (item != null && item.isRemote() && !item.stream.isLive()) {
				menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
			}
			if (item != null && audioCacheService != null) {
				menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
			}
			menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
			menu.add(MENU_RESUME, index, 0, R.string.audio_context_menu_stream);
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
				menu.add(MENU_PAUSE_PLAYBACK, index, 0, R.string.audio_context_menu_pause);
				menu.add(MENU_STOP_PLAYBACK, index, 0, R.string.audio_context_menu_stop);
			}
			if (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) || audioCacheService != null)) {
				menu.add(MENU_JUMP_START, index, 0, R.string.audio_context_menu_rewind);
			}
			if (item != null) {
				menu.add(MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Dispatches on the group id set in populateContextMenu, with the item id as the playlist
	 * index. An item id of -1 and any unknown group go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		AudioItem audioItem;
		boolean handled = true;

		if (itemId != -1)
		{
			switch (groupId) {
	            case MENU_RINGTONE:
	                // fall through
	            case MENU_NOTIFICATION_SOUND:
	            	// fall through
	            case MENU_ALARM_SOUND:
	            	if ((groupId == MENU_RINGTONE && !ringtoneMenuEnabled) ||
	            		(groupId == MENU_NOTIFICATION_SOUND && !notificationMenuEnabled) ||
	            		(groupId == MENU_ALARM_SOUND && !alarmMenuEnabled))
	            	{
	            		break;
	            	}
					// Setting a sound first needs the system write-settings permission and then
					// storage permission. Each step may leave the screen and continue in
					// onActivityResult or onRequestPermissionsResult.
					if (canWriteSettings() == true) {
						checkStoragePermissionAndSet(groupId, itemId);
					} else {
						requestWriteSettingsPermission(groupId, itemId);
					}
	                break;
	            case MENU_SHARE:
	            {
	            	if (shareMenuEnabled == false)
	            		break;
	            	
	            	Intent intent = null;
	            	if (playlist != null) {
	                	audioItem = playlist.itemAt(itemId);
	                	if (audioItem == null) {
		                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                } else {
		                	String sharedString = buildNowPlayingText(audioItem);
		                	if (sharedString.length() == 0)
		                		sharedString = getString(R.string.listening_to, AppUtils.getThemeName(this, defaultColor));
		                	intent = new Intent(Intent.ACTION_SEND);
		            	    intent.setType("text/plain");
		            	    intent.putExtra(Intent.EXTRA_TEXT, sharedString);
		                }
	                } else {
	                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	            	
	                if (intent != null)
	                	startActivity(intent);
	            	break;
	            }
	            // Only records the item and shows the progress dialog; the fetch itself starts in
	            // onPrepareDialog.
	            case MENU_TRACK_INFO:
	            	if (playlist != null) {
	            		audioItem = playlist.itemAt(itemId);
	            		if (audioItem != null) {
	            			pendingTrackInfoItem = audioItem;
	            			showDialog(DIALOG_GETTING_INFO);
	            		}
	            	}
	            	break;
	            case MENU_DOWNLOAD_AND_PLAY:
	            	if (playlist != null) {
		            	audioItem = playlist.itemAt(itemId);
			            // With the cache service bound, the download is queued directly. Otherwise
			            // a DOWNLOAD intent starts the service with the URL and the autoplay flag,
			            // which is true here and false for the plain download entry.
			            if (audioItem != null && audioItem.isRemote() && !audioItem.stream.isLive()) {
		                    if (audioCacheService != null)
		                    	audioCacheService.download(audioItem.url, false, true);
		                    else
		                    {
		                    	Intent intent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            	        		intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", audioItem.url);
            	        		intent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", true);
            	        		startService(intent);	
		                    }
		                    analyticsEventName();
		                    getActivityTitleForAnalytics();
			            }
	            	}
			        break;
	            case MENU_DOWNLOAD:
	            	if (playlist != null) {
	            		audioItem = playlist.itemAt(itemId);
	            		if (audioItem != null && audioItem.isRemote() && !audioItem.stream.isLive()) {
			               	if (audioCacheService != null)
			               		audioCacheService.download(audioItem.url, false, false);
			               	else
			               	{
			               		Intent intent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        	        		intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", audioItem.url);
	        	        		intent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", false);
	        	        		startService(intent);
			               	}
	            		}
	            	}
	                break;
	            case MENU_CANCEL_DOWNLOAD:
	            	if (playlist != null && audioCacheService != null) {
	            		audioItem = playlist.itemAt(itemId);
	            		if (audioItem != null)
	            			audioCacheService.cancelDownload(audioItem.url);
	            	}
	            	break;
	            case MENU_PLAY:
	            	playTrackAt(itemId);
	            	analyticsEventName();
	            	getActivityTitleForAnalytics();
	            	break;
	            case MENU_RESUME:
	            	playTrackAt(itemId);
	            	analyticsEventName();
	            	getActivityTitleForAnalytics();
	            	break;
	            case MENU_PAUSE_PLAYBACK:
	            	// Acts only when the service plays this list and selectIndex accepts the row.
	            	if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.selectIndex(itemId)) {
	            		audioService.startIndex = 0;
	            		audioService.setAutoStart(false);
	            		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            		startService(intent);
	            	}
	            	break;
	            case MENU_STOP_PLAYBACK:
	            	if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.selectIndex(itemId)) {
	            		audioService.startIndex = 0;
	            		audioService.setAutoStart(false);
	            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            		startService(intent);
	            	}
	            	break;
	            // Rewinding the playing row seeks the service to 0 and resets its cached progress.
	            // For any other row only the cached progress is reset, which needs the cache
	            // service; without it nothing changes and the list is not redrawn.
	            case MENU_JUMP_START:
	            	if (audioService != null && playlist != null) {
	            		boolean modified;
	        			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.selectIndex(itemId))
	        			{
	        				audioService.startIndex = 0;
	        				audioService.setAutoStart(false);
	        				audioService.seekTo(0);
	        				if (audioCacheService != null)
	        					audioCacheService.setProgress(playlist.urlAt(itemId), 0);
	        				modified = true;
	        			} else if (audioCacheService != null) {
	        				audioCacheService.setProgress(playlist.urlAt(itemId), 0);
	        				modified = true;
	        			} else {
	        				modified = false;
	        			}
	        			if (modified == true) {
	        				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        				if (adapter != null)
	        					adapter.notifyDataSetChanged();
	        			}
	            	}
	            	break;
	            // Deletes only the row's cached file, either directly or through a DELETE intent
	            // when the cache service is not bound. The playlist entry stays.
	            case MENU_DELETE:
	            	if (playlist != null) {
	            		audioItem = playlist.itemAt(itemId);
			            if (audioItem == null)
			            	break;
			            
			            if (audioCacheService != null)
			            	audioCacheService.deleteCachedFile(audioItem.url);
			            else
			            {
			            	Intent intent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        	        		intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", audioItem.url);
        	        		startService(intent);
			            }
	            	}
			        break;
	            default:        
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Remembers the request, explains it in a dialog and, on OK, opens the system screen for this
	 * package's write-settings permission. The answer comes back in onActivityResult with
	 * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, and any other outcome drops the pending request.
	 */
	private void requestWriteSettingsPermission(int groupId, int itemId) {
		pendingPermissionRequest = groupId;
		pendingRingtoneType = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which) {
						case DialogInterface.BUTTON_POSITIVE: 
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						        intent.setData(Uri.parse("package:com.cyrevik.souratealmulk"));
						        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
		            }
		        }
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}
	
	/**
	 * Below API 23 (Android 6.0) this is always true; from then on Settings.System.canWrite
	 * decides.
	 */
	private boolean canWriteSettings() {
		boolean result;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;
		
		return result;
	}
	
	/**
	 * The last step before setAsSound. If storage permission is granted, the sound is set at once.
	 * Otherwise permission is requested with the group id as request code, after a rationale
	 * dialog when the system asks for one, and the pending fields carry the row over to
	 * onRequestPermissionsResult.
	 */
	private void checkStoragePermissionAndSet(int groupId, int itemId) {
		pendingPermissionRequest = groupId;
		pendingRingtoneType = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio30927.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
			                    	break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingRingtoneType = -1;
									break;
								default:
									pendingPermissionRequest = -1;
									pendingRingtoneType = -1;
									break;
			            	}
			            }
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
						}
					}
				);
           } else {
        	   ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
           }
		} else {
			// Group ids map to sound types through the matching request-code constants: 1 is
			// ringtone, 2 notification and 3 alarm.
			switch (groupId) {
				case ALLOW_PERMISSION_REQUEST_FILE_SAVE:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case ALLOW_PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALLOW_PERMISSION_REQUEST_ALARM_SOUND:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
        }
	}
	
	/**
	 * Maps the request code back to a sound type and sets it for the remembered row, but only if
	 * the first permission was granted. The pending fields are cleared afterwards whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ALLOW_PERMISSION_REQUEST_FILE_SAVE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
	       		}
				break;
			case ALLOW_PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
	       		}
	       		break;
			case ALLOW_PERMISSION_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
	       		}
				break;
			default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
		}
			
		// in all cases
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}
	
	/**
	 * After the settings screen, the flow continues with the storage check only if write access is
	 * now granted and a request is still pending.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings() == true) {
                	if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
                		checkStoragePermissionAndSet(pendingPermissionRequest, pendingRingtoneType);
                } else {
                	pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
	
	/**
	 * Requires mounted external storage. Live streams are refused, and ringtones are refused when
	 * isCellularPhone is false, each with a toast naming the sound type. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int ringtoneType) {
        boolean mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

	    if (mExternalStorageWriteable == true) {
	    	AudioItem audioItem = null;

	    	if (playlist != null)
	        {
	    		if (playlist.isValidIndex(index)) {
	    			audioItem = playlist.itemAt(index);
	    		}
	        	
	        	if (audioItem != null){
	        		if (audioItem.stream.isLive()) {
	        			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	        		} else {
	        			if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	        				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        			} else {
	        				Intent intent = new Intent(this, SetRingtoneService.class);
	        				intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_ITEM", audioItem);
	        				intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        				intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	        				startService(intent);
	        			}
	        		}
	        	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	        }
	        else
	        {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	    } else {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE makes this
	 * false.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean result;
		
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			result = true;
		else
			result = false;
		
		return result;
	}
	
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Accepts only the three RingtoneManager types used in this class and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(int type) {
		String result;
	
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
    
	/**
	 * Share is forced into the toolbar as an action. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is shown now
	 * through startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater menuInflater = getMenuInflater(); 
		menuInflater.inflate(R.menu.audio_list_options_menu, menu); 
		if (shareAsAction == true)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (needRefreshAction)
    	{
			refreshMenuItem = menu.findItem(R.id.refresh);
    	    if (startProgressWhenReady) {
    			showRefreshMenuItem();
    		}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}	
	
	/**
	 * Checks the radio items matching the persisted shuffle and repeat modes every time the menu
	 * opens, so changes made with the indicator buttons show up here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				switch (getRepeatMode()) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * If the menu item does not exist yet, the request is remembered and replayed in
	 * onCreateOptionsMenu.
	 */
	private void showRefreshMenuItem()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears a remembered request, so a finished expansion does not show the spinner later.
	 */
	private void hideRefreshMenuItem()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, and
     * afterwards only swaps its playlist. The scroll position stored by saveListPosition is then
     * restored.
     */
    private void refreshPlaylistAdapter()
    {
    	int firstVisiblePosition;
    	
    	if (recyclerView == null)
    		return; // not initialized yet
    	
    	if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
	            new PlaylistAdapter(
	            	this,
	            	this,
	            	this,
	            	playlist,
	                R.layout.audio_list_row_audio30927
	            )
	        );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null)
	        	adapter.setPlaylist(playlist);
		}
    	
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
	    	firstVisiblePosition = prefs.getInt("listIndex", 0);
	    	if (layoutManager != null)
	    		layoutManager.scrollToPosition(firstVisiblePosition);
	    }
	    
		// A pending start plays track 0 only when the service is idle, or paused on a different
		// list, so an active session on this list is not restarted.
		if (pendingProgressStart && playlist != null && audioService != null)
		{
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            
			if (audioService.isIdle() == true ||
				(audioService.isPaused() == true &&
				 isSamePlaylist == false)
			)
			{
				playTrackAt(0);
			}
    		pendingProgressStart = false;
    	}
    }

	/**
	 * Cancels a running info fetch so its callback cannot open dialogs on a destroyed activity,
	 * and drops the service reference. Unbinding has already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
            case R.id.share:
            {
            	// The share text prefers the service's current track, adding its URL when the item
            	// displays URLs. Without a track it uses the playlist's current item, and with
            	// nothing at all the listening-to text with the theme name. Example: title T with
            	// a displayed URL U gives the listening_to text for T, then a space and U; a title
            	// equal to the no-track string is skipped.
            	String sharedString = "";
            	
            	if (audioService != null && audioService.hasTrack())
            	{
            		String title = audioService.getTrackTitle();
            		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            			sharedString = getString(R.string.listening_to, title);
            		AudioItem audioItem = audioService.getCurrentItem();
            		if (audioItem != null && audioItem.isUrlDisplayed()) {
            			if (sharedString.length() > 0)
                			sharedString += " ";
            			sharedString += audioItem.url;
            		}
            	}
            	else if (playlist != null && playlist.getCurrentIndex() != -1)
            	{
	                sharedString = buildNowPlayingText(playlist.get());
            	}
            	if (sharedString.length() == 0)
            		sharedString = getString(R.string.listening_to, AppUtils.getThemeName(this, defaultColor));
            	
                Intent intent = new Intent(Intent.ACTION_SEND);
	        	intent.setType("text/plain");
	        	intent.putExtra(Intent.EXTRA_TEXT, sharedString);
	        	startActivity(intent);
		        
	        	handled = true;
                break;
            }
            case R.id.stop:
            	if (audioService != null)
            	{
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
            	handled = true;
                break;
            // The scroll position is saved first because the expansion result reloads the adapter,
            // which scrolls back to the saved row.
            case R.id.refresh:
            	saveListPosition();
            	requestPlaylistExpand();
            	
            	analyticsEventName();
            	getActivityTitleForAnalytics();
            	
                handled = true;
                break;
        	case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        	case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			    break;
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
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            	break;
            default:
            	break;
        }
		if (handled == true)
			return handled;
		
		return super.onOptionsItemSelected(item);
		
	}
	
	/**
	 * Asks the playlist manager for the saved JSON copy, passing maxAgeMillis as the allowed age.
	 * The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.action.LOAD", null, this, Audio30927_PlaylistManager.class);
		intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30927_playlist.json");
		intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager with a list built with no tracks that carries the id, the persisted modes
	 * and this class name. It then passes the resource array ids to expand from and asks the
	 * manager to save afterwards. The spinner shown here is collapsed by PLAYLIST_EXPANDED or by
	 * an ERROR_EXPANDING error.
	 */
	private void requestPlaylistExpand() {
		Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio30927_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio30927/playlist_280826_62321_30927";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio30927_PlaylistManager.setPlaylist(builder.build());
        
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30927_track_files);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30927_track_titles);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30927_track_descriptions);
        intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30927_track_types);
		intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30927_playlist.json");
    	intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	
    	startService(intent);
    	
    	showRefreshMenuItem();
    }

	/**
	 * The playlist reaches the manager through its static setter before the SAVE intent, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
    	Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.action.SAVE", null, this, Audio30927_PlaylistManager.class);
    	intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30927_playlist.json");
    	Audio30927_PlaylistManager.setPlaylist(playlist);
    	
    	startService(intent);
    }
	
	/**
	 * Undoes what onStart set up. An expandable list is saved unless the manager is busy, the
	 * cache task is cancelled, both services are unbound and all receivers are unregistered. The
	 * cached title view and seek bar are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopBlinking();
		
		if (playlistExpandable)
		{
			// No manual save happens while the manager is saving or expanding, because an
			// expansion started by requestPlaylistExpand saves on its own.
			boolean preventManualSave = Audio30927_PlaylistManager.isSavingOrExpanding(this);
			if (preventManualSave == false)
				savePlaylist();
		}
		
		if (cacheUpdateTask != null)
        {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
        }
        
        // A connection that is still pending counts too, so a bind that never completed is still
        // released.
        if (serviceBound == true || serviceBinding == true)
        {
        	unbindService(serviceConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        if (cacheServiceBound == true)
        {
        	unbindService(cacheServiceConnection);
        	cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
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
		hideRefreshMenuItem();
	}
	
	/**
	 * Binds the audio and cache services if they are not bound yet, registers the receivers for
	 * player, ringtone and playlist manager broadcasts, and syncs the seek bar with whatever the
	 * service already knows.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
        
		if (serviceBound == false && serviceBinding == false) {
			// start and bind the service
			serviceBinding = true;
			Intent intent = new Intent("com.cyrevik.souratealmulk.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
		if (cacheServiceBound == false) {
			// Here the flag comes from bindService's return value, so it is already true while the
			// connection is pending; onServiceConnected sets it again.
			cacheServiceBound = bindService(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cyrevik.souratealmulk.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(); 
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cyrevik.souratealmulk.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(); 
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(); 
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
	    updateSeekBar();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch item, the track info fields and the flags that onCreate reads back.
	 * The scroll offset is taken from the live dialog only while it is shown; otherwise it is not
	 * written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null) {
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
	    
	    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Reuses a single Toast and updates its text, instead of creating a new one per message. Null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Builds the argument for the listening_to string: the title, then whichever of artist, album
	 * and year are present in parentheses joined by commas, then the URL when the item displays
	 * it. Example: title T, no artist, album A and year Y give "T (A, Y)". Without a title only
	 * the URL is used, and a null item gives an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title;
		String artist;
    	String album;
    	String year;
    	boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		
    	title = "";
    	if (item != null) {
    		if (item.title != null && item.title.length() > 0) {
    			title = item.title;
    			
    			artist = item.artist;
                album = item.album;
                year = item.year;
                if (artist != null && artist.length() > 0)
                	hasArtist = true;
                else
                	hasArtist = false;
                if (album != null && album.length() > 0)
                	hasAlbum = true;
                else
                	hasAlbum = false;
                if (year != null && year.length() > 0)
                	hasYear = true;
                else
                	hasYear = false;

                if (hasArtist == true || hasAlbum == true || hasYear == true) {
                	title += " (";
                    if (hasArtist == true)
                    {
                    	title += artist;
                    	if (hasAlbum == true)
                    		title += (", " + album);
                    	if (hasYear == true)
                    		title += (", " + year);
                    }
                    else
                    {
                    	if (hasAlbum == true)
                    	{
                    		title += album;
                    		if (hasYear == true)
                        		title += (", " + year);
                    	}
                    	else
                    	{
                    		if (hasYear == true)
                        		title += year;
                    	}
                    }
                    title += ")";
                }
                if (item.isUrlDisplayed()) {
                	if (title.length() > 0)
                		title += " ";
                	title += item.url;
                }
    		} else if (item.url != null && item.url.length() > 0) {
    			title = item.url;
    		}
        }

        return getString(R.string.listening_to, title);
	}
}
