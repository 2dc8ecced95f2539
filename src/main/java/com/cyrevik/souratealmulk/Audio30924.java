/*
 * Shows an audio playlist as a list with player controls and a seek bar, and drives a bound
 * AudioService by sending it action intents. An AudioCacheService is also bound, for per-track
 * download, cancel, delete and rewind actions, and a background CacheCheckTask matches the list's
 * cache marks to the files on disk. The playlist is either built directly from resource arrays or
 * loaded and expanded by Audio30924_PlaylistManager, whose broadcasts PlaylistManagerReceiver
 * turns into a new `playlist`. Bindings and receivers are set up in onStart and torn down in
 * onStop. Most UI updates first check isPlayingThisPlaylist, so state from a service that holds
 * some other playlist is ignored.
 */
package com.cyrevik.souratealmulk;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Listens to its own control buttons (wired in onCreate) and to list rows; refreshPlaylistList
 * passes this activity to PlaylistAdapter three times, once for each listener role.
 */
public class Audio30924
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. They share no namespace
	 * with the request codes below, so the repeated value 2 does not clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request codes used both for runtime permission requests and as the "pending" sound type.
	 * requestStoragePermissionAndSet and onRequestPermissionsResult map each one to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_RING = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Kept apart from 1 to 3 because it comes back through onActivityResult from the system
	 * settings screen, not through the permission callback.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstLaunch = true;
	/**
	 * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
	 * "material" is available.
	 */
	private static AndromoActivity.ThemeHelper activityHelper =
			new AndromoActivity.ThemeHelper();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set when the player connection delivers its binder and cleared in onDestroy. Nearly every
	 * method null-checks it, because commands can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart and again when the cache connection
	 * completes. It is cleared on disconnect and in onStop, where it also decides whether
	 * unbindService is called.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheCheckTask cacheCheckTask;
	private View trackInfoView;
	/**
	 * Track-info dialog contents and scroll offset. They are written when a fetch completes, read
	 * by onPrepareDialog, and saved and restored through the instance state so the dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info is being fetched for this item. It is saved as a parcelable, and
	 * when restored it makes onCreate treat track info as pending.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a URL in hasNewBadHtml and carried across recreation in the saved state. It
	 * is volatile because it may be read from more than one thread.
	 */
	volatile String lastBad7Html;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started once both a playlist and the service exist. Both the
	 * service connection and refreshPlaylistList clear it after acting.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request for the refresh animation that arrived before the refresh menu item
	 * existed. onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheServiceHolder cacheConnectionHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getDefaultThemeIndex, and the
	 * share text uses it as a fallback name.
	 */
	int defaultStationId = -1;
	/**
	 * Carry the sound type and row index across the asynchronous permission dialog, the settings
	 * screen and the permission result. -1 means nothing is pending. Every completion, denial or
	 * cancel path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType podcastPlayMode = PlayerType.STREAM;
	/**
	 * A single toast is reused, so quick successive messages replace each other on screen instead
	 * of queueing.
	 */
	private Toast toast = null;
	/**
	 * Starting tint values only. applyToolbarColors, called at the end of onCreate, replaces both.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound becomes true only once the connection delivers the binder. bindRequested
	 * becomes true as soon as bindService is called, so onStart never binds twice while a bind is
	 * still in flight.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Gate which context-menu entries exist and whether the share item appears in the action bar.
	 * Each is checked again when its entry is chosen.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Flips on every blink tick, so the current-time view alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with no Looper argument, so it posts to the thread that built the activity.
	 * Background fetch callbacks use it to touch dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;


	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder rawBinder) {

			// The service publishes itself through the binder's serviceReference. The result of
			// get() is cast directly, so the binder must come from AudioService.
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Syncs the seek bar straight away, so a service that was already playing this
			// playlist shows its position and buttons.
			updateSeekBar();
			// If this playlist is loaded but paused, the time display resumes blinking as the
			// paused-state broadcast would have made it do.
			if (isPlayingThisPlaylist() && audioService.getState()
					== AudioService.PlaybackState.Paused) {

				if (blinkTask != null) blinkTask.start();
			}

			if (playlist != null && audioService != null) {

				// Reconciles the two playlists. A service with none, or an empty one, receives
				// ours without auto-starting. A service holding the same tracks keeps its
				// instance, which becomes ours and the adapter's, so the current index is shared.
				// A service holding any other playlist is left alone.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {

					if (playlist.isSameAs(currentPlaylist)) {

						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = ((PlaylistAdapter)
								recyclerView.getAdapter());
						if (adapter != null) adapter.setPlaylist(currentPlaylist);
					}
				}

				// A refresh deferred until the service connected now starts the first track.
				if (pendingRefresh) {

					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Indicators come from saved preferences, so they are right even before any playlist
			// is loaded.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {

			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder rawBinder) {

			ServiceBinder binder = (ServiceBinder) rawBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The service is switched to this screen's cache file before the check task runs,
			// because the task looks up this playlist's URLs in that cache.
			cacheService.switchCache("Audio30924_cache.dat");
			cacheCheckTask = new CacheCheckTask();
			// The task reaches playlist, audioService and cacheService through this reference, so
			// it must be set before execute.
			cacheCheckTask.activity = Audio30924.this;
			cacheCheckTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {

			cacheBound = false;
			cacheConnectionHolder = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinkTask =
			new BlinkTimer(new Runnable() { @Override public final void run() {

		// Runs on each BlinkTimer tick. It shows the view when blinkVisible is set and hides it
		// otherwise, then flips the flag, so two ticks make one on-off cycle.
		if (currentTimeView != null) {

			if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
			else currentTimeView.setVisibility(View.INVISIBLE);

			blinkVisible = !blinkVisible;
		}
	}});

	/**
	 * Polls the service position once per 1000 ms. It reschedules itself only while the service
	 * reports playing, so polling ends by itself on pause or stop, and updateSeekBar restarts it.
	 */
	private Runnable seekBarUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int position = audioService.getPosition();
					// A position of -1 means the service has none to report, so the time text
					// shows 0:00 instead of a formatted value.
					if (position != -1) {

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {

						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {

						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Last permission step before a sound is set. The pending fields are stored first, because
	 * both the rationale dialog and the system permission prompt answer later. When permission is
	 * already granted, the sound is applied at once and the pending fields are cleared. Otherwise
	 * the result is handled by the dialog listener or by onRequestPermissionsResult.
	 */
	private void requestStoragePermissionAndSet(int requestCode,
			int index) {

		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				permission) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {

				String message = getString(
						R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickHandler =
						new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog,
							int which) {

						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:

								// Reads the field rather than the parameter because the listener
								// runs after this method has returned. Both hold the same code
								// unless another request replaced it in between.
								ActivityCompat.requestPermissions(
										Audio30924.this,
										new String[] { Manifest.permission
												.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:

								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelHandler =
						new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface
							dialog) {

						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog(message, clickHandler,
						cancelHandler);
			} else {

				// No rationale is needed, so the system prompt is shown directly; its answer
				// arrives in onRequestPermissionsResult with this request code.
				ActivityCompat.requestPermissions(this,
						new String[] { permission }, requestCode);
			}
		} else {

			// Maps the request code to a RingtoneManager type. For example,
			// REQUEST_NOTIFICATION_SOUND (2) becomes TYPE_NOTIFICATION. Unknown codes do nothing,
			// but still clear the pending fields below.
			switch (requestCode) {

				case REQUEST_RING:

					setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION_SOUND:

					setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM_SOUND:

					setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:

					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * First permission step for setting a sound, used when canWriteSettings is false. The
	 * permission cannot be requested at runtime, so a dialog explains it and the positive button
	 * opens the system settings page. When that page returns, onActivityResult re-checks the
	 * permission and continues into requestStoragePermissionAndSet with the stored code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {

		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		String message = getString(
				R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickHandler =
				new DialogInterface.OnClickListener() {

			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public final void onClick(DialogInterface dialog,
					int which) {

				switch (which) {

					case DialogInterface.BUTTON_POSITIVE:

						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						// The package URI opens the settings page for this application rather than
						// the general list of apps.
						intent.setData(Uri
								.parse("package:com.cyrevik.souratealmulk"));

						startActivityForResult(intent,
								REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:

						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelHandler =
				new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface
					dialog) {

				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showPermissionDialog(message, clickHandler, cancelHandler);
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickHandler,
			DialogInterface.OnCancelListener cancelHandler) {

		// Both buttons share one click listener, which tells them apart by the `which` argument.
		// The cancel listener covers back-press and outside taps, which fire no button.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.ok, clickHandler).setNegativeButton(R.string.cancel, clickHandler)
				.setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * An empty grantResults array, which is what an interrupted request delivers, counts as
	 * denied. The row index comes from pendingItemIndex, stored before the prompt was shown. The
	 * pending fields are reset afterwards on every path, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		boolean granted;
		switch (requestCode) {

			case REQUEST_RING:

				granted = grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED;

				if (granted) {

					setRingtoneOrSound(pendingItemIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_SOUND:

				granted = grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED;

				if (granted) {

					setRingtoneOrSound(pendingItemIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_SOUND:

				granted = grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED;

				if (granted) {

					setRingtoneOrSound(pendingItemIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			default:

				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Below M there is no separate write-settings grant, so the method reports true and the
	 * settings screen is never shown there.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {

		boolean canWrite;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

			canWrite = true;
		} else {

			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {

		// The result code from the settings screen is not used. The permission is re-checked
		// directly, and the chain continues only when it is now granted and both a code and an
		// index are still pending.
		if (requestCode == REQUEST_WRITE_SETTINGS) {

			if (canWriteSettings()) {

				if (pendingRequestCode != -1
						&& pendingItemIndex != -1) {

					requestStoragePermissionAndSet(pendingRequestCode,
							pendingItemIndex);
				}
			} else {

				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
	 * TelephonyManager counts as having phone service. The ringtone menu entry and the ringtone
	 * setting both depend on this.
	 */
	private boolean hasPhoneService() {

		TelephonyManager telephonyService =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return (telephonyService == null || telephonyService
				.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Asks the ringtone service to set the playlist item at the passed
	 * position as the sound of the passed type.
	 *
	 * @param position The item's index into the playlist.
	 * @param type The sound type (ringtone, notification or alarm).
	 */

	private void setRingtoneOrSound(int position, int type) {

		// Checks run in this order: external storage mounted, playlist present, valid index, item
		// not a live stream, ringtone not requested on a device without phone service. Each
		// failure shows its own toast. Only when all pass is SetRingtoneService started, with the
		// item, the playlist folder and the type as extras.
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem item = (playlist.isValidIndex(position) ?
						playlist.itemAt(position) : null);
				if (item != null) {

					if (item.stream.isLive()) {

						// getRingtoneTypeName throws for unknown types, but every caller passes
						// one of the three RingtoneManager types it handles.
						Toast.makeText(this, getString(R.string
								.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService()
							&& type == RingtoneManager.TYPE_RINGTONE) {

						Toast.makeText(this,
								R.string
								.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {

						Intent setService = new Intent(this,
								SetRingtoneService.class);

						setService.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_ITEM",
								item);

						setService.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);

						setService.putExtra(
								"com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_TYPE",
								type);

						startService(setService);
					}
				} else {

					Toast.makeText(this, R.string
							.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {

				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {

			Toast.makeText(this, getString(
					R.string
					.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions, and unregistered in onStop.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!"com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {

				"com.cyrevik.souratealmulk.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Reads the mode from the shared "AudioActivity" preferences file, which setRepeatMode writes.
	 * The stored name is passed to valueOf, which either returns a constant or throws
	 * IllegalArgumentException for an unknown name. So the later fallbacks (playlist, then
	 * service, then OFF) apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.cyrevik.souratealmulk.AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null) {

			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE",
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
	 * Same scheme as getSavedRepeatMode, under the PLAYLIST_MODE key, with SEQUENTIAL as the
	 * default. setShuffleMode writes this key.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.cyrevik.souratealmulk.AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null) {

			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	/**
	 * Gives the localized name used in the "unable to set" messages. Any type other than the three
	 * sounds throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {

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

			default:

				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Stores the text in statusText as well as showing it, so it survives recreation and can be
	 * compared with the no_track string by the broadcast receiver. The view is looked up lazily
	 * and kept until playTrackAt or onStop clears it.
	 */
	private void setTrackTitle(String title) {

		statusText = title;
		if (trackTitleView == null) {

			trackTitleView = (TextView) findViewById(
					R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Looks the view up lazily and keeps it. Before the controls are inflated the lookup returns
	 * null and the text is dropped.
	 */
	private void setCurrentTimeText(String time) {

		if (currentTimeView == null) {

			currentTimeView = (TextView) findViewById(
					R.id.time_current);
		}
		if (currentTimeView != null) {

			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {

		if (totalTimeView == null) {

			totalTimeView = (TextView) findViewById(
					R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	/**
	 * Always looks the seek bar up again, since onStop drops it. The bar is disabled when there is
	 * no service or the service holds another playlist. Otherwise it copies duration, position and
	 * times from the service, restarts polling while playing, installs the drag listener and
	 * refreshes the play and pause buttons.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService == null || !isPlayingThisPlaylist()) {

				seekBar.setEnabled(false);
			} else {

				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration());

					// The title is written only while trackTitleView is null, that is after
					// playTrackAt or onStop cleared it. A freshly started track therefore gets its
					// title once, without overwriting text that later broadcasts set.
					if (trackTitleView == null) {

						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					if (position != -1) {

						seekBar.setProgress(position);
						setCurrentTimeText(
								TimeFormatter.format(position));
					} else {

						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 shows 0:00 as the total. The bar's maximum above is still
					// set to that raw value.
					int duration = audioService.getDuration();
					if (duration != -1) {

						setTotalTimeText(
								TimeFormatter.format(duration));
					} else {

						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {

						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {

					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Only drags by the user seek. Progress set by the poller or by broadcasts
						// also calls this listener, with fromUser false, and is ignored. The time
						// text follows the drag even when the service holds another playlist and
						// no seek is sent.
						if (fromUser && audioService != null) {

							if (isPlayingThisPlaylist()) {

								audioService.seekTo(progress);
							}

							setCurrentTimeText(
									TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The two buttons are shown one at a time. When the service holds another playlist, `playing`
	 * is forced to false, so this screen always offers play.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {

			if (playing) {

				playButton.setVisibility(View.GONE);
			} else {

				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {

			if (playing) {

				pauseButton.setVisibility(View.VISIBLE);
			} else {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Means "the service holds a playlist with the same content as ours", whether or not it is
	 * playing. Content is judged by isSameAs, not by identity. Broadcast handling, seeking and
	 * prev/next routing all depend on it.
	 */
	private boolean isPlayingThisPlaylist() {

		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {

			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action and the item id carries the row position, which
	 * onContextItemSelected reads back. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info, 11 download and play, 12 download, 13 cancel download, 14 play, 15 stream, 16 pause,
	 * 17 stop, 18 rewind, 19 delete. Nothing is added for an invalid index.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.itemAt(position);
			if (item != null) {

				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs phone service; the other sound entries depend on their
			// flags alone.
			if (showRingtoneMenu && hasPhoneService()) {

				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {

				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {

				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {

				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isRemote() && !item.stream.isLive()) {

				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			if (item != null && cacheService != null) {

				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			menu.add(15, position, 0, R.string.audio_context_menu_stream);
			// Pause and stop appear only when the service holds this playlist. Rewind also appears
			// whenever the cache service is bound, because it can then reset the stored progress.
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {

				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			if (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) || cacheService != null)) {

				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
			if (item != null) {

				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio30924_activity_title);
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
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isParentReachable() {

		return activityHelper.isAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Order matters here. The control stub must be inflated before buttons are looked up, the
		// recycler set up before refreshPlaylistList can give it an adapter, and saved state
		// restored before the playlist load decides on its maximum age.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio30924_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {

			// setInflatedId(NO_ID) keeps the id declared in the inflated layout. If inflation
			// yields nothing, the stub is hidden so it takes no space.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {

				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; later calls keep the existing index.
		if (defaultStationId == -1) {

			defaultStationId = AppUtils.getDefaultThemeIndex(this);
		}

		// True when a fetch was in progress or the track-info dialog was open when state was
		// saved.
		boolean trackInfoPending;
		if (savedInstanceState != null) {

			boolean showing = showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// For example, a restored item with showing false still gives true. Then the playlist
			// loads with a maximum age of 0 instead of a day.
			trackInfoPending = gettingTrackInfoItem != null ? true : showing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {

				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {

			trackInfoPending = false;
		}

		pendingRefresh = false;
		// When the playlist manager is idle, an expandable playlist is loaded from its saved file
		// and the refresh action is turned on, while a non-expandable one is built directly from
		// the resource arrays. When the manager is already busy, for example after recreation
		// during a load, only the flags are set and the result arrives through
		// PlaylistManagerReceiver.
		if (!Audio30924_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio30924_track_types,
					R.array.Audio30924_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;
				// 86400000 ms is 24 hours, the maximum age of the saved playlist file. It drops to
				// 0 when track-info state was restored.
				startLoadPlaylist(!showingTrackInfo && !trackInfoPending
						? 86400000L : 0L);
			} else {

				Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
				// The same id string is built in expandPlaylist, so playlists from either path
				// carry the same id.
				plBuilder.id = "Audio30924"
						+ "/playlist"
						+ "_280826"
						+ "_62321"
						+ "_30924";

				Playlist.PlaylistBuilder tracksBuilder = plBuilder.fromResources(this,
						R.array.Audio30924_track_files,
						R.array.Audio30924_track_titles,
						R.array.Audio30924_track_descriptions,
						R.array.Audio30924_track_types);

				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Saved modes are applied before build, so the new playlist starts with the user's
				// shuffle and repeat choices.
				tracksBuilder.shuffleMode = getSavedShuffleMode();
				tracksBuilder.repeatMode = getSavedRepeatMode();
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistList();
			}
		} else {

			// On recreation the restored flags are kept. Only a fresh start recomputes them.
			if (savedInstanceState == null) {

				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this,
						R.array.Audio30924_track_types,
						R.array.Audio30924_track_files);
			}

			// Resumes the spinner for an expansion that was started before recreation.
			if (Audio30924_PlaylistManager.isExpanding(this)) {

				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(
				WINDOW_SERVICE)).getDefaultDisplay();
		// The display can be null, in which case the rotation stays -1.
		if (defaultDisplay != null) {

			displayRotation = defaultDisplay.getRotation();
		}

		// -1 tells applyToolbarColors to derive the accent from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Called from fetch callbacks that may not run on the UI thread. The task state is cleared
	 * right away, and the dialog work is posted to the handler. A null info, or the very
	 * ShoutcastInfo.empty() instance, gives the item title and an empty status text. Otherwise the
	 * stream title follows two line separators, and the status lists online state, listeners and
	 * bitrate one per line.
	 */
	private void showTrackInfo(final AudioItem item,
			final ShoutcastInfo info) {

		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {

			handler.post(new Runnable() { @Override
					public final void run() {

				removeDialog(DIALOG_TRACK_INFO_PROGRESS);
				if (info == null
						|| info == ShoutcastInfo.empty()) {

					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {

					String sep = System
							.getProperty("line.separator");

					if (info.getTitle().length() > 0) {

						trackInfoTitle = item.title + sep
								+ sep + info.getTitle();
					} else {

						trackInfoTitle = item.title;
					}

					// Any nonzero online value counts as online.
					trackInfoShoutcast = (info.online != 0
							? getString(R.string
							.metadata_status_online)
							: getString(R.string
							.metadata_status_offline))
							+ sep
							+ getString(
							R.string
							.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners)
							+ sep
							+ getString(R.string
							.metadata_peak_listeners,
							info.peakListeners)
							+ sep
							+ getString(R.string
							.metadata_max_listeners,
							info.maxListeners)
							+ sep
							+ getString(R.string
							.metadata_bitrate,
							info.bitrate);
				}

				// Stream metadata has no artist, album or year, so those sections are hidden by
				// onPrepareDialog. The item's own description is shown, scrolled to the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				hasNewBadHtml(item.url);
			}});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Runs on every showDialog, after onCreateDialog has built the view once. The fields are
		// copied into the view here, so recreated dialogs pick up the restored values.
		super.onPrepareDialog(id, dialog);
		switch (id) {

			case DIALOG_TRACK_INFO:

				// trackInfoView is created in onCreateDialog, which runs before the first prepare.
				// The dialog is filled only while showingTrackInfo is set.
				if (showingTrackInfo && trackInfoView != null) {

					TextView titleTextView = (TextView) trackInfoView
							.findViewById(R.id.title_text);

					if (titleTextView != null) {

						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {

							titleTextView.setText(trackInfoTitle);
						} else {

							titleTextView.setText(getString(
									R.string.track_has_no_title));
						}
					}

					// For each of artist, album, year, status and description, the heading,
					// divider line and text are shown together when the value is non-empty and
					// hidden together otherwise.
					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);

					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);

					TextView artistTextView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);

					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {

						if (artistHeading != null) {

							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {

							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {

							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {

						if (artistHeading != null) {

							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {

							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {

							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);

					View albumLine = trackInfoView
							.findViewById(R.id.album_line);

					TextView albumTextView = (TextView) trackInfoView
							.findViewById(R.id.album_text);

					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {

						if (albumHeading != null) {

							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {

							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {

							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {

						if (albumHeading != null) {

							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {

							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {

							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);

					View yearLine = trackInfoView
							.findViewById(R.id.year_line);

					TextView yearTextView = (TextView) trackInfoView
							.findViewById(R.id.year_text);

					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {

						if (yearHeading != null) {

							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {

							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {

							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {

						if (yearHeading != null) {

							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {

							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {

							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading =
							trackInfoView.findViewById(
							R.id.shoutcast_heading);

					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);

					TextView shoutcastTextView =
							(TextView) trackInfoView.findViewById(
							R.id.shoutcast_text);

					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {

						if (shoutcastHeading != null) {

							shoutcastHeading.setVisibility(
									View.VISIBLE);
						}
						if (shoutcastLine != null) {

							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {

							shoutcastTextView.setText(
									trackInfoShoutcast);

							shoutcastTextView.setVisibility(
									View.VISIBLE);
						}
					} else {

						if (shoutcastHeading != null) {

							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {

							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {

							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);

					final View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);

					TextView descriptionTextView = (TextView)
							trackInfoView.findViewById(
							R.id.description_text);

					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {

						if (descriptionHeading != null) {

							descriptionHeading.setVisibility(
									View.VISIBLE);
						}
						if (descriptionLine != null) {

							descriptionLine.setVisibility(
									View.VISIBLE);
						}
						if (descriptionTextView != null) {

							descriptionTextView.setText(
									trackInfoDescription);

							descriptionTextView.setVisibility(
									View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(
									R.id.scrollview);

							if (scrollView != null) {

								// Posted so the scroll runs after the new text is laid out.
								// Scrolling before layout would be limited by the old content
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

						if (descriptionHeading != null) {

							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {

							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {

							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_TRACK_INFO_PROGRESS:

				// Preparing the progress dialog starts the fetch. Live streams fetch stream
				// metadata, and only when hasNewBadHtml allows it. Local assets read tags from an
				// asset descriptor, and any other item reads tags from its URL. Each listener
				// implements every AdvancedLoadHandler callback but acts only on the result
				// overload its task produces and on cancellation.
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {

					if (item.stream.isLive()) {

						// When the URL is null or equals lastBad7Html, no fetch is made and the
						// dialog shows the item with empty metadata.
						if (hasNewBadHtml(item.url)) {

							gettingTrackInfoItem = item;
							AdvancedLoadHandler listener =
									new AdvancedLoadHandler() {

								public final void onReceived(
										ShoutcastInfo info, String url) {

									showTrackInfo(item, info);
								}

								public final void onCommitted() {}
								public final void onContent(String url) {}
								public final void onContent(String url, boolean canHandle) {}
								public final void onDownloadStart() {}
								public final void onDownloadEnd() {}
								public final void onReceived(Object result, String url) {}
								public final void onMetadataTaskCancelled() {

									gettingTrackInfoItem = null;
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								}
							};

							MetadataFetchTask fetchTask =
									new MetadataFetchTask(listener);

							trackInfoTask = fetchTask;
							fetchTask.execute(new String[] { item.url });
						} else {

							showTrackInfo(item,
									ShoutcastInfo.empty());
						}
					} else {

						gettingTrackInfoItem = item;
						AdvancedLoadHandler listener =
								new AdvancedLoadHandler() {

							public final void onReceived(final Object result,
									String url) {
									// The asset and file tasks deliver a TrackInfo through the
									// Object overload; the cast relies on that.
									final TrackInfo info = (TrackInfo) result;

								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {

									handler.post(
											new Runnable() {
										@Override
										public final void run() {

											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											trackInfoTitle = item.title;
											if (info.title != null) {

												// The tag title is joined with a bare comma. For
												// example, item "A" and tag title "B" give "A,B".
												trackInfoTitle += "," + info.title;
											}
											trackInfoAlbum = info.album;
											trackInfoArtist = info.artist;
											trackInfoYear = info.year;
											// The item's own description wins; the tag description
											// is used only when the item has none.
											if (item.description != null
													&& item.description.length() > 0) {

												trackInfoDescription = item.description;
											} else {

												trackInfoDescription = info.description;
											}
											// Null hides the stream status section for file-based
											// tracks.
											trackInfoShoutcast = null;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}

							public final void onCommitted() {}
							public final void onContent(String url) {}
							public final void onContent(String url, boolean canHandle) {}
							public final void onDownloadStart() {}
							public final void onDownloadEnd() {}
							public final void onReceived(ShoutcastInfo result, String url) {}
							public final void onMetadataTaskCancelled() {

								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						};

						if (item.isLocalAsset()) {

							AssetInfoTask assetTask =
									new AssetInfoTask(listener);
							trackInfoTask = assetTask;

							try {

								String uri = item.url;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed. For example, folder
								// "audio" and URL "t1.mp3" open "audio/t1.mp3" from the assets.
								if (folder != null && !"".equals(folder)) {

									uri = folder + "/" + uri;
								}

								AssetFileDescriptor fd =
										getAssets().openFd(uri);

								assetTask.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException ioe) {

								ioe.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {

									handler.post(new Runnable() {
										@Override
										public final void run() {

											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											showTrackInfo(item,
													ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {

							FileMetadataTask fileTask =
									new FileMetadataTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] { item.url });
						}
					}
				} else {

					// With no item to fetch, for example after a restore without one, the progress
					// dialog is simply removed. The removal is posted because this runs while the
					// dialog is being prepared.
					if (handler != null) {

						handler.post(new Runnable() {
							@Override
							public final void run() {

								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * False for a null URL or one equal to lastBad7Html, true otherwise.
	 */
	private boolean hasNewBadHtml(String url) {

		return (url != null && !url.equals(lastBad7Html));
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Each dialog is built once per id until it is removed. The progress dialog is always
		// removed when a fetch ends or is cancelled, so the next showDialog builds it again and
		// re-runs the fetch in onPrepareDialog. The track-info dialog is kept, so trackInfoView
		// stays valid.
		Dialog dialog;
		switch (id) {

			case DIALOG_TRACK_INFO:

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {

						// Clearing the flag on OK, and on cancel below, keeps a closed dialog from
						// being reopened after recreation.
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {

						showingTrackInfo = false;
					}
				}).create();

				break;

			case DIALOG_TRACK_INFO_PROGRESS:

				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {

						// Cancelling the progress dialog cancels the running task and removes the
						// dialog. With no task recorded, nothing is torn down.
						if (trackInfoTask != null) {

							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:

				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is forced into the action bar with its icon; otherwise the item is
		// removed.
		if (showShareAction) {

			MenuItem abbreviatedShareItem =
					menu.findItem(R.id.share);

			if (abbreviatedShareItem != null) {

				abbreviatedShareItem.setShowAsAction(MenuItem
						.SHOW_AS_ACTION_ALWAYS);

				if (abbreviatedShareItem != null) {

					abbreviatedShareItem.setShowAsAction(MenuItem
							.SHOW_AS_ACTION_ALWAYS);

					abbreviatedShareItem.setIcon(R.drawable
							.ic_share_black_24dp);
				}
			}
		} else {

			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed starts now that the item is known.
		if (needRefreshAction) {

			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {

				startRefreshAnimation();
			}
		} else {

			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the radio entry that matches the saved modes each time the menu opens. Any
		// shuffle mode other than SEQUENTIAL counts as on.
		MenuItem shuffleModeMenuItem =
				menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null) {

			SubMenu submenu = shuffleModeMenuItem.getSubMenu();
			if (submenu != null) {

				Playlist.ShuffleMode shuffleMode =
						getSavedShuffleMode();

				int id;
				if (shuffleMode == Playlist
						.ShuffleMode.SEQUENTIAL) {

					id = R.id.shuffle_mode_off;
				} else {

					id = R.id.shuffle_mode_on;
				}

				MenuItem item = submenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {

			SubMenu submenu = repeatModeMenuItem.getSubMenu();
			if (submenu != null) {

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				int id;
				// A mode with no case of its own falls back to the "off" entry.
				switch (repeatMode) {

					case OFF:

						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:

						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:

						id = R.id.repeat_mode_all;
						break;

					default:

						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = submenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;
		// The item id is the row position set in populateContextMenu, and -1 means the item
		// did not come from a row.
		int index = item.getItemId();
		if (index == -1) {

			handled = super.onContextItemSelected(item);
		} else {

			// The group ids are the ones used when building the item's context menu.
			switch (item.getGroupId()) {

				// Sound entries pass two gates in turn. Without write-settings permission the
				// settings screen comes first, and onActivityResult resumes the chain. Otherwise
				// the storage-permission step runs directly and applies the sound.
				case 1:

					if (showRingtoneMenu) {

						if (canWriteSettings()) {

							requestStoragePermissionAndSet(REQUEST_RING, index);
						} else {

							requestWriteSettingsPermission(REQUEST_RING,
									index);
						}
					}
					break;

				case 2:

					if (showNotificationMenu) {

						if (canWriteSettings()) {

							requestStoragePermissionAndSet(REQUEST_NOTIFICATION_SOUND,
									index);
						} else {

							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND,
									index);
						}
					}
					break;

				case 3:

					if (showAlarmMenu) {

						if (canWriteSettings()) {

							requestStoragePermissionAndSet(REQUEST_ALARM_SOUND, index);
						} else {

							requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
						}
					}
					break;

				case 4:

					if (showShareMenu) {

						Intent shareIntent;
						if (playlist != null) {

							// The message is built from the row's item. An empty message falls
							// back to the default theme's name.
							AudioItem selected = playlist.itemAt(index);
							if (selected != null) {

								String message = getListeningToText(selected);
								if (message.length() == 0) {

									message = getString(R.string.listening_to,
											AppUtils.getThemeName(this,
											defaultStationId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {

								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {

							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}

						if (shareIntent != null) {

							startActivity(shareIntent);
						}
					}
					break;

				case 6:

					if (playlist != null) {

						AudioItem selected = playlist.itemAt(index);
						if (selected != null) {

							// Setting the item and showing the progress dialog is enough:
							// onPrepareDialog reads gettingTrackInfoItem and starts the fetch.
							selected.stream.isLive();
							gettingTrackInfoItem = selected;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;

				case 11:

					// Only remote, non-live items are downloaded. A bound cache service is called
					// directly; otherwise a DOWNLOAD intent starts the service, with AUTOPLAY true
					// for this entry.
					if (playlist != null) {

						AudioItem selected = playlist.itemAt(index);
						if (selected != null && selected.isRemote()
								&& !selected.stream.isLive()) {

							if (cacheService != null) {

								cacheService.download(selected.url, false, true);
							} else {

								Intent cacheIntent = new Intent(
										"com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", selected.url);
								cacheIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:

					// Same as the entry above, but AUTOPLAY is false so the file is only stored.
					if (playlist != null) {

						AudioItem selected = playlist.itemAt(index);
						if (selected != null && selected.isRemote()
								&& !selected.stream.isLive()) {

							if (cacheService != null) {

								cacheService.download(selected.url, false, false);
							} else {

								Intent cacheIntent = new Intent(
										"com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", selected.url);
								cacheIntent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case 13:

					// Cancelling needs the bound cache service; there is no intent path for it.
					if (playlist != null && cacheService != null) {

						AudioItem selected = playlist.itemAt(index);
						if (selected != null) {

							cacheService.cancelDownload(selected.url);
						}
					}
					break;

				// Play and stream share one path; both simply start the track at this row.
				case 14:
				case 15:

					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:

					// Acts only when the service holds this playlist and the row can be selected
					// in it. Auto-start is turned off before the pause intent is sent.
					if (audioService != null && playlist != null) {

						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.selectIndex(index)) {

							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());

							startService(pauseIntent);
						}
					}
					break;

				case 17:

					if (audioService != null && playlist != null) {

						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.selectIndex(index)) {

							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());

							startService(stopIntent);
						}
					}
					break;

				case 18:

					// When the service holds this playlist, the track is sought to 0 and its
					// cached progress reset. Otherwise only the cached progress is reset, when the
					// cache service is bound. The list is redrawn only if one of these happened.
					if (audioService != null && playlist != null) {

						boolean changed;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.selectIndex(index)) {

							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {

								cacheService.setProgress(playlist.urlAt(index), 0);
							}

							changed = true;
						} else if (cacheService != null) {

							cacheService.setProgress(playlist.urlAt(index), 0);
							changed = true;
						} else {

							changed = false;
						}

						if (changed) {

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:

					if (playlist != null) {

						AudioItem selected = playlist.itemAt(index);
						if (selected != null) {

							// A bound cache service deletes the file directly; otherwise a DELETE
							// intent starts the service with the URL.
							if (cacheService != null) {

								cacheService.deleteCachedFile(selected.url);
							} else {

								Intent cacheIntent = new Intent(
										"com.cyrevik.souratealmulk.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", selected.url);
								startService(cacheIntent);
							}
						}
					}
					break;

				default:

					// Returns straight away so unknown groups report super's result rather than
					// `handled`.
					return super.onContextItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * Marks the row as current in our playlist, then takes the track from the adapter, so the
	 * index must be inside the adapter's range. Without an adapter item or a bound service, only
	 * the index changes. Otherwise the service gets our playlist and a play intent with
	 * TRACK_INDEX. If it is not yet bound, the same intent is used to bind, and the connection
	 * callback then syncs the seek bar.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();

		AudioItem track = (adapter == null ?
				null : (AudioItem) adapter.getItem(index));

		if (track != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			playIntent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached view makes the next updateSeekBar write the new track's title.
			trackTitleView = null;

			if (!serviceBound) {

				bindRequested = true;
				bindService(playIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {

				updateSeekBar();
			}
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Cancels any track-info fetch so its callbacks do not run against a destroyed activity.
		if (trackInfoTask != null) {

			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public void onClick(View view) {

		String title;
		if (view != null) {

			int id = view.getId();
			// Play sends our current index (0 without a playlist) with PLAYER_TYPE 0.
			if (id == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent i = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					i.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX",
							(playlist != null ?
							playlist.getCurrentIndex() : 0));

					i.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {

				if (audioService != null) {

					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {

				if (audioService != null) {

					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {

				// While the service holds this playlist, prev and next go to the service.
				// Otherwise only our playlist's selection moves and the list is redrawn, and
				// nothing plays.
				if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {

					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {

					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {

				if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {

					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {

					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {

				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// switches to SEQUENTIAL.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

					String toastMessage = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
				} else {

					String toastMessage = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
				}
			} else if (id == R.id.indicator_repeat) {

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming the new mode.
				switch (repeatMode) {

					case OFF:

						title = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, title);
						break;

					case ONE_TRACK:

						title = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, title);
						break;

					case ALL_TRACKS:

						title = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, title);
						break;

					default:

						break;
				}
			}
		}
	}

	/**
	 * Returns "audio_event", built by lower-casing "Audio" and adding the suffix.
	 */
	private static String getEventName() {

		String event = "Audio".toLowerCase()
				+ "_event";

		return event;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		switch (item.getItemId()) {

			case R.id.refresh:

				// The list position is saved before expansion so the rebuilt list can scroll back
				// to it.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:

				if (audioService != null) {

					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;

			case R.id.share:

				// The message is built in order of preference. First comes the service's track
				// title, unless it is empty or the no_track text, with the URL appended when the
				// item shows it. If the service has no track, our playlist's current item is used.
				// Last comes the default theme's name.
				String message = "";
				if (audioService != null
						&& audioService.hasTrack()) {

					String text = audioService.getTrackTitle();
					if (text != null && text.length() > 0
							&& !text.equals(getString(R.string.no_track))) {

						message = getString(R.string.listening_to, text);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrlDisplayed()) {

						if (message.length() > 0) {

							message += " ";
						}

						message += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					AudioItem currentItem = playlist.get();
					message = getListeningToText(currentItem);
				}

				if (message.length() == 0) {

					message = getString(R.string.listening_to,
							AppUtils.getThemeName(this,
							defaultStationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;

			case R.id.shuffle_mode_on:

				// The shuffle entries apply the mode but report unhandled, so super also sees the
				// selection.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:

				// Repeat entries act only when a playlist exists; otherwise the selection falls
				// through to super.
				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {

					handled = false;
				}
				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {

					handled = false;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {

					handled = false;
				}
				break;

			default:

				handled = false;
				break;
		}

		if (!handled) handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
	 * three are empty. For example, title "T", no artist, album "A" and year "Y" give "T (A, Y)".
	 * Without a title the URL is used alone, or "" when there is none. The result is always
	 * wrapped in the listening_to string.
	 */
	private String getListeningToText(AudioItem item) {

		String fullName;
		if (item != null) {

			String title = item.title;
			if (title == null || title.length() <= 0) {

				String url = item.url;
				if (url != null && url.length() > 0) {

					fullName = item.url;
				} else {

					fullName = "";
				}
			} else {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null
						&& artist.length() > 0);

				boolean hasAlbum = (album != null
						&& album.length() > 0);

				boolean hasYear = (year != null
						&& year.length() > 0);

				fullName = title;
				if (hasArtist || hasAlbum || hasYear) {

					fullName += " (";
					if (hasArtist) {

						fullName += artist;
						if (hasAlbum) {

							fullName += ", " + album;
						}

						if (hasYear) {

							fullName += ", " + year;
						}
					} else {

						if (hasAlbum) {

							fullName += album;
							if (hasYear) {

								fullName += ", " + year;
							}
						} else {

							if (hasYear) {

								fullName += year;
							}
						}
					}

					fullName += ")";
				}

				// Appended only on the titled branch; an item without a title already shows its
				// URL.
				if (item.isUrlDisplayed()) {

					if (fullName.length() > 0) {

						fullName += " ";
					}

					fullName += item.url;
				}
			}
		} else {

			fullName = "";
		}

		String listening_to = getString(R.string.listening_to, fullName);

		return listening_to;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toastMessage) {

		// Our playlist gets the mode and is reshuffled for SHUFFLE. The service's playlist gets
		// the same mode, but is reshuffled only when hasSameOrder reports an order different from
		// ours.
		if (playlist != null) {

			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = (audioService == null ?
				null : audioService.getPlaylist());

		if (audioPlaylist != null) {

			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				boolean shuffle = true;
				if (playlist != null) {

					shuffle = !audioPlaylist.hasSameOrder(playlist);
				}

				if (shuffle) {

					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getSharedPreferences(
				"com.cyrevik.souratealmulk.AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				// commit writes synchronously, so getSavedShuffleMode sees the new value at once.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {

			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String toastMessage) {

		// The service, our playlist, the indicator and the stored preference are all updated, so
		// later reads of any of them agree.
		if (audioService != null) {

			audioService.setRepeat(repeatMode);
		}
		if (playlist != null) {

			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(
				"com.cyrevik.souratealmulk.AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {

			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE only re-tints the current drawable with the accent color. Every other mode resets
	 * the drawable and uses the plainer icon color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton iconView =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {

			switch (shuffleMode) {

				case SEQUENTIAL:

					iconView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));

					iconView.setColorFilter(iconColor,
							PorterDuff.Mode.SRC_IN);

					break;

				case SHUFFLE:

					iconView.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);

					break;

				default:

					iconView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));

					iconView.setColorFilter(iconColor,
							PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView iconView =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {

			// ONE_TRACK swaps to the single-repeat drawable. ALL_TRACKS keeps the normal drawable
			// but uses the accent tint, which the second setColorFilter call sets last.
			switch (repeatMode) {

				case OFF:

					iconView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));

					iconView.setColorFilter(iconColor,
							PorterDuff.Mode.SRC_IN);

					break;

				case ONE_TRACK:

					iconView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));

					iconView.setColorFilter(
							accentColor, PorterDuff.Mode.SRC_IN);

					break;

				case ALL_TRACKS:

					iconView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));

					iconView.setColorFilter(ThemeUtils.getThemeColor(
							this, R.attr.colorPrimary));

					iconView.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);

					break;

				default:

					iconView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));

					iconView.setColorFilter(iconColor,
							PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	private void showToast(String toastMessage) {

		// Empty or null messages are dropped. Otherwise the one toast is re-texted and shown
		// again.
		if (toastMessage != null && toastMessage.length() > 0) {

			if (toast == null) {

				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}

			if (toast != null) {

				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Saved on every pause, so the scroll position and current track survive leaving the
		// screen.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// The item is written only while a fetch runs; its absence on restore means none was
		// pending.
		if (gettingTrackInfoItem != null) {

			outState.putParcelable("GettingTrackInfo",
					gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing, and only then
		// written. Otherwise the key is absent and the restore defaults to 0.
		if (showingTrackInfo && trackInfoView != null) {

			View scrollView = trackInfoView.findViewById(
					R.id.scrollview);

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
	 * The playlist is handed over through the static setLoadedPlaylist rather than the intent, so
	 * it must be set before the SAVE action starts. The JSON file name matches the one used for
	 * load and expand.
	 */
	private void savePlaylist() {

		Intent saveIntent = new Intent(
				"com.cyrevik.souratealmulk.Audio30924.PlaylistManager.action.SAVE", null,
				Audio30924.this,
				Audio30924_PlaylistManager.class);

		saveIntent.putExtra(
				"com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME",
				"Audio30924_playlist.json");

		Audio30924_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Uses this activity's own preferences (getPreferences), which are separate from the shared
	 * file that holds the modes. It stores the first fully visible row, or 0 when none is, plus
	 * the playback state and current index. refreshPlaylistList reads listIndex back to restore
	 * the scroll.
	 */
	private void savePlaylistState() {

		if (layoutManager != null) {

			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {

				index = 0;
			}

			SharedPreferences preferences = getPreferences(
					Context.MODE_PRIVATE);

			if (preferences != null) {

				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {

					editor.putInt("listIndex", index);
					if (playlist != null) {

						editor.putString("playerState",
								playlist.playbackState.name());

						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// Only expandable playlists react. An EXPANDED status triggers a fresh expansion, and a
		// SAVED status reloads the file with a maximum age of 24 hours.
		if (playlistExpandable) {

			AdManager.refresh();
			PlaylistStatus status = Audio30924_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				startLoadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Sends the manager an empty playlist with this screen's id and saved modes, through the
	 * static setter, together with the resource-array ids to expand from. The intent asks for the
	 * result to be saved to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {

		Intent expandPlaylist = new Intent(
				"com.cyrevik.souratealmulk.Audio30924.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio30924_PlaylistManager.class);

		Playlist.PlaylistBuilder plBuilder =
				new Playlist.PlaylistBuilder(this);

		plBuilder.id = "Audio30924"
				+ "/playlist"
				+ "_280826"
				+ "_62321"
				+ "_30924";

		plBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		plBuilder.shuffleMode = getSavedShuffleMode();
		plBuilder.repeatMode = getSavedRepeatMode();
		plBuilder.className = getClass().getName();
		Audio30924_PlaylistManager.setLoadedPlaylist(plBuilder.build());

		expandPlaylist.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio30924_track_files);

		expandPlaylist.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio30924_track_titles);

		expandPlaylist.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio30924_track_descriptions);

		expandPlaylist.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio30924_track_types);

		expandPlaylist.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME",
				"Audio30924_playlist.json");

		expandPlaylist.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandPlaylist);
		startRefreshAnimation();
	}

	/**
	 * A saved file older than the given age is not used. A PLAYLIST_NOT_LOADED broadcast then
	 * leads to expandPlaylist.
	 */
	private void startLoadPlaylist(long maxAgeInMilliseconds) {

		Intent loadPlaylist = new Intent(
				"com.cyrevik.souratealmulk.Audio30924.PlaylistManager.action.LOAD", null,
				this,
				Audio30924_PlaylistManager.class);

		loadPlaylist.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME",
				"Audio30924_playlist.json");

		loadPlaylist.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);

		startService(loadPlaylist);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onStart() {

		super.onStart();
		// The podcast player type is read again on each start, so preference changes apply when
		// the screen returns.
		podcastPlayMode = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent only when neither bound nor already binding. Playback intents
		// are sent separately with startService.
		if (!serviceBound && !bindRequested) {

			bindRequested = true;
			Intent startIntent = new Intent(
					"com.cyrevik.souratealmulk.audio.action.START", null,
					this,
					AudioService.class);

			startIntent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE",
					0);

			bindService(startIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {

			cacheBound = bindService(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if not already registered; onStop unregisters it and
		// clears the field, so registrations stay paired.
		if (audioServiceReceiver == null) {

			IntentFilter filterStateChanged = new IntentFilter(
					"com.cyrevik.souratealmulk.broadcast.STATE_CHANGED");

			filterStateChanged.addAction(
					"com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filterStateChanged.addAction(
					"com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED");

			filterStateChanged.addAction(
					"com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED");

			filterStateChanged.addAction(
					"com.cyrevik.souratealmulk.broadcast.ERROR");

			filterStateChanged.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {

				registerReceiver(audioServiceReceiver, filterStateChanged);
			}
		}

		if (setRingtoneReceiver == null) {

			IntentFilter filterSetRingtone = new IntentFilter(
					"com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET");

			filterSetRingtone
					.addAction("com.cyrevik.souratealmulk.SetRingtoneService.ERROR");

			filterSetRingtone.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {

				registerReceiver(setRingtoneReceiver, filterSetRingtone);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter filterPlaylistManager = new IntentFilter(
					"com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterPlaylistManager
					.addAction("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			filterPlaylistManager
					.addAction("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_SAVED");

			filterPlaylistManager
					.addAction("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filterPlaylistManager
					.addAction("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.ERROR");

			filterPlaylistManager.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {

				registerReceiver(playlistManagerReceiver,
						filterPlaylistManager);
			}
		}

		// Runs last, after the bindings were requested, so a service that is already connected is
		// reflected at once.
		updateSeekBar();
	}

	@Override
	protected void onStop() {

		super.onStop();
		// Stops blinking and leaves the time visible, so it is not frozen hidden while stopped.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// The playlist file is written only when no save or expansion is running, since either one
		// already writes it.
		if (playlistExpandable
				&& !Audio30924_PlaylistManager.isSavingOrExpanding(this)) {

			savePlaylist();
		}

		if (cacheCheckTask != null) {

			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// bindRequested also counts because bindService was already called, even if the connection
		// has not arrived yet.
		if (serviceBound || bindRequested) {

			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {

			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {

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

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Without the menu item the request is stored, and onCreateOptionsMenu starts the spinner when
	 * the item appears.
	 */
	private final void startRefreshAnimation() {

		if (refreshMenuItem != null) {

			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {

			startProgressWhenReady = true;
		}
	}

	private final void stopRefreshAnimation() {

		if (refreshMenuItem != null) {

			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int background, int accent) {

		// A background of -1 means no swatch, so the controls keep their color; the accent is
		// still applied.
		if (background != -1) {

			toolbarColor = background;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(accent);
	}

	private void applyToolbarColors(int accent) {

		// With -1 the accent comes from the toolbar theme's style, if that attribute resolves. The
		// icon color mixes that style with the accent, or equals the accent when it does not.
		// Transport buttons, title and times use the accent; shuffle and repeat use the icon
		// color.
		if (accent == -1) {

			int r = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (r != 0) accentColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(
					this, r));
		} else {

			accentColor = accent;
		}

		iconColor = accentColor;
		int r = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (r != 0) iconColor = ThemeUtils.mixColor(ThemeUtils.getThemeStyle(
				this, r), accentColor);

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) titleTextView.setTextColor(accentColor);
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) currentTimeTextView.setTextColor(accentColor);
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) totalTimeTextView.setTextColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist, so a second
			// player screen does not disturb this one.
			if (isPlayingThisPlaylist()) {

				if ("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED"
						.equals(action)) {

					String stateName =
							intent.getStringExtra("com.cyrevik.souratealmulk.extra.STATE");

					intent.getIntExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);

					// The STATE extra must be a PlaybackState constant name, since valueOf throws
					// for anything else.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState) {

						// Preparing shows the pause button early, stops blinking and resets the
						// position to 0:00.
						case Preparing:

							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}

							updatePlayPauseButtons(true);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						case Stopped:

							if (seekBar == null) {

								seekBar = (SeekBar) findViewById(
										R.id.seekbar);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTask != null && currentTimeView != null) {

								blinkTask.stop();
								currentTimeView.setVisibility(
										View.VISIBLE);
							}

							// Stopped clears the title unless it already reads no_track.
							if (statusText != null && !statusText
									.equals(getString(R.string.no_track))) {

								setTrackTitle("");
							}
							break;

						case Playing:

							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:

							updatePlayPauseButtons(false);
							if (blinkTask != null) blinkTask.start();
							break;

						default:

							break;
					}

					// The list is redrawn after every state change, so row indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED"
						.equals(action)) {

					if (seekBar != null) {

						int seekPosition =
								intent.getIntExtra(
										"com.cyrevik.souratealmulk.extra.SEEK_POSITION",
										0);

						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(
								seekPosition));
					}
				} else if ("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {

					String nowPlayingText =
							intent.getStringExtra(
							"com.cyrevik.souratealmulk.extra.NOW_PLAYING_TEXT");

					if (nowPlayingText != null && nowPlayingText
							.length() != 0) {

						// Non-empty text is blanked while the service is stopped and the title
						// holds something other than no_track. Empty text becomes no_track. For
						// example, a stopped service sending "X" while the title reads "Y" leaves
						// the title empty.
						if (audioService != null
								&& audioService.getState()
								== AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(
								getString(R.string.no_track))) {

							nowPlayingText = "";
						}
					} else {

						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.cyrevik.souratealmulk.broadcast.ERROR"
						.equals(action)) {

					String errorMessage =
							intent.getStringExtra(
							"com.cyrevik.souratealmulk.extra.ERROR_MESSAGE");

					if (errorMessage != null) {

						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Brings the cache state of every playlist track in line with the
	 * files on disk and with the track the audio service is playing.
	 */

	final class CacheCheckTask
			extends AsyncTask {

		/**
		 * Must be set before execute; every step reads the activity's fields through it.
		 */
		Audio30924 activity;

		@Override
		protected final Object doInBackground(
				Object[] params) {
			// Read once at the start; the loops below use this snapshot.
			AudioService audioService = activity.audioService;

			boolean hasChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {

				boolean allowDelete = CachePolicy.isCacheEnabled();
				boolean allowDownload = CachePolicy.canDownload();
				if (audioService != null) {

					// Without a shared playlist the comparison item is AudioItem.empty(), and
					// isSameTrack decides whether a row is the service's current track.
					boolean isSamePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
					AudioItem audioItem = isSamePlaylist ? audioService.getCurrentItem()
							: AudioItem.empty();

					Playlist list = activity.playlist;
					int size = list.size();
					// Cancellation is checked before every item, so onStop's cancel ends the scan
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem track = list.itemAt(i);
						if (track != null) {

							String url = track.url;
							boolean isSameTrack = track.matches(audioItem);
							if (activity.cacheService.contains(url)) {

								CacheItem item = activity.cacheService.getItem(url);
								// A downloaded mark is cleared unless caching is enabled and the
								// file exists at the cache path. For example, with caching
								// disabled, a downloaded item is marked not downloaded even if its
								// file is still there.
								boolean mustChange = item.downloaded
										&& !(allowDelete && activity.cacheService != null
										&& url != null && url.length() > 0 && (new File(
										activity.cacheService.getPath(url))).exists());

								if (mustChange) {

									activity.cacheService.setDownloaded(url, false);
									hasChanged = true;
								}

								CacheItem.CacheState currentState =
										item.state;

								// QUEUED items resume downloading when policy allows, but only
								// remote, non-live ones.
								if (allowDownload && currentState == CacheItem.CacheState.QUEUED) {

									if (track.isRemote() && !track.stream.isLive()) {

										activity.cacheService.download(track.url, false, false);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING ||
										currentState == CacheItem.CacheState.STREAMING) &&
										(!isSamePlaylist || !isSameTrack)) {

									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									hasChanged = true;
								}
							}

							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. Other states leave the
							// mark unchanged.
							if (isSamePlaylist && isSameTrack) {

								if (audioService.isPlaying()) {

									if (audioService.isStreaming()) {

										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										hasChanged = true;
									} else {

										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										hasChanged = true;
									}
								} else if (audioService.isPaused()) {

									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									hasChanged = true;
								}
							}
						}
					}
				} else {

					// With no service bound, only the downloaded marks are checked against the
					// disk.
					Playlist list = activity.playlist;
					int size = list.size();
					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem track = list.itemAt(i);
						if (track != null) {

							String url = track.url;
							if (activity.cacheService.contains(url)) {

								CacheItem item = activity.cacheService.getItem(url);
								boolean mustChange = item.downloaded && !(allowDelete
										&& activity.cacheService != null && url != null
										&& url.length() > 0 && (new File(
										activity.cacheService.getPath(url))).exists());

								if (mustChange) {

									activity.cacheService.setDownloaded(url, false);
									hasChanged = true;
								}
							}
						}
					}
				}
			}

			Boolean b = new Boolean(hasChanged);

			return b;
		}

		@Override
		protected final void onPostExecute(Object hasChangedObj) {

			Boolean hasChanged = (Boolean) hasChangedObj;
			// A cancelled task does not touch the list; a finished one redraws it only if any mark
			// changed.
			if (!isCancelled()) {

				if (hasChanged && activity.recyclerView != null) {

					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {


		}
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		public PlaylistManagerReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Decided before the playlist is replaced, by comparing the service's playlist
				// with the old one. It is false when there is no service, or when the service
				// holds a different non-null playlist, so another screen's playback is not taken
				// over.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {

					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio30924_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {

					// The loaded playlist replaces ours with the saved modes applied, then goes to
					// the service and the list. It is saved again, and the seek bar and blinking
					// are resynced.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					savePlaylist();
					if (updateService) {

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState()
							== AudioService.PlaybackState.Paused) {

						if (blinkTask != null) blinkTask.start();
					}
				}
			} else if ("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// No usable saved file exists, so the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same steps as for a loaded playlist, but without saving or resyncing the seek
				// bar; the expansion already asked for its result to be saved. The spinner stops
				// either way.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {

					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio30924_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (updateService) {

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if (!"com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.cyrevik.souratealmulk.Audio30924.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				String value = intent.getStringExtra(
						"com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS");

				if (value != null) {

					// A status name that is not a PlaylistStatus constant is ignored.
					PlaylistStatus status = null;
					try {
						status = PlaylistStatus.valueOf(value);
					} catch (IllegalArgumentException e) {
					}

					// Only ERROR_EXPANDING has an effect, stopping the spinner; other statuses are
					// ignored.
					if (status != null) switch (status) {

						case ERROR_EXPANDING:

							stopRefreshAnimation();
							break;

						default:

							break;
					}
				}
			}
		}

	}

	/**
	 * Hands the passed playlist to the audio service, keeping the service's
	 * current track selected in it when both hold the same tracks.
	 */

	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				Playlist.reseed();
				// Callers have already assigned newPlaylist to `playlist`, so this checks whether
				// the service holds that very object. If it does, only the playback state is
				// copied. A different object with other tracks leaves the service untouched.
				if (!servicePlaylist.isSameObject(playlist)) {

					if (!servicePlaylist.isSameAs(newPlaylist)) {

						return;
					}

					// The service's index is kept while its item still matches the service's
					// current item. Otherwise the current item is found in the new list, by item
					// first and then by URL. For example, a track at index 3 in the old list that
					// sits at 5 in the new one makes 5 current. An index that is invalid in the
					// new list is not applied.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSameItem(servicePlaylist.itemAt(currentIndex),
							audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {

							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {

								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {

							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {

						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's state, so row indicators render correctly right after the
				// swap.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void refreshPlaylistList() {

		if (recyclerView != null) {

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The adapter is created once, on the first call; later calls only give it the new
			// playlist.
			if (adapter == null) {

				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this,
						playlist,
						R.layout.audio_list_row_audio30924));
			} else {

				adapter = recyclerView.getAdapter();
				if (adapter != null) {

					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(
					Context.MODE_PRIVATE);

			if (preferences != null) {

				// Scrolls back to the row that savePlaylistState stored, defaulting to the top.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {

					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null) {

				boolean isSameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
				// This reads as isIdle() || (isPaused() && !isSameAsCurrent). The first track
				// starts when the service is idle, or when it is paused on some other playlist;
				// playback of this same playlist that is merely paused is left alone.
				if (audioService.isIdle() || audioService.isPaused()
						&& !isSameAsCurrent) {

					playTrackAt(0);
				}

				pendingRefresh = false;
			}
		}
	}

}
