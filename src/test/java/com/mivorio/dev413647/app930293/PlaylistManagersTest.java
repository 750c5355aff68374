/*
 * Drives seven playlist manager IntentServices through the same requests and checks, for each, the
 * status it stores and the local broadcasts it sends. Each Manager record binds one manager's
 * statics (request handler, action prefix, playlist setter and getter, load-intent factory and
 * status reader), so both tests loop over MANAGERS with identical steps. run() clears the shared
 * got list, hands the intent to onHandleIntent of a freshly built service, idles the main looper,
 * then compares the stored status and the broadcasts in order. listen() registers a receiver per
 * prefix that records each broadcast as "ACTION detail". The static cancelFirst, when set, reaches
 * each new service through onStartCommand before the request is handled.
 */
package com.mivorio.dev413647.app930293;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Runs each request through each of the seven playlist managers, as their IntentService worker would. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys are this fixed string plus a name, the same for all seven managers whatever their
     * action prefix; for example X + "FILENAME" is the file-name extra.
     */
    private static final String X = "com.mivorio.dev413647.app930293.PlaylistManager.extra.";

    /** A manager through its own statics, which the screens call. */
    private static class Manager {
        /**
         * handle builds a new service and runs the intent on it; status reads back the
         * PlaylistStatus that the manager stored, given a context.
         */
        final Consumer<Intent> handle;
        final Supplier<String> prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        final BiFunction<Context, String, Intent> loadIntent;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Consumer<Intent> handle, Supplier<String> prefix, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist, BiFunction<Context, String, Intent> loadIntent,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.handle = handle;
            this.prefix = prefix;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.loadIntent = loadIntent;
            this.status = status;
        }
    }

    /**
     * The managers name their statics differently (getActionPrefix or getPrefix, three names for
     * the playlist setter and getter, readStatus or getStatus), and the method references map each
     * of them onto the same six slots.
     */
    private static final Manager[] MANAGERS = {
            new Manager(i -> service(Audio495595_PlaylistManager.class, i).onHandleIntent(i),
                    Audio495595_PlaylistManager::getActionPrefix, Audio495595_PlaylistManager::setLoadedPlaylist,
                    Audio495595_PlaylistManager::getLoadedPlaylist, Audio495595_PlaylistManager::createLoadIntent,
                    Audio495595_PlaylistManager::readStatus),
            new Manager(i -> service(Audio495604_PlaylistManager.class, i).onHandleIntent(i),
                    Audio495604_PlaylistManager::getActionPrefix, Audio495604_PlaylistManager::setCurrentPlaylist,
                    Audio495604_PlaylistManager::getCurrentPlaylist, Audio495604_PlaylistManager::createLoadIntent,
                    Audio495604_PlaylistManager::getStatus),
            new Manager(i -> service(Audio495608_PlaylistManager.class, i).onHandleIntent(i),
                    Audio495608_PlaylistManager::getActionPrefix, Audio495608_PlaylistManager::setCurrentPlaylist,
                    Audio495608_PlaylistManager::getCurrentPlaylist, Audio495608_PlaylistManager::createLoadIntent,
                    Audio495608_PlaylistManager::readStatus),
            new Manager(i -> service(Audio495616_PlaylistManager.class, i).onHandleIntent(i),
                    Audio495616_PlaylistManager::getActionPrefix, Audio495616_PlaylistManager::setCurrentPlaylist,
                    Audio495616_PlaylistManager::getCurrentPlaylist, Audio495616_PlaylistManager::createLoadIntent,
                    Audio495616_PlaylistManager::getStatus),
            new Manager(i -> service(Audio495618_PlaylistManager.class, i).onHandleIntent(i),
                    Audio495618_PlaylistManager::getActionPrefix, Audio495618_PlaylistManager::setCurrentPlaylist,
                    Audio495618_PlaylistManager::getCurrentPlaylist, Audio495618_PlaylistManager::createLoadIntent,
                    Audio495618_PlaylistManager::readStatus),
            new Manager(i -> service(Audio495624_PlaylistManager.class, i).onHandleIntent(i),
                    Audio495624_PlaylistManager::getPrefix, Audio495624_PlaylistManager::setCurrentPlaylist,
                    Audio495624_PlaylistManager::getCurrentPlaylist, Audio495624_PlaylistManager::createLoadIntent,
                    Audio495624_PlaylistManager::getStatus),
            new Manager(i -> service(Audio495628_PlaylistManager.class, i).onHandleIntent(i),
                    Audio495628_PlaylistManager::getPrefix, Audio495628_PlaylistManager::setLastPlaylist,
                    Audio495628_PlaylistManager::getLastPlaylist, Audio495628_PlaylistManager::createLoadIntent,
                    Audio495628_PlaylistManager::readStatus),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every receiver registered through listen(); run() reads it after the looper has
     * delivered.
     */
    private final List<String> got = new ArrayList<>();
    /** A CANCEL that reaches each new manager before its request, or null. */
    private static Intent cancelFirst;

    @Test
    public void eachManagerExpandsAndSavesThenLoadsFreshStaleOrMissingAndRefusesAnEmptyName() throws Exception {
        // Each manager goes through the whole sequence in turn, so a failure message names the
        // first manager that differs.
        for (Manager manager : MANAGERS) {
            String prefix = manager.prefix.get();
            listen(prefix);
            // The screen's empty playlist carrying the name, which the tracks of the arrays fill.
            Playlist source = new Playlist.PlaylistExpander("id " + prefix, "Audio495628/playlist").build();
            // The playlist is set before EXPAND, so the expansion fills this named empty playlist,
            // and the broadcast carries its id "id " + prefix.
            manager.setPlaylist.accept(source);

            // A single EXPAND with SAVE_AFTER_EXPANDING both expands from the four resource arrays
            // and writes list.json, so two broadcasts come in that order and the final status is
            // SAVED.
            run(manager, new Intent(prefix + "action.EXPAND")
                    .putExtra(X + "FILES_RES_ID", R.array.Audio495628_track_files)
                    .putExtra(X + "TITLES_RES_ID", R.array.Audio495628_track_titles)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio495628_track_descriptions)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio495628_track_types)
                    .putExtra(X + "FILENAME", "list.json").putExtra(X + "SAVE_AFTER_EXPANDING", true),
                    PlaylistStatus.SAVED, "PLAYLIST_EXPANDED id " + prefix, "PLAYLIST_SAVED list.json");
            Playlist expanded = manager.getPlaylist.get();
            // The arrays hold four tracks, and the second one's title is expected to be "Song 2".
            assertEquals(prefix, 4, expanded.size());
            assertEquals(prefix, "Song 2", expanded.getItem(1).title);

            // Loading list.json must install a new Playlist object, not the expanded one, with the
            // same content; with no age limit given the status is FRESH.
            run(manager, manager.loadIntent.apply(app, "list.json"), PlaylistStatus.FRESH, "PLAYLIST_LOADED id " + prefix);
            assertNotSame(prefix, expanded, manager.getPlaylist.get());
            assertEquals(prefix, "Song 2", manager.getPlaylist.get().getItem(1).title);

            // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS below: written
            // at t and loaded at t+5 or later, its age of at least 5 exceeds 1, so the load is
            // refused as STALE.
            Thread.sleep(5);
            run(manager, manager.loadIntent.apply(app, "list.json").putExtra(X + "MAX_AGE_MILLISECS", 1L),
                    PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED STALE");
            // A file that does not exist ends in NOT_FOUND, sent as PLAYLIST_NOT_LOADED rather
            // than as ERROR.
            run(manager, manager.loadIntent.apply(app, "missing.json"), PlaylistStatus.NOT_FOUND,
                    "PLAYLIST_NOT_LOADED NOT_FOUND");

            // Deleting copy.json first makes the isFile check below prove that this SAVE wrote it.
            app.deleteFile("copy.json");
            run(manager, new Intent(prefix + "action.SAVE").putExtra(X + "FILENAME", "copy.json"),
                    PlaylistStatus.SAVED, "PLAYLIST_SAVED copy.json");
            assertTrue(prefix, app.getFileStreamPath("copy.json").isFile());

            // An empty file name fails both to load and to save, and these two cases end with an
            // ERROR broadcast, unlike the stale and missing loads.
            run(manager, manager.loadIntent.apply(app, ""), PlaylistStatus.ERROR_LOADING, "ERROR ERROR_LOADING");
            run(manager, new Intent(prefix + "action.SAVE").putExtra(X + "FILENAME", ""), PlaylistStatus.ERROR_SAVING,
                    "ERROR ERROR_SAVING");
        }
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsALoadingErrorAndACancelledExpansionEndsThere() throws Exception {
        // A file that exists but holds no JSON is written once and then loaded by every manager.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        }
        for (Manager manager : MANAGERS) {
            String prefix = manager.prefix.get();
            listen(prefix);
            // A file that cannot be read as a playlist gives ERROR_LOADING through
            // PLAYLIST_NOT_LOADED, while the empty name in the other test gives it through ERROR.
            run(manager, manager.loadIntent.apply(app, "broken.json"), PlaylistStatus.ERROR_LOADING,
                    "PLAYLIST_NOT_LOADED ERROR_LOADING");

            // Each manager gets a fresh named playlist, so the expansion starts from an empty
            // list.
            manager.setPlaylist.accept(new Playlist.PlaylistExpander("id " + prefix, "Audio495628/playlist").build());
            // The cancel goes to the new service before EXPAND, which carries no resource extras
            // here, and the run expects CANCELLED_EXPANDING with an ERROR broadcast.
            cancelFirst = new Intent(prefix + "action.CANCEL");
            run(manager, new Intent(prefix + "action.EXPAND"), PlaylistStatus.CANCELLED_EXPANDING,
                    "ERROR CANCELLED_EXPANDING");
            // Reset right after, since the field is static and would otherwise cancel every later
            // service this class builds.
            cancelFirst = null;
        }
    }

    private static <S extends IntentService> S service(Class<S> type, Intent intent) {
        // create() runs the service's onCreate without handling the intent; the intent is handled
        // only when the handle lambda calls onHandleIntent.
        S service = Robolectric.buildIntentService(type, intent).create().get();
        if (cancelFirst != null) {
            // The cancel goes through onStartCommand, the entry a started service gets for each
            // start request, before the test calls onHandleIntent directly.
            service.onStartCommand(cancelFirst, 0, 1);
        }
        return service;
    }

    /**
     * Runs the request and checks the status that the manager stores and its broadcasts, each as
     * its name and its status, id or file name.
     */
    private void run(Manager manager, Intent request, PlaylistStatus status, String... broadcasts) {
        // Cleared first so only broadcasts from this request are compared.
        got.clear();
        manager.handle.accept(request);
        // LocalBroadcastManager's sendBroadcast posts delivery to the main looper, so it must be
        // idled before got holds the broadcasts.
        shadowOf(getMainLooper()).idle();
        // The prefix is the assertion message, naming the manager that failed.
        assertEquals(manager.prefix.get(), status, manager.status.apply(app));
        assertEquals(manager.prefix.get(), Arrays.asList(broadcasts), got);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + action);
        // A sent intent matches only if the filter holds every category the intent carries, so
        // CATEGORY_DEFAULT is added to the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips prefix + "broadcast." to leave the bare action name, for example
                // "PLAYLIST_SAVED".
                String action = intent.getAction().substring(prefix.length() + "broadcast.".length());
                // The detail is STATUS if present, else PLAYLIST_ID, else FILENAME; a stale load
                // thus gives "PLAYLIST_NOT_LOADED STALE" and a save "PLAYLIST_SAVED list.json".
                String detail = intent.hasExtra(X + "STATUS") ? intent.getStringExtra(X + "STATUS")
                        : intent.hasExtra(X + "PLAYLIST_ID") ? intent.getStringExtra(X + "PLAYLIST_ID")
                        : intent.getStringExtra(X + "FILENAME");
                got.add(action + " " + detail);
            }
        }, filter);
    }
}
