/*
 * Tests the Radio Mix screen under Robolectric against a local HTTP server that serves the M3U
 * list. Each test starts the screen and drives it through row taps, buttons, the options menu and
 * context menus. It then checks the player service, the row texts, toasts, preferences and files.
 * The list field and the fetch counter are shared between the test thread and the server thread,
 * so a test can change what the server answers and count how often the manager asked.
 */
package com.mivorio.dev413647.app930293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The Radio Mix screen, with the M3U entry expanded by its playlist manager: list, playback, menus, track info, downloads. */
@RunWith(RobolectricTestRunner.class)
public class Audio495595Test extends ScreenTest<Audio495595> {
    /**
     * The remote songs that the served M3U list names, on the test server's port.
     */
    private static final String SONG2 = "http://127.0.0.1:8765/song2.wav";
    private static final String SONG3 = "http://127.0.0.1:8765/song3.wav";
    /**
     * The rows as "title: state" lines, with every state empty because nothing is current or
     * cached yet. There are four rows because the M3U entry expands in place.
     */
    private static final String LISTED = "Tone A: \nSong 2 (554 Hz): \nSong 3 (659 Hz): \nLive radio: \n";

    /**
     * Counts every request for the list, including the ones answered with 404.
     */
    private final AtomicInteger listFetches = new AtomicInteger();
    /**
     * Volatile because the server thread reads it while the test thread replaces it.
     */
    private volatile String list;

    public Audio495595Test() {
        super(Audio495595.class);
    }

