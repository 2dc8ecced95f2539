/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and keeps the screen in step with a bound AudioService and a bound AudioCacheService.
 * onStart binds both services and registers three broadcast receivers, and onStop undoes all of
 * it, so any callback that touches audioService or cacheService has to cope with null. The
 * playlist is either built straight from string-array resources or loaded and expanded by
 * Audio30929_PlaylistManager, which reports back by broadcast. Shuffle and repeat modes live in
 * shared preferences and are copied onto both the local and the service playlist.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * One activity plays three roles: the click listener for the transport buttons, and the row-click
 * and context-menu listener for PlaylistAdapter. The adapter therefore calls back into onItemClick
 * and populateContextMenu here, and menu picks come back through onContextItemSelected.
 */
public class Audio30929 extends AndromoActivity
      implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener {
   private static boolean initialized = true;
   /**
    * Shared by every instance of the activity; isParentReachable is the only method here that asks
    * it anything.
    */
   private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

   /**
    * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the service
    * after onStop has unbound it.
    */
   private AudioService audioService;
   /**
    * serviceBound becomes true once the connection arrives. serviceStarting is set before
    * bindService and only cleared in onStop, so onStart does not bind twice and onStop still
    * unbinds a bind that has not connected yet.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private boolean retainingConfig;

   /**
    * Holds the return value of bindService, so a bind that failed is tried again on the next
    * onStart.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private CacheServiceHolder playlistLoader;
   /**
    * Created on every cache connection and cancelled in onStop, so a sync does not outlive the
    * activity's visible period.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * These start true. Each one gates both the entry that populateContextMenu adds and the
    * matching branch in onContextItemSelected, so turning one off hides the action and also
    * ignores any stale pick of it.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;

   /**
    * Each receiver is non-null exactly while it is registered: onStart creates and registers it
    * when null, and onStop unregisters it and sets it back to null.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * The screen's own playlist. onServiceConnected can swap it for the service's instance when the
    * two match, after which both sides share one object.
    */
   private Playlist playlist;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   private View trackInfoView;
   /**
    * State for the track-info dialog (id 2). It is held in fields so that onPrepareDialog can fill
    * the views from them and onSaveInstanceState can carry them across a recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   boolean showingTrackInfo;

   /**
    * The item whose details are being fetched while progress dialog 3 is up. It is saved under
    * "GettingTrackInfo" so a recreated activity can restart the fetch.
    */
   AudioItem pendingTrackItem;
   TrackInfoTask infoTask;
   /**
    * hasNewBadHtml compares a live item's url with this value. A match makes dialog 3 skip the
    * metadata fetch and show the track with empty stream details.
    */
   volatile String lastBadHtml;
   private int toolbarColor;
   /**
    * When true, the next onServiceConnected or refreshPlaylistView starts track 0 and then clears
    * the flag. onCreate resets it to false.
    */
   private boolean pendingRefresh;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
    * playlists and is saved with the instance state.
    */
   private boolean needRefreshAction;
   /**
    * Remembers a request to show refresh progress made before the options menu existed, so
    * onCreateOptionsMenu can replay it.
    */
   private boolean startProgressWhenReady;
   private boolean playlistExpandable;
   private MenuItem refreshMenuItem;
   /**
    * The last text passed to setTrackTitle. It is kept even when the view is missing, so
    * onSaveInstanceState and onCreate can restore the title.
    */
   private String statusText;
   /**
    * -1 means unset; onCreate replaces it with the app's default theme index, which the share
    * fallback text uses.
    */
   int themeColor = -1;
   /**
    * The ringtone operation (1 ringtone, 2 notification, 3 alarm) and, in pendingRequestType, the
    * playlist position. They survive the write-settings and storage-permission prompts; -1 in
    * either means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestType = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * applyToolbarColors overwrites both. onColor tints the active controls, and offColor tints the
    * shuffle and repeat indicators when they are off.
    */
   private int onColor = 0xDFFFFFFF;
   private int offColor = 0xDFFFFFFF;
   private TextView titleView;
   private SeekBar seekBar;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeView;
   private TextView totalTimeView;

   private boolean blinkVisible = false;
   /**
    * Created while the activity is being constructed, so it posts to the main thread. Task
    * callbacks use it to reach dialog and toast code.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;

   // Toggles the current time view on and off while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            // Flipped after each tick so successive runs alternate. The first run, with
            // blinkVisible false, hides the time; the next run shows it again.
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Builds the share text "title (artist, album, year)", dropping any empty part with its comma,
    * adds the url when the item wants it displayed, and wraps the result in the listening_to
    * format. For example, title "Intro", no artist, album "A" and year "1999" give "Intro (A,
    * 1999)". A null item formats an empty string.
    */
   private String getNowPlayingText(AudioItem item) {
      String s = "";

      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            s = item.title;

            // Parentheses are added only when at least one of artist, album or year is non-empty,
            // so a bare title stays bare.
            if (hasArtist || hasAlbum || hasYear) {
               s += " (";

               if (hasArtist) {
                  s += artist;

                  if (hasAlbum) {
                     s += ", " + album;
                  }

                  if (hasYear) {
                     s += ", " + year;
                  }
               } else if (hasAlbum) {
                  s += album;

                  if (hasYear) {
                     s += ", " + year;
                  }
               } else if (hasYear) {
                  s += year;
               }

               s += ")";
            }

            // The url is separated from the title by one space. Because s already holds the
            // non-empty title here, the space is always added.
            if (item.isUrlDisplayed()) {
               if (s.length() > 0) {
                  s += " ";
               }

               s += item.url;
            }
         } else if (item.url != null && item.url.length() > 0) {
            s = item.url;
         }
      }

      return getString(R.string.listening_to, s);
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist; maxAge is in milliseconds.
    * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
    * PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30929.PlaylistManager.action.LOAD", null, this, Audio30929_PlaylistManager.class);
      intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30929_playlist.json");
      intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Completes a live-stream info request. It clears the fetch state at once, then on the handler
    * thread removes progress dialog 3, fills the trackInfo fields and shows dialog 2.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      infoTask = null;
      pendingTrackItem = null;

      if (handler != null) {
         // The dialog work is posted to the handler, so it runs on the handler's thread whichever
         // thread delivers the fetch result.
         handler.post(new Runnable() {
            public void run() {
               removeDialog(3);

               // ShoutcastInfo.empty() is compared by identity, so only that exact instance, or
               // null, counts as having no stream details.
               if (info != null && info != ShoutcastInfo.empty()) {
                  String lineEnd = System.getProperty("line.separator");

                  if (info.getTitle().length() > 0) {
                     // The stream's own current title follows the item title after a blank line,
                     // giving two paragraphs in the title row.
                     trackInfoTitle = item.title + lineEnd + lineEnd + info.getTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }

                  String onAirStatus = info.online != 0 ? (getString(R.string.metadata_status_online)) : (getString(R.string.metadata_status_offline));
                  // Five lines: on-air status, current and unique listeners, peak, maximum and
                  // bitrate, each filled in from its string resource.
                  trackInfoShoutcast = onAirStatus + lineEnd + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd + getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd + getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Streams carry no artist, album or year, so these are blanked. onPrepareDialog
               // then hides those rows instead of showing values left over from an earlier track.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               hasNewBadHtml(item.url);
            }
         });
      }
   }

   /**
    * SHUFFLE keeps the current drawable and tints it onColor. Every other mode resets the plain
    * shuffle icon and tints it offColor.
    */
   private void updateShuffleIndicator(@NonNull Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (shuffleButton != null) {
         switch (mode) {
            case SEQUENTIAL: {
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE: {
               shuffleButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling when
    * the mode is SHUFFLE. It then updates the indicator, persists the mode and shows the optional
    * toast.
    */
   private void setShuffleMode(@NonNull Playlist.ShuffleMode mode, @Nullable String toast) {
      if (playlist != null) {
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // When both fields hold the same object, that object was already shuffled above, so it
            // is not shuffled a second time.
            if (playlist == null || !servicePlaylist.isSameObject(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);
      // The same preferences file is read by getPlaylistMode and getRepeatMode. Mode 0 is
      // Context.MODE_PRIVATE, and commit writes synchronously, so the next read of the mode sees
      // the new value.
      SharedPreferences preferences = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", 0);

      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted onColor, and OFF or
    * any other mode uses the plain icon tinted offColor.
    */
   private void updateRepeatIndicator(@NonNull Playlist.RepeatMode mode) {
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

      if (repeatIndicator != null) {
         switch (mode) {
            case OFF: {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK: {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS: {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Pushes the repeat mode to the service and the local playlist, refreshes the indicator and
    * stores REPEAT_MODE for getRepeatMode to read back.
    */
   private void setRepeatMode(@NonNull Playlist.RepeatMode mode, @Nullable String toast) {
      if (audioService != null) {
         audioService.setRepeat(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);
      SharedPreferences preferences = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", 0);

      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * One listener serves both buttons, so it has to branch on which; the cancel listener covers
    * back-press and outside taps, which fire neither button.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows pause only when playback is running for this screen's playlist; otherwise play. So
    * another playlist playing in the service leaves play visible here.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean current = isPlaying && isCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         playButton.setVisibility(current ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         pauseButton.setVisibility(current ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Returns false when the cache service is not bound or the url is empty; otherwise it checks
    * the file at the path the cache service derives from the url. CacheSyncTask calls this from
    * its background thread.
    */
   private boolean isCachedFilePresent(String url) {
      return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
   }

   private void setCurrentTimeText(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * True for a non-null url that differs from lastBadHtml. A null url gives false, which makes
    * dialog 3 skip the fetch.
    */
   private boolean hasNewBadHtml(String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   private void setTotalTimeText(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * Reuses a single Toast and only updates its text, so a quick run of shuffle or repeat toggles
    * does not create a fresh toast each time. Null or empty text shows nothing.
    */
   private void showToast(@Nullable String s) {
      if (s != null && s.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(s);
            toast.show();
         }
      }
   }

   /**
    * fallbackColor -1 means derive onColor from the toolbar_theme style; any other value is used
    * as onColor directly. If the attribute does not resolve, onColor keeps its previous value.
    */
   private void applyToolbarColors(int fallbackColor) {
      if (fallbackColor == -1) {
         int attrResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

         if (attrResId != 0) {
            onColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, attrResId));
         }
      } else {
         onColor = fallbackColor;
      }

      // offColor starts equal to onColor and is only mixed toward the toolbar style when the
      // attribute resolves, so without it both states look the same.
      offColor = onColor;
      int attrResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

      if (attrResId != 0) {
         offColor = ThemeUtils.mixColor(ThemeUtils.getThemeStyle(this, attrResId), onColor);
      }

      // Set the play button color.
      ImageView play = (ImageView) findViewById(R.id.play);

      if (play != null) {
         play.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
      }

      // Set the pause button color.
      play = (ImageView) findViewById(R.id.pause);

      if (play != null) {
         play.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
      }

      // Set the track title color.
      TextView titleView = (TextView) findViewById(R.id.track_title);

      if (titleView != null) {
         titleView.setTextColor(onColor);
      }

      // Set the current time color.
      titleView = (TextView) findViewById(R.id.time_current);

      if (titleView != null) {
         titleView.setTextColor(onColor);
      }

      // Set the previous button color.
      play = (ImageView) findViewById(R.id.prev);

      if (play != null) {
         play.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
      }

      // Set the next button color.
      play = (ImageView) findViewById(R.id.next);

      if (play != null) {
         play.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
      }

      // Both indicators start tinted offColor here; updateShuffleIndicator and
      // updateRepeatIndicator set the real tint once the modes are known.
      play = (ImageView) findViewById(R.id.indicator_shuffle);

      if (play != null) {
         play.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
      }

      play = (ImageView) findViewById(R.id.indicator_repeat);

      if (play != null) {
         play.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
      }

      // Set the total time color.
      TextView t = (TextView) findViewById(R.id.time_total);

      if (t != null) {
         t.setTextColor(onColor);
      }
   }

   /**
    * Stores the pending operation and position, then asks whether to open the system
    * write-settings screen. It is opened with request code 50, and onActivityResult picks the
    * operation up again from there. Declining or cancelling clears the pending pair.
    */
   private void requestWriteSettings(final int operation, final int position) {
      pendingRequestCode = operation;
      pendingRequestType = position;

      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.cyrevik.souratealmulk"));
                  startActivityForResult(intent, 50);
                  break;
               }
               default: {
                  pendingRequestCode = -1;
                  pendingRequestType = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestType = -1;
         }
      });
   }

   /**
    * Second step of the ringtone flow. If storage permission is missing, it either explains first
    * or requests at once, using the operation as the request code so onRequestPermissionsResult
    * knows which sound to set. If permission is already granted, it acts immediately: operation 2
    * with position 5 becomes setRingtoneFromItem(5, TYPE_NOTIFICATION).
    */
   private void requestStoragePermission(int operation, int position) {
      pendingRequestCode = operation;
      pendingRequestType = position;

      // PERMISSION_GRANTED is 0, so any other result means the permission still has to be
      // requested.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        // Uses pendingRequestCode rather than operation, since this runs later
                        // from the dialog. Cancelling the dialog first sets it to -1, and then
                        // this branch cannot run.
                        ActivityCompat.requestPermissions(Audio30929.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        break;
                     }
                     default: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRequestType = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, operation);
         }
      } else {
         switch (operation) {
            case 1: {
               setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
               break;
            }

            case 2: {
               setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }

            case 3: {
               setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
               break;
            }
         }

         // Cleared only on the direct path; the request paths clear it in
         // onRequestPermissionsResult or in the dialog listeners.
         pendingRequestCode = -1;
         pendingRequestType = -1;
      }
   }

   /**
    * From API 23 the app needs an explicit write-settings grant; on older releases the answer is
    * always true.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * A missing TelephonyManager counts as having telephony. Only a device reporting
    * PHONE_TYPE_NONE returns false, which blocks the ringtone option.
    */
   private boolean hasTelephony() {
      TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephony == null || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Checks, in order, for mounted external storage, a playlist, a valid position, a non-live
    * track and, for ringtones only, telephony. Each failed check shows a long toast. When all
    * pass, SetRingtoneService receives the item, the playlist folder and the sound type.
    */
   private void setRingtoneFromItem(int position, int typeId) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.itemAt(position) : null;

            if (item != null) {
               if (item.stream.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(typeId)), Toast.LENGTH_LONG).show();
               } else if (!hasTelephony() && typeId == RingtoneManager.TYPE_RINGTONE) {
                  // An alarm or a notification can be set on a Wi-Fi device but not a ringtone
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_TYPE", typeId);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(typeId)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to their labels and throws for any other type; every
    * caller here passes one of those three.
    */
   @NonNull
   private String getTypeLabel(int typeId) {
      String label = null;

      switch (typeId) {
         case RingtoneManager.TYPE_RINGTONE: {
            label = getString(R.string.ringtone);
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION: {
            label = getString(R.string.notification_sound);
            break;
         }

         case RingtoneManager.TYPE_ALARM: {
            label = getString(R.string.alarm_sound);
            break;
         }

         default: {
            throw new IllegalArgumentException("Invalid type: " + typeId);
         }
      }

      return label;
   }

   /**
    * Looks the seek bar up again on each call because onStop clears it. The bar is enabled only
    * while the service is bound and playing this screen's playlist. A -1 position or duration from
    * the service is shown as "0:00", and a new listener replaces the old one on each call.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null) {
         if (audioService != null && isCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               // titleView is null on a first call or after playTrackAt cleared it. In that case
               // the service's title is loaded; setTrackTitle then caches the view, so later calls
               // leave the title alone.
               if (titleView == null) {
                  setTrackTitle(audioService.getTrackTitle());
               }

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

               if (audioService.isPlaying()) {
                  // Starts the once-a-second progress polling; progressUpdater keeps re-posting
                  // itself while playback continues.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek. The updater's own setProgress calls arrive with fromUser
                  // false, so they never feed back into seekTo.
                  if (fromUser) {
                     if (audioService != null) {
                        if (isCurrentPlaylist()) {
                           audioService.seekTo(progress);
                        }

                        // The time label follows the drag even when another playlist is playing,
                        // but seekTo is sent only for the current playlist.
                        setCurrentTimeText(TimeFormatter.format(progress));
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

            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * statusText is set before the view lookup, so the title survives onSaveInstanceState even when
    * the view has not been found yet.
    */
   private void setTrackTitle(String title) {
      statusText = title;

      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * True only when the service is bound, a playlist exists and the two count as the same under
    * isSameAs. Controls and broadcasts are ignored whenever this is false.
    */
   private boolean isCurrentPlaylist() {
      return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
   }

   private void startBlinking() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   /**
    * Blinking only stops when currentTimeView is known. Stopping also forces the time visible, so
    * a stop in mid-blink never leaves it hidden.
    */
   private void stopBlinking() {
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * On connect, the service is taken from the binder, then the seek bar and blinking are brought
    * in line. Next the playlists are reconciled: if the service already plays an equal list, the
    * screen adopts the service's instance; if the service has none, it is given the screen's list.
    * A pending refresh then starts track 0.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         updateSeekBar();

         if (isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // Restore the instance of the playlist that is already playing on the service.
               if (playlist.isSameAs(servicePlaylist)) {
                  // From here on both sides share one object, so the isSameObject checks in
                  // setShuffleMode and restoreServiceState treat them as identical and do not
                  // shuffle or re-index twice.
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();

                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            }

            if (pendingRefresh) {
               playTrackAt(0);
               pendingRefresh = false;
            }
         }

         updateShuffleIndicator(getPlaylistMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Points the cache service at this screen's cache file first, then runs CacheSyncTask so the
    * row states match the files on disk and the playback state.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         cacheService.switchCache("Audio30929_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio30929.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         playlistLoader = null;
      }
   };

   /**
    * Polls the service position once a second. It stops re-posting when playback stops, when the
    * service reference is gone, or when onStop has set seekBar to null, which ends the loop after
    * leaving the screen.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run() {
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

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Reacts to the service's broadcasts only while this screen's playlist is the one playing, so
    * playback started from another screen does not change these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (isCurrentPlaylist()) {
            if ("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.cyrevik.souratealmulk.extra.STATE");
               intent.getIntExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);

               // Enum.valueOf throws on a missing or unknown state name, so the service must
               // always send a valid STATE extra.
               switch (AudioService.PlaybackState.valueOf(stateName)) {
                  // Preparing already counts as playing for the buttons: pause shows at once, and
                  // the progress restarts at 0:00.
                  case Preparing: {
                     if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                     }

                     updatePlayPauseButtons(true);
                     stopBlinking();

                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                     break;
                  }

                  case Stopped: {
                     if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }

                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                     updatePlayPauseButtons(false);
                     stopBlinking();

                     // The title is cleared on stop unless it already shows the no_track text,
                     // which stays visible.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }

                     break;
                  }

                  case Playing: {
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     break;
                  }

                  case Paused: {
                     updatePlayPauseButtons(false);
                     startBlinking();
                     break;
                  }

                  default: {
                     break;
                  }
               }

               // Rows are redrawn after every state change so that the per-row playing or paused
               // markers follow the service.
               RecyclerView.Adapter adapter = playlistView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  int seekPos = intent.getIntExtra("com.cyrevik.souratealmulk.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
               }
            } else if ("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.cyrevik.souratealmulk.extra.NOW_PLAYING_TEXT");
               // Empty text becomes the no_track string. Non-empty text while the service is
               // stopped becomes empty, unless the title already reads no_track. For example,
               // "Song A" arriving after a stop blanks the title instead of showing a stale name.
               boolean visible = text != null && text.length() != 0;

               if (visible) {
                  if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                     }
                  }
               } else {
                  text = getString(R.string.no_track);
               }

               setTrackTitle(text);
            } else if (!"com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED".equals(action)
                  && "com.cyrevik.souratealmulk.broadcast.ERROR".equals(action)) {
               String s = intent.getStringExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE");

               if (s != null) {
                  setTrackTitle(s);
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

         if (!"com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.cyrevik.souratealmulk.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the manager's results. LOADED and EXPANDED install the new playlist with the stored
    * modes, reconcile it with the service and redraw. NOT_LOADED falls back to expanding from
    * resources. An ERROR status of ERROR_EXPANDING stops the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean resumePlayback = true;

            // Decided before the playlist field is replaced, so it compares the service with the
            // old list. It is false with no service or when the service plays something else, and
            // true when the service has no playlist yet.
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
               resumePlayback = false;
            }

            // The modes come from preferences rather than from the loaded file, so a loaded
            // playlist cannot override what the user last chose.
            Playlist.RepeatMode savedRepeat = getRepeatMode();
            Playlist.ShuffleMode savedMode = getPlaylistMode();
            // The manager hands the result over through a static, not through the broadcast
            // intent, so it must be read here before anything else sets that static.
            Playlist loadedPlaylist = Audio30929_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = savedRepeat;
               playlist.shuffleMode = savedMode;
               restoreServiceState(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getPlaylistMode());
               updateRepeatIndicator(getRepeatMode());
               // A loaded playlist is saved back at once. The expanded branch below omits this
               // step, because expandPlaylist already asks the manager to save after expanding.
               savePlaylist();

               if (resumePlayback) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               if (audioService != null && isCurrentPlaylist()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     startBlinking();
                  }
               }
            }
         } else if ("com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean resumePlayback = true;

            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
               resumePlayback = false;
            }

            Playlist.RepeatMode savedRepeat = getRepeatMode();
            Playlist.ShuffleMode savedMode = getPlaylistMode();
            Playlist loadedPlaylist = Audio30929_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = savedRepeat;
               playlist.shuffleMode = savedMode;
               restoreServiceState(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getPlaylistMode());
               updateRepeatIndicator(getRepeatMode());

               if (resumePlayback) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Progress is hidden even when no playlist came back, so the refresh spinner cannot
            // stay on indefinitely.
            hideRefreshAction();
         } else if (!"com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS");

            if (status != null) {
               PlaylistStatus playlistStatus = null;
               // An unknown status name is swallowed and leaves playlistStatus null, so no action
               // is taken for it.
               try {
                  playlistStatus = PlaylistStatus.valueOf(status);
               } catch (IllegalArgumentException e) {
               }
               if (playlistStatus != null) switch (playlistStatus) {
                  case ERROR_EXPANDING: {
                     hideRefreshAction();
                     break;
                  }

                  default: {
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Hands a newly loaded playlist to the service while keeping its place. If the service plays an
    * equal list under a different object, the current index is carried over and the playback state
    * copied. If the service plays an unrelated list, the method returns and the service keeps it.
    * With no service playlist, the new list is handed over directly.
    */
   private void restoreServiceState(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null) {
            // Make sure current index and state are set properly.
            Playlist.reseed();

            // When the service already holds the screen's current object, its index is already
            // right, so only the state copy below applies.
            if (!servicePlaylist.isSameObject(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int savedIndex = servicePlaylist.getCurrentIndex();

               // The service's index is trusted only if it still points at the service's current
               // item. Otherwise the item is searched for in the new list, first by item and then
               // by url. For example, index 3 whose track moved to row 5 in the reloaded list
               // resolves to 5.
               if (savedIndex == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(savedIndex), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();

                  if (item != null) {
                     savedIndex = newPlaylist.indexOf(item);

                     if (savedIndex == -1) {
                        savedIndex = newPlaylist.indexOfUrl(item.url);
                     }
                  } else {
                     savedIndex = -1;
                  }
               }

               // An index of -1, or one out of range, is not applied, and the new list keeps
               // whatever index it had.
               if (newPlaylist.isValidIndex(savedIndex)) {
                  newPlaylist.setCurrentIndex(savedIndex);
               }
            }

            newPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Creates the adapter the first time and only swaps its playlist afterwards, so the
    * RecyclerView keeps its adapter. It scrolls back to the row saved by savePreferences. A
    * pending refresh starts track 0 only when the service is idle, or paused on another playlist,
    * so playback already running is not interrupted.
    */
   private void refreshPlaylistView() {
      if (playlistView != null) {
         if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio30929));
         } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();

            if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(playlist);
            }
         }

         // getPreferences is the activity's private file, separate from the shared "AudioActivity"
         // file that holds the modes.
         SharedPreferences settings = getPreferences(MODE_PRIVATE);

         if (settings != null) {
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }

         if (pendingRefresh && playlist != null && audioService != null) {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isIdle() || (audioService.isPaused() && !isCurrentPlaylist)) {
               playTrackAt(0);
            }

            pendingRefresh = false;
         }
      }
   }

   /**
    * Reads REPEAT_MODE with OFF as the default. valueOf throws if an unrecognised name was stored.
    * The playlist, service and OFF fallbacks apply only when no preferences object is returned.
    */
   @NonNull
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences settings = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", 0);

      if (settings != null) {
         mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeat();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same pattern as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
    */
   @NonNull
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences settings = getSharedPreferences("com.cyrevik.souratealmulk.AudioActivity", 0);

      if (settings != null) {
         mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffle();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible, along with the
    * playlist's playback state and current index. refreshPlaylistView scrolls back to that row.
    */
   private void savePreferences() {
      if (layoutManager != null) {
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }

         SharedPreferences settings = getPreferences(MODE_PRIVATE);

         if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
               editor.putInt("listIndex", firstVisible);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Seeds the manager with an empty playlist that carries the id, modes and owning class name. It
    * then passes the four resource array ids, so the manager can expand the track list and save
    * the result as JSON, and turns on refresh progress until an EXPANDED or ERROR broadcast
    * arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio30929_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio30929/playlist_280826_62321_30929";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = getRepeatMode();
      builder.className = getClass().getName();
      Audio30929_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30929_track_files);
      intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30929_track_titles);
      intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30929_track_descriptions);
      intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30929_track_types);
      intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30929_playlist.json");
      intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.cyrevik.souratealmulk.Audio30929.PlaylistManager.action.SAVE", null, this, Audio30929_PlaylistManager.class);
      intent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", "Audio30929_playlist.json");
      // The manager saves whatever is in its static, so the screen's list is installed there just
      // before the save request.
      Audio30929_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Selects the row, then asks the service to play it by TRACK_INDEX. Without a bound service or
    * a row at that index, only the selection changes. titleView is cleared so that the next
    * updateSeekBar reloads the title for the new track.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      // playlistView is set in onCreate and never cleared, so the adapter lookup needs no view
      // check.
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            // Play requests can arrive before the first connection completes; binding here makes
            // sure the seek bar is wired up once the connection arrives.
            if (!serviceBound) {
               serviceStarting = true;
               bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
               updateSeekBar();
            }
         }
      }
   }

   /**
    * Play sends the playlist's current index, or 0 without a playlist. Previous and next go
    * through the service only for the current playlist; otherwise they just move the local
    * selection and redraw the rows. The shuffle button toggles, and repeat cycles OFF, ONE_TRACK,
    * ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();

         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.cyrevik.souratealmulk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
               startService(intent);
               getAnalyticsEventName();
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
            if (isCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = playlistView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = playlistView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }

               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }

               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }

               default: {
                  break;
               }
            }
         }
      }
   }

   /**
    * The group id picks the action and the item id carries the playlist position, as set up in
    * populateContextMenu. Ringtone actions (groups 1 to 3) go through write settings, then storage
    * permission. Groups 11 and 12 download with or without autoplay, 14 and 15 play, 16 to 18
    * pause, stop or rewind the current track, and 19 deletes the cached file.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = true;
      int index = item.getItemId();

      // An item id of -1 did not come from populateContextMenu, so it goes to the superclass.
      if (index != -1) {
         switch (item.getGroupId()) {
            case 1: {
               if (ringtoneEnabled) {
                  // Order matters: write settings first, then storage permission, and only then
                  // setRingtoneFromItem. Each later step is reached again through onActivityResult
                  // or onRequestPermissionsResult when a prompt is needed.
                  if (canWriteSettings()) {
                     requestStoragePermission(1, index);
                  } else {
                     requestWriteSettings(1, index);
                  }
               }

               break;
            }

            case 2: {
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermission(2, index);
                  } else {
                     requestWriteSettings(2, index);
                  }
               }

               break;
            }

            case 3: {
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermission(3, index);
                  } else {
                     requestWriteSettings(3, index);
                  }
               }

               break;
            }

            case 4: {
               if (shareEnabled) {
                  Intent intent = null;

                  if (playlist != null) {
                     AudioItem track = playlist.itemAt(index);

                     if (track != null) {
                        String text = getNowPlayingText(track);

                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, AppUtils.getThemeName(this, themeColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     startActivity(intent);
                  }
               }

               break;
            }

            case 6: {
               if (playlist != null) {
                  AudioItem item2 = playlist.itemAt(index);

                  if (item2 != null) {
                     item2.stream.isLive();
                     pendingTrackItem = item2;
                     // onPrepareDialog for id 3 reads pendingTrackItem to decide how to fetch the
                     // details, so it must be set before showDialog.
                     showDialog(3);
                  }
               }

               break;
            }

            case 11: {
               if (playlist != null) {
                  AudioItem track = playlist.itemAt(index);

                  if (track != null && track.isRemote() && !track.stream.isLive()) {
                     if (cacheService != null) {
                        cacheService.download(track.url, false, true);
                     } else {
                        Intent intent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", track.url);
                        intent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", true);
                        startService(intent);
                     }

                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }

               break;
            }

            case 12: {
               if (playlist != null) {
                  AudioItem track = playlist.itemAt(index);

                  if (track != null && track.isRemote() && !track.stream.isLive()) {
                     if (cacheService != null) {
                        cacheService.download(track.url, false, false);
                     } else {
                        Intent intent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", track.url);
                        intent.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }

               break;
            }

            case 13: {
               if (playlist != null && cacheService != null) {
                  AudioItem track = playlist.itemAt(index);

                  if (track != null) {
                     cacheService.cancelDownload(track.url);
                  }
               }

               break;
            }

            case 14:
            case 15: {
               playTrackAt(index);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;
            }

            case 16: {
               if (audioService != null && playlist != null) {
                  // Pause and stop apply only to the row the service is playing from this
                  // playlist; a pick for any other row does nothing.
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }

               break;
            }

            case 17: {
               if (audioService != null && playlist != null) {
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }

               break;
            }

            case 18: {
               if (audioService != null && playlist != null) {
                  boolean update = false;

                  // Rewind seeks the playing track to 0 and also clears its saved cache progress.
                  // For any other row, only the cache progress is reset, which needs the cache
                  // service.
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);
                     audioService.seekTo(0);

                     if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(index), 0);
                     }

                     update = true;
                  } else if (cacheService != null) {
                     cacheService.setProgress(playlist.urlAt(index), 0);
                     update = true;
                  }

                  if (update) {
                     RecyclerView.Adapter adapter = playlistView.getAdapter();

                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }

               break;
            }

            case 19: {
               if (playlist != null) {
                  AudioItem track = playlist.itemAt(index);

                  if (track != null) {
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(track.url);
                     } else {
                        Intent intent = new Intent("com.cyrevik.souratealmulk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", track.url);
                        startService(intent);
                     }
                  }
               }

               break;
            }

            default: {
               handled = super.onContextItemSelected(item);
               break;
            }
         }
      } else {
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   /**
    * If the menu exists, the refresh item's action view is expanded as a progress indicator.
    * Otherwise the request is remembered and onCreateOptionsMenu replays it once the item exists.
    */
   private void showRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      startProgressWhenReady = false;
   }

   /**
    * Share builds its text from the service's track when there is one, else from the playlist's
    * current item, and falls back to the theme name. The shuffle items apply their mode but report
    * unhandled, so the superclass also sees them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      int id = item.getItemId();

      if (id == R.id.share) {
         String text = "";

         if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getTrackTitle();

            // The no_track placeholder is not worth sharing, so it leaves the text empty and the
            // url or theme-name fallback takes over.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
               text = getString(R.string.listening_to, title);
            }

            AudioItem track = audioService.getCurrentItem();

            if (track != null && track.isUrlDisplayed()) {
               if (text.length() > 0) {
                  text += " ";
               }

               text += track.url;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = getNowPlayingText(playlist.get());
         }

         if (text.length() == 0) {
            text = getString(R.string.listening_to, AppUtils.getThemeName(this, themeColor));
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, text);
         startActivity(intent);
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.refresh) {
         // Saves the scroll position before starting a fresh expand from resources, so
         // refreshPlaylistView can restore it when the new list arrives.
         savePreferences();
         expandPlaylist();
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      } else if (id == R.id.shuffle_mode_on) {
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
      } else if (id == R.id.shuffle_mode_off) {
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
      } else if (id == R.id.repeat_mode_off) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         } else {
            handled = false;
         }
      } else if (id == R.id.repeat_mode_single) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         } else {
            handled = false;
         }
      } else if (id == R.id.repeat_mode_all) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         } else {
            handled = false;
         }
      } else if (id == R.id.goto_current_track) {
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      } else {
         handled = false;
      }

      // Anything not fully handled here, including the shuffle items, goes to the superclass.
      return handled ? handled : super.onOptionsItemSelected(item);
   }

   /**
    * Dialog 2 shows the track info, and both of its exits clear showingTrackInfo. Dialog 3 is the
    * progress dialog; cancelling it cancels the running fetch. Callers remove dialog 3 rather than
    * dismiss it, so each showDialog(3) builds a new one and runs onPrepareDialog again.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         }

         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }

         default: {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   /**
    * For dialog 2, fills each section from the trackInfo fields and hides any heading, divider and
    * text whose value is empty. For dialog 3, starts the fetch that fits the item: stream metadata
    * for live items, asset metadata for bundled files, file metadata otherwise.
    */
   @Override
   protected void onPrepareDialog(int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2: {
            // On a recreation the framework may prepare dialog 2 before the fields are restored;
            // without showingTrackInfo the views are left untouched.
            if (showingTrackInfo && trackInfoView != null) {
               TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

               if (titleView != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     titleView.setText(trackInfoTitle);
                  } else {
                     titleView.setText(getString(R.string.track_has_no_title));
                  }
               }

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (titleView != null) {
                     titleView.setText(trackInfoArtist);
                     titleView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (titleView != null) {
                     titleView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (titleView != null) {
                     titleView.setText(trackInfoAlbum);
                     titleView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (titleView != null) {
                     titleView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (titleView != null) {
                     titleView.setText(trackInfoYear);
                     titleView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (titleView != null) {
                     titleView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (titleView != null) {
                     titleView.setText(trackInfoShoutcast);
                     titleView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (titleView != null) {
                     titleView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (titleView != null) {
                     titleView.setText(trackInfoDescription);
                     titleView.setVisibility(View.VISIBLE);
                     final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                     if (scroll != null) {
                        // Posted so the saved scroll offset is applied after the new text has been
                        // laid out; scrolling earlier would be clamped to the old content height.
                        scroll.post(new Runnable() {
                           @Override
                           public void run() {
                              scroll.scrollTo(0, trackInfoScrollY);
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

                  if (titleView != null) {
                     titleView.setVisibility(View.GONE);
                  }
               }
            }

            break;
         }

         case 3: {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
               if (item.stream.isLive()) {
                  // A url equal to lastBadHtml skips the network fetch and goes straight to
                  // showTrackInfo with empty stream details.
                  if (hasNewBadHtml(item.url)) {
                     pendingTrackItem = item;
                     MetadataFetchTask task = new MetadataFetchTask(new AdvancedLoadHandler() {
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
                     infoTask = task;
                     task.execute(new String[]{item.url});
                  } else {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               } else {
                  pendingTrackItem = item;
                  // Only the generic onReceived(Object, String) is used here. It expects a
                  // TrackInfo, copies its fields into the dialog state, and swaps the progress
                  // dialog for dialog 2.
                  AdvancedLoadHandler listener = new AdvancedLoadHandler() {
                     public void onCommitted() {}
                     public void onContent(String url) {}
                     public void onContent(String url, boolean canHandle) {}
                     public void onDownloadStart() {}
                     public void onDownloadEnd() {}
                     public void onReceived(ShoutcastInfo result, String url) {}
                     @Override
                     public void onReceived(Object result, String url) {
                        TrackInfo info = (TrackInfo) result;
                        String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                     }
                  };
                  boolean isAsset = item.isLocalAsset();

                  if (isAsset) {
                     AssetInfoTask task = new AssetInfoTask(listener);
                     infoTask = task;

                     try {
                        String filePath = item.url;
                        String folderPath = playlist != null ? playlist.folder : null;

                        // The asset path is the playlist folder joined to the item url: folder
                        // "audio" with url "a.mp3" opens "audio/a.mp3". An empty or missing folder
                        // uses the url alone.
                        if (folderPath != null && !"".equals(folderPath)) {
                           folderPath += "/" + filePath;
                        } else {
                           folderPath = filePath;
                        }

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(folderPath)});
                     } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(3);
                                 Toast.makeText(Audio30929.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                              }
                           });
                        }
                     }
                  } else {
                     FileMetadataTask task = new FileMetadataTask(listener);
                     infoTask = task;
                     task.execute(new String[]{item.url});
                  }
               }
            } else {
               // No pending item, for example after a recreation that saved none, so the progress
               // dialog is simply removed.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(3);
                     }
                  });
               }
            }
            break;
         }

      }
   }

   /**
    * The share item is either pinned to the action bar or removed. The refresh item is kept only
    * for expandable playlists; its reference is stored for showRefreshAction and
    * hideRefreshAction, and a progress request made before the menu existed is replayed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu m) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, m);

      if (shareMenuVisible) {
         MenuItem shareMenuItem = m.findItem(R.id.share);

         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         m.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshMenuItem = m.findItem(R.id.refresh);

         if (startProgressWhenReady) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         m.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, m, false);
   }

   /**
    * Before each display, checks the submenu items that match the stored shuffle and repeat modes,
    * so the menu reflects changes made with the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu m) {
      MenuItem menuItem = m.findItem(R.id.shuffle_mode);

      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();

         if (subMenu != null) {
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            menuItem = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      menuItem = m.findItem(R.id.repeat_mode);

      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();

         if (subMenu != null) {
            Playlist.RepeatMode repeat = getRepeatMode();
            int id;

            switch (repeat) {
               case ONE_TRACK: {
                  id = R.id.repeat_mode_single;
                  break;
               }

               case ALL_TRACKS: {
                  id = R.id.repeat_mode_all;
                  break;
               }

               case OFF: {
                  id = R.id.repeat_mode_off;
                  break;
               }

               default: {
                  id = R.id.repeat_mode_off;
                  break;
               }
            }

            menuItem = subMenu.findItem(id);

            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(m);
   }

   /**
    * Request code 50 comes back from the write-settings screen. If the permission is now granted
    * and an operation is pending, the flow continues to the storage-permission step; otherwise the
    * pending pair is cleared.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case 50: {
            if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingRequestType != -1) {
                  requestStoragePermission(pendingRequestCode, pendingRequestType);
               }
            } else {
               pendingRequestCode = -1;
               pendingRequestType = -1;
            }

            break;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * The request code is the ringtone operation, and pendingRequestType holds the playlist
    * position. An empty grantResults, as from an interrupted request, sets nothing. The pending
    * pair is cleared afterwards in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }

         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }

         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }

            break;
         }

         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      pendingRequestCode = -1;
      pendingRequestType = -1;
   }

   /**
    * Saves the info-dialog fields, the pending fetch item, the refresh flags and the title, so
    * onCreate can rebuild the dialogs and the menu. The scroll offset is read from the live view
    * only while dialog 2 is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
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
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Inflates the controls, wires the buttons and list, and restores saved state, then decides
    * where the playlist comes from. When the manager is idle, an expandable list is loaded from
    * its saved JSON and a fixed one is built from resources right away. When the manager is busy,
    * only the refresh flags are set and its result is awaited. Volume keys, ads and colors are set
    * up last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio30929_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // View.NO_ID leaves the inflated root with whatever id the music_controls layout gives
         // it, instead of replacing it.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();

         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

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

      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      playlistView = (RecyclerView) findViewById(R.id.recycler);
      playlistView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      if (themeColor == -1) {
         themeColor = AppUtils.getDefaultThemeIndex(this);
      }

      boolean resuming = false;

      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending fetch or an open info dialog means the user is coming back to the same
         // content.
         resuming = pendingTrackItem != null || showingTrackInfo;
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

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      pendingRefresh = false;

      if (!Audio30929_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio30929_track_types, R.array.Audio30929_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;
            // A fresh start accepts a saved list up to 86400000 ms, one day, old; a resumed dialog
            // passes 0 as the maximum age.
            loadPlaylist(!showingTrackInfo && !resuming ? 86400000L : 0L);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio30929/playlist_280826_62321_30929";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio30929_track_files, R.array.Audio30929_track_titles, R.array.Audio30929_track_descriptions, R.array.Audio30929_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.className = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      } else {
         // Only on a first creation; a recreated activity already restored these flags from the
         // saved state.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio30929_track_types, R.array.Audio30929_track_files);
            needRefreshAction = playlistExpandable;
         }

         // While the manager is still expanding, the refresh progress is shown again; its EXPANDED
         // or ERROR broadcast will hide it.
         boolean reviving = Audio30929_PlaylistManager.isExpanding(this);

         if (reviving) {
            showRefreshAction();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display disp = wm.getDefaultDisplay();

      if (disp != null) {
         displayRotation = disp.getRotation();
      }

      // -1 makes applyToolbarColors derive the colors from the theme until onToolbarSwatchReady
      // supplies real ones.
      applyToolbarColors(-1);
   }

   /**
    * Cancels any running info fetch, so its callback cannot show a dialog on a destroyed activity.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();

      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingTrackItem = null;
      audioService = null;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio30929_activity_title);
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
   protected void onPause() {
      super.onPause();
      savePreferences();
      retainingConfig = false;
   }

   /**
    * On return to an expandable screen, the manager's last status picks the refresh: EXPANDED
    * expands again from resources, and SAVED reloads the JSON with a one-day maximum age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio30929_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(1000L * 60 * 60 * 24);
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

   /**
    * Binds the audio service unless a bind is connected or under way, and binds the cache service
    * if it is not bound. It registers the three receivers that onStop removed, then refreshes the
    * seek bar from whatever service reference is still held.
    */
   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceStarting) {
         serviceStarting = true;
         Intent intent = new Intent("com.cyrevik.souratealmulk.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.cyrevik.souratealmulk.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         cacheBound = bindService(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.broadcast.STATE_CHANGED");
         filter.addAction("com.cyrevik.souratealmulk.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.cyrevik.souratealmulk.broadcast.POSITION_CHANGED");
         filter.addAction("com.cyrevik.souratealmulk.broadcast.TRACK_CHANGED");
         filter.addAction("com.cyrevik.souratealmulk.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null) {
            registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.cyrevik.souratealmulk.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.cyrevik.souratealmulk.Audio30929.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, filter);
         }
      }

      updateSeekBar();
   }

   /**
    * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
    * expanding, cancels the cache sync, unbinds both services and unregisters the receivers.
    * Clearing seekBar also ends the progressUpdater loop.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable) {
         if (!Audio30929_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound || serviceStarting) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceStarting = false;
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

      // Blinking starts again on the next start while this list's playback is paused.
      stopBlinking();

      titleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   /**
    * A color of -1 leaves the control bar background unchanged, but the text and icon tints are
    * still reapplied from fallbackColor.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int fallbackColor) {
      if (color != -1) {
         toolbarColor = color;
         LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

         if (controlLayout != null) {
            controlLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(fallbackColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Builds the row menu. The group id names the action that onContextItemSelected dispatches on,
    * and the item id carries the row position. An invalid position adds nothing. Ringtone needs
    * telephony; download needs a remote non-live track; pause and stop need the row the service is
    * playing.
    */
   @Override
   public void populateContextMenu(ContextMenu m, int lastPosition) {
      if (playlist != null) {
         if (playlist.isValidIndex(lastPosition)) {
            AudioItem item = playlist.itemAt(lastPosition);

            if (item != null) {
               m.setHeaderTitle(item.title);
               m.add(6, lastPosition, 0, R.string.audio_context_menu_track_info);
            } else {
               m.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
               m.add(1, lastPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
               m.add(2, lastPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
               m.add(3, lastPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
               m.add(4, lastPosition, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isRemote() && !item.stream.isLive()) {
               m.add(11, lastPosition, 0, R.string.audio_context_menu_download_and_play);
               m.add(12, lastPosition, 0, R.string.audio_context_menu_download);
            }
            if (item != null && cacheService != null) {
               m.add(13, lastPosition, 0, R.string.audio_context_menu_cancel_download);
            }
            m.add(14, lastPosition, 0, R.string.audio_context_menu_play);
            m.add(15, lastPosition, 0, R.string.audio_context_menu_stream);
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(lastPosition)) {
               m.add(16, lastPosition, 0, R.string.audio_context_menu_pause);
               m.add(17, lastPosition, 0, R.string.audio_context_menu_stop);
            }
            // && binds tighter than ||, so rewind appears for the row the service is playing from
            // this list, or for any row while the cache service is bound, provided a service is
            // bound.
            if (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(lastPosition) || cacheService != null)) {
               m.add(18, lastPosition, 0, R.string.audio_context_menu_rewind);
            }
            if (item != null) {
               m.add(19, lastPosition, 0, R.string.audio_context_menu_delete);
            }
         }
      }
   }

   /**
    * Negative positions, such as a row no longer in the adapter, are ignored.
    */
   @Override
   public void onItemClick(int position) {
      if (position >= 0) {
         playTrackAt(position);
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Lower-cases the type name and gives "audio_event".
    */
   @NonNull
   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   // Brings the cache state of each playlist item in line with the playback state and the files on disk.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute; cacheConnection assigns it right before starting the task.
       */
      Audio30929 activity;

      /**
       * Runs off the main thread, reading the activity's playlist and services directly. For each
       * track, a downloaded flag whose file is gone, or whose cache is disabled, is cleared.
       * Queued remote tracks are downloaded when allowed, and stale PLAYING or STREAMING marks are
       * set to STOPPED. The service's current track gets PLAYING, STREAMING or PAUSED. The loop
       * stops when cancelled, and the result says whether anything changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         AudioService audioService = activity.audioService;
         boolean changed;

         if (playlist != null && activity.cacheService != null) {
            boolean cacheAvailable = CachePolicy.isCacheEnabled();
            boolean canDownload = CachePolicy.canDownload();

            if (audioService != null) {
               boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
               // When this list is not the service's, isCurrent is false, so no track below
               // receives a playback status; only the cache checks run.
               AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               changed = false;

               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = playlist.itemAt(i);

                  if (track != null) {
                     String url = track.url;
                     boolean isCurrentTrack = track.matches(currentItem);

                     if (activity.cacheService.contains(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        // For example, an item still flagged downloaded while caching is disabled
                        // is set back to not downloaded, even though its file exists.
                        if (cacheItem.downloaded && !(cacheAvailable && activity.isCachedFilePresent(url))) {
                           activity.cacheService.setDownloaded(url, false);
                           changed = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;

                        if (canDownload && status == CacheItem.CacheState.QUEUED) {
                           if (track.isRemote() && !track.stream.isLive()) {
                              activity.cacheService.download(track.url, false, false);
                           }
                        } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentTrack)) {
                           activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     if (isCurrent && isCurrentTrack) {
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
               // Without a service, only the downloaded flags are checked, and no playback status
               // is changed.
               int count = playlist.size();
               changed = false;

               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = playlist.itemAt(i);

                  if (track != null) {
                     String url = track.url;

                     if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded && !(cacheAvailable && activity.isCachedFilePresent(url))) {
                        activity.cacheService.setDownloaded(url, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            changed = false;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws the rows only when something changed, the task was not cancelled and the list view
       * exists.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;

         if (!isCancelled() && changed && activity.playlistView != null) {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
