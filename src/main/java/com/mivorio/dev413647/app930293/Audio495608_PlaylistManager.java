/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each result through local broadcasts. Every step writes a PlaylistStatus to shared
 * preferences, so other components can query progress through the static readStatus and is…
 * methods without holding the service. Load and expand store their result in the static
 * currentPlaylist, which expand and save later read, so a playlist must be loaded or set before
 * either runs. A CANCEL intent is acted on in onStartCommand on the main thread; it sets the
 * volatile cancelled, loader and expander state that the worker checks after each step.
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

/**
 * IntentService: Handles asynchronous requests (expressed as Intents) on demand.
 * Clients send requests through Context.startService(Intent) calls; the service
 * is started as needed, handles each Intent in turn using a worker thread, and
 * stops itself when it runs out of work.
 * 
 * User requests to load, expand and save playlists are handled as
 * asynchronous requests, one at a time. Requests to cancel these operations
 * cause the state of this class to be updated and the loader and expander
 * objects to be cancelled and then this service to be stopped. The service can
 * be checked to see if it is handling a request by using static methods in
 * this class and passing in a ContextWrapper.
 * 
 */
public class Audio495608_PlaylistManager extends IntentService {
    /**
     * In-memory mirror of the last status written; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, and onDestroy reads it on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, so each of these
     * fields is volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    // Preference key under which the current status is persisted
    private static final String STATUS = "STATUS";

    private static final String packagePrefix = "com.mivorio.dev413647.app930293.";

    public Audio495608_PlaylistManager() {
	super("Audio495608_PlaylistManager");
    }

    // --- Methods that construct requests to this class to be used with
    // startService()
    static Intent createLoadIntent(Context context, String filename) {
	// The max age is stored as 0, which loadPlaylist treats as no age limit, so loads built here
	// skip the staleness check.
	Intent filenameIntent = new Intent(
		"com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.action.LOAD",
		null, context, Audio495608_PlaylistManager.class);
	filenameIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", filename);
	filenameIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
	return filenameIntent;
    }

    /**
     * Returns null when the load is cancelled, errors, is stale, the file is missing or an
     * IOException occurs. Every case but the cancel writes a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
	Playlist playlist = null;
	// Kept in the field rather than a local so that onStartCommand and onDestroy can mark this
	// loader cancelled while it runs.
	loader = new Playlist.PlaylistLoader();
	if (loader == null) {
	    return playlist;
	}
	try {
	    // Taken before the load, so the time spent reading the file does not count toward the age.
	    long now = System.currentTimeMillis();
	    loader.load(this, filename);
	    if (loader.isCancelled() || loader.hasError()) {
		// A failed read is a loading error; a cancel leaves the status to the caller.
		if (loader.hasError()) {
		    writeStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	    }
	    // Example: now 1000, timestamp 400, max 500 gives age 600, which is over 500, so STALE. A
	    // negative age, from a timestamp in the future, is also treated as stale.
	    long age = now - loader.timestamp;
	    if (maxAgeMsecs > 0 && (age < 0 || age > maxAgeMsecs)) {
		writeStatus(PlaylistStatus.STALE);
		return playlist;
	    }
	    playlist = loader.getPlaylist(this);
	    writeStatus(PlaylistStatus.FRESH);
	    // AudioService is told before onHandleIntent makes this the current playlist and sends
	    // PLAYLIST_LOADED.
	    AudioService.onPlaylistLoaded(playlist);
	} catch (FileNotFoundException e) {
	    writeStatus(PlaylistStatus.NOT_FOUND);
	} catch (IOException e) {
	    e.printStackTrace();
	    writeStatus(PlaylistStatus.ERROR_LOADING);
	}
	return playlist;
    }

    /**
     * Reads the persisted value, so it answers even when no service instance is running; UNKNOWN
     * is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences sharedPreferences = context.getSharedPreferences(
		"com.mivorio.dev413647.app930293.Audio495608.PlaylistManager",
		Context.MODE_PRIVATE);
	if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
	    // valueOf needs the stored string to be a constant name; writeStatus stores status.name(),
	    // so the round trip matches.
	    status = PlaylistStatus
		    .valueOf(sharedPreferences.getString(STATUS,
			    PlaylistStatus.UNKNOWN.name()));
	}
	return status;
    }

    public static String getActionPrefix() {
	// Yields "com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.", the prefix of every
	// action string here.
	return packagePrefix + "Audio495608." + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    /**
     * Any rejected input (null playlist, null or empty filename) or an IOException ends in
     * ERROR_SAVING and an error broadcast; only a completed save gives SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	boolean saved = false;
	if (playlist != null && filename != null && !"".equals(filename)) {
	    writeStatus(PlaylistStatus.SAVING);
	    // Replaces the field, so a cancel or onDestroy now acts on this saving loader instead of
	    // an earlier loading one.
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null) {
		return;
	    }
	    try {
		loader.save(this, filename);
		saved = true;
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	if (saved) {
	    writeStatus(PlaylistStatus.SAVED);
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", filename);
	    broadcaster.sendBroadcast(broadcastIntent);
	} else {
	    writeStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
    }

    private void writeStatus(PlaylistStatus status) {
	// The field is set before persisting, because broadcastError sends this.status and callers
	// invoke it right after writeStatus.
	this.status = status;
	SharedPreferences sharedPreferences = getSharedPreferences(
		"com.mivorio.dev413647.app930293.Audio495608.PlaylistManager", Context.MODE_PRIVATE);
	if (sharedPreferences != null) {
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    if (editor != null) {
		editor.putString(STATUS, status.name());
		// commit writes synchronously, so a readStatus from another component sees the new value
		// once this returns.
		editor.commit();
	    }
	}
    }

    /**
     * Always sends the current status; the filename and playlist id extras are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.broadcast.ERROR");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.STATUS", status.name());
	if (filename != null) {
	    broadcastIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", filename);
	}
	if (playlistId != null) {
	    broadcastIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}
	broadcaster.sendBroadcast(broadcastIntent);

    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
	super.onCreate();
	// Created here because every broadcast in this class goes through this local manager, which
	// reaches only receivers inside this app.
	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A loader that is still loading or saving is marked cancelled unless the status is SAVING, so
	// a save in progress is not cut off by teardown.
	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
	    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	}
	if (expander != null && (expander.isRunning() || expander.isPending())) {
	    expander.cancel();
	}
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    String action = intent.getAction();
	    if ("com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.action.LOAD".equals(action)) {
		// LOADING is persisted first so that isLoadingOrExpanding reports true for the whole load.
		writeStatus(PlaylistStatus.LOADING);
		String filename = intent
			.getStringExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME");
		// When the extra is absent the limit defaults to one day in milliseconds; the value 0 from
		// createLoadIntent turns the check off.
		long maxAgeMsecs = intent
			.getLongExtra(
				"com.mivorio.dev413647.app930293.PlaylistManager.extra.MAX_AGE_MILLISECS",
				86400000L);
		if (filename == null || "".equals(filename)) {
		    writeStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		    return;
		}
		Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
		// Checked after the load returns, because a cancel sets these flags from the main thread
		// while loadPlaylist runs.
		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    writeStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);
		    return;
		}
		if (playlist != null) {
		    if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent
				.setAction("com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(
				"com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra(
				"com.mivorio.dev413647.app930293.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		    }
		} else {
		    Intent broadcastIntent = new Intent();
		    broadcastIntent
			    .setAction("com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Holds whatever loadPlaylist wrote: STALE, NOT_FOUND or ERROR_LOADING.
		    broadcastIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.STATUS",
			    status.name());
		    broadcastIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME",
			    filename);
		    broadcaster.sendBroadcast(broadcastIntent);
		}
	    } else if ("com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.action.EXPAND".equals(action)) {
		writeStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = null;
		String id = null;
		boolean save = false;
		// Taken as a local so the rest of the branch uses one snapshot even if setCurrentPlaylist
		// runs on another thread.
		Playlist original = currentPlaylist;
		if (original == null) {
		    writeStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		    return;
		}
		id = original.id;

		// Each resource id defaults to 0 when its extra is missing; the four arrays are passed to
		// expand together.
		int filesetFilesResId = intent.getIntExtra(
			"com.mivorio.dev413647.app930293.PlaylistManager.extra.FILES_RES_ID", 0);
		int filesetTitlesResId = intent.getIntExtra(
			"com.mivorio.dev413647.app930293.PlaylistManager.extra.TITLES_RES_ID", 0);
		int filesetDescResId = intent.getIntExtra(
			"com.mivorio.dev413647.app930293.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		int filesetTypesResId = intent.getIntExtra(
			"com.mivorio.dev413647.app930293.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

		String filename = intent
			.getStringExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME");

		// A null filename also passes this test; in that case savePlaylist gets null and reports
		// ERROR_SAVING.
		if (!"".equals(filename)) {
		    boolean saveAfterExpanding = intent.getBooleanExtra(
			    "com.mivorio.dev413647.app930293.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    save = saveAfterExpanding;
		}
		if (cancelled) {
		    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, original.id);
		    return;
		} else if (original != null) {
		    Resources res = getResources();
		    if (res != null) {
			expander = new Playlist.PlaylistExpander(original
				.id, original.title);
			if (expander != null) {
			    String[] files = res.getStringArray(filesetFilesResId);
			    String[] titles = res.getStringArray(filesetTitlesResId);
			    String[] descriptions = res.getStringArray(filesetDescResId);
			    String[] types = res.getStringArray(filesetTypesResId);
			    // Metadata is copied from the original so the expanded playlist keeps its folder,
			    // author, source and version.
			    expander.folder = original.folder;
			    expander.author = original.author;
			    expander.source = original.source;
			    expander.version = original.version;
			    playlist = expander.expand(files, titles,
				    descriptions, types).build();
			}
		    }
		}
		// Cancellation is checked before success, so a cancelled expander is reported as
		// CANCELLED_EXPANDING even when build returned a playlist.
		if (expander != null && expander.isCancelled()) {
		    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, id);
		    return;
		}
		if (playlist != null) {
		    writeStatus(PlaylistStatus.EXPANDED);
		    AudioService.onPlaylistExpanded(original);
		    if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent
				.setAction("com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the current one before broadcasting, so a save that
			// follows writes the expanded version.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(
				"com.mivorio.dev413647.app930293.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		    }
		    if (save) {
			// Runs on the same worker thread and overwrites the EXPANDED status with SAVING and
			// then SAVED or ERROR_SAVING.
			savePlaylist(playlist, filename);
		    }
		    return;
		}
		writeStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, id);
	    } else if ("com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.action.SAVE".equals(action)) {
		// savePlaylist writes SAVING again; this earlier write covers the time spent reading the
		// extra.
		writeStatus(PlaylistStatus.SAVING);
		String filename = intent
			.getStringExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME");
		savePlaylist(currentPlaylist, filename);
	    } else if ("com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.action.CANCEL".equals(action)) {
		// Cancelling is handled in onStartCommand
	    }
	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    String action = intent.getAction();
	    // Handled here because onStartCommand runs on the main thread at once, while
	    // onHandleIntent would queue the cancel behind the running request.
	    if ("com.mivorio.dev413647.app930293.Audio495608.PlaylistManager.action.CANCEL".equals(action)) {
		cancelled = true;
		if (loader != null) {
		    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null) {
		    expander.cancel();
		}
		// Stopping leads to onDestroy, which cancels any loader or expander that is still active.
		stopSelf();
	    }
	}
	// The super call still queues the intent, including CANCEL, for onHandleIntent, where the
	// CANCEL branch does nothing.
	return super.onStartCommand(intent, flags, startId);
    }

}