    @Before
    public void serveTheList() throws Exception {
        // The path is relative to the directory the tests run in.
        list = Files.readString(Path.of("stubs", "media", "list.m3u"));
        // The server's M3U list, which a test may change or take away (null: 404).
        server.handle("/list.m3u", exchange -> {
            listFetches.incrementAndGet();
            // Read once, so that the status and the body come from the same value even if a test
            // changes the list meanwhile.
            String body = list;
            TestHttpServer.reply(exchange, body != null ? 200 : 404, "audio/x-mpegurl",
                    body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0]);
        });
    }

    @Test
    public void opensWithTheManagersListTheM3uEntryExpandedAndLaterFromTheSavedFile() {
        start();
        assertEquals("Radio Mix", screen.getTitle().toString());
        assertEquals(LISTED, rows());
        assertEquals("No track", text(R.id.track_title));
        // The playlist id is the screen's class name, which is how a playlist is tied to its
        // screen.
        assertEquals(screen.getClass().getName(), player.getPlaylist().id);
        assertEquals(4, player.getPlaylist().size());
        assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(new File(app.getFilesDir(), "Audio495595_playlist.json").isFile());
        // A single fetch means the list was requested only while expanding on the first start.
        assertEquals(1, listFetches.get());

        // A day-old saved list is loaded without fetching the M3U list again.
        start();
        assertEquals(LISTED, rows());
        // The count stays at 1, so the second start did not ask the server.
        assertEquals(1, listFetches.get());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        start();
        // Row 1 is Song 2, and tapping a row starts it playing.
        tap(1);
        assertTrue(player.isPlaying());
        assertEquals(SONG2, player.getCurrentItem().path);
        assertEquals("Song 2 (554 Hz)", text(R.id.track_title));
        // The 3000 ms track is 3 seconds, which formats with 0 minutes as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(rows().contains("Song 2 (554 Hz): Playing"));

        play(1000);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The bar's maximum is the duration in milliseconds.
        assertEquals(3000, seekBar.getMax());
        // Compared within a margin because playback positions are not exact.
        assertNear(1000, seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
        // Simulates the user dragging to 2000. The true argument marks the change as coming from
        // the user, so it seeks the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        harness.settle();
        assertNear(2000, player.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Paused, the time blinks.
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        play(500);
        // After 500 ms paused, the blinking time is in its hidden phase.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // Resuming keeps the position that was reached before the pause.
        assertNear(2000, player.getCurrentPosition());
    }

    @Test
    public void previousAndNextMoveTheServiceOrElseOnlyTheSelection() {
        start();
        tap(0);
        // With this screen's list playing, Next moves the service itself to index 1.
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
        // The selection starts on Tone A at index 0, so two presses reach Song 3. It shows as
        // Current rather than Playing because the service does not play it.
        click(R.id.next);
        click(R.id.next);
        assertTrue(rows().contains("Song 3 (659 Hz): Current"));
        click(R.id.prev);
        assertTrue(rows().contains("Song 2 (554 Hz): Current"));
        // The other playlist's index stays -1, which shows the service was not moved.
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        start();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.PlaylistRepeatMode[] modes = {Playlist.PlaylistRepeatMode.ONE_TRACK,
                Playlist.PlaylistRepeatMode.ALL_TRACKS, Playlist.PlaylistRepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Each press moves repeat from off to one track, to all tracks, and back to off. Each step
        // is checked through the toast, the service, the stored preference and the icon.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }

        // The tint before shuffle is turned on, kept to compare against later.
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
        // Choosing from the menu shows no toast, so the last toast is still the one from the
        // shuffle press.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackSharesAndStops() {
        start();
        option(R.id.share);
        // With no current track, the text carries no title or URL.
        assertEquals("Listening to Audio Player", sharedText());
        tap(1);
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        option(R.id.share);
        // A remote track is shared as its title followed by its URL.
        assertEquals("Listening to Song 2 (554 Hz) " + SONG2, sharedText());

        option(R.id.stop);
        assertTrue(player.isStopped());
        // Stopping clears the title, resets the time and shows the Play button again.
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
        // A list with one relative entry replaces the three-song list.
        list = "#EXTM3U\n#EXTINF:2,Song 1 (440 Hz)\nsong1.wav\n";
        option(R.id.refresh);
        // The M3U entry now expands to Song 1 alone, so the screen shows three rows.
        assertEquals("Tone A: \nSong 1 (440 Hz): \nLive radio: \n", rows());
        // The refresh spinner is an action view, and it must be collapsed once the refresh ends.
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, player.getPlaylist().size());

        // Null makes the server answer 404.
        list = null;
        option(R.id.refresh);
        // Three fetches in all: the first start and the two refreshes.
        assertEquals(3, listFetches.get());
        // The failure is stored as the manager's status and read back from its preferences.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio495595_PlaylistManager.readStatus(screen));
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        // A failed refresh keeps the rows of the last good expansion.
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
        // Row 2, Song 3, is skipped.
        int[] rows = {0, 1, 3};
        for (int i = 0; i < rows.length; i++) {
            choose(TRACK_INFO, rows[i]);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(expected[i][0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(expected[i][1], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            TextView shoutcast = (TextView) info.findViewById(R.id.shoutcast_text);
            // A hidden Shoutcast view counts as no text.
            assertEquals(expected[i][2], shoutcast.getVisibility() == View.VISIBLE ? shoutcast.getText().toString() : "");
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            // Android prepares a managed dialog at every showDialog, Robolectric only when it creates it.
            screen.removeDialog(2);
        }
    }

    @Test
    public void trackInfoStillFetchingWhenTheScreenTurnsShowsOnTheNewScreen() {
        start();
        // The screen is recreated while the info for row 0 is still being fetched.
        recreateWhileFetchingTrackInfo(0);
        // The dialog appears on the recreated screen, and the rows survive the recreation.
        assertEquals("Tone A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals(LISTED, rows());
    }

    @Test
    public void soundsAreSetThroughTheWriteSettingsAndStoragePermissions() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the settings permission makes the screen send the user to the system settings
        // page first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();
        choose(RINGTONE, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The user comes back with permission granted, and after the storage grant the ringtone is
        // set.
        shadowOf(screen).receiveResult(writeSettings, android.app.Activity.RESULT_OK, null);
        grantStorage();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Once refused, the storage permission is asked for after the app's reason.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Row 1 is a remote track, set as the notification sound.
        choose(NOTIFICATION, 1);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        grantStorage();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Both permissions are held by now, so no dialog is confirmed and the alarm is set right
        // away.
        choose(ALARM, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void contextMenuSharesDownloadsAndPlaysARow() {
        start();
        // An asset is shared as its title alone.
        choose(SHARE, 0);
        assertEquals("Listening to Tone A", sharedText());

        choose(DOWNLOAD, 1);
        // The downloaded file is read from the cache table that the screen uses.
        File song2 = new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(SONG2));
        assertTrue(song2.isFile());
        assertTrue(rows().contains("Song 2 (554 Hz): Downloaded"));
        choose(DELETE, 1);
        assertFalse(song2.exists());
        // Deleting removes the file, and the row's state goes back to empty.
        assertEquals(LISTED, rows());

        choose(DOWNLOAD_AND_PLAY, 1);
        assertTrue(player.isPlaying());
        // The track plays from the downloaded file rather than from a stream. Its row joins both
        // states with ", ".
        assertFalse(player.isStreaming());
        assertTrue(rows().contains("Song 2 (554 Hz): Playing, Downloaded"));

        play(1000);
        choose(PAUSE, 1);
        assertTrue(player.isPaused());
        // Pausing stores the position, about 1000 ms, as the cache item's progress.
        assertNear(1000, harness.service(AudioCacheService.class).getCacheItem(SONG2).progress);
        choose(RESET_PROGRESS, 1);
        assertEquals(0, player.getCurrentPosition());
        // Resetting clears the service's position and the stored progress alike.
        assertEquals(0, harness.service(AudioCacheService.class).getCacheItem(SONG2).progress);
        choose(STOP, 1);
        assertTrue(player.isStopped());
        choose(PLAY, 0);
        assertEquals("Tone A", text(R.id.track_title));

        // The screen's cache sync drops a download whose file is gone.
        assertTrue(new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(SONG2)).delete());
        // The file was deleted behind the cache's back, so the sync on this start drops the
        // record.
        start();
        assertTrue(rows().contains("Song 2 (554 Hz): \n"));
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        // Holds the server's answer for Song 3 until the test releases it, so the download stays
        // in progress.
        HeldDownload download = new HeldDownload(null);
        server.handle("/song3.wav", download);
        start();
        select(DOWNLOAD, 2);
        harness.runStartedServices();
        // Waits up to ten seconds for the request to reach the server.
        assertTrue(download.started.await(10, TimeUnit.SECONDS));
        harness.runStartedServices();
        // While the answer is held, the row shows the download in progress.
        assertTrue(rows().contains("Song 3 (659 Hz): Downloading"));
        select(CANCEL_DOWNLOAD, 2);
        harness.runStartedServices();
        // The answer is released only after the cancel, so the download is cancelled mid-transfer.
        download.release.countDown();
        harness.settle();
        assertTrue(rows().contains("Song 3 (659 Hz): \n"));
        // A cancelled download leaves no file behind and no state on its row.
        assertFalse(new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(SONG3)).exists());
    }

    @Test
    public void harmlessMistakesAreRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Row 3 is the live stream, which cannot become a ringtone.
        choose(RINGTONE, 3);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());

        // A device with no phone type gets no ringtone entries in the context menu.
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
        // The status is stored by its enum name, as the manager reads it back with valueOf.
        // LOADING makes the screen start with no playlist.
        app.getSharedPreferences("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        start();
        // No playlist means no rows at all.
        assertEquals("", rows());
        click(R.id.prev);
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
    }
}
