/*
 * A background IntentService that loads, expands and saves one process-wide playlist. It reports
 * progress as a STATUS string in private shared preferences and reports results as broadcasts.
 * Intents are handled one at a time on the worker thread. LOAD reads a file into the static
 * loadedPlaylist, EXPAND rebuilds that playlist from four string-array resources and can then save
 * it, and SAVE writes it to a file. CANCEL is caught in onStartCommand on the main thread: it sets
 * the cancelled flag, marks the running loader or builder as cancelled and stops the service. The
 * fields involved are volatile so the worker thread sees these changes.
 */
package com.cyrevik.souratealmulk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30923_PlaylistManager extends IntentService
{
   /**
    * This is static, so the playlist outlives a single service instance. It is also shared through
    * getLoadedPlaylist and setLoadedPlaylist, and it is the input for both EXPAND and SAVE.
    */
   private static Playlist loadedPlaylist = null;
   /**
    * Each load or save replaces this loader. CANCEL and onDestroy read it so they can mark a
    * running job as cancelled.
    */
   private volatile Playlist.PlaylistLoader  loader  = null;
   private volatile Playlist.PlaylistBuilder expander= null;
   /**
    * This in-memory copy of the persisted status is what broadcastError and the not-loaded
    * broadcast put into their STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Only CANCEL sets this flag, and nothing in this class clears it. Once set, every later LOAD
    * or EXPAND handled by this instance reports a cancellation.
    */
   private volatile boolean cancelled = false;

   public Audio30923_PlaylistManager()
   {
      super("Audio30923_PlaylistManager");
   }

   /**
    * Returns null on cancel, failure, stale data, a missing file or an IO error. A cancel leaves
    * the status at whatever it already was; a failure sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(final String path, final long maxage)
   {
      Playlist ret = null;
      loader = new Playlist.PlaylistLoader();

      if (loader != null)
      {
         try
         {
            // The time is taken before the file is opened, and the age is measured from it against
            // the loader's savedTimeMillis.
            final long systemcurrenttime = System.currentTimeMillis();
            loader.open(this, path);

            if (loader.isCancelled())
            {
               ret = null;
            }
            else if (loader.hasFailed())
            {
               ret = null;
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else
            {
               final long age = systemcurrenttime - loader.savedTimeMillis;

               // A maxage of zero or less turns the age check off. A negative age, meaning the
               // save time is in the future, counts as stale. For example, with the default
               // one-day limit of 86400000 ms, a file saved 25 hours ago has an age of 90000000
               // ms, so the status becomes STALE and null is returned without reading the file.
               if (maxage > 0L && (age < 0L || age > maxage))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  // The tracks are read only after the age check passes, so a stale file is never
                  // parsed.
                  ret = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         }
         catch (FileNotFoundException err)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ee)
         {
            ee.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      else
      {
         ret = null;
      }

      return ret;
   }

   /**
    * If nothing has been stored yet, this returns UNKNOWN. Stored values come only from setStatus,
    * which writes enum names, so valueOf can turn them back into constants.
    */
   static PlaylistStatus getStatus(final ContextWrapper ctx)
   {
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;
      final SharedPreferences retment = ctx.getSharedPreferences("com.cyrevik.souratealmulk.Audio30923.PlaylistManager", Context.MODE_PRIVATE);

      if (retment != null && retment.contains("STATUS"))
      {
         final String status = retment.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         ret = PlaylistStatus.valueOf(status);
      }

      return ret;
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   static void setLoadedPlaylist(final Playlist playlist)
   {
	  loadedPlaylist = playlist;
   }

   /**
    * A null playlist or an empty path goes straight to ERROR_SAVING and an error broadcast. On
    * success, the status becomes SAVED and PLAYLIST_SAVED is broadcast with the file name. An
    * IOException falls through to the same error path.
    */
   private void savePlaylist(final Playlist playlist, final String path)
   {
      if (playlist != null && path != null && !"".equals(path))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);

         if (loader == null)
         {
            return;
         }

         try
         {
            loader.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            final Intent newIntent = new Intent();
            newIntent.setAction("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            newIntent.addCategory("android.intent.category.DEFAULT");
            newIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", path);
            this.sendBroadcast(newIntent);
            return;
         }
         catch (IOException sec)
         {
            sec.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(path, null);
   }

   /**
    * This updates the field and persists the value with commit, which writes synchronously. A
    * getStatus call from another component therefore sees the new status as soon as this returns.
    */
   private void setStatus(final PlaylistStatus newStatus)
   {
      status = newStatus;
      final SharedPreferences status = this.getSharedPreferences("com.cyrevik.souratealmulk.Audio30923.PlaylistManager", Context.MODE_PRIVATE);

      if (status != null)
      {
         final SharedPreferences.Editor prefsEditor = status.edit();

         if (prefsEditor != null)
         {
            prefsEditor.putString("STATUS", newStatus.name());
            prefsEditor.commit();
         }
      }
   }

   /**
    * The current status is sent along, so one ERROR action can stand for any failure or
    * cancellation. The file name and playlist id are added only when they are non-null.
    */
   private void broadcastError(final String path, final String playlistId)
   {
      final Intent newIntent = new Intent();
      newIntent.setAction("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.ERROR");
      newIntent.addCategory("android.intent.category.DEFAULT");
      newIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", status.name());
      if (path != null)
      {
         newIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", path);
      }
      if (playlistId != null)
      {
         newIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      this.sendBroadcast(newIntent);
   }

   /**
    * Each of these helpers reads the persisted status, so callers only need a ContextWrapper and
    * never a reference to the running service.
    */
   static boolean isExpanding(final ContextWrapper ctx)
   {
      return getStatus(ctx) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(final ContextWrapper ctx)
   {
      final PlaylistStatus status = getStatus(ctx);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(final ContextWrapper ctx)
   {
      final PlaylistStatus status = getStatus(ctx);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // A loader is not marked cancelled while the status is SAVING, so destroying the service
      // does not flag a save that is in progress. A pending or running builder is always
      // cancelled.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if ("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.action.LOAD".equals(action))
         {
            // LOADING is persisted before any work starts. The default maximum age is 86400000 ms,
            // which is one day.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
            final long age = intent.getLongExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (fileName != null && !"".equals(fileName))
            {
               final Playlist playlist = loadPlaylist(fileName, age);

               // Cancellation is checked before the result. A cancelled load reports
               // CANCELLED_LOADING even if a playlist was returned. The builder check picks up a
               // cancelled EXPAND from earlier in this instance.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     final Intent newIntent = new Intent();
                     newIntent.setAction("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     newIntent.addCategory("android.intent.category.DEFAULT");
                     // The static playlist is set before the broadcast, so receivers can fetch it
                     // right away with getLoadedPlaylist.
                     loadedPlaylist = playlist;
                     newIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(newIntent);
                  }
               }
               else
               {
                  // STATUS tells why, for example STALE, NOT_FOUND or ERROR_LOADING.
                  final Intent newIntent = new Intent();
                  newIntent.setAction("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  newIntent.addCategory("android.intent.category.DEFAULT");
                  newIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS", status.name());
                  newIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME", fileName);
                  this.sendBroadcast(newIntent);
               }
            }
            else
            {
               // A missing or empty file name ends the request as ERROR_LOADING without touching
               // the file system.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
         }
         else if ("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever an earlier LOAD or setLoadedPlaylist left in
            // loadedPlaylist.
            Playlist playlist = loadedPlaylist;
            Playlist outputPlaylist = null;

            if (playlist != null)
            {
               final String oldPlaylistId = playlist.id;
               // A resource id that is missing from the intent comes back as 0, and getStringArray
               // cannot resolve it, so it throws Resources.NotFoundException.
               final int       filesId = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILES_RES_ID", 0);
               final int      titlesId = intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsId= intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int   trackTypesId= intent.getIntExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String     outputFile = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
               // A null outputFile still passes the empty-string test. If the save flag is set,
               // savePlaylist then ends with ERROR_SAVING.
               boolean   saveAfterExpanding = !"".equals(outputFile) && intent.getBooleanExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  final Resources resources  = this.getResources();

                  if (resources != null)
                  {
                     // The builder takes the id and title. The description, notes, author and
                     // version are copied onto it afterwards, so the expanded playlist keeps the
                     // loaded playlist's metadata.
                     expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                     if (expander != null)
                     {
                        final String[]      files = resources.getStringArray(filesId);
                        final String[]     titles = resources.getStringArray(titlesId);
                        final String[] descriptions= resources.getStringArray(descriptionsId);
                        final String[]   trackTypes= resources.getStringArray(trackTypesId);
                        expander.description = playlist.description;
                        expander.notes       = playlist.notes;
                        expander.author      = playlist.author;
                        expander.version     = playlist.version;
                        // The four resource arrays are passed to addTracks together, and build
                        // returns the new playlist. A cancel during this call is detected by the
                        // check below.
                        outputPlaylist  = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A builder cancel takes priority over a result and is reported against the old
               // playlist id.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylistId);
               }
               else if (outputPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  if (outputPlaylist != null)
                  {
                     final Intent newIntent = new Intent();
                     newIntent.setAction("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     newIntent.addCategory("android.intent.category.DEFAULT");
                     // The expanded playlist replaces the static one before PLAYLIST_EXPANDED is
                     // sent. The broadcast carries the new playlist id.
                     loadedPlaylist = outputPlaylist;
                     newIntent.putExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                     this.sendBroadcast(newIntent);
                  }

                  // The save runs only after the expanded broadcast, so receivers see EXPANDED
                  // first and then SAVING and SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(outputPlaylist, outputFile);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, oldPlaylistId);
               }
            }
            else
            {
               // With nothing loaded, there is no playlist id to report.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.action.SAVE".equals(action))
         {
            // SAVING is set here and again inside savePlaylist. A null loadedPlaylist or file name
            // ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.FILENAME");
            savePlaylist(loadedPlaylist, fileName);
         }
         else if ("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.action.CANCEL".equals(action))
         {
         }
      }
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // This runs on the main thread while onHandleIntent may still be busy on the worker thread,
      // so CANCEL can interrupt the current job. The intent is still passed to super and queued,
      // and the CANCEL branch in onHandleIntent does nothing.
      if (intent != null)
      {
         final String action = intent.getAction();
         if ("com.cyrevik.souratealmulk.Audio30923.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;

            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null)
            {
               expander.cancel();
            }

            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
