/*
 * Loads, expands and saves a playlist on an IntentService worker thread, handling one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step writes a
 * PlaylistStatus both to a field and to shared preferences, so the static helpers can query
 * progress from any context without an instance. The playlist is held in a static field: LOAD
 * fills it, EXPAND reads and replaces it, and SAVE writes it out. A CANCEL intent is caught in
 * onStartCommand before it is queued, setting flags that the worker checks after its task returns.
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

public class Audio495595_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors;
	 * within this class it is set only after a successful load or expansion.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Holds the last status that was set. broadcastError and the not-loaded broadcast send its
	 * name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; it is only ever set to true here.
	 */
	private volatile boolean cancelled;

	public Audio495595_PlaylistManager() {
		super( "Audio495595_PlaylistManager" );
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, which disables the age check in loadPlaylist so a
	 * saved file of any age is accepted.
	 */
	static Intent createLoadIntent( Context context, String fileName ) {
		Intent intent = new Intent( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.action.LOAD", null, context, Audio495595_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", fileName );
		intent.putExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}
	
	/**
	 * Reads fileName through a PlaylistLoader. It returns the playlist, or null on a cancel, a
	 * read error, a missing file or a file older than maxAgeMillis. The status it sets (such as
	 * NOT_FOUND, STALE or FRESH) is what onHandleIntent later reports when null comes back.
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMillis  ) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if( loadTask != null ) {
			try {
				// Taken before the read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loadTask.load( this, fileName );
				// Stop if loading was cancelled or did not succeed
				if( loadTask.isCancelled() || loadTask.hasError() ) {
					// Returns null. A failed read is a loading error; a cancel leaves the status
					// to the caller, which checks for cancellation.
					if( loadTask.hasError() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
					return playlist;
				}
				// Check the file age, only use it if it's not too old.
				long ageDiffMillis = now - loadTask.timestamp;
				// negative age means invalid, age > max means too old 
				if( maxAgeMillis > 0L && ( ageDiffMillis < 0L || ageDiffMillis > maxAgeMillis ) ) {
					setStatus( PlaylistStatus.STALE );
				} else {
					playlist = loadTask.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					// Store it in AudioService
					AudioService.onPlaylistLoaded( playlist );
				}
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
			
		}
		return playlist;
	}
	
	/**
	 * Static so callers without the service instance can read the last status saved by setStatus;
	 * it returns UNKNOWN if none has been stored.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager", Context.MODE_PRIVATE );
		if( settings != null && settings.contains( "STATUS" ) ) {
			ps = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return ps;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.";
	}

	static void setLoadedPlaylist( Playlist playlist ) {
		loadedPlaylist = playlist;
	}

	/**
	 * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED with the name. A null
	 * playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist( Playlist playlist, String fileName ) {
		if( playlist != null && fileName != null && !"".equals( fileName ) ) {
			setStatus( PlaylistStatus.SAVING );
			
			// Save the playlist held in memory
			loadTask = new Playlist.PlaylistLoader( playlist );
			if( loadTask != null ) {
				try {
					loadTask.save( this, fileName );
					setStatus( PlaylistStatus.SAVED );
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			        broadcastIntent.putExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", fileName );
		            broadcastManager.sendBroadcast( broadcastIntent );
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null );
	}
	
	/**
	 * Updates the field and stores the name. commit writes synchronously, so readStatus in another
	 * component sees the new value once this returns.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		// Store the status in shared preferences
		SharedPreferences settings = getSharedPreferences( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager", Context.MODE_PRIVATE );
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts ERROR with the current status name, adding the filename and playlist id only when
	 * they are not null; callers set the specific error status first.
	 */
	private void broadcastError( String filename, String playlistId ) {
		// Send the error back
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.STATUS", status.name() );
        if( filename != null ) {
        	broadcastIntent.putExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", filename );        	
        }
        if( playlistId != null ) {
        	broadcastIntent.putExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.PLAYLIST_ID", playlistId );        	
        }
        broadcastManager.sendBroadcast( broadcastIntent );
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so they work from any component.
	 */
	static boolean isExpanding( ContextWrapper wrapper ) {
		return readStatus( wrapper ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper wrapper ) {
		PlaylistStatus ps = readStatus( wrapper ); 
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper wrapper ) {
		PlaylistStatus ps = readStatus( wrapper ); 
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created in onCreate because the service context is not attached while the constructor
		// runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A running load is marked cancelled, so the worker
		// treats its result as cancelled.
		if( status != PlaylistStatus.SAVING && loadTask != null && ( loadTask.isLoading() || loadTask.isSaving() ) ) {
			loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if( expandTask != null && ( expandTask.isPending() || expandTask.isRunning() ) ) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		// Runs on the worker thread, one intent at a time; an unrecognised action does nothing.
		if( intent == null ) return;
		final String action = intent.getAction();
		if( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.action.LOAD".equals( action ) ) {
			// LOADING is stored before the name is checked, so status readers see the load as
			// started even if it fails at once.
			setStatus( PlaylistStatus.LOADING );
			final String fileName = intent.getStringExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME" );
			long maxAgePlaylistMillis = intent.getLongExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
			if( fileName == null || "".equals( fileName ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( fileName, null );
			} else {
				Playlist playlist = loadPlaylist( fileName, maxAgePlaylistMillis );
				// Any cancel flag takes precedence over the result: even a loaded playlist is
				// dropped and CANCELLED_LOADING is broadcast.
				if( cancelled || ( loadTask != null && loadTask.isCancelled() ) || ( expandTask != null && expandTask.isCancelled()  ) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( fileName, null );
					return;
				}
				// Broadcast the result
				if( playlist != null ) {
					if( playlist != null ) {
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_LOADED" );
				        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Stored before sending, so receivers that call getLoadedPlaylist get this
						// playlist.
						setLoadedPlaylist( playlist );
				        broadcastIntent.putExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", fileName );
				        broadcastIntent.putExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
			            broadcastManager.sendBroadcast( broadcastIntent );
					}
				} else {
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			        // The status left by loadPlaylist, such as NOT_FOUND or STALE, tells receivers
			        // why nothing was loaded.
			        broadcastIntent.putExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.STATUS", status.name() );
	                broadcastIntent.putExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", fileName );
		            broadcastManager.sendBroadcast( broadcastIntent );
				}
			}
		} else if( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.action.EXPAND".equals( action ) ) {
			setStatus( PlaylistStatus.EXPANDING );
			Playlist playlist = getLoadedPlaylist();
			// Expansion needs a playlist already held from LOAD or from an earlier EXPAND.
			if( playlist == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			String playlistId = playlist.id;
			
			// Each resource id defaults to 0 when its extra is absent.
			int filesResId = intent.getIntExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILES_RES_ID", 0 );
			int titlesResId = intent.getIntExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.TITLES_RES_ID", 0 );
			int descriptionsResId = intent.getIntExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
			int trackTypesResId = intent.getIntExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
			
			String fileName = intent.getStringExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME" );
			// Saving needs the flag and a name other than the empty string. A null name passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals( fileName ) && intent.getBooleanExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
			
			Playlist expandedPlaylist = null;
			
			if( cancelled ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist.id );
				return;
			} else if( playlist != null ) {
				Resources res = getResources();
				if( res != null ) {
					// The expander starts from the loaded playlist's id, title, version,
					// timestamps and source, then adds tracks from the four parallel string
					// arrays.
					expandTask = new Playlist.PlaylistExpander( playlist.id, playlist.title );
					if( expandTask != null ) {
						String[] files = res.getStringArray( filesResId );
						String[] titles = res.getStringArray( titlesResId );
						String[] descriptions = res.getStringArray( descriptionsResId );
						String[] types = res.getStringArray( trackTypesResId );
						expandTask.version = playlist.version;
						expandTask.created = playlist.created;
						expandTask.updated = playlist.updated;
						expandTask.source = playlist.source;
						expandedPlaylist = expandTask.expand( files, titles, descriptions, types ).build();
					}
				}
			}
			
			// Checked after expand returns, because onStartCommand or onDestroy can cancel the
			// expander while it runs.
			if( expandTask != null && expandTask.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistId );
				return;
			}
			if( expandedPlaylist != null ) {
				setStatus( PlaylistStatus.EXPANDED );
				// Send to AudioService
				AudioService.onPlaylistExpanded( playlist );
				
				// Broadcast the result
				if( expandedPlaylist != null ) {
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Replaces the static playlist before the broadcast, so receivers read the
					// expanded one.
					setLoadedPlaylist( expandedPlaylist );
		            broadcastIntent.putExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
		            broadcastManager.sendBroadcast( broadcastIntent );
				}
				
				// Runs after the PLAYLIST_EXPANDED broadcast, so receivers get that broadcast
				// before any save result.
				if( saveAfterExpanding ) {
					savePlaylist( expandedPlaylist, fileName );
				}
				
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
			}
		} else if( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.action.SAVE".equals( action ) ) {
			// Saves whatever playlist is currently held; if none is held, the result is
			// ERROR_SAVING.
			setStatus( PlaylistStatus.SAVING );
			String fileName = intent.getStringExtra( "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME" );
			savePlaylist( getLoadedPlaylist(), fileName );
		} else if( "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.action.CANCEL".equals( action ) ) {
			// handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Check if it's a cancel, if so flag the task
		if( intent != null && "com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
			// reach a task that onHandleIntent is still running.
			cancelled = true;
			if( loadTask != null ) {
				loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if( expandTask != null ) {
				expandTask.cancel();
			}
			// Asks the service to stop, and onDestroy then cancels any tasks that remain.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
