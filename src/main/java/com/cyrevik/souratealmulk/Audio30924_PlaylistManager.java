/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist file, EXPAND rebuilds the held playlist with tracks from four string-array resources,
 * and SAVE writes the held playlist to a file. Results live in the static currentPlaylist, so a
 * LOAD or setLoadedPlaylist must come before EXPAND or SAVE can succeed. Each status change is
 * stored in private SharedPreferences so the static query helpers can read it from any Context,
 * and job outcomes are announced by broadcasts in the default category. CANCEL is acted on in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks.
 */
package com.cyrevik.souratealmulk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30924_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance in the process and outlives a destroyed service.
	 * LOAD, EXPAND and setLoadedPlaylist write it; EXPAND, SAVE and getLoadedPlaylist read it.
	 */
	private static Playlist currentPlaylist;
	
/**
 * Written on the main thread by a CANCEL in onStartCommand and read on the worker thread, hence
 * volatile. Once true it is never cleared in this instance.
 */
private volatile boolean cancelled;
/**
 * Loader of the current LOAD or SAVE job, kept in a field so onStartCommand and onDestroy can mark
 * it CANCELLED from the main thread.
 */
private volatile Playlist.PlaylistLoader storage;
/**
 * Builder of the current EXPAND job, kept so that a CANCEL or onDestroy can cancel it while it
 * runs.
 */
