/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, and
 * reports each step both as a status stored in shared preferences and as local broadcasts.
 * onHandleIntent dispatches on the intent action. Loading reads a file through a PlaylistLoader
 * and checks its age, expanding builds a new playlist from the current one plus string-array
 * resources, and saving writes the current playlist to a file. The static currentPlaylist is
 * shared by these actions, and the static status helpers let any component holding a
 * ContextWrapper check progress. Cancel requests are handled in onStartCommand on the main thread,
 * which sets the volatile flag and cancels the active loader or expander while the worker is busy.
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

public class Audio531482_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives one service instance. It is set after a successful load or expand, and
   * the expand and save actions read it.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the last status. broadcastError and the not-loaded broadcast send its name,
   * and onDestroy checks it so that a save in progress is not cancelled.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Reset at the start of every handled intent, so a cancel only affects the work running when it
   * arrives.
   */
  private volatile boolean cancelled; 

  public Audio531482_PlaylistManager()
  {
    // IntentService gives this name to its worker thread.
    super("Audio531482_PlaylistManager");
  }

  /**
   * Passes a max age of 0L, which disables the age check in loadPlaylist. Without this extra,
   * onHandleIntent would fall back to the one-day default.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(LoadAction, null, context, Audio531482_PlaylistManager.class);
    intent.putExtra(Filename, filename);
    intent.putExtra(MaxAgeMillisec, 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable, too old, or the loader ends cancelled or failed.
   * The local currentPlaylist shadows the static field, so the caller must store the result.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisec)
  {
    Playlist currentPlaylist = null;

    loader = new Playlist.PlaylistLoader();
        
    if (loader != null)
    {
      // This local only records exceptions. FRESH and STALE are set directly, so on those paths it
      // stays UNKNOWN and no second setStatus happens.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      try
      {
        // The time is taken before loading, so the age is measured from when the request started
        // rather than after a slow read.
        long now = System.currentTimeMillis();
        
        // I/O problems arrive as exceptions caught below, while a cancellation or failure inside
        // the loader shows up only through its flags.
        loader.load(this, filename);
        
        if (!loader.isCancelled() && !loader.hasFailed())
        {     
          long loadedAgeMillisec = now - loader.timestamp;
          
          // maxAgeMillisec <= 0 accepts any age. Otherwise a negative age (timestamp after now)
          // counts as stale. Example: with the 86,400,000 ms default, a file 90,000,000 ms old is
          // STALE.
          if (maxAgeMillisec <= 0 || (loadedAgeMillisec >= 0 && loadedAgeMillisec <= maxAgeMillisec))
          {
            // readPlaylist runs only after the age check passes. AudioService is told about the
            // playlist before onHandleIntent stores it or broadcasts.
            currentPlaylist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(currentPlaylist);
          }
          else
          {
            // A stale file leaves the result null, so the caller sends the not-loaded broadcast
            // with STALE as its status text.
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException extends IOException, so this catch must come first or missing
        // files would be reported as ERROR_LOADING.
        status = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      
      if (status != PlaylistStatus.UNKNOWN)
      {
        setStatus(status);
      }
    }
    
    return currentPlaylist;
  }


  /**
   * Reads the stored status instead of the field, so it works from outside the service. It returns
   * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored text
   * is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status  = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SharedPrefsHash, Context.MODE_PRIVATE);
    
    if (prefs != null && prefs.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }

  /**
   * Installs the playlist that a later expand or save request acts on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
   * Otherwise the status goes from SAVING to SAVED with a saved broadcast, or to ERROR_SAVING if
   * save throws IOException.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }    
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so onDestroy can see it. onDestroy leaves the loader alone while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
            
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);

          setStatus(PlaylistStatus.SAVED);

          Intent intent = new Intent();
          intent.setAction(PlaylistSavedAction);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(Filename, filename);
          
          broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Updates the field and the persisted copy. commit writes synchronously, so a getStatus call
   * made after this sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
        
    SharedPreferences prefs = getSharedPreferences(SharedPrefsHash, Context.MODE_PRIVATE);
    
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name as the error text, so callers set the status first. The filename
   * and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(PlaylistErrorAction);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(StatusText, status.name());
    
    if (filename != null)
    {
      intent.putExtra(Filename, filename);
    }

    if (playlistId != null)
    {
      intent.putExtra(PlaylistId, playlistId);
    }
    
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Each of these helpers reads the stored status afresh on every call.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Set before any intent is handled, and every broadcast path depends on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running save is not interrupted by marking its loader, but the expander is cancelled
    // whatever the status.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if (loader.isPending() || loader.isRunning())
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
      {
        expander.cancel();
      }
    }

    super.onDestroy();
  }
    
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      Playlist playlist = null;
      final String action = intent.getAction();
      // Clears a cancel left over from earlier work before this request starts.
      cancelled = false;
            
      if (LoadAction.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra(Filename);
        // If the extra is missing, the max age is one day (24×60×60×1000 = 86,400,000 ms).
        long maxAgeMillisec = intent.getLongExtra(MaxAgeMillisec, DefaultExpiryMillisec);
              
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          playlist = loadPlaylist(filename, maxAgeMillisec);
          
          // A cancelled loader is treated the same as the cancel flag.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            // On cancellation, a playlist that did load is not stored in currentPlaylist and no
            // loaded broadcast is sent, although AudioService may already have been notified.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcast = new Intent();
                broadcast.setAction(PlaylistLoadedAction);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Besides setCurrentPlaylist, currentPlaylist is replaced only here and after a
                // successful expansion.
                currentPlaylist = playlist;
                broadcast.putExtra(Filename, filename);
                broadcast.putExtra(PlaylistId, playlist.id);
                
                broadcastManager.sendBroadcast(broadcast);
              }
            }
            else
            {
              Intent broadcast = new Intent();
              broadcast.setAction(PlaylistNotLoadedAction);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The text explains the miss: NOT_FOUND, STALE or ERROR_LOADING. If the loader
              // failed without throwing, the status is still LOADING.
              broadcast.putExtra(StatusText, status.name());
              broadcast.putExtra(Filename, filename);
              
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
      }
      else if (ExpandAction.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        String expandedPlaylistId = null;
        // Callers must supply all four array resource ids. A missing extra yields 0, and
        // getStringArray throws Resources.NotFoundException for it.
        int filesResId = 0, titlesResId = 0, descriptionsResId = 0, typesResId = 0;
        boolean saveAfterExpanding = false;
        String saveFilename = null;

        // Takes a local snapshot, so a setCurrentPlaylist call during expansion does not change
        // the playlist being expanded.
        Playlist oldPlaylist = currentPlaylist;
        
        if (oldPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        else
        {
          expandedPlaylistId = oldPlaylist.id;
          filesResId = intent.getIntExtra(FilesResId, 0);
          titlesResId = intent.getIntExtra(TitlesResId, 0);
          descriptionsResId = intent.getIntExtra(DescriptionsResId, 0);
          typesResId = intent.getIntExtra(TrackTypesResId, 0);
          saveFilename = intent.getStringExtra(Filename);
          
          // A missing filename extra is null, and !"".equals(null) is true, so the save flag is
          // still read. savePlaylist then reports ERROR_SAVING for the null name.
          if (!"".equals(saveFilename))
          {
            saveAfterExpanding = intent.getBooleanExtra(SaveAfterExpanding, false);
          }
          
          // This catches only a cancel that arrived before this point. Later cancels are seen
          // through the expander's own state.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          else if (oldPlaylist != null)
          {
            Resources resources = getResources();
            
            if (resources != null)
            {
              // The builder reuses the old id and name, so the expanded playlist has the same id
              // as the one it replaces, and broadcasts refer to that id.
              expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(typesResId);
                
                // The new playlist keeps the old playlist's owner, source, shuffle and repeat modes,
                // and the resource entries are added on top.
                expander.ownerClassName = oldPlaylist.ownerClassName;
                expander.source = oldPlaylist.source;
                expander.shuffleMode = oldPlaylist.shuffleMode;
                expander.repeatMode = oldPlaylist.repeatMode;
                // addTracks returns the builder so build can be chained; build produces the new
                // playlist.
                playlist = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
        }
        
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, expandedPlaylistId);
        }
        else if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist before currentPlaylist is replaced and the
          // broadcast is sent.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(PlaylistExpandedAction);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(PlaylistId, playlist.id);
            
            broadcastManager.sendBroadcast(broadcast);
          }
          
          if (saveAfterExpanding)
          {
            // Saves the new playlist, so the status then moves from EXPANDED to SAVING, and on to
            // SAVED or ERROR_SAVING.
            savePlaylist(playlist, saveFilename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, expandedPlaylistId);
        }
      }
      else if (SaveAction.equals(action))
      {
        // If currentPlaylist is null, savePlaylist switches this SAVING straight to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(Filename));
      }
      else if (CancelAction.equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect at once instead
   * of waiting behind the running work.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {   
    if (intent != null)
    {
      final String action = intent.getAction();
      
      if (CancelAction.equals(action))
      {
        cancelled = true;

        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
        {
          expander.cancel();
        }

        // Stopping the service runs onDestroy, which cancels any pending or running loader or
        // expander again.
        stopSelf();
      }
    }
    
    // The cancel intent is still queued. In onHandleIntent it does nothing except reset the
    // cancelled flag.
    return super.onStartCommand(intent, flags, startId);
  }

  //// Constants ////
  public static String getActionPrefix() { return "com.belrato.dangduttopreggaeskaoffline.Audio531482.PlaylistManager."; }
  /**
   * Extra keys use a fixed prefix, while action names are built from getActionPrefix.
   */
  private static String Filename = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILENAME";
  private static String MaxAgeMillisec = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static String PlaylistId = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";
  private static String StatusText = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.STATUS";
  private static String FilesResId = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
  private static String TitlesResId = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
  private static String DescriptionsResId = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static String TrackTypesResId = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static String SaveAfterExpanding = "com.belrato.dangduttopreggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static String LoadAction = Audio531482_PlaylistManager.getActionPrefix() + "action.LOAD";
  private static String ExpandAction = Audio531482_PlaylistManager.getActionPrefix() + "action.EXPAND";
  private static String SaveAction = Audio531482_PlaylistManager.getActionPrefix() + "action.SAVE";
  private static String CancelAction = Audio531482_PlaylistManager.getActionPrefix() + "action.CANCEL";
  private static String PlaylistLoadedAction = Audio531482_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static String PlaylistNotLoadedAction = Audio531482_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static String PlaylistExpandedAction = Audio531482_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static String PlaylistSavedAction = Audio531482_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static String PlaylistErrorAction = Audio531482_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
  /**
   * Name of the preferences file that holds the STATUS key shared by setStatus and getStatus.
   */
  private static final String SharedPrefsHash = "com.belrato.dangduttopreggaeskaoffline.Audio531482.PlaylistManager";
  /**
   * One day in milliseconds: 24×60×60×1000 = 86,400,000.
   */
  private static final long DefaultExpiryMillisec = (24L * 60L * 60L * 1000L);
  
}
