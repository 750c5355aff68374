/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * with the intent's action choosing the branch in onHandleIntent. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static readStatus
 * and is* helpers can answer without the service instance. Results go out as local broadcasts
 * carrying the filename, playlist id or status name, and a successful load or expand replaces the
 * static currentPlaylist first. A cancel is handled on the main thread in onStartCommand, which
 * flags the shared loader and expander that the worker thread checks after loading or expanding.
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

public class Audio495618_PlaylistManager extends IntentService {
	/**
	 * setStatus writes this preferences file and readStatus reads it, so the status outlives the
	 * service instance.
	 */
	static final String PREFS_NAME = "com.mivorio.dev413647.app930293.Audio495618.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String PREFIX = "com.mivorio.dev413647.app930293.Audio495618.PlaylistManager.";
	// extras use a prefix without the "Audio495618" part
	private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app930293.PlaylistManager.";
	/**
	 * Actions and broadcasts share PREFIX, which getActionPrefix returns, while extras use
	 * EXTRA_PREFIX; senders and receivers must use the matching prefix.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Only a cancel intent sets this, and nothing clears it, so every later load or expand this
	 * instance handles reports a cancelled status.
	 */
	private volatile boolean cancelled;
	// loader and expander are accessed by both threads
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// status is accessed by both threads
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// shared with other components through the static accessors
	private static Playlist currentPlaylist;

	public Audio495618_PlaylistManager() {
		super("Audio495618_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, so the stored playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio495618_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when loading finished without cancel or error and passed the age
	 * check; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING after a cancel, for the caller to resolve.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// Published in the volatile field before loading so a cancel or onDestroy on the main
		// thread can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent loading doesn't count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					final long age = now - loader.timestamp;
					// Example: now 10,000 and file timestamp 4,000 give age 6,000, fresh with a
					// 10,000 limit but STALE with 5,000; a timestamp later than now gives a
					// negative age, STALE unless the limit is 0 or less.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					// A file that holds no playlist; a cancel leaves the status to the caller
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus has written a value; setStatus stores the enum name, which
	 * valueOf maps back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while the worker is still busy with an earlier intent.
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
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone so a save in progress is not cut
		// off.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isSaving() || loader.isLoading())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Status is set before broadcastError because the error broadcast carries the
				// current status.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel through the service flag, the loader or the expander wins over any
					// loaded result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last load, expand or setCurrentPlaylist left here; with
				// none, ERROR_EXPANDING is broadcast without a playlist id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Missing resource-id extras default to 0; an empty filename turns off saving,
					// while a null one still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else  if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Published in the field before expanding so a cancel can reach it,
							// and given the current playlist's shuffle, repeat, index and
							// position.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.currentIndex = playlist.currentIndex;
								expander.currentPosition = playlist.currentPosition;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during expansion is reported even when a result was built, and
					// currentPlaylist then stays unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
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
				// Saves whatever currentPlaylist holds at this moment; null or an empty filename
				// ends as ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand()
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader kept in the shared field for onDestroy; success gives
	 * SAVED and a saved broadcast, any IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first, then committed synchronously on the calling thread, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either being
	 * absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING ? true : false;
	}

	/**
	 * EXPANDING counts here and in isSaving, so both return true during an expand.
	 */
	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
			? true : false;
	}

	static boolean isSaving(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING
				? true : false;
	}
}
