package com.mivorio.dev413647.app930293;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player service. The screens bind to it, hand it their playlist and start it with the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions; it plays the playlist's tracks with the platform's
 * MediaPlayer (an asset from the APK, a remote track from the audio cache's downloaded copy or
 * else from the network, a live stream from the network) and tells the screens what it does by
 * local broadcasts. The playlist managers hand it the playlists they load and expand through the
 * static hooks, which a download-and-play request waits for.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the player is doing; sent by name in the state-changed broadcast. */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev413647.app930293.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The audio cache file that the screens make current; its kept downloads are played instead of the network. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

    /** The running service, which the playlist managers' hooks reach on the main thread. */
    private static volatile AudioService instance;

    /** Where the next started track begins, in milliseconds; each start uses it and sets it back to 0. */
    public int startPosition;

    /** Whether the next started track begins at the progress saved for it in the audio cache. */
    private boolean restorePosition = true;

    // Read by the screens off the main thread as well.
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText = "";
    private volatile boolean prepared;
    private volatile boolean streaming;

    private Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.OFF;
    private MediaPlayer player;
    /** Where the track being prepared begins, in milliseconds. */
    private int preparedStartPosition;

    /** A download-and-play request that waits for its playlist: its id, track and load intent. */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private PendingIntent awaitedLoadIntent;

    private int notificationRequestCode;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        nowPlayingText = getString(R.string.no_track);
        notificationRequestCode = IdGenerator.next();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /** Every action binds: START from the screens' onStart, PLAY when a track is played while unbound. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Playlist p = playlist;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            awaitedPlaylistId = null;
            if (playlistId == null || p != null && playlistId.equals(p.id)) {
                play(index);
            } else {
                // Download and play for a playlist not held: load it, and play when it is handed over.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                awaitedLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                sendLoadIntent();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (p != null && p.previous()) {
                startTrack(p.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (p != null && p.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(p.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (prepared) {
            saveProgress(player.getCurrentPosition());
        }
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager, on its worker thread, with a freshly loaded playlist. A
     * download-and-play request that waits for this playlist takes it and plays its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.awaitedPlaylistId)) {
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.awaitedTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist as it was before it was
     * expanded. A request that waits for this playlist loads it again: the manager runs that load
     * after it has saved the expansion, so the track index meets the list that the screen showed.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && source != null && source.id != null
                        && source.id.equals(service.awaitedPlaylistId)) {
                    service.sendLoadIntent();
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track is prepared, so that its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the current track plays from the network rather than from an asset or a cached copy. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The current track's length in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The position in the current track in milliseconds, or -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** The playlist that the service plays: the very instance it was given, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** "title (artist, album, year)" of the current track, leaving out empty parts. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : repeatMode;
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }

    /** Whether the next started track begins at its saved progress; the start sets it back to true. */
    public void setRestorePosition(boolean restore) {
        restorePosition = restore;
    }

    /** Plays the track at the index, or for -1 the current one; resumes when paused on that track. */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            index = Math.max(p.getCurrentIndex(), 0);
        }
        AudioItem item = p.getItem(index);
        if (item == null) {
            fail(getString(R.string.no_track));
        } else if (state == PlaybackState.Paused && p.isCurrentIndex(index) && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        Playlist p = playlist;
        AudioItem item = p.getItem(index);
        if (prepared) {
            saveProgress(player.getCurrentPosition());
        }
        releasePlayer();
        p.setCurrentIndex(index);
        currentItem = item;
        int position = startPosition;
        startPosition = 0;
        if (position <= 0 && restorePosition) {
            position = savedProgress(item);
        }
        restorePosition = true;
        preparedStartPosition = position;
        nowPlayingText = nowPlayingText(item);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);
        if (item.path == null || item.type == AudioItem.TrackType.M3U) {
            fail(getString(R.string.error_cannot_play, title(item), getString(R.string.error_not_playable)));
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(p.folder + "/" + item.path);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    asset.close();
                }
            } else {
                String cached = cachedPath(item);
                streaming = cached == null;
                player.setDataSource(streaming ? item.path : cached);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_cannot_play, title(item), e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            saveProgress(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        awaitedPlaylistId = null;
        if (prepared) {
            saveProgress(player.getCurrentPosition());
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Reports the error after the state is Stopped, so that the screens keep showing it. */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        int position = preparedStartPosition;
        if (position > 0 && position < mp.getDuration()) {
            mp.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on under the playlist's repeat and shuffle modes, or stops when no track follows. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        saveProgress(0);
        prepared = false;
        Playlist p = playlist;
        if (p != null && p.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(p.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_cannot_play, title(currentItem), getString(R.string.error_player_failed, what, extra)));
        return true;
    }

    private void releasePlayer() {
        prepared = false;
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            p.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The notification while playing; it reopens the screen that owns the playlist, whose class name is the playlist's id. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText);
        Playlist p = playlist;
        if (p != null && p.id != null) {
            Intent screen = new Intent().setClassName(this, p.id).putExtra("fromNotification", true);
            int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, notificationRequestCode, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }
        return builder.build();
    }

    private void sendLoadIntent() {
        if (awaitedLoadIntent != null) {
            try {
                awaitedLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /** The downloaded copy of a remote track that the audio cache keeps, or null. */
    private static String cachedPath(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && item.isDownloadable() && map.isDownloaded(item.path)) {
            String path = map.getCachedPath(item.path);
            if (path.length() > 0 && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    /** Keeps the current track's progress in the audio cache, keyed by its path as the screens reset it. */
    private void saveProgress(int position) {
        AudioItem item = currentItem;
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && item != null && item.path != null && !item.type.isLiveStream()) {
            map.setProgress(item.path, position);
        }
    }

    private static int savedProgress(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        return map != null && item.path != null && !item.type.isLiveStream() ? map.getItem(item.path).progress : 0;
    }

    private static String title(AudioItem item) {
        return item.title != null && item.title.length() > 0 ? item.title : item.path;
    }

    private static String nowPlayingText(AudioItem item) {
        StringBuilder details = new StringBuilder();
        for (String part : new String[]{item.artist, item.album, item.year}) {
            if (part != null && part.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        String title = item.title != null ? item.title : "";
        if (details.length() == 0) {
            return title;
        }
        return title.length() == 0 ? details.toString() : title + " (" + details + ")";
    }
}
