/*
 * Runs playlist work on a background worker: it loads a playlist file, expands the current
 * playlist from four string-array resources, and saves a playlist to a file, handling one request
 * at a time. Each step records its progress as a PlaylistStatus, both in a field and in
 * SharedPreferences, so other components can poll it through the static getStatus helpers without
 * binding to the service. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. The static currentPlaylist links the steps: a load sets it, an expand reads and
 * replaces it, and a save writes it out. A cancel request is handled in onStartCommand on the main
 * thread, and the worker checks the flags it sets.
 */
package com.mivorio.dev413647.app930293;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495624_PlaylistManager extends IntentService {
	/**
	 * Serves both as the SharedPreferences file name and as the base for the action and broadcast
	 * names.
	 */
	private static String prefix = "com.mivorio.dev413647.app930293.Audio495624.PlaylistManager";
	private static final String ACTION_LOAD = prefix + ".action.LOAD";
	private static final String ACTION_EXPAND = prefix + ".action.EXPAND";
	private static final String ACTION_SAVE = prefix + ".action.SAVE";
	private static final String ACTION_CANCEL = prefix + ".action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = prefix + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = prefix + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = prefix + ".broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app930293.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app930293.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app930293.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app930293.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev413647.app930293.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app930293.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app930293.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_STATE = "STATUS";
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The field is static, so the playlist outlives each service instance and any caller can reach
	 * it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio495624_PlaylistManager() {
		super("Audio495624_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any playlist that loads
	 * without error is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, 
				context, Audio495624_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns a playlist only when it loaded without cancel or error and is not stale; in every
	 * other case it returns null. For example, with maxAge 86,400,000 and a timestamp 25 hours
	 * old, age is 90,000,000, so the status becomes STALE. A timestamp in the future gives a
	 * negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, null is returned; a cancel leaves the
				// status as the caller set it.
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} 
				} else if (loader.hasError()) {
					// A file that holds no playlist; a cancel leaves the status to the caller
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return playlist;
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call made after this
	 * returns reads the new value.
	 */
	@SuppressLint("CommitPrefEdits")
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(prefix, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_STATE, status.name());
				edit.commit();
			}
		}
	}
	
	public static String getPrefix() {
		return prefix + ".";
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component,
	 * even when no service instance exists; it returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(prefix, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_STATE))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_STATE, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must be set before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so pollers see activity from
				// the start.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one
				// day; createLoadIntent always sets it to 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three flags counts as a cancel, since onStartCommand may have
					// marked the loader, the expander or the service itself.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} 
							
						else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion starts from the playlist set by an earlier load; with none set, it
				// ends in ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
	
				if (playlist != null) {
					Playlist expanded = null;
					String playlistId = playlist.id;
					// Each array id falls back to 0 when the extra is missing and is passed
					// straight to getStringArray.
					int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test, so the flag can be true
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename) &&
							intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the expansion began stops it here, without
					// reading the resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = 
								getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's id, title,
								// description, author, category and image URL.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expanded = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
	
					// A cancel during expand() takes precedence over any playlist it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
						}
						
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so receivers get that
							// broadcast first; the status then moves on to SAVING and then SAVED
							// or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service handles queued intents one at a time on its worker, so a cancel waiting in
		// the queue would only run after the current job ends. Handling it here on arrival sets
		// the flags that the running job checks.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
			
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * On success it ends in SAVED with a saved broadcast. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING with an error broadcast. The loader field
	 * is replaced by one wrapping the playlist, so cancel and onDestroy act on the save in
	 * progress.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
				(filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The broadcast carries the current status name so receivers can tell the cause apart; the
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left as it is; otherwise a loader still loading
		// or saving is marked cancelled, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isPending() || 
				expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
}
