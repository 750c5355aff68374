/*
 * Drives the Audio495628 screen through Robolectric the same way the Audio495624 tests drive
 * theirs: rows, transport controls, options and context menus, track info, system sounds and
 * downloads, checked against the shared player and the audio cache. State is seeded before start()
 * through the cache table under "audio_cache.dat", app-op and permission modes, or the playlist
 * manager's preferences. This screen's list is Tone G, Song 2, Song 3 and Live radio, and rows()
 * reports each as a "title: status" line.
 */
package com.mivorio.dev413647.app930293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The Songs and Radio screen as the manifest starts it: list, playback, controls, menus, track info, sounds, downloads. */
@RunWith(RobolectricTestRunner.class)
public class Audio495628Test extends ScreenTest<Audio495628> {
    /**
     * Both are URLs on the local test server and also serve as cache keys and as the links that
     * sharing appends.
     */
    private static final String SONG2 = "http://127.0.0.1:8765/song2.wav";
    private static final String SONG3 = "http://127.0.0.1:8765/song3.wav";

    public Audio495628Test() {
        super(Audio495628.class);
    }

    @Test
    public void opensWithThePlaylistOfItsArraysAndSyncsTheCache() throws Exception {
        // The cache table holds a download that is not marked kept, and a kept one whose file is gone.
        AudioCacheMap table = new AudioCacheMap(null);
        // An empty file created in the app's files folder stands as Song 3's download: state
        // DOWNLOADED, a path to a real file, keep not set.
        File song3 = new File(app.getFilesDir(), "song3.wav");
        assertTrue(song3.createNewFile());
        table.setState(SONG3, CacheItem.State.DOWNLOADED);
        table.setPath(SONG3, song3.getPath());
        // Song 2 is kept but points at a file that was never created.
        table.setKeep(SONG2, true);
        table.setPath(SONG2, new File(app.getFilesDir(), "gone.wav").getPath());
        AudioCacheService.putCacheMap("audio_cache.dat", table);
        start();
        assertEquals("Songs and Radio", screen.getTitle().toString());
        // Only Song 3, whose file exists, reads Downloaded; Song 2's missing file leaves its row
        // blank.
        assertEquals("Tone G: \nSong 2: \nSong 3: Downloaded\nLive radio: \n", rows());
        // Loading the list marks the existing Song 3 download as kept.
        assertTrue(harness.service(AudioCacheService.class).getCacheItem(SONG3).keep);
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // The playlist id set to the class name marks the list as this screen's own.
        assertEquals(screen.getClass().getName(), player.getPlaylist().id);
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        start();
        tap(1);
        assertTrue(player.isPlaying());
        // Song 2 was never downloaded, so tapping row 1 streams it.
        assertTrue(player.isStreaming());
        assertEquals("Song 2", text(R.id.track_title));
        // Song 2 lasts 3000 ms, "0:03"; the seek bar maximum uses the same milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("Tone G: \nSong 2: Playing\nSong 3: \nLive radio: \n", rows());

        // About 1000 ms of playback runs, so the seek bar and the "0:01" label follow.
        play(1000);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertNear(1000, seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
        // A drag of the thumb, as the seek bar reports it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        harness.settle();
        // settle() lets the seek reach the service before its position is read.
        assertNear(2000, player.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertTrue(rows().contains("Song 2: Paused"));
        click(R.id.play);
        assertTrue(player.isPlaying());
        // Resuming keeps the 2000 ms position.
        assertNear(2000, player.getCurrentPosition());
        // Song 2 ends; with repeat off, the next track follows.
        play(1000);
        // 2000 ms plus another 1000 ms reaches the 3000 ms end, so Song 3 follows.
        assertEquals("Song 3", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void previousAndNextMoveTheServiceOrElseOnlyTheSelection() {
        start();
        // Tone G (0) plays; next moves to index 1, Song 2; prev returns to Tone G.
        tap(0);
        click(R.id.next);
        assertEquals("Song 2", text(R.id.track_title));
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Tone G", text(R.id.track_title));
        assertTrue(player.isPlaying());

        // Another list plays: the buttons only move this screen's selection.
        Playlist other = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio495624_track_files,
                R.array.Audio495624_track_titles, R.array.Audio495624_track_descriptions, R.array.Audio495624_track_types).build();
        // Built from the other screen's arrays; an id unlike this class name makes it a foreign
        // list.
        other.id = "another screen";
        // Stopping first means nothing plays while the buttons move only this screen's selection.
        option(R.id.stop);
        player.setPlaylist(other);
        // The selection starts on Tone G (0); two nexts reach Song 3 (2).
        click(R.id.next);
        click(R.id.next);
        assertEquals("Tone G: \nSong 2: \nSong 3: Current\nLive radio: \n", rows());
        click(R.id.prev);
        assertTrue(rows().contains("Song 2: Current"));
        // The other list's index stays at -1, since the buttons never touched it.
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        start();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.PlaylistRepeatMode[] modes = {Playlist.PlaylistRepeatMode.ONE_TRACK,
                Playlist.PlaylistRepeatMode.ALL_TRACKS, Playlist.PlaylistRepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Starting from OFF, each click moves repeat one step along ONE_TRACK → ALL_TRACKS → OFF,
        // with a toast, the enum name stored under REPEAT_MODE and an icon per step.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }

        // The tint while shuffle is off is kept so the on-state tint can be compared with it.
        int off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertFalse(off == tint(R.id.indicator_shuffle));

        // The menu sets modes directly: shuffle off stores SEQUENTIAL under PLAYLIST_MODE, and
        // repeat all gives ALL_TRACKS.
        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        // Rebuilding the menu makes its check marks reflect the player's current modes.
        screen.invalidateOptionsMenu();
        harness.settle();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        // The menu changes the modes silently.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackStopsAndShares() {
        start();
        // No refresh entry on this screen.
        assertNull(optionsMenu().findItem(R.id.refresh));
        tap(1);
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share line is "Listening to ", the title, a space and the track URL.
        assertEquals("Listening to Song 2 " + SONG2, share.getStringExtra(Intent.EXTRA_TEXT));

        option(R.id.stop);
        assertTrue(player.isStopped());
        // After stop, the title is empty and the time drops to "0:00", with play shown again.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetARemoteTrackAndALiveStream() {
        start();
        String[][] expected = {
                {"Tone G", "A one-second 784 Hz tone", ""},
                {"Song 2", "A song from the server", ""},
                {"Live radio\n\nLive song", "The server's live stream",
                        "On air\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 64 kbps"}};
        // Rows 0, 1 and 3; Song 3 is not opened. Only the live stream has a status page, and its
        // title adds the current song after a blank line.
        int[] rows = {0, 1, 3};
        for (int i = 0; i < rows.length; i++) {
            choose(TRACK_INFO, rows[i]);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            // Title and description are read whether or not they are visible; only the status page
            // counts a hidden view as "".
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
    public void trackInfoStillFetchingWhenTheScreenTurnsShowsOnTheNewScreen() {
        start();
        // The screen is recreated while row 0's info is still being fetched.
        recreateWhileFetchingTrackInfo(0);
        // The dialog that finally shows on the recreated screen carries Tone G's title.
        assertEquals("Tone G", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone G: \nSong 2: \nSong 3: \nLive radio: \n", rows());
    }

    @Test
    public void soundsAreSetThroughTheWriteSettingsAndStoragePermissions() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Only the write-settings op is blocked, and no rationale is set, so no explanation dialog
        // comes between the settings result and grantStorage().
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();
        // canWrite reads false, so the op mode took effect before the first request.
        assertFalse(Settings.System.canWrite(app));
        // RINGTONE on row 0 (Tone G); the confirm dialog's positive button opens
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        choose(RINGTONE, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        // Allowed before the result is delivered, as if granted in the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(writeSettings, android.app.Activity.RESULT_OK, null);
        grantStorage();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Both permissions held: the sound is set at once.
        choose(NOTIFICATION, 1);
        choose(ALARM, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void contextMenuSharesDownloadsAndPlaysARow() throws Exception {
        start();
        // Song 3 is remote, so its share line ends with its URL.
        choose(SHARE, 2);
        assertEquals("Listening to Song 3 " + SONG3, sharedText());

        choose(DOWNLOAD, 2);
        // The cached path comes from the stored table after the download, wherever the cache put
        // the file.
        File song3 = new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(SONG3));
        assertTrue(song3.isFile());
        assertTrue(rows().contains("Song 3: Downloaded"));
        choose(DELETE, 2);
        assertFalse(song3.exists());
        assertTrue(rows().contains("Song 3: \n"));

        // Row 1 is fetched and then played from the local file, so the player is not streaming.
        choose(DOWNLOAD_AND_PLAY, 1);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals("Song 2", text(R.id.track_title));
        assertTrue(rows().contains("Song 2: Playing, Downloaded"));

        play(1000);
        choose(PAUSE, 1);
        assertTrue(player.isPaused());
        // Pausing stores the position as Song 2's cache progress, near 1000 ms.
        assertNear(1000, harness.service(AudioCacheService.class).getCacheItem(SONG2).progress);
        // Reset zeroes both the player position and the stored progress.
        choose(RESET_PROGRESS, 1);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, harness.service(AudioCacheService.class).getCacheItem(SONG2).progress);
        choose(STOP, 1);
        assertTrue(player.isStopped());
        choose(PLAY, 0);
        assertEquals("Tone G", text(R.id.track_title));
    }

    @Test
    public void downloadAndPlayOfADownloadedRowPlaysTheCachedFileAndLeavesTheForeground() {
        start();
        // Song 2 is downloaded first, so the later download-and-play finds it already cached.
        choose(DOWNLOAD, 1);
        assertTrue(rows().contains("Song 2: Downloaded"));
        choose(DOWNLOAD_AND_PLAY, 1);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals("Song 2", text(R.id.track_title));
        AudioCacheService cache = harness.service(AudioCacheService.class);
        // With nothing left to fetch, the cache service is out of the foreground and has no
        // foreground notification.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        // The test waits on its started latch and counts down release later, holding the request
        // open in between.
        HeldDownload download = new HeldDownload("audio/wav");
        server.handle("/song3.wav", download);
        start();
        select(DOWNLOAD, 2);
        // Started services run once to begin the download and again after the request reached the
        // server, before the row is read.
        harness.runStartedServices();
        assertTrue(download.started.await(10, TimeUnit.SECONDS));
        harness.runStartedServices();
        assertTrue(rows().contains("Song 3: Downloading"));
        // Cancelled while the response is held; after the release and settle, the row clears and
        // no file is left at the cached path.
        select(CANCEL_DOWNLOAD, 2);
        harness.runStartedServices();
        download.release.countDown();
        harness.settle();
        assertTrue(rows().contains("Song 3: \n"));
        assertFalse(new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(SONG3)).exists());
    }

    @Test
    public void harmlessMistakesAreRefused() {
        // Storage is granted up front, so each refusal comes from the screen's own checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Row 3 is the live stream, which cannot be the ringtone.
        choose(RINGTONE, 3);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());

        // With no phone, row 0's context menu has no RINGTONE entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = contextMenu(0);
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getGroupId() == RINGTONE);
        }
        // The handler refuses it too, should the entry be picked all the same.
        assertTrue(screen.onContextItemSelected(new RoboMenu(screen).add(RINGTONE, 0, 0, "")));
        // The item id 0 matches row 0; the handler returns true and shows the refusal toast.
        assertEquals("A device without a phone has no ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() {
        // STATUS LOADING in the preferences named after this screen class leaves the list empty.
        app.getSharedPreferences("com.mivorio.dev413647.app930293.Audio495628.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        start();
        assertEquals("", rows());
        click(R.id.next);
        // Next has no list to move through, so it only shows a toast.
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
    }
}
