/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome to the app as a local broadcast. LOAD reads a file through a
 * loader and can reject it by age. EXPAND builds a new playlist from the last one plus four
 * string-array resources, and SAVE writes the last playlist to a file. The last loaded or expanded
 * playlist sits in a static field that the actions and other classes share through its accessors.
 * Each step records a status both in a field and in shared preferences, and the static helpers
 * read it from there. CANCEL is intercepted in onStartCommand, which cancels the running loader or
 * expander.
 */
package com.mivorio.dev413647.app930293;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495628_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand before it is
     * queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent back; NOT_LOADED and ERROR also carry the status name
     * in EXTRA_STATUS so a receiver can tell why.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.broadcast.ERROR";

    /**
     * The four *_RES_ID extras name string-array resources used by EXPAND; a missing one reads as
     * 0.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app930293.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev413647.app930293.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app930293.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app930293.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app930293.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app930293.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app930293.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key that hold the status as an enum name, written by updateStatus and
     * parsed by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so it outlives a service instance; LOAD and EXPAND replace it on success, EXPAND and
     * SAVE read it, and setLastPlaylist lets other code replace it.
     */
    private static Playlist lastPlaylist;           // just loaded or expanded playlist

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these while
     * the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;             // set from the UI thread and read from the worker thread

    /**
     * Copy of the last status written; broadcastError and the NOT_LOADED broadcast report its
     * name, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;

    public Audio495628_PlaylistManager() {
        super("Audio495628_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit class makes the intent start this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio495628_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Passing 0 stops onHandleIntent from using its one-day default, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale or finds no file. Each case except
     * cancel sets its own status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;

        // Kept in the field so a cancel or onDestroy can reach the loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from when the
                // request began.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // No status is written on cancel; onHandleIntent sees loader.isCancelled() and
                // records CANCELLED_LOADING.
                if (loader.isCancelled()){
                    // cancelled
                    return playlist;
                }
                if (loader.hasError()) {
                    // an error occurred
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: maxAgeMillis 86400000 (one day) and a timestamp 25 hours old give
                // 90000000, which is over the limit, so the status is STALE and null is returned.
                // A timestamp later than now gives a negative age, which is also stale.
                long ageMillis = now - loader.timestamp;

                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    // playlist too old (or dated in the future)
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    // Only this fresh path builds the playlist and tells AudioService about it.
                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught ahead of IOException so a missing file gets
                // NOT_FOUND instead of ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise valueOf turns the stored name back
     * into the enum and throws for a name that is not a constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences statusPreferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (statusPreferences != null && statusPreferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    statusPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Shared prefix of this class's action, broadcast and preference names; the EXTRA keys use a
     * different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist or a null or empty name is rejected with ERROR_SAVING and an error
        // broadcast carrying the given name.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is recorded before writing, so isSavingOrExpanding reports it and onDestroy
        // leaves this save running.
        updateStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a new loader and stores it in the shared field, replacing any
        // loader left by an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);

                // broadcast the status to anyone who wants to know
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, fileName);
                // Only a successful write sends PLAYLIST_SAVED; failures go through
                // broadcastError.
                broadcastManager.sendBroadcast(localIntent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {

        // Sets the field first, then persists the name with commit, which writes synchronously, so
        // readStatus in another component sees the new value once this returns.
        status = newStatus;

        // save the status to preferences so other instances know what we are doing.

        final SharedPreferences statusPreferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor editStatus = statusPreferences.edit();
            if (editStatus != null) {
                editStatus.putString(KEY_STATUS, newStatus.name());
                editStatus.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers call updateStatus first; the file name and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is the field, not a parameter; a receiver gets whatever status was last set.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read preferences instead of the field, so they need no service instance, and
     * they return whatever status was last persisted, even by a run that has ended.
     */
    static boolean isExpanding(final ContextWrapper context) {

        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since every broadcast goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the file can finish writing;
        // otherwise a loading or saving loader is stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    // stop the loader
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // A pending or running expansion is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // stop the expander
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded first so isLoadingOrExpanding reports it during the load.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {

                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load: the cancel flag, a loader stopped by onStartCommand or
                // onDestroy, or a cancelled expander all end as CANCELLED_LOADING, replacing any
                // status loadPlaylist set.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                if (playlist != null) {
                    if (playlist != null) {  // tautologically true
                        // broadcast the new playlist to anyone who wants to know
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getLastPlaylist gets
                        // this playlist.
                        lastPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    return;
                } else {
                    // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS then
                    // holds STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setLastPlaylist cannot change the source
                // partway through.
                final Playlist source = lastPlaylist;
                if (source == null) {
                    // nothing to expand
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A missing id reads as 0, and getStringArray throws Resources.NotFoundException
                // for an id that names no resource, so callers must supply all four.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving needs the flag set and a non-empty name; a null name still counts, and
                // savePlaylist then records ERROR_SAVING.
                final boolean shouldSave =
                        !"".equals(filename)
                                &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                Playlist playlist = null;

                // Kept for the error broadcasts below.
                String playlistId = source.id;

                // The flag set by onStartCommand stops the expansion before any resource is read.
                if (cancelled) {
                    // cancelled before started
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (source != null) {
                        Resources app_res = getResources();
                        if (app_res != null) {
                            // Stored in the field so cancel and onDestroy can stop it; it takes
                            // the source's id and title, then the other metadata is copied before
                            // expand turns the four arrays into tracks.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {

                                String[] files = app_res.getStringArray(filesResId);
                                String[] titles = app_res.getStringArray(titlesResId);
                                String[] descriptions = app_res.getStringArray(descriptionsResId);
                                String[] trackTypes = app_res.getStringArray(trackTypesResId);

                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expander.category = source.category;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }
                }

                // Cancellation is checked before the result, so a playlist built after a cancel is
                // discarded.
                if (expander != null && expander.isCancelled()) {

                    // cancelled while expanding
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // AudioService is passed the source playlist, not the newly built one.
                    AudioService.onPlaylistExpanded(source);

                    if (playlist != null) {
                        // broadcast the new playlist to anyone who wants to know
                        // note this happens before the playlist is (perhaps) saved
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers and a later SAVE see the
                        // expanded playlist.
                        lastPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // Runs after the EXPANDED broadcast; the status then moves to SAVING and on to
                    // SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever lastPlaylist holds, as left by LOAD, EXPAND or setLastPlaylist.
                updateStatus(PlaylistStatus.SAVING);

                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // while the worker thread is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never cleared in this instance, so LOAD and EXPAND intents still queued
            // behind this one end as cancelled.
            cancelled = true;
            // stop whatever is currently running
            if (loader != null) {
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }

            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }

        // The cancel intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
