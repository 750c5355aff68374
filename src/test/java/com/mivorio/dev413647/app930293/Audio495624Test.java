/*
 * Drives the Audio495624 screen through Robolectric, started as the manifest starts it, and checks
 * its rows, transport controls, options and context menus, track info dialog, system sounds and
 * downloads against the shared player and the audio cache. Each test seeds any state it needs
 * before start(): a cache table stored under "audio_cache.dat", metadata tags for a data source,
 * app-op or permission modes, or the playlist manager's preferences. Playback and download state
 * is mostly read back through rows(), one "title: status" line per track in array order, alongside
 * the player's own state.
 */
package com.mivorio.dev413647.app930293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The Tones and Songs screen as the manifest starts it: list, playback, controls, menus, track info, sounds, downloads. */
@RunWith(RobolectricTestRunner.class)
public class Audio495624Test extends ScreenTest<Audio495624> {
    /**
     * Song 1 on the local test server. The same string is the cache key, the data source its tags
     * are registered under, and the link that sharing appends after the title.
     */
    private static final String SONG1 = "http://127.0.0.1:8765/song1.wav";

    public Audio495624Test() {
        super(Audio495624.class);
    }

    /**
     * Registers the four tags the track info dialog can show, keyed by one data source, so the
     * shadow retriever returns them only when the screen reads that same source; an empty string
     * is stored as given.
     */
    private static void addTags(DataSource source, String title, String album, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void opensWithThePlaylistOfItsArraysAndBringsTheCacheInLine() {
        // A download the table keeps, whose file is gone.
        AudioCacheMap table = new AudioCacheMap(null);
        // Kept, but with no path ever set, so the table claims a download that has no file; the
        // check after start() shows the screen clearing keep for such an entry. The table must be
        // stored before start() for the screen to load it.
        table.setKeep(SONG1, true);
        AudioCacheService.putCacheMap("audio_cache.dat", table);
        start();
        assertEquals("Tones and Songs", screen.getTitle().toString());
        // Four rows in array order, each with an empty status, since nothing plays and nothing is
        // downloaded.
        assertEquals("Tone C: \nTone E: \nSong 1: \nLive radio: \n", rows());
        assertFalse(table.getItem(SONG1).keep);
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // The playlist the player holds carries the screen's class name as its id, which is what
        // separates this screen's list from another screen's in the prev/next test.
        assertEquals(screen.getClass().getName(), player.getPlaylist().id);
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        start();
        // Row 2 is Song 1; one tap starts it at once and switches the play button for pause.
        tap(2);
        assertTrue(player.isPlaying());
        assertEquals("Song 1", text(R.id.track_title));
        // Song 1 lasts 3000 ms, shown as minutes and seconds "0:03"; the seek bar maximum below is
        // the same value in milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("Tone C: \nTone E: \nSong 1: Playing\nLive radio: \n", rows());

        // About 1000 ms of playback runs, so progress reads near 1000 and the current time "0:01".
        play(1000);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertNear(1000, seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
        // Reported as a user drag (fromUser true) to 2000 ms; settle() lets the seek reach the
        // service before its position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        harness.settle();
        assertNear(2000, player.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Paused, the time blinks; played again, it resumes where it was and stays shown.
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertTrue(rows().contains("Song 1: Paused"));
        // Half a second into the pause, the blinking current time is in its hidden phase.
        play(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        // Resuming keeps the 2000 ms position instead of restarting the track.
        assertNear(2000, player.getCurrentPosition());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // Song 1 ends; with repeat off, the next track follows.
        play(1000);
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void previousAndNextMoveTheServiceOrElseOnlyTheCurrentRow() {
        start();
        // Tone E (row 1) plays; prev moves to index 0, Tone C.
        tap(1);
        click(R.id.prev);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        // Two nexts go 0 → 1 → 2, landing on Song 1, still playing.
        click(R.id.next);
        click(R.id.next);
        assertEquals("Song 1", text(R.id.track_title));
        assertTrue(player.isPlaying());

        // Another list plays: the buttons only move this screen's current row.
        Playlist other = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio495628_track_files,
                R.array.Audio495628_track_titles, R.array.Audio495628_track_descriptions, R.array.Audio495628_track_types).build();
        // Built from the other screen's arrays; its id differs from this screen's class name, so
        // the screen treats it as a foreign list.
        other.id = "another screen";
        // Stopped before the switch, so the final isStopped check shows the buttons never started
        // anything in the other list.
        option(R.id.stop);
        player.setPlaylist(other);
        // The current row was Song 1 (2); next moves it to Live radio (3) and leaves the service
        // alone.
        click(R.id.next);
        assertEquals("Tone C: \nTone E: \nSong 1: \nLive radio: Current\n", rows());
        click(R.id.prev);
        // Two prevs go 3 → 2 → 1, Tone E.
        click(R.id.prev);
        assertTrue(rows().contains("Tone E: Current"));
        // The other list's index stays at -1: none of its tracks was selected.
        assertEquals(-1, other.getCurrentIndex());
        assertTrue(player.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        start();
        // The three arrays line up per click. Starting from OFF, repeat cycles ONE_TRACK →
        // ALL_TRACKS → OFF, and each step shows its toast, stores the enum name under REPEAT_MODE
        // and sets an icon; only ONE_TRACK has the repeat-one icon.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.PlaylistRepeatMode[] modes = {Playlist.PlaylistRepeatMode.ONE_TRACK,
                Playlist.PlaylistRepeatMode.ALL_TRACKS, Playlist.PlaylistRepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        ImageButton repeat = (ImageButton) view(R.id.indicator_repeat);
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        // On, shuffle takes the controls' colour; off, the indicators' muted one.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        // The play button's tint serves as the reference colour: shuffle on must equal it, shuffle
        // off must differ.
        int playColor = tint(R.id.play);
        assertEquals(playColor, tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(playColor == tint(R.id.indicator_shuffle));

        // The menu entries set a mode directly instead of cycling it: shuffle on, repeat single.
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        // Invalidating and settling rebuilds the options menu, so its check marks reflect the
        // modes now held by the player.
        screen.invalidateOptionsMenu();
        harness.settle();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        // The menu changes the modes silently.
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackSharesAndStops() {
        start();
        // This screen offers no refresh entry.
        assertNull(optionsMenu().findItem(R.id.refresh));
        tap(2);
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share text is "Listening to ", the title, a space, then the track URL.
        assertEquals("Listening to Song 1 " + SONG1, share.getStringExtra(Intent.EXTRA_TEXT));

        option(R.id.stop);
        assertTrue(player.isStopped());
        // After stop, the title is empty rather than the "No track" shown at start, and the
        // current time drops to "0:00".
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Nothing prepared: the line is built from this list's current track.
        option(R.id.share);
        // sharedText() reads the text of the share sent this time; with nothing prepared, it still
        // names Song 1, the list's current track.
        assertEquals("Listening to Song 1 " + SONG1, sharedText());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndARemoteTrackAndTheStatusOfALiveStream() throws Exception {
        // The asset's descriptor, offset and length form the key its tags are stored under, so
        // they match only a read of that same byte range.
        AssetFileDescriptor asset = app.getAssets().openFd("Audio495624/tone2.wav");
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                "E tone", "Tones", "Tuner", "2020");
        // Song 1's title tag is empty; the expected row shows the dialog falling back to the
        // playlist title "Song 1".
        addTags(DataSource.toDataSource(SONG1), "", "Songs", "Singer", "1999");
        start();
        // title, artist, album, year, description, status page
        String[][] expected = {
                {"E tone", "Tuner", "Tones", "2020", "A one-second 659 Hz tone", ""},
                {"Song 1", "Singer", "Songs", "1999", "A song from the server", ""},
                {"Live radio\n\nLive song", "", "", "", "The server's live stream",
                        "On air\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 64 kbps"}};
        int[] fields = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text,
                R.id.shoutcast_text};
        // Rows 1 to 3 are Tone E, Song 1 and Live radio; Tone C is not opened. The live stream has
        // no tags, and its title carries the current song after a blank line.
        int[] rows = {1, 2, 3};
        for (int i = 0; i < rows.length; i++) {
            choose(TRACK_INFO, rows[i]);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            for (int f = 0; f < fields.length; f++) {
                TextView field = (TextView) info.findViewById(fields[f]);
                // A hidden field counts as "", so an expected "" accepts either a hidden field or
                // an empty one.
                assertEquals(expected[i][f], field.getVisibility() == View.VISIBLE ? field.getText().toString() : "");
            }
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            // Android prepares a managed dialog at every showDialog, Robolectric only when it creates it.
            screen.removeDialog(2);
        }
    }

    @Test
    public void trackInfoStillFetchingWhenTheScreenTurnsEndsWithoutACrash() {
        start();
        // The screen is recreated while row 0's info is still being fetched.
        recreateWhileFetchingTrackInfo(0);
        // Without the loading playlist's folder the asset is not found: the wait ends with no info.
        assertNull(shadowOf(screen).getDialogById(3));
        // After recreation the list is rebuilt, with no status on any row.
        assertEquals("Tone C: \nTone E: \nSong 1: \nLive radio: \n", rows());
    }

    @Test
    public void soundsAreSetThroughTheWriteSettingsAndStoragePermissions() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored, the first sound goes through the system settings
        // screen; the rationale flag makes the storage request explain itself first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        start();
        // ALARM on row 1 (Tone E); the confirm dialog's positive button starts
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        choose(ALARM, 1);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        // Allowed before the result is delivered, as a user granting it in settings would leave
        // it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(writeSettings, Activity.RESULT_OK, null);
        // The storage request is explained first.
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Once storage is granted, the alarm default is set, so its URI is no longer null.
        grantStorage();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

        // Both permissions held: the sound is set at once.
        choose(RINGTONE, 0);
        choose(NOTIFICATION, 2);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void contextMenuSharesDownloadsAndPlaysARow() {
        start();
        // Tone C is an asset, and its share line has no URL, unlike Song 1.
        choose(SHARE, 0);
        assertEquals("Listening to Tone C", sharedText());

        choose(DOWNLOAD, 2);
        // The cached path is read back from the stored table after the download, so the file check
        // follows wherever the cache put it.
        File song1 = new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(SONG1));
        assertTrue(song1.isFile());
        assertTrue(rows().contains("Song 1: Downloaded"));
        choose(DELETE, 2);
        assertFalse(song1.exists());
        assertTrue(rows().contains("Song 1: \n"));

        // Download-and-play fetches row 2 first and plays the local file, so the player is not
        // streaming.
        choose(DOWNLOAD_AND_PLAY, 2);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals("Song 1", text(R.id.track_title));
        assertTrue(rows().contains("Song 1: Playing, Downloaded"));

        play(1000);
        choose(PAUSE, 2);
        assertTrue(player.isPaused());
        AudioCacheService cache = harness.service(AudioCacheService.class);
        // Pausing stores the position as the cache item's progress, near 1000 ms.
        assertNear(1000, cache.getCacheItem(SONG1).progress);
        // Reset zeroes both the player position and the stored progress.
        choose(RESET_PROGRESS, 2);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cache.getCacheItem(SONG1).progress);
        choose(STOP, 2);
        assertTrue(player.isStopped());
        // PLAY on row 1 switches to Tone E.
        choose(PLAY, 1);
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        // The test waits on its started latch and counts down release later; in between, the
        // request is held open and the row reads Downloading.
        HeldDownload download = new HeldDownload(null);
        server.handle("/song1.wav", download);
        start();
        select(DOWNLOAD, 2);
        // Started services run once to begin the download and again after the request reached the
        // server, before the row is read.
        harness.runStartedServices();
        assertTrue(download.started.await(10, TimeUnit.SECONDS));
        harness.runStartedServices();
        assertTrue(rows().contains("Song 1: Downloading"));
        // Cancelled while the response is still held; after the release and settle, the row clears
        // and no file remains at the cached path.
        select(CANCEL_DOWNLOAD, 2);
        harness.runStartedServices();
        download.release.countDown();
        harness.settle();
        assertTrue(rows().contains("Song 1: \n"));
        assertFalse(new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(SONG1)).exists());
    }

    @Test
    public void harmlessMistakesAreRefused() {
        // Storage is granted up front, so each refusal below comes from the screen's own checks
        // and not from a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Row 3 is the live stream, which cannot be a notification sound.
        choose(NOTIFICATION, 3);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // With no phone, the RINGTONE group is left out of row 1's context menu.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = contextMenu(1);
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getGroupId() == RINGTONE);
        }
        // The handler refuses it too, should the entry be picked all the same.
        assertTrue(screen.onContextItemSelected(new RoboMenu(screen).add(RINGTONE, 1, 0, "")));
        // The item id 1 matches row 1 above; the handler returns true and shows the refusal toast.
        assertEquals("A device without a phone has no ringtone", ShadowToast.getTextOfLatestToast());

        // With external storage unmounted, the alarm is refused and no default alarm URI is
        // written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(ALARM, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutAPlaylistTheControlsAndShareSaySo() {
        // STATUS LOADING in the playlist manager's preferences, named after the screen class,
        // leaves the list empty at start.
        app.getSharedPreferences("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        start();
        assertEquals("", rows());
        click(R.id.prev);
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
        option(R.id.share);
        // With no track, the share line falls back to the app name and adds no URL.
        assertEquals("Listening to Audio Player", sharedText());
    }
}
