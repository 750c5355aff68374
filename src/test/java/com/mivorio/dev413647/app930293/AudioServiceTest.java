/*
 * Plays through AudioService as the screens do, by sending it start commands with an action and a
 * track index, while ShadowMediaPlayer plays each data source on virtual main-looper time.
 * Playback states, errors and now-playing text are read back from the local broadcasts collected
 * in setUp, and from the service's getters. The tests share a two-tone asset playlist and an
 * AudioCacheMap registered under audio_cache.dat, from which the service reads kept paths and
 * saved positions. tearDown clears that static registration so that each test starts empty.
 */
package com.mivorio.dev413647.app930293;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays through the service as the screens do. ShadowMediaPlayer stands in for the device's
 * decoder: each data source is given its length (1 s for the tones) and a preparation time of 100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev413647.app930293.";
    /**
     * Never fetched: ShadowMediaPlayer is given media info for this address.
     */
    private static final String SONG = "http://127.0.0.1:8765/song1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist tones;
    private AudioCacheMap cache;
    /**
     * Each send raises this first, so the first command uses start id 2.
     */
    private int startId = 1;

    @Before
    public void setUp() throws IOException {
        // Asset data sources are keyed by start offset, so the keys built here match the ones the
        // player builds when the service opens the same asset, and the two tones are told apart by
        // offset alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : new String[]{"tone1.wav", "tone2.wav"}) {
            try (AssetFileDescriptor asset = app.getAssets().openFd("Audio495624/" + file)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(),
                        asset.getStartOffset(), asset.getLength()), new MediaInfo(1000, 100));
            }
        }
        // Holds the actions only; the category is added below so the service's broadcasts can
        // match.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The playlist id is the screen class that the notification opens.
        tones = playlist(P + "Audio495624", new AudioItem("tone1.wav", "Tone C", null, AudioItem.TrackType.ASSET),
                new AudioItem("tone2.wav", "Tone E", null, AudioItem.TrackType.ASSET));
        // Registered under the name the service looks up, so the test can set keep, paths and
        // progress the service reads.
        cache = new AudioCacheMap(null);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);

        Intent start = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = controller.get();
        // The binder holds a reference to this same service instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(start)).serviceReference.get());
        service.setPlaylist(tones);
    }

    @After
    public void tearDown() {
        controller.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void playsAnAssetThroughPreparingToPlayingThenPausesResumesAndStops() {
        // Artist and year are appended to the title in the now-playing text.
        tones.getItem(0).artist = "Ann";
        tones.getItem(0).year = "1990";
        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        // No duration is known until preparation ends.
        assertEquals(-1, service.getDuration());
        // 100 ms of preparation, then 50 ms of play, so the position is 50.
        idle(150);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone C (Ann, 1990)", service.getNowPlayingText());
        assertEquals("Tone C (Ann, 1990)", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertSame(tones.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, tones.playerState);
        assertEquals(1000, service.getDuration());
        assertEquals(50, service.getCurrentPosition());
        // The notification opens the playlist's screen and marks the intent as coming from the
        // notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio495624", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        send("PAUSE", -1);
        // While paused, 300 ms go by without moving the position.
        idle(300);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(50, service.getCurrentPosition());

        // The play button sends the current index: the paused track goes on where it was.
        send("PLAY", 0);
        idle(100);
        // Resuming needs no new preparation: no Preparing comes after Paused, and 100 ms more
        // makes the position 150.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(150, service.getCurrentPosition());

        send("STOP", -1);
        // Stopping unprepares, reports position -1 and stops the service.
        assertTrue(service.isStopped() && !service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, tones.playerState);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode() {
        send("PLAY", 0);
        idle(150);
        send("NEXT", -1);
        idle(150);
        assertEquals(1, tones.getCurrentIndex());
        assertSame(tones.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send("PREVIOUS", -1);
        idle(150);
        assertEquals(0, tones.getCurrentIndex());

        // Each finishTrack plays out the 950 ms left, then 100 ms of preparation and 50 ms of the
        // next track.
        service.setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, tones.repeatMode);
        finishTrack(0);
        service.setRepeatMode(Playlist.PlaylistRepeatMode.OFF);
        finishTrack(1);
        service.setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS);
        finishTrack(0);
        // Six preparations: play, next, previous, the ONE_TRACK repeat of 0, OFF going from 0 to
        // 1, and ALL_TRACKS wrapping from 1 to 0.
        assertEquals(6, states().stream().filter("Preparing"::equals).count());

        service.setRepeatMode(Playlist.PlaylistRepeatMode.OFF);
        // From track 1, the last one, with repeat off: 100 ms of preparation plus 1000 ms of play
        // end in Stopped, and the index stays at 1.
        send("NEXT", -1);
        idle(1100);
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals(1, tones.getCurrentIndex());
        assertFalse(service.isPrepared());
    }

    @Test
    public void remoteTracksPlayTheKeptDownloadElseStreamAndFailuresStopWithAnError() throws IOException {
        // An empty file stands as the kept download; media info for its path is added below.
        File copy = new File(app.getFilesDir(), "song1.wav");
        assertTrue(copy.createNewFile());
        cache.setPath(SONG, copy.getPath());
        cache.setKeep(SONG, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(5000, 100));
        // Setting this source throws, so preparation fails with the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/gone.wav"), new IOException("Not Found"));
        MediaInfo live = new MediaInfo(100000, 100);
        // Fails 200 ms into playback with what 1 and extra -1004, which appear in the error text.
        live.scheduleErrorAtOffset(200, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/live"), live);
        service.setPlaylist(playlist("remote", new AudioItem(SONG, "Song 1", null, AudioItem.TrackType.REMOTE),
                new AudioItem("http://127.0.0.1:8765/gone.wav", "Gone", null, AudioItem.TrackType.REMOTE),
                new AudioItem("http://127.0.0.1:8765/list.m3u", "List", null, AudioItem.TrackType.M3U),
                new AudioItem("http://127.0.0.1:8765/live", "Live radio", null, AudioItem.TrackType.STREAM)));

        send("PLAY", 0);
        idle(150);
        assertTrue(service.isPlaying() && !service.isStreaming());
        // Once the copy is not kept, the URL is streamed even though a path is still recorded.
        cache.setKeep(SONG, false);
        send("PLAY", 0);
        idle(150);
        assertTrue(service.isPlaying() && service.isStreaming());

        String[] errors = {"Cannot play Gone: Not Found", "Cannot play List: this kind of track cannot be played",
                "Cannot play Live radio: the player failed (error 1, -1004)"};
        for (int track = 1; track <= 3; track++) {
            // Cleared so that the first state seen belongs to this track.
            broadcasts.clear();
            send("PLAY", track);
            // 400 ms covers the live stream's 100 ms of preparation and its error 200 ms later.
            idle(400);
            assertEquals("Preparing", states().get(0));
            assertTrue(service.isStopped() && !service.isPrepared());
            // The error comes after Stopped, so that the screen goes on showing it.
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(errors[track - 1], error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
    }

    @Test
    public void startPositionAndSavedProgressChooseWhereATrackBegins() {
        send("PLAY", 0);
        idle(500);
        send("STOP", -1);
        // 100 ms of preparation, then 400 ms of play; stopping saves 400 under the asset's file
        // name.
        assertEquals(400, cache.getItem("tone1.wav").progress);

        // Playback starts at 0, and stopping after 200 ms saves 200.
        service.setRestorePosition(false);
        send("PLAY", 0);
        idle(100);
        assertEquals(0, service.getCurrentPosition());
        idle(200);
        send("STOP", -1);

        // Each start turns restoring back on.
        send("PLAY", 0);
        idle(100);
        assertEquals(200, service.getCurrentPosition());
        // The restored start is also reported as a seek.
        assertEquals(200, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));

        // An explicit start position wins over saved progress and is reset to 0 once used.
        service.startPosition = 250;
        send("PLAY", 1);
        idle(100);
        assertEquals(250, service.getCurrentPosition());
        assertEquals(0, service.startPosition);
    }

    @Test
    public void downloadAndPlayLoadsItsPlaylistThroughTheManagerThenPlays() throws Exception {
        // The same tones under another id, saved where the load intent will read them.
        Playlist other = playlist(P + "Audio495628", tones.getItem(0), tones.getItem(1));
        new Playlist.PlaylistLoader(other).save(app, "Audio495628_playlist.json");
        Intent request = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", other.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio495628_PlaylistManager.getPrefix())
                .putExtra(P + "extra.TITLE", "Tone E")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                        Audio495628_PlaylistManager.createLoadIntent(app, "Audio495628_playlist.json"), PendingIntent.FLAG_IMMUTABLE));

        // The id differs from the playlist held, so the service keeps its playlist, stays stopped
        // and starts the load intent instead.
        service.onStartCommand(request, 0, ++startId);
        assertSame(tones, service.getPlaylist());
        assertTrue(service.isStopped());
        Intent load = shadowOf(app).getNextStartedService();
        AudioService.onPlaylistLoaded(tones);
        Audio495628_PlaylistManager manager = Robolectric.buildIntentService(Audio495628_PlaylistManager.class, load).create().get();
        // The manager's work runs on a thread of its own, as an IntentService worker would; 150 ms
        // then covers the posted result and the 100 ms of preparation.
        Thread worker = new Thread(() -> manager.onHandleIntent(load));
        worker.start();
        worker.join();
        idle(150);

        assertEquals(other.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // With no artist or year, the title alone is the now-playing text.
        assertEquals("Tone E", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // A request for the playlist held plays at once.
        service.onStartCommand(request.putExtra(P + "extra.TRACK_INDEX", 0), 0, ++startId);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // No load is started when the playlist id matches the one held.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static Playlist playlist(String id, AudioItem... items) {
        Playlist playlist = new Playlist(Arrays.asList(items));
        playlist.id = id;
        // All test playlists share the asset folder that the tones were opened from.
        playlist.folder = "Audio495624";
        return playlist;
    }

    private void send(String action, int index) {
        // An index of -1 is sent for actions that name no track.
        service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index), 0, ++startId);
    }

    /** Plays the current track to its end and the next one's first 100 ms; the next one must be that index. */
    private void finishTrack(int next) {
        idle(1100);
        assertEquals(next, tones.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    private void idle(long millis) {
        // Moves the virtual clock forward, running the player events that fall due on the way.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts)
            if (i.getAction().endsWith("STATE_CHANGED")) states.add(i.getStringExtra(P + "extra.STATE"));
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : broadcasts)
            if (i.getAction().equals(P + "broadcast." + action)) found = i;
        return found;
    }
}
