package com.mivorio.dev413647.app930293;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of the Radio Mix screen, whose list its playlist manager builds with the M3U entry expanded. */
@RunWith(RobolectricTestRunner.class)
public class Audio495595Test {
    private static final String SONG2 = "http://127.0.0.1:8765/song2.wav";
    private static final String SONG3 = "http://127.0.0.1:8765/song3.wav";
    private static final String LISTED = "Tone A: \nSong 2 (554 Hz): \nSong 3 (659 Hz): \nLive radio: \n";
    // The context menu's groups; the item id is the row.
    private static final int TRACK_INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4,
            DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, PAUSE = 16, STOP = 17,
            RESET_PROGRESS = 18, DELETE = 19;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger listFetches = new AtomicInteger();
    private volatile String list;
    private ScreenHarness harness;
    private TestHttpServer server;
    private Audio495595 screen;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        harness = new ScreenHarness();
        server = harness.serveMedia();
        list = Files.readString(Path.of("stubs", "media", "list.m3u"));
        // The server's M3U list, which a test may change or take away (null: 404).
        server.handle("/list.m3u", exchange -> {
            listFetches.incrementAndGet();
            String body = list;
            TestHttpServer.reply(exchange, body != null ? 200 : 404, "audio/x-mpegurl",
                    body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0]);
        });
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private void start() {
        screen = harness.start(Audio495595.class);
        player = harness.service(AudioService.class);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        return ((RecyclerView) view(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /** Each row as "title: state". */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; row(i) != null; i++) {
            rows.append(((TextView) row(i).findViewById(R.id.row_title)).getText()).append(": ")
                    .append(((TextView) row(i).findViewById(R.id.row_state)).getText()).append('\n');
        }
        return rows.toString();
    }

    private void click(int id) {
        view(id).performClick();
        harness.settle();
    }

    private void tap(int position) {
        row(position).performClick();
        harness.settle();
    }

    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the action in the row's context menu as the screen builds it. */
    private void pick(int group, int position) {
        MenuItem item = null;
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                item = menu.getItem(i);
            }
        }
        assertNotNull("no entry of group " + group, item);
        assertTrue(screen.onContextItemSelected(item));
    }

    private void choose(int group, int position) {
        pick(group, position);
        harness.settle();
    }

    private Menu optionsMenu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        ((MenuBuilder) optionsMenu()).performItemAction(optionsMenu().findItem(id), 0);
        harness.settle();
    }

    private void play(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        harness.settle();
    }

    private static void assertNear(int expected, int actual) {
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 100);
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        harness.settle();
    }

    @Test
    public void opensWithTheManagersListTheM3uEntryExpandedAndLaterFromTheSavedFile() {
        start();
        assertEquals("Radio Mix", screen.getTitle().toString());
        assertEquals(LISTED, rows());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(screen.getClass().getName(), player.getPlaylist().id);
        assertEquals(4, player.getPlaylist().size());
        assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(new File(app.getFilesDir(), "Audio495595_playlist.json").isFile());
        assertEquals(1, listFetches.get());

        // A day-old saved list is loaded without fetching the M3U list again.
        start();
        assertEquals(LISTED, rows());
        assertEquals(1, listFetches.get());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        start();
        tap(1);
        assertTrue(player.isPlaying());
        assertEquals(SONG2, player.getCurrentItem().path);
        assertEquals("Song 2 (554 Hz)", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(rows().contains("Song 2 (554 Hz): Playing"));

        play(1000);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertNear(1000, seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        harness.settle();
        assertNear(2000, player.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Paused, the time blinks.
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        play(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertNear(2000, player.getCurrentPosition());
    }

    @Test
    public void previousAndNextMoveTheServiceOrElseOnlyTheSelection() {
        start();
        tap(0);
        click(R.id.next);
        assertEquals("Song 2 (554 Hz)", text(R.id.track_title));
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(player.isPlaying());

        // Another list plays: the buttons move only this screen's selection.
        Playlist other = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio495624_track_files,
                R.array.Audio495624_track_titles, R.array.Audio495624_track_descriptions, R.array.Audio495624_track_types).build();
        other.id = "another screen";
        option(R.id.stop);
        player.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertTrue(rows().contains("Song 3 (659 Hz): Current"));
        click(R.id.prev);
        assertTrue(rows().contains("Song 2 (554 Hz): Current"));
        assertEquals(-1, other.getCurrentIndex());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.mivorio.dev413647.app930293.AudioActivity", Context.MODE_PRIVATE);
    }

    private int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageButton) view(id)).getColorFilter()).getColor();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        start();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.PlaylistRepeatMode[] modes = {Playlist.PlaylistRepeatMode.ONE_TRACK,
                Playlist.PlaylistRepeatMode.ALL_TRACKS, Playlist.PlaylistRepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }

        int off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertFalse(off == tint(R.id.indicator_shuffle));

        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(off, tint(R.id.indicator_shuffle));
        screen.invalidateOptionsMenu();
        harness.settle();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackSharesAndStops() {
        start();
        option(R.id.share);
        assertEquals("Listening to Audio Player", sharedText());
        tap(1);
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        option(R.id.share);
        assertEquals("Listening to Song 2 (554 Hz) " + SONG2, sharedText());

        option(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopped, the current track is shared from the list.
        option(R.id.share);
        assertEquals("Listening to Song 2 (554 Hz) " + SONG2, sharedText());
    }

    @Test
    public void refreshExpandsTheListAgainAndStopsTheSpinnerEvenWhenItFails() {
        start();
        list = "#EXTM3U\n#EXTINF:2,Song 1 (440 Hz)\nsong1.wav\n";
        option(R.id.refresh);
        assertEquals("Tone A: \nSong 1 (440 Hz): \nLive radio: \n", rows());
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, player.getPlaylist().size());

        list = null;
        option(R.id.refresh);
        assertEquals(3, listFetches.get());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio495595_PlaylistManager.readStatus(screen));
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Tone A: \nSong 1 (440 Hz): \nLive radio: \n", rows());
    }

    @Test
    public void trackInfoOfAnAssetARemoteTrackAndALiveStream() {
        start();
        String[][] expected = {
                {"Tone A", "A one-second 440 Hz tone", ""},
                {"Song 2 (554 Hz)", "The songs that the server lists", ""},
                {"Live radio\n\nLive song", "The server's live stream",
                        "On air\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 64 kbps"}};
        int[] rows = {0, 1, 3};
        for (int i = 0; i < rows.length; i++) {
            choose(TRACK_INFO, rows[i]);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(expected[i][0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(expected[i][1], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            TextView shoutcast = (TextView) info.findViewById(R.id.shoutcast_text);
            assertEquals(expected[i][2], shoutcast.getVisibility() == View.VISIBLE ? shoutcast.getText().toString() : "");
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            // Android prepares a managed dialog at every showDialog, Robolectric only when it creates it.
            screen.removeDialog(2);
        }
    }

    @Test
    public void soundsAreSetThroughTheWriteSettingsAndStoragePermissions() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();
        choose(RINGTONE, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(writeSettings, android.app.Activity.RESULT_OK, null);
        grantStorage();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Once refused, the storage permission is asked for after the app's reason.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(NOTIFICATION, 1);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        grantStorage();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        choose(ALARM, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void grantStorage() {
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        harness.settle();
    }

    @Test
    public void contextMenuSharesDownloadsAndPlaysARow() {
        start();
        choose(SHARE, 0);
        assertEquals("Listening to Tone A", sharedText());

        choose(DOWNLOAD, 1);
        File song2 = new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(SONG2));
        assertTrue(song2.isFile());
        assertTrue(rows().contains("Song 2 (554 Hz): Downloaded"));
        choose(DELETE, 1);
        assertFalse(song2.exists());
        assertEquals(LISTED, rows());

        choose(DOWNLOAD_AND_PLAY, 1);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertTrue(rows().contains("Song 2 (554 Hz): Playing, Downloaded"));

        play(1000);
        choose(PAUSE, 1);
        assertTrue(player.isPaused());
        assertNear(1000, harness.service(AudioCacheService.class).getCacheItem(SONG2).progress);
        choose(RESET_PROGRESS, 1);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, harness.service(AudioCacheService.class).getCacheItem(SONG2).progress);
        choose(STOP, 1);
        assertTrue(player.isStopped());
        choose(PLAY, 0);
        assertEquals("Tone A", text(R.id.track_title));

        // The screen's cache sync drops a download whose file is gone.
        assertTrue(new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(SONG2)).delete());
        start();
        assertTrue(rows().contains("Song 2 (554 Hz): \n"));
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.handle("/song3.wav", exchange -> {
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                started.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        start();
        pick(DOWNLOAD, 2);
        harness.runStartedServices();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        harness.runStartedServices();
        assertTrue(rows().contains("Song 3 (659 Hz): Downloading"));
        pick(CANCEL_DOWNLOAD, 2);
        harness.runStartedServices();
        release.countDown();
        harness.settle();
        assertTrue(rows().contains("Song 3 (659 Hz): \n"));
        assertFalse(new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(SONG3)).exists());
    }

    @Test
    public void harmlessMistakesAreRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        choose(RINGTONE, 3);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = contextMenu(0);
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getGroupId() == RINGTONE);
        }
        // The handler refuses it too, should the entry be picked all the same.
        assertTrue(screen.onContextItemSelected(new RoboMenu(screen).add(RINGTONE, 0, 0, "")));
        assertEquals("A device without a phone has no ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() {
        app.getSharedPreferences("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        start();
        assertEquals("", rows());
        click(R.id.prev);
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
    }
}
