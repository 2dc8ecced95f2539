package com.cyrevik.souratealmulk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * step's status is kept in memory for broadcasts and in shared preferences so other components can
 * read it through the static getters.
 */
public class Audio30927_PlaylistManager extends IntentService {

	/**
	 * Shared by all callers through getPlaylist and setPlaylist. This class replaces it only after
	 * a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio30927_PlaylistManager() {
		super("Audio30927_PlaylistManager");
	}

	/**
	 * Gets the current playlist
	 * 
	 * @return the playlist
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param playlist
	 *            to set it to
	 */
	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the last known status of the playlist manager
	 * 
	 * @return the last known status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one in setStatus, or readers see UNKNOWN.
		final SharedPreferences state = context.getSharedPreferences(
				"com.cyrevik.souratealmulk.Audio30927.PlaylistManager", Context.MODE_PRIVATE);
		if ((state != null) && state.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, since valueOf throws for
			// any other value. A missing key yields UNKNOWN.
			stat = PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	/**
	 * @param context
	 *            to read the status from
	 * @return true if is expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            to read the status from
	 * @return true if is loading playlist or is expanding a playlist
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context
	 *            to read the status from
	 * @return true if is saving playlist or is expanding a playlist
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Loads the playlist from the file "filename". If maxAge is greater than
	 * zero and the difference between "now" and the timestamp of the stored
	 * playlist is negative or greater than maxAge, the playlist is stale and
	 * is not returned.
	 * 
	 * @param filename
	 *            of the file containing the playlist
	 * @param maxAge
	 *            is the allowed difference between the timestamp when the
	 *            playlist was written and "now".
	 * @return the newly loaded playlist, or null on error
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				// With a one-day maxAge (86400000), a file written 1000 ms earlier gives diff 1000
				// and is fresh. A file stamped in the future gives a negative diff and is stale.
				final long timestamp = System.currentTimeMillis();
				storage.open(this, filename);
				// When the loader reports cancellation or failure without throwing, the status
				// becomes CANCELLED_LOADING or ERROR_LOADING and null is returned.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long diff = timestamp - storage.savedTimeMillis;
					if ((maxAge <= 0) || ((diff >= 0) && (diff <= maxAge))) {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Stores the status in memory and in the shared preferences
	 * 
	 * @param status
	 *            the new status
	 */
	private void setStatus(final PlaylistStatus status) {
		// commit writes synchronously, so the stored status is current before any broadcast that
		// follows.
		this.status = status;
		final SharedPreferences state = getSharedPreferences(
				"com.cyrevik.souratealmulk.Audio30927.PlaylistManager", Context.MODE_PRIVATE);
		if (state != null) {
			final SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result
	 * 
	 * @param playlist
	 *            to save
	 * @param filename
	 *            of the file to write
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts the current status as an error
	 * 
	 * @param filename
	 *            added to the broadcast if not null
	 * @param playlistId
	 *            added to the broadcast if not null
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// saving is not cancelled
		if ((status != PlaylistStatus.SAVING) && (storage != null)
				&& (storage.isPending() || storage.isRunning())) {
			// Only loads are cancelled here. The status check leaves an in-progress save running.
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		boolean saveAfterExpanding = false;

		if (intent == null) {
			return; // no intent, no need to handle it - go back
		}
		final String action = intent.getAction();
		if ("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, which is 24 hours. A value of zero or less
			// accepts a playlist of any age.
			final long maxAge = intent
					.getLongExtra(
							"com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000);
			if ((filename != null) && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// A CANCEL that arrives during the load sets these flags from the main thread. The
				// expander check uses whatever builder a previous EXPAND left behind.
				if (!cancelled && ((storage == null) || !storage.isCancelled())
						&& ((expander == null) || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers calling getPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else { // loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String playlistId = playlist.id;
				// All four resource ids default to 0. Callers must supply real array ids, because
				// getStringArray throws Resources.NotFoundException for an unknown id.
				final int filesResId = intent
						.getIntExtra(
								"com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent
						.getIntExtra(
								"com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesResId = intent.getIntExtra(
						"com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent
						.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
				// The same filename is later passed to savePlaylist, which rejects null or empty
				// names with ERROR_SAVING.
				if (!"".equals(filename)
						&& intent
								.getBooleanExtra(
										"com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false)) {
					saveAfterExpanding = true;
				}
				Playlist expandedPlaylist = null;
				boolean cancelReported = false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					cancelReported = true;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder takes id and name from the current playlist. Description,
						// url, artist and tag are copied over so only the tracks change.
						expander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.url = playlist.url;
							expander.artist = playlist.artist;
							expander.tag = playlist.tag;
							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled builder wins even if build returned a playlist, so currentPlaylist
				// is left unchanged.
				if (!cancelReported && ((expander == null) || !expander.isCancelled())) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else if (!cancelReported) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent
					.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
			// With no current playlist, this ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.cyrevik.souratealmulk.Audio30927.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent is still busy with the
		// earlier intent. Nothing resets cancelled, so it affects every later intent of this
		// instance.
		if ((intent != null)
				&& "com.cyrevik.souratealmulk.Audio30927.PlaylistManager.action.CANCEL".equals(intent
						.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
