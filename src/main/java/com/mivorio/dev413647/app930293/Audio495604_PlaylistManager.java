/*
 * Loads, expands and saves a playlist on this IntentService's worker thread, with the intent's
 * action choosing the branch in onHandleIntent. Each step records its PlaylistStatus in a volatile
 * field and in SharedPreferences under STATUS, so other components can read progress through
 * getStatus and the is* helpers without binding to the service. Results go out as local broadcasts
 * that carry the status, the filename or the playlist id. The loaded or expanded playlist lives in
 * a static field that expansion reads, so a load or setCurrentPlaylist must come before an expand.
 * Cancel intents are caught in onStartCommand before they are queued, so they can flag work
 * already running on the worker.
 */
package com.mivorio.dev413647.app930293;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495604_PlaylistManager extends IntentService {

  public static final String PREFS_NAME = "com.mivorio.dev413647.app930293.Audio495604.PlaylistManager";
  public static final String ACTION_PREFIX = "com.mivorio.dev413647.app930293.Audio495604.PlaylistManager.";
  
  static final String STATUS = "STATUS";
  
  /**
   * Sets the max age to 0, which loadPlaylist treats as no age limit, so any saved copy counts as
   * fresh; an intent without this extra gets one day instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio495604_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static final String ACTION_LOAD    = "com.mivorio.dev413647.app930293.Audio495604.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND  = "com.mivorio.dev413647.app930293.Audio495604.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE    = "com.mivorio.dev413647.app930293.Audio495604.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL  = "com.mivorio.dev413647.app930293.Audio495604.PlaylistManager.action.CANCEL";

  public static final String EXTRA_FILENAME                 = "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev413647.app930293.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev413647.app930293.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev413647.app930293.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID              = "com.mivorio.dev413647.app930293.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS                   = "com.mivorio.dev413647.app930293.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev413647.app930293.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev413647.app930293.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  // Broadcasts
  public static final String BROADCAST_ERROR                = "com.mivorio.dev413647.app930293.Audio495604.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED      = "com.mivorio.dev413647.app930293.Audio495604.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev413647.app930293.Audio495604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.mivorio.dev413647.app930293.Audio495604.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED       = "com.mivorio.dev413647.app930293.Audio495604.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Static, so the playlist outlives each service instance; it is set by the loaded and expanded
   * broadcast helpers and by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Volatile because onDestroy, on the main thread, reads a value the worker thread writes.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a CANCEL intent on the main thread and read by the worker; nothing here resets it, so
   * it also affects later intents this instance handles.
   */
  private volatile boolean cancelled;
  
  /**
   * Replaced on every load and save and kept here so cancel and onDestroy can mark its state
   * CANCELLED.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * An IntentService must always have a constructor that calls the super constructor. The string
   * supplied to the super constructor is used to give a name to the IntentService's background
   * thread.
   */
  public Audio495604_PlaylistManager() {
    super("Audio495604_PlaylistManager");
  }

  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  /**
   * The IntentService calls this method from the default worker thread with the intent that started
   * the service. When this method returns, IntentService stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default (1000*60*60*24 = 86,400,000 ms) applies only when the extra is
        // absent.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // The cancel check comes before the null check, so a cancelled load reports an error
          // even when a playlist was read.
          if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          
          if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
          } else {
            broadcastPlaylistNotLoaded(filename);
          }
        } else {
          // A null or empty filename ends here, and no loader is created.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on the playlist left by an earlier load or setCurrentPlaylist; when there is none,
        // the outer else reports ERROR_EXPANDING.
        final Playlist origPlaylist = currentPlaylist;
        Playlist expanded = null;
        String errorPlaylistId = null;
        if (origPlaylist != null) {
          errorPlaylistId = origPlaylist.id;
          // Each resource id defaults to 0 when its extra is absent; the four arrays are fetched
          // below and passed in this order to the expander.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes this test, so saving it ends in savePlaylist reporting
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origPlaylist.id);
            return;
          } else if (origPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expand runs, so a CANCEL that arrives meanwhile can
              // call cancel() on it.
              expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Only metadata is copied from the original; the tracks come from the resource
                // arrays.
                expander.description = origPlaylist.description;
                expander.imageUrl = origPlaylist.imageUrl;
                expander.author = origPlaylist.author;
                expander.copyright = origPlaylist.copyright;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // expand can return after a cancel, so this is checked before success is reported.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origPlaylist.id);
            return;
          }
          
          if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the original playlist, while the broadcast and currentPlaylist get
            // the expanded one.
            AudioService.onPlaylistExpanded(origPlaylist);
            broadcastPlaylistExpanded(expanded);
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
            // and SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, errorPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, errorPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; a null playlist or filename ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Returns the playlist only when the file loads without error or cancel and is fresh; otherwise
   * it returns null and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist loaded = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the load, so the time the load takes does not count toward the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasError()) {
          // Age is now minus the saved timestamp; with maxAge 86,400,000 a file 2 hours old
          // (7,200,000) is fresh and one 25 hours old is stale, and a timestamp in the future
          // gives a negative age, which is stale unless maxAge <= 0 turns the check off.
          if (maxAge <= 0L || ((now - loader.timestamp) >= 0L && (now - loader.timestamp) <= maxAge)) {
            // Saved playlist is fresh
              loaded = loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(loaded);
          } else {
            // Saved playlist is stale
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasError()) {
          // A file that holds no playlist; a cancel leaves the status to the caller
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must stay above the IOException one, because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loaded;
  }
  
  /**
   * Success is broadcast inside the try; a null playlist, a null or empty filename, or an
   * IOException all fall through to the single failure report at the end.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean savedOk = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Wraps the playlist in a new loader and replaces the field, so cancel and onDestroy act on
      // this save.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(Audio495604_PlaylistManager.this, filename);
          savedOk = true;
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    
    if (!savedOk) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(Audio495604_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(STATUS, this.status.name());
        // commit writes synchronously, so a getStatus call made right after this returns sees the
        // new value.
        editor.commit();    
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which step failed, because the same action serves load,
    // expand, save and cancel errors.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is replaced just before sending, so receivers that call getCurrentPlaylist
      // get the expanded playlist.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Same as for expansion: the static playlist is updated before receivers hear of it.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastPlaylistNotLoaded(String loadFilename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, loadFilename);
    broadcastManager.sendBroadcast(intent);
  }

  public static String getActionPrefix() {
    return Audio495604_PlaylistManager.ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    Audio495604_PlaylistManager.currentPlaylist = playlist;
  }
  
  /**
   * Reads the persisted status, so it works from any context, even when the service is not
   * running, and gives UNKNOWN when nothing has been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(Audio495604_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS)) {
      // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
      // constant.
      retval = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return retval;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // During EXPANDING, isLoading and isSaving both return true.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish, while a load still running is marked cancelled.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    // Cancels an expansion that is pending or running when the service is destroyed.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
}
