/*
 * Background service that keeps one shared current playlist. A load request reads a playlist file
 * through Playlist.PlaylistLoader and drops it when it is older than the allowed age. An expand
 * request rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander. A save request writes the current playlist to a file. Load and expand
 * store their result in the static currentPlaylist, which later expand and save requests read, so
 * an expand or save issued before any load or setCurrentPlaylist reports an error. Cancel intents
 * are caught in onStartCommand on the main thread and flag the loader or expander, and the worker
 * thread checks those flags after each step.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * outcomes as local broadcasts. The status is also written to shared preferences so other
 * components can query it through getStatus.
 */
public class Audio542396_PlaylistManager 
   extends IntentService 
{
   /**
    * Actions handled by onHandleIntent and onStartCommand; each begins with ACTION_PREFIX, as the
    * broadcast names below do.
    */
   private static final String ACTION_LOAD = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.action.CANCEL";

   /**
    * Sent through LocalBroadcastManager, so only receivers in this app's process get them; a plain
    * failed load uses NOT_LOADED, and other failures and cancels use the single ERROR action, with
    * the status name in EXTRA_STATUS.
    */
   private static final String BROADCAST_PLAYLIST_LOADED = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_ERROR = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.broadcast.ERROR";
   
   /**
    * Extra keys use a different prefix, without Audio542396, so senders must use these constants
    * rather than building keys from ACTION_PREFIX.
    */
   private static final String EXTRA_FILENAME = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_FILES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   
   private static final String ACTION_PREFIX = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager.";
   private static final String SETTINGS_NAME = "com.belrato.dangduttopreggaeskaoffline.Audio542396.PlaylistManager";
   private static final String SETTINGS_KEY_STATUS = "STATUS";
   
   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Replaced for each request so onStartCommand and onDestroy, on the main thread, can reach
    * whichever loader or expander the worker thread is using right now.
    */
   private volatile Playlist.PlaylistLoader fileLoader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by a cancel request and cleared when onHandleIntent takes the next request.
    */
   private volatile boolean cancelled;
   /**
    * Set in onCreate; every broadcast in this class goes through it.
    */
   private LocalBroadcastManager broadcaster;
   
   /**
    * Static, so it outlives each service instance and other components can read or replace it
    * through getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   
   public Audio542396_PlaylistManager()
   {
      // IntentService uses this string to name its single worker thread, which runs every
      // onHandleIntent call in turn.
      super("Audio542396_PlaylistManager");
   }
   
   @Override
   public void onCreate() 
   {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() 
   {
      // While status is SAVING the loader is not marked cancelled, so a file being written is not
      // interrupted by destroy; a loader that is still loading is.
      if ( (status != PlaylistStatus.SAVING)
         && (fileLoader != null)
         && (fileLoader.isRunning() || fileLoader.isPending())
      )
      {
         fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ( (expander != null)
         && (expander.isRunning() || expander.isPending())
      )
      {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent) 
   {
      if (intent == null)
      {
         return;
      }
      final String action = intent.getAction();
      // Reset at the start of every request, so a cancel only affects the request in progress when
      // it arrived.
      cancelled = false;
      
      if (ACTION_LOAD.equals(action)) 
      {     	
         setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns the age
         // check in loadPlaylist off.
         long maxAge = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS,
            86400000L
         );

         if (filename == null || "".equals(filename))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }

         Playlist playlist = loadPlaylist(filename, maxAge);

         // Cancellation is checked before the result, so a playlist read just before a cancel is
         // discarded and reported as CANCELLED_LOADING.
         if ( ( cancelled )
            || ( ( fileLoader != null ) && fileLoader.isCancelled() )
            || ( ( expander != null ) && expander.isCancelled() ) 
         )
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
         }

         else if (playlist == null)
         {
            // Reached when loadPlaylist returns null without a cancel; status is then STALE,
            // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported failure, and
            // receivers read it from EXTRA_STATUS.
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(localIntent);
         }

         else
         {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a successful load replaces the shared playlist; stale, missing or failed loads
            // leave the previous one in place.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(localIntent);
         }
      }
      
      else if (ACTION_EXPAND.equals(action)) 
      {
         setStatus(PlaylistStatus.EXPANDING);
         // The intent carries no playlist; expand always works on whatever a previous load or
         // setCurrentPlaylist stored.
         Playlist playlist = currentPlaylist;
         String id = null;
         
         if (playlist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         
         else
         {
            id = playlist.id;
         }
         
         // Resource ids of the string arrays holding the track data.
         
         int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // With a null filename only the flag decides, and savePlaylist then rejects the null name
         // with ERROR_SAVING; an empty filename never triggers a save.
         boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         
         // Start expanding the playlist
         Playlist expanded = null;
         // A cancel that arrived before the expansion starts skips it entirely.
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
         }
         else
         {
            expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
         }

         // A cancel during expansion discards any result, even a complete one.
         if ( ( expander != null ) && expander.isCancelled() )
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
         }

         else if (expanded == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
         }

         else
         {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before the broadcast, so it already holds it
            // when receivers react.
            AudioService.onPlaylistExpanded(expanded);
            
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Later save requests now write the expanded playlist instead of the source.
            currentPlaylist = expanded;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(localIntent);

            if (saveAfterExpanding)
            {
               // Runs on the same worker thread after the EXPANDED broadcast, so status moves
               // through EXPANDED, SAVING, then SAVED or ERROR_SAVING.
               savePlaylist(expanded, filename);
            }
         }  
      }
      
      else if (ACTION_SAVE.equals(action)) 
      {
         setStatus(PlaylistStatus.SAVING);
         // Saves whatever load, expand or setCurrentPlaylist last stored; savePlaylist validates
         // it and sets SAVING again.
         savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      }
      
      else if (ACTION_CANCEL.equals(action))
      {
         // Cancellation is handled in onStartCommand.
      }
   }

   // Loads the playlist data from a file.
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist playlist = null;
      // Stored in the field before loading begins so a cancel from onStartCommand can mark it
      // mid-load.
      fileLoader = new Playlist.PlaylistLoader();
      
      if (fileLoader != null)
      {
         try 
         {
            // Taken before the load, so the age is measured from the start of the request, not
            // from when reading ended.
            long now = System.currentTimeMillis();
            fileLoader.load(this, filename);
            
            if (fileLoader.isCancelled() || fileLoader.hasFailed())
            {
               return playlist;
            }

            // Example: maxAge 86400000 and a file stamped 25 hours earlier gives age 90000000 >
            // maxAge, so STALE and null; a timestamp in the future gives a negative age, also
            // stale; maxAge 0 or less skips the check entirely.
            long age = now - fileLoader.timestamp;
            
            if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
            {
               // Playlist file is too old
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            
            // The file is current (less than maxAge old). Load its data and tell the caller 
            // it's okay to use.

            playlist = fileLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about a playlist that passed the age check.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } 
      
         catch (FileNotFoundException e) 
         {
            // FileNotFoundException is a subclass of IOException and must be caught first, so a
            // missing file gives NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } 
      
         catch (IOException e) 
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }      
      }
      
      return playlist;
   }

   // Expands the playlist data from resource arrays.
   private Playlist expandPlaylist(Playlist source, 
      int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
   {
      Playlist playlist = null;
      android.content.res.Resources resources = getResources();
      
      if (resources != null)
      {
         // Kept in the field so onStartCommand or onDestroy can cancel it; id and name come from
         // the constructor, the other metadata is copied below.
         expander = new Playlist.PlaylistExpander(source.id, source.name);

         if (expander != null)
         {
            // Builds a new Playlist holding all tracks from the resource arrays.
            
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId); 
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Owner, source, shuffle and repeat settings are copied from the source playlist; only
            // the track list comes from the resource arrays.
            expander.ownerClassName = source.ownerClassName;
            expander.source = source.source;
            expander.shuffleMode = source.shuffleMode;
            expander.repeatMode = source.repeatMode;

            // Returns null only when getResources gave null; otherwise the built playlist.
            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
         }
      }

      return playlist;
   }
   
   // Saves a Playlist to a file.
   private void savePlaylist( Playlist playlist, String filename )
   {
      // Input is checked before SAVING is set, so a bad request goes straight to ERROR_SAVING with
      // an error broadcast naming the file.
      if ((playlist == null) || (filename == null) || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);
      
      // Kept in the field like the load case, so a cancel from onStartCommand can still mark it,
      // though onDestroy leaves it alone while SAVING.
      fileLoader = new Playlist.PlaylistLoader(playlist);
      
      if (fileLoader == null)
      {
         return;
      }
      
      try {
         fileLoader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         Intent localIntent = new Intent();
         localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
         localIntent.addCategory(Intent.CATEGORY_DEFAULT);
         localIntent.putExtra(EXTRA_FILENAME, filename);
         broadcaster.sendBroadcast(localIntent);
         // Returning here means the error reporting below is reached only after an IOException.
         return;
      } 
      
      catch (IOException e) 
      {
         e.printStackTrace();
      }
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   /**
    * Status is kept both in the field and in shared preferences; commit writes synchronously, so a
    * getStatus right after sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      // The field is set first because broadcastError reads the field, not the preference, for
      // EXTRA_STATUS.
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
      
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
      
         if (editor != null)
         {
            editor.putString(SETTINGS_KEY_STATUS, status.name());
            editor.commit();
         }
      }
   }
   
   private void broadcastError(String filename, String id)
   {
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Uses the status as of this call, so callers set the failure or cancel status before
      // calling.
      localIntent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null)
      {
         localIntent.putExtra(EXTRA_FILENAME, filename);
      }
      
      if (id != null)
      {
         localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
      }
      
      broadcaster.sendBroadcast(localIntent);
   }
   
   static Intent createLoadIntent(Context context, final String filename)
   {
      // Explicit intent aimed at this service; the max age of 0 makes loadPlaylist accept the file
      // whatever its age.
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio542396_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) 
   {
      // Runs on the main thread as soon as the intent arrives, before it is queued, so the cancel
      // reaches the request the worker thread is busy with; the intent still goes to super and
      // later reaches onHandleIntent as a no-op.
      if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) )
      {
         cancelled = true;

         if ( fileLoader != null )
         {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         
         if ( expander != null )
         {
            expander.cancel();
         }
         
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   public static String getActionPrefix() 
   {
      return ACTION_PREFIX;
   }

   static Playlist getCurrentPlaylist() 
   {
      return currentPlaylist;
   }
   
   static void setCurrentPlaylist(Playlist currentPlaylist) 
   {
      Audio542396_PlaylistManager.currentPlaylist = currentPlaylist;
   }
   
   /**
    * Reads the stored status, so other components get it without binding to the service; UNKNOWN
    * if nothing has been stored yet.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
      
      if ( (prefs != null) && prefs.contains(SETTINGS_KEY_STATUS) )
      {
         status = PlaylistStatus.valueOf(prefs.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      
      return status;
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      // Based on the last stored status, not on whether the worker thread is actually busy.
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }
}
