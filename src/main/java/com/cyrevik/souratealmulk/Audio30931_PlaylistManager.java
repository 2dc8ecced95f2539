/*
 * Runs playlist jobs on the IntentService worker thread, one request at a time: LOAD reads a saved
 * playlist file, EXPAND builds a full playlist from the shared current playlist and track
 * string-array resources, SAVE writes the current playlist to a file, and CANCEL stops the running
 * work. Each step records a PlaylistStatus both in a field and in a private SharedPreferences
 * file, and the static query methods read that file back from any context. Results go out as
 * broadcasts in the default category. A loaded or expanded playlist is handed over through the
 * static currentPlaylist, which is set before its broadcast is sent.
 */
package com.cyrevik.souratealmulk;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.cyrevik.souratealmulk.Playlist.PlaylistBuilder;
import com.cyrevik.souratealmulk.Playlist.PlaylistLoader;
import com.cyrevik.souratealmulk.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30931_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus; broadcastError, the NOT_LOADED broadcast and the cancel
	 * test in EXPAND read it, and onDestroy uses it to spare a running save. It is volatile
	 * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
	 * worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the load or save in progress; loadPlaylist and savePlaylist replace it on each
	 * call, and the main thread marks it CANCELLED to stop it.
	 */
	private volatile PlaylistLoader storage;
	/**
	 * Builder for the expansion in progress, kept in a field so a cancel from the main thread can
	 * reach it while build runs.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a CANCEL request in onStartCommand and never cleared in this instance, so any later
	 * LOAD or EXPAND handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Playlist shared by this service and its callers through the static accessors; it outlives
	 * service instances and changes only on a successful LOAD or EXPAND or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio30931_PlaylistManager() {
		// The name is handed to IntentService for its worker thread.
		super("Audio30931_PlaylistManager");
	}



	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when none was ever stored;
	 * valueOf accepts the stored string because setStatus writes a constant's name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = context.getSharedPreferences("com.cyrevik.souratealmulk.Audio30931.PlaylistManager", MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}



	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	/**
	 * Judged from the persisted status, so a caller needs no reference to a running service
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}



	/**
	 * Both busy states are tested against a single preferences read.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}



	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}



	/** Loads the playlist file if it is not older than maxAgeMillisecs
	 * (no age limit when maxAgeMillisecs is not positive).
	 * @param fileName
	 * @param maxAgeMillisecs
	 * @return the playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist result = null;

		storage = new PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before open, so the age leaves out the time spent opening.
				// With the default limit of 86,400,000 ms, a file saved at 1,000 and checked at
				// 86,401,000 has an age of 86,400,000 and is fresh; one millisecond later it is
				// stale, and so is any negative age from a save time ahead of the clock.
				final long mostRecent = System.currentTimeMillis();
				storage.open(this, fileName);
				// If open was cancelled, the status is left as the caller set it; if it failed
				// without throwing, it becomes ERROR_LOADING. Null is returned.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long age = mostRecent - storage.savedTimeMillis;
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						// FRESH is set only after read returns; if an IOException comes out of
						// read, the catch below sets ERROR_LOADING and result stays null.
						result = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// is reported as NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return result;
	}



	/**
	 * Writes playlist under fileName and broadcasts PLAYLIST_SAVED with the name. A null playlist,
	 * a null or empty name, or an IOException from save sets ERROR_SAVING and sends an error
	 * broadcast instead.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			// SAVING must be in place before save starts, because onDestroy checks it and leaves
			// this loader running.
			setStatus(PlaylistStatus.SAVING);

			storage = new PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					final Intent response = new Intent();
					response.setAction("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_SAVED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(response);
				} catch (final IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}

		}
	}



	/**
	 * Sets the field first, because broadcastError reads it right after most calls. It then
	 * commits the name under STATUS; commit writes synchronously, so a following readStatus sees
	 * the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPrefs = getSharedPreferences("com.cyrevik.souratealmulk.Audio30931.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}



	@Override
	public void onCreate() {
		super.onCreate();
	}



	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if ((status != PlaylistStatus.SAVING) && (storage != null) && ((storage.isPending()) || (storage.isRunning()))) {
			storage.state = LoadState.CANCELLED;
		}

		// An expander that is still pending or running is cancelled; a finished one is left alone.
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}

		// super.onDestroy comes last; for IntentService it stops the worker thread's looper.
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(final Intent intent) {
		// Requests reach this method one at a time on the worker thread, in the order they were
		// started; CANCEL takes effect earlier, in onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is committed before the extras are checked, so readStatus shows a busy
				// state for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
				// A missing MAX_AGE_MILLISECS extra defaults to 86,400,000 ms, which is 24 hours;
				// zero or a negative value turns the age limit off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist result = loadPlaylist(fileName, maxAgeMillisecs);

					// The cancel test runs before the result test, so a playlist read just before
					// a cancel is dropped and currentPlaylist stays unchanged. An expander left
					// cancelled by an earlier EXPAND also makes this load count as cancelled.
					if (cancelled || (storage != null) && (storage.isCancelled()) || (expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (result != null) {
						if (result != null) {
							final Intent response = new Intent();
							response.setAction("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so a receiver that
							// calls getCurrentPlaylist gets this result; the status stays FRESH as
							// loadPlaylist set it.
							currentPlaylist = result;
							response.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(response);
						}
					} else {
						final Intent response = new Intent();
						response.setAction("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS is STALE, NOT_FOUND or ERROR_LOADING.
						response.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", status.name());
						response.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(response);
					}
				}
			} else if ("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the playlist left by an earlier LOAD or by setCurrentPlaylist;
				// without one it ends in ERROR_EXPANDING with an error broadcast that carries
				// neither a file name nor an id.
				final Playlist shallow = currentPlaylist;

				if (shallow != null) {
					final String folderPath = shallow.id;
					// Each of these four extras must name a string-array resource; the arrays are
					// passed together to addTracks as files, titles, descriptions and types.
					final int filesResId = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePlaylistAs = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING to be true and a name that is not empty. A
					// missing FILENAME still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(savePlaylistAs)) && (intent.getBooleanExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist result = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The expander keeps whatever value it had; the status test below is what
						// stops this cancel from being reported twice.
						broadcastError(null, shallow.id);
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The new builder gets only the id and title, so the metadata is
							// copied by hand below; the expanded playlist keeps the shallow one's
							// details and gains the tracks.
							expander = new PlaylistBuilder(shallow.id, shallow.title);
							if (expander != null) {
								final String[] trackFileNames = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy metadata
								expander.description = shallow.description;
								expander.category = shallow.category;
								expander.author = shallow.author;
								expander.language = shallow.language;

								result = expander
										.addTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}

					// NTS: Check its cancelled property,
					//      not the field cancelled above
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the expansion was skipped
					} else if ((expander != null) && (expander.isCancelled())) {
						// The status test before this branch works because EXPANDING was set at
						// the start of this request, so the status reads CANCELLED_EXPANDING only
						// after the skip branch has sent its error. This branch covers a cancel
						// that reached the builder while it ran.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, folderPath);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (result != null) {
							final Intent response = new Intent();
							response.setAction("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced by the expanded playlist before the
							// broadcast, which carries only the playlist's id.
							currentPlaylist = result;
							response.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(response);
						}

						if (savePlaylist) {
							// The save runs in this same worker call, after the EXPANDED
							// broadcast, and moves the status on to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(result, savePlaylistAs);
						}
					} else {
						// Reached when the result is null and neither cancel test matched.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, folderPath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before savePlaylist checks its arguments, so the status is busy
				// from the start; whatever playlist is current gets saved under the FILENAME
				// extra.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String playlistId = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, playlistId);
			} else if ("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

	}



	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each request is started, before it is queued, so a CANCEL
		// takes effect while onHandleIntent is still busy with an earlier request. The flag and
		// the two cancels reach the worker through the volatile fields.
		if ((intent != null) && ("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (storage != null) {
				storage.state = LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// stopSelf ends the service and leads to onDestroy; the CANCEL intent is still passed
			// to super below, which queues it like any other request.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}



	/**
	 * Sends the ERROR broadcast with the current status name, so callers set the status first.
	 * FILENAME and PLAYLIST_ID are added only when not null: a load error names a file, an expand
	 * error names a playlist id, and an EXPAND with no current playlist names neither.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent response = new Intent();
		response.setAction("com.cyrevik.souratealmulk.Audio30931.PlaylistManager.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			response.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			response.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(response);
	}

}