private volatile Playlist.PlaylistBuilder expander;
/**
 * In-memory copy of the last status passed to setStatus. Broadcasts read this field, while other
 * components read the stored copy through getStatus.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio30924_PlaylistManager() {
		super("Audio30924_PlaylistManager");
	}

	/**
	 * Returns what the last LOAD, EXPAND or setLoadedPlaylist left behind, or null if none of them
	 * has set it yet.
	 */
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads and is young enough. Status then becomes STALE, NOT_FOUND
	 * or ERROR_LOADING, or stays unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String file, long maxAge) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.open(this, file);
				// The age check runs only when open neither failed nor was cancelled. A cancelled
				// open leaves the status at LOADING, and onHandleIntent then replaces it with
				// CANCELLED_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long lastModified = now - storage.savedTimeMillis;
					// With the default maxAge of 86,400,000 ms, a file saved 90,000,000 ms ago is
					// STALE and is not read, while one saved 3,600,000 ms ago is read. A negative
					// age, meaning a save time later than now, also counts as stale. A maxAge of
					// zero or less turns the age check off.
					if (maxAge > 0 && (lastModified < 0 || lastModified > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException and the compiler would otherwise reject it as
				// unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus last stored in any instance and returns UNKNOWN if none has
	 * been stored. The stored name is turned back into the enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences playlistPreferences = context.getSharedPreferences("com.cyrevik.souratealmulk.Audio30924.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPreferences != null && playlistPreferences.contains("STATUS")) {
			String statusName = playlistPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Lets other components hand in a playlist for a later EXPAND or SAVE without running a LOAD
	 * job.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the file name. A
	 * null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is placed in storage before saving. onDestroy does not mark it cancelled
			// while the status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", file);
		        this.sendBroadcast(broadcastIntent);
		        
		        // Returning here skips the shared failure path below.
		        return;
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}
	
	/**
	 * Updates the field first, then stores the name under STATUS with commit, which writes
	 * synchronously. A getStatus call made after this returns therefore sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
    	SharedPreferences playlistPreferences = getSharedPreferences("com.cyrevik.souratealmulk.Audio30924.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPreferences != null) {
    		Editor e = playlistPreferences.edit();
    		if (e != null) {
    			e.putString("STATUS", status.name());
    			e.commit();
    		}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, which each caller sets just before
	 * calling. It adds the file name and the playlist id only when they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	broadcastIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
        	broadcastIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the stored status and returns true for LOADING and for EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the stored status and returns true for SAVING and for EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked CANCELLED by setting its state
		// directly. This is skipped while the status is SAVING, so a save in progress is not
		// marked.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) { 
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// The builder is cancelled only if it is running or pending.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			
			final String action = intent.getAction();
	        if ("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.action.LOAD".equals(action)) {
	        	// LOADING is stored before any input check, so even an empty file name is briefly
	        	// reported as loading before ERROR_LOADING replaces it.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	String file = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
	        	// If the extra is absent, max age defaults to AlarmManager.INTERVAL_DAY, which is
	        	// one day in milliseconds.
	        	long maxAge = intent.getLongExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
	        	
	        	if (file != null && !"".equals(file)) {         	
		        	playlist = loadPlaylist(file, maxAge);
		        	
		        	// A result counts only when no CANCEL arrived and neither the loader nor the
		        	// builder is marked cancelled. Otherwise any loaded playlist is dropped, and
		        	// CANCELLED_LOADING replaces the status that loadPlaylist set.
		        	if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
			        	if (playlist != null) {
			        		if (playlist != null) {
					        	Intent broadcastIntent = new Intent();
					            broadcastIntent.setAction("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_LOADED");
					            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // The playlist is published before the broadcast is sent, so
					            // receivers can fetch it with getLoadedPlaylist.
					            currentPlaylist = playlist;
					            broadcastIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", file);
					            sendBroadcast(broadcastIntent);
			        		}
			        	}
			        	else {
		                	Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Holds the reason set by loadPlaylist.
		                    broadcastIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", status.name());
		                    broadcastIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", file);
		                    sendBroadcast(broadcastIntent);
			        	}
		        	}
		        	else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(file, null);
		        	}
	        	}
	        	else {
					// A null or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(file, null);
	        	}
	        }
	        else if ("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// The job works on a local copy of the static reference, so a change to
	        	// currentPlaylist during the build does not affect it.
	        	Playlist source = currentPlaylist;
	        	if (source != null) { 
		        	String id = source.id;
					
			    	// Each of the four ids should name a string-array resource. A missing extra
			    	// gives 0.
			    	int files_id = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", 0);
			    	int titles_id = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	int descriptions_id = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	int track_types_id = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	
			    	String file = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
			    	// Saving afterwards needs the extra set to true and a file name other than the
			    	// empty string. A missing name still passes this test, and savePlaylist then
			    	// rejects it with ERROR_SAVING.
			    	boolean saveAfterExpanding = (!"".equals(file) && intent.getBooleanExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
			    	playlist = null;
			    	
					// A CANCEL that arrived before the build starts ends the job here, and the
					// error broadcast carries the source id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
					    Resources resources = getResources();
					    if (resources != null) {
						    // The builder keeps the source id and title. It is stored in expander
						    // before the build starts so that a CANCEL or onDestroy can reach it.
						    expander = new Playlist.PlaylistBuilder(source.id, source.title);
						    if (expander != null) {
							    String[] files = resources.getStringArray(files_id);
							    String[] titles = resources.getStringArray(titles_id);
							    String[] descriptions = resources.getStringArray(descriptions_id);
							    String[] trackTypes = resources.getStringArray(track_types_id);						
							    
							    Playlist.PlaylistBuilder builder = expander;
							    builder.description = source.description;
							    builder.category = source.category;
							    builder.iconName = source.iconName;
							    builder.tags = source.tags;
							    playlist = builder
							        .addTracks(files, titles, descriptions, trackTypes)
							        .build();
						    }
					    }
					}
					
					// If the builder was cancelled during the build, that takes priority over any
					// playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else {
			        	if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);          		
			        		if (playlist != null) {
			            		Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // The expanded playlist replaces the source in currentPlaylist, so
					            // a later SAVE writes the expanded one.
					            currentPlaylist = playlist;
			                    broadcastIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                    sendBroadcast(broadcastIntent);
			        		}
			        		
			        		// Saving runs after EXPANDED has been broadcast, so the status then
			        		// moves on to SAVING and then to SAVED or ERROR_SAVING.
			        		if (saveAfterExpanding) {
			        			savePlaylist(playlist, file);
			        		}
				    	}
			        	else {
			        		// A null result, which also happens when getResources returns null, is
			        		// reported as ERROR_EXPANDING with the source id.
			        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        		broadcastError(null, id);
			        	}
					}
	        	}
	        	else {
	        		// With no held playlist, the error broadcast carries neither a file name nor
	        		// an id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
		    else if ("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.action.SAVE".equals(action)) {
		    	// SAVE writes whatever currentPlaylist holds. If nothing is held, savePlaylist
		    	// reports ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	String file = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
		    	
		    	savePlaylist(currentPlaylist, file);
		    }
		    else if ("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.action.CANCEL".equals(action)) {
		    	// cancelling is handled in onStartCommand
	        }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread right away,
			// while onHandleIntent would see it only after the running job had finished.
			if ("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (storage != null) { 
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
        	    // Stopping the service leads to onDestroy, which runs its own cancel checks.
        	    this.stopSelf();
			}
		}
		
    	// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
	}
}
