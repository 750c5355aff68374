/*
 * Presents a playlist of audio tracks with play controls, and keeps it in step with a bound
 * playback service (AudioService) and a bound download cache service (AudioCacheService). The
 * activity's playlist field is the central shared state. It is built from resource arrays, or
 * loaded, expanded and saved by Audio495595_PlaylistManager through that manager's static
 * loaded-playlist slot. It is pushed into the playback service before playback. Local broadcasts
 * from the player, the cache and the playlist manager arrive at the inner receivers, which redraw
 * the controls and rows. Binding and receiver registration happen in onStart and are undone in
 * onStop. Row context menus lead to permission flows for setting sounds, sharing, caching actions,
 * and a track-info dialog filled by background metadata tasks.
 */
package com.mivorio.dev413647.app930293;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio495595 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Runs off the UI thread and reconciles each playlist row's cache record with the files on
     * disk and with what the player is doing, then redraws the list if any record changed.
     * startCacheSync sets the activity field before execute(). The task reads activity.playlist,
     * cacheService and audioService as they are when it runs, not as they were when it was
     * created.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by startCacheSync just before execute(); both doInBackground and onPostExecute
         * dereference it without a null check, so the task must never run with it unset.
         */
        Audio495595 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service, nothing is examined and false is
            // returned, so onPostExecute does no redraw.
            if ((playlist != null) && (activity.cacheService != null)) {

                // Both network flags are sampled once per run, so a connectivity change during the
                // loop only affects the next sync.
                boolean cacheEnabled = NetworkState.isCachingAllowed();
                boolean downloadEnabled = NetworkState.isDownloadingAllowed();

                // There are two loops. With a bound player, rows also get play-state bookkeeping.
                // Without one, only the keep/downloaded reconciliation in the else branch runs,
                // and play states are left untouched.
                if (activity.audioService != null) {
                    // When the service plays some other playlist, rows are compared against
                    // AudioItem.empty() instead of the service's current item, and the live-state
                    // block below is skipped because isPlayingCurrentPlaylist is false.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentPlayingItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nn = activity.playlist.size();
                    changed = false;
                    // The size is read once before the loop. isCancelled() is checked on every
                    // step so that onStop's cancel(true) ends the scan early instead of touching
                    // the cache after the activity stopped.
                    for (int ii = 0; (ii < nn) && (!isCancelled()); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.path;
                            boolean isCurrentItem = item.isSameAs(currentPlayingItem);

                            // A kept entry loses keep when caching is disallowed or its file no
                            // longer exists. A DOWNLOADED entry not yet kept becomes kept if
                            // caching is allowed and the file is present, and is reset to NONE
                            // otherwise. Example: DOWNLOADED, file present, caching allowed leads
                            // to setKeep(uri, true) and changed = true.
                            if (activity.cacheService.isInCache(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setKeep(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                // A QUEUED entry is handed to the download queue only when
                                // downloading is allowed and the track is downloadable and not a
                                // live stream. A PLAYING or STREAMING entry on any row other than
                                // the service's current row of this playlist is marked STOPPED,
                                // which clears stale play markers left by earlier sessions.
                                CacheItem.State itemState = cacheItem.state;
                                if ((downloadEnabled) && (itemState == CacheItem.State.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.path);
                                    }
                                } else if ((itemState == CacheItem.State.PLAYING) || (itemState == CacheItem.State.STREAMING)) {
                                    if ((!isPlayingCurrentPlaylist) || (!isCurrentItem)) {
                                        activity.cacheService.setStatus(uri, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Runs after the stale-state check above, so the current row always
                            // ends with the player's live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped player leaves the row's
                            // record as it is.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.State itemState;
                                    if (activity.audioService.isStreaming()) {
                                        itemState = CacheItem.State.STREAMING;
                                    } else {
                                        itemState = CacheItem.State.PLAYING;
                                    }
                                    activity.cacheService.setStatus(uri, itemState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same keep/DOWNLOADED rules as the bound-player loop, without any play-state
                    // handling.
                    int nn = activity.playlist.size();
                    changed = false;
                    for (int ii = 0; (ii < nn) && (!isCancelled()); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.path;

                            if (activity.cacheService.isInCache(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setKeep(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask passes results as Object; onPostExecute
            // casts it back.
            return new Boolean(changed);
        } /* doInBackground */

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;

            // The rows are redrawn only when the run was not cancelled and at least one cache
            // record was touched, which avoids rebinding every row after every sync.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered from onStart to onStop for the cache's status changes and loaded tables, so that
     * the rows follow the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // recyclerView is assigned in onCreate, and this receiver is only registered from
            // onStart onward, so it is set here; the adapter can still be null before refreshList
            // first runs.
            RecyclerView.Adapter adapter = Audio495595.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns the player's broadcasts into control updates. Nothing is done while the service is
     * unbound or playing another playlist, so the controls only follow this activity's own
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The early return also covers the case where audioService is still null, because
            // isPlayingCurrentPlaylist is false then.
            if (!Audio495595.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev413647.app930293.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev413647.app930293.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app930293.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException if the STATE extra is absent, so the service must always
                // send a valid name.
                final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                switch (playerState) {
                    // Preparing means a new track is loading. The title is taken from the service,
                    // the pause button is shown, blinking stops, and the position is reset to 0:00
                    // before a duration is known.
                    case Preparing:
                        if (Audio495595.this.audioService != null) {
                            Audio495595.this.setTrackTitle(Audio495595.this.audioService.getNowPlayingText());
                        }
                        Audio495595.this.updatePlayPauseButtons(true);
                        Audio495595.this.stopBlinking();
                        if (Audio495595.this.seekBar != null) {
                            Audio495595.this.seekBar.setProgress(0);
                        }
                        Audio495595.this.setCurrentTime("0:00");
                        break;

                    // On stop, the title is cleared unless it already shows the "no track"
                    // placeholder, so that placeholder is never blanked.
                    case Stopped:
                        Audio495595.this.resetProgress();
                        Audio495595.this.updatePlayPauseButtons(false);
                        Audio495595.this.stopBlinking();
                        if ((Audio495595.this.statusText != null) && (!Audio495595.this.statusText.equals(Audio495595.this.getString(R.string.no_track)))) {
                            Audio495595.this.setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi sets the bar's maximum and position and restarts the
                    // one-second progress runner, so a newly playing track starts moving the seek
                    // bar.
                    case Playing:
                        Audio495595.this.refreshPlaybackUi();
                        Audio495595.this.updatePlayPauseButtons(true);
                        Audio495595.this.stopBlinking();
                        break;

                    // Pause only swaps the buttons and starts the blinking of the current time;
                    // the position stays where it was.
                    case Paused:
                        Audio495595.this.updatePlayPauseButtons(false);
                        Audio495595.this.startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so the row drawn as current follows the new
                // state.
                RecyclerView.Adapter adapter = Audio495595.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app930293.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which
                // refreshPlaybackUi takes from getDuration, so it can be applied to the bar
                // directly.
                if (Audio495595.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev413647.app930293.extra.SEEK_POSITION", 0);
                    Audio495595.this.seekBar.setProgress(seekPosition);
                    String time = TimeFormat.format(seekPosition);
                    Audio495595.this.setCurrentTime(time);
                }
            } else if ("com.mivorio.dev413647.app930293.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev413647.app930293.extra.NOW_PLAYING_TEXT");

                // An empty or null text becomes the "no track" placeholder. A non-empty text while
                // the player is stopped and the title is not the placeholder becomes an empty
                // title. Example: player stopped, title "Song A", incoming "Song B" gives an empty
                // title.
                if ((text == null) || (text.length() == 0)) {
                    text = Audio495595.this.getString(R.string.no_track);
                } else if ((Audio495595.this.audioService != null) &&
                        (Audio495595.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (Audio495595.this.statusText != null) && (!Audio495595.this.statusText.equals(Audio495595.this.getString(R.string.no_track)))) {
                    text = "";
                }

                Audio495595.this.setTrackTitle(text);
            } else if ("com.mivorio.dev413647.app930293.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev413647.app930293.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev413647.app930293.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio495595.this.setTrackTitle(error);
                }
            }
        } /* receiver */
    }

    /**
     * Applies results from Audio495595_PlaylistManager. The loaded or expanded playlist is not in
     * the intent; it is taken from the manager's static getLoadedPlaylist, which expandPlaylist
     * and savePlaylistFile also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true only when the service is bound
                // and either has no playlist or has one that isSamePlaylist with the activity's
                // previous playlist. Because it is false whenever audioService is null, the
                // setPlaylist call below cannot run on a missing service.
                boolean playlistChanged = !((Audio495595.this.audioService == null) ||
                        ((Audio495595.this.audioService.getPlaylist() != null) &&
                                (!Audio495595.this.audioService.getPlaylist().isSamePlaylist(Audio495595.this.playlist))));
                // The stored modes are read first so the incoming playlist takes the user's
                // current repeat and shuffle choices instead of the ones it was saved with.
                Playlist.PlaylistRepeatMode repeatMode = Audio495595.this.getRepeatModeSetting();
                Playlist.PlaylistShuffleMode shuffleMode = Audio495595.this.getShuffleModeSetting();

                Playlist newPlaylist = Audio495595_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio495595.this.playlist = newPlaylist;
                    Audio495595.this.playlist.repeatMode = repeatMode;
                    Audio495595.this.playlist.shuffleMode = shuffleMode;

                    // The order matters. applyPlaylistToService carries the service's current
                    // track index over. refreshList rebinds the adapter, starts a cache sync and
                    // may consume a pending autoplay. The icons are then redrawn, and
                    // savePlaylistFile writes the playlist back with the modes just applied.
                    Audio495595.this.applyPlaylistToService(Audio495595.this.playlist);
                    Audio495595.this.refreshList();
                    Audio495595.this.updateModeIcons();
                    Audio495595.this.savePlaylistFile();

                    if (playlistChanged) {
                        Audio495595.this.audioService.setPlaylist(Audio495595.this.playlist);
                        Audio495595.this.audioService.startPosition = 0;
                    }

                    // After the swap the controls are re-read from the service, and blinking
                    // resumes when the service is paused on this playlist, because
                    // refreshPlaybackUi does not start blinking on its own.
                    Audio495595.this.refreshPlaybackUi();
                    if ((Audio495595.this.audioService != null) && (Audio495595.this.isPlayingCurrentPlaylist()) &&
                            (Audio495595.this.audioService.getState() == (AudioService.PlaybackState.Paused))) {
                        Audio495595.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the activity falls back to expanding from the
                // resource arrays; expandPlaylist also starts the refresh spinner.
                Audio495595.this.expandPlaylist();
            } else if ("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that nothing is saved here (the expand intent
                // already asked the manager to save after expanding) and the playback controls are
                // not refreshed.
                boolean playlistChanged = !((Audio495595.this.audioService == null) ||
                        ((Audio495595.this.audioService.getPlaylist() != null) &&
                                (!Audio495595.this.audioService.getPlaylist().isSamePlaylist(Audio495595.this.playlist))));
                Playlist.PlaylistRepeatMode repeatMode = Audio495595.this.getRepeatModeSetting();
                Playlist.PlaylistShuffleMode shuffleMode = Audio495595.this.getShuffleModeSetting();

                Playlist newPlaylist = Audio495595_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio495595.this.playlist = newPlaylist;
                    Audio495595.this.playlist.repeatMode = repeatMode;
                    Audio495595.this.playlist.shuffleMode = shuffleMode;

                    Audio495595.this.applyPlaylistToService(Audio495595.this.playlist);
                    Audio495595.this.refreshList();
                    Audio495595.this.updateModeIcons();

                    if (playlistChanged) {
                        Audio495595.this.audioService.setPlaylist(Audio495595.this.playlist);
                        Audio495595.this.audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist was delivered, so the spinner started by
                // expandPlaylist always stops once expansion reports back.
                Audio495595.this.stopRefreshSpinner();
            } else if ("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error has a visible effect, which is stopping the spinner; the
                // ERROR_SAVING and ERROR_LOADING cases end silently. valueOf throws for a status
                // name that PlaylistStatus does not define.
                String statusString = intent.getStringExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            Audio495595.this.stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        } /* receiver */
    }

    /**
     * Registered from onStart to onStop for SetRingtoneService's result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app930293.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev413647.app930293.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Static, so every instance of this activity shares one checker; used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    /**
     * -1 until onCreate resolves the app name's string resource.
     */
    int appNameId;
    private int toolbarColor;
    private String statusText;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) carried across the permission
     * dialogs and system callbacks, together with pendingTrackIndex. -1 in both means nothing
     * pending, and every completion or cancel path resets both.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * Set when the playback binding connects and cleared in onDestroy; most callers null-check it
     * because playback can be requested before the binding completes.
     */
    private AudioService audioService;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType streamType;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Final and reused, so it can be registered in each onStart and unregistered in each onStop,
     * unlike the other receivers, which are recreated after being nulled in onStop.
     */
    private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    /**
     * Tracks the cache binding only; onStop unbinds the cache connection without consulting it.
     */
    private boolean cacheBound;
    private Toast toast;
    private int normalColor;
    private int activeColor;
    /**
     * Together with bindingInProgress, this keeps onStart and playTrack from binding twice; onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound;
    private boolean bindingInProgress;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Flipped on every blinker tick to choose between VISIBLE and INVISIBLE for the current time.
     */
    private boolean blinkVisible;
    /**
     * Created with no Looper argument, so it posts to the thread that constructed the activity;
     * the metadata callbacks use it to run dialog changes there.
     */
    private final Handler handler;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed once
     * by whichever of refreshList or the player connection sees both a playlist and a bound
     * service.
     */
    private int autoPlayTrack;
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * The running CacheSyncTask; onStop cancels it and drops the reference so a later start
     * creates a fresh one.
     */
    private CacheSyncTask metadataTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private BlinkController blinker;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Reposts itself every 1000 ms while the player is playing and stops rescheduling once it is
     * not.
     */
    private Runnable progressRunner;
    /**
     * True when the resource arrays contain tracks that must be expanded. It selects between
     * building the playlist directly and going through the playlist manager, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSession cacheController;
    /**
     * The playlist this screen shows. It is replaced when the manager delivers one, and the same
     * instance is given to the service before playback.
     */
    private Playlist playlist;
    /**
     * These track-info fields feed the info dialog and are written to and read back from the saved
     * instance state, so an open dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. When it is present in a saved state, onCreate loads the
     * playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The path of the last live stream whose info query came back empty. isNewMetadata compares
     * against it so that stream is not queried again. volatile makes writes from other threads
     * visible.
     */
    volatile String lastHtml;
    /**
     * The running metadata task; it is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    MetadataFetchTask pendingTask;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag, and the flag is kept in the saved state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the options menu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * The refresh menu item whose action view acts as the spinner; it is null when the menu has
     * not been created or refresh was removed.
     */
    private MenuItem refreshItem;

    /**
     * Sets the -1 sentinels (no app name id, no pending request, no rotation, no autoplay) and
     * builds the two service connections and the two timed runnables, which are reused for the
     * activity's whole lifetime.
     */
    public Audio495595() {
        this.appNameId = -1;
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.normalColor = 0xDFFFFFFF;
        this.activeColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.bindingInProgress = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder hands over the service through serviceReference.get(), and
                // audioService may still be null afterwards, which is why every later use in this
                // callback is guarded.
                Audio495595.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                serviceBound = true;
                Audio495595.this.refreshPlaybackUi();

                if ((Audio495595.this.audioService != null) && isPlayingCurrentPlaylist() &&
                        (Audio495595.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                    Audio495595.this.startBlinking();
                }

                // When the service already holds a non-empty playlist that isSamePlaylist with
                // ours, the activity adopts the service's instance so the current index and state
                // come from the service. When the service has no playlist or an empty one, ours is
                // handed to it. A different non-empty service playlist is left alone.
                if ((playlist != null) && (Audio495595.this.audioService != null)) {
                    Playlist servicePlaylist = Audio495595.this.audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            Audio495595.this.audioService.startPosition = 0;
                            Audio495595.this.audioService.setRestorePosition(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Both startPosition and restore-position are reset so the handed-over
                        // playlist begins from its start instead of a remembered position.
                        Audio495595.this.audioService.setPlaylist(playlist);
                        Audio495595.this.audioService.startPosition = 0;
                        Audio495595.this.audioService.setRestorePosition(false);
                    }

                    // Pending autoplay runs here when the service binds after the playlist is
                    // ready; refreshList covers the opposite order. Either way the requests are
                    // cleared so they run only once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                updateModeIcons();
            }

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The sync runs only after both cache file calls on the newly bound service, so it
                // sees the records those calls set up.
                Audio495595.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheBound = true;
                Audio495595.this.cacheService.setCurrent("audio_cache.dat");
                Audio495595.this.cacheService.mergeCache("Audio495595_cache.dat");
                startCacheSync();
            }

            // The binding is marked gone and the cache controller dropped; cacheService keeps its
            // reference.
            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                cacheController = null;
            }
        };
        // The runnable is the tick that BlinkController runs while started; stopBlinking stops it
        // and forces the time visible again.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio495595.this.currentTimeView != null) {
                    TextView v;
                    int visibility;

                    // Alternates currentTimeView between VISIBLE and INVISIBLE on each
                    // tick. INVISIBLE keeps the view's space, so the control row does not shift
                    // while paused.
                    if (blinkVisible) {
                        v = Audio495595.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        v = Audio495595.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }

                    v.setVisibility(visibility);
                    blinkVisible = (!(blinkVisible));
                }
            }
        });
        // Each tick copies the player position into the bar and the label, using "0:00" when the
        // position is -1 (no position yet).
        this.progressRunner = new Runnable() {
            @Override
            public final void run() {
                if (Audio495595.this.audioService != null) {
                    if (Audio495595.this.seekBar != null) {
                        int position = Audio495595.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio495595.this.seekBar.setProgress(position);
                            Audio495595.this.setCurrentTime(TimeFormat.format(position));
                        } else {
                            Audio495595.this.seekBar.setProgress(position);
                            Audio495595.this.setCurrentTime("0:00");
                        }

                        // The runner reposts itself on the seek bar only while playing, so it
                        // stops on its own after a pause or stop and refreshPlaybackUi starts it
                        // again.
                        if (Audio495595.this.audioService.isPlaying()) {
                            Audio495595.this.seekBar.postDelayed(progressRunner, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Non-empty artist, album and year are put in parentheses
     * after the title, separated by commas; web links also get their path appended. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title the path
     * is used, and a null item gives an empty subject inside the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Each optional part is added only when it is non-empty, so no empty commas
                // appear.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                // For web links the path follows the title, separated by one space.
                if (item.isWebLink()) {
                    nowPlaying = ((title.length() > 0) ? title + " " : title) + item.path;
                } else {
                    nowPlaying = title;
                }
            } else if ((item.path != null) && (item.path.length() > 0)) {
                nowPlaying = item.path;
            }
        }

        // The result always goes through the listening_to string resource, with nowPlaying as its
        // argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id. Dismissing
     * by back or touching outside goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request first, because the answer only comes back later through
     * onActivityResult with request code 50. That callback continues with the storage-permission
     * step, and declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int mode, int trackIndex) {
        pendingRequestType = mode;
        pendingTrackIndex = trackIndex;

        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system write-settings screen for this package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev413647.app930293"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Any button other than OK, including negative, drops the pending
                            // request.
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Returns true when no TelephonyManager is obtained or the phone type is anything but
     * PHONE_TYPE_NONE, so only a device that explicitly reports no phone counts as lacking one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must only pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and a phone for ringtones. Only when all pass are the item, folder and
     * type handed to SetRingtoneService; each failed check shows a long toast instead.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index, such as -1 after the pending values were cleared, yields
                // no item and the "could not get selected item" toast.
                final AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!(hasPhoneService())) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev413647.app930293.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev413647.app930293.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev413647.app930293.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is already granted, the sound
     * is set at once and the pending values are cleared. Otherwise the system request is made with
     * the mode (1 to 3) as request code, after a rationale dialog when the system asks for one,
     * and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int mode, int trackIndex) {
        pendingRequestType = mode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestType equals mode here because it was set
                                        // just above, so onRequestPermissionsResult receives the
                                        // same 1 to 3 code.
                                        ActivityCompat.requestPermissions(Audio495595.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
            }
        } else {
            // Modes map 1 to ringtone, 2 to notification and 3 to alarm; any other mode does
            // nothing but still clears the pending values.
            switch (mode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called when the player pauses or binds while paused; a missing blinker is tolerated.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the time back to VISIBLE, because a stop can land on an INVISIBLE tick. It does
     * nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
     * request is remembered in refreshSpinning instead, and onCreateOptionsMenu calls this method
     * again.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears refreshSpinning, so a menu created later does not restart a finished spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Supplies the localized activity title to the analytics base class; "Audio" below is the type
     * reported alongside it.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio495595_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Rebuilds the whole control row from the service. The seek bar is looked up again on each
     * call because onStop nulls it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int millis;

            // With the service on this playlist, the bar is enabled; otherwise the else branch
            // resets everything to the idle look.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is used only when no title is shown yet or
                    // the placeholder is showing, so a more specific title or error is not
                    // overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 is shown as 0 and "0:00"; a duration of -1 is shown as
                    // "0:00" as well.
                    millis = audioService.getCurrentPosition();
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        setCurrentTime(TimeFormat.format(millis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    millis = audioService.getDuration();
                    setTotalTime((millis != -1) ? TimeFormat.format(millis) : "0:00");

                    // The progress runner starts only while playing; when the service is not
                    // prepared, the bar is just reset to 0.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. User drags seek the player only when
                // it is on this playlist, but the time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (Audio495595.this.audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                Audio495595.this.audioService.seekTo(progress);
                            }

                            Audio495595.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // This uses the player's state; updatePlayPauseButtons also requires the current
                // playlist before showing pause.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle look: disabled bar at 0, play button, 0:00 for both times, the placeholder
                // title, blinking stopped, and the rows redrawn so none shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is assigned in onCreate, before the onStart that first calls this
                // method.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets only the position display; the maximum, enabled state and total time are left as they
     * are.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE request,
     * so the manager saves this instance to the same file name that load and expand use.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.action.SAVE", null, this, Audio495595_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", "Audio495595_playlist.json");
        Audio495595_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes an empty playlist carrying the name, source, current modes and the class name as
     * id. It then asks the manager to fill it from the four resource arrays and to save the result
     * afterwards. The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio495595_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio495595/playlist_930293_413647_495595";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = getClass().getName();
        Audio495595_PlaylistManager.setLoadedPlaylist(expander.build());

        // Only resource ids travel in the intent; the manager reads the arrays itself.
        expanderIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495595_track_files);
        expanderIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495595_track_titles);
        expanderIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495595_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495595_track_types);
        expanderIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", "Audio495595_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager for the saved playlist with a maximum age. Callers here pass 86,400,000 ms
     * (24 hours), or 0 when onCreate restores a track-info request. The reply is PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.action.LOAD", null, this, Audio495595_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", "Audio495595_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // If the current track in the service playlist is also in the new playlist, keep it current there.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison state is reset before the isSameInstance and isSamePlaylist
                // checks below.
                Playlist.resetComparison();
                // Both callers assign the field to newPlaylist before calling, so this compares
                // the service's playlist with the new one itself. When they are the same instance,
                // index matching is skipped.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // playlist by equality and then by path. Example: the service is at 3, item 3
                    // matches its current item, and the new list has at least 4 items, so the new
                    // index is 3.
                    int currentPlaylistTrack = servicePlaylist.getCurrentIndex();
                    if ((currentPlaylistTrack == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(currentPlaylistTrack), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPlaylistTrack = newPlaylist.indexOf(currentItem);
                            if (currentPlaylistTrack == -1) {
                                currentPlaylistTrack = newPlaylist.indexOfPath(currentItem.path);
                            }
                        } else {
                            currentPlaylistTrack = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentPlaylistTrack)) {
                        newPlaylist.setCurrentIndex(currentPlaylistTrack);
                    }
                }

                // The playlist records the player's state before being handed over, so it carries
                // the live state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached for a matching playlist or a service without one; a different service
            // playlist already returned above.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, saves it under
     * "PLAYLIST_MODE" in the app preferences, updates the icon and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode playlistMode, String messageText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // When the service's playlist already has the same order as ours, for example because it
        // is the same instance that was just shuffled, it is not shuffled again, so the two orders
        // do not drift apart.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                if ((this.playlist == null) || (!(servicePlaylist.hasSameOrder(this.playlist)))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        // commit() writes synchronously, so getShuffleModeSetting sees the new value right away.
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    /**
     * Picks the drawable and tint per mode, with the repeat-one drawable for ONE_TRACK. Nothing
     * happens when the indicator is not in the layout.
     */
    private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon, stores it under
     * "REPEAT_MODE" with a synchronous commit, and shows the optional message.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String messageText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((messageText != null) && (messageText.length() > 0)) {
            this.showToast(messageText);
        }
    } /* setRepeatMode */

    /**
     * Both icons are drawn from the stored preferences, not from the playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeSetting());
        updateRepeatIcon(getRepeatModeSetting());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences; refreshList scrolls back to it. The player state and current track are stored
     * too when a playlist exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // hence the fallback to 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = 0;

            if (firstVisiblePosition != -1) {
                listIndex = firstVisiblePosition;
            }

            // getPreferences is private to this activity and separate from the named file that
            // getAppPrefs uses for the modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The named preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAppPrefs() {

        return this.getSharedPreferences("com.mivorio.dev413647.app930293.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when none is stored. The fallback chain
     * (playlist, then service, then OFF) applies only when no preferences object is returned.
     */
    private Playlist.PlaylistRepeatMode getRepeatModeSetting() {
        SharedPreferences preferences = getAppPrefs();
        Playlist.PlaylistRepeatMode repeatMode = null;

        if (preferences != null) {
            String repeatModeName =
                    preferences.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a current enum
            // constant.
            repeatMode = Playlist.PlaylistRepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as the repeat mode: the stored "PLAYLIST_MODE" with SEQUENTIAL as default, and
     * the playlist or service only when no preferences object exists.
     */
    private Playlist.PlaylistShuffleMode getShuffleModeSetting() {
        SharedPreferences preferences = getAppPrefs();
        Playlist.PlaylistShuffleMode shuffleMode = null;

        if (preferences != null) {
            String shuffleModeName =
                    preferences.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * statusText is stored even when no view exists yet, because it is saved with the instance
     * state and compared against the placeholder elsewhere. The view is looked up lazily, since
     * onStop and playTrack null the cached reference.
     */
    private void setTrackTitle(String nowPlaying) {
        this.statusText = nowPlaying;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(nowPlaying);
        }
    }

    /**
     * A single Toast is reused and its text replaced, so rapid messages replace each other instead
     * of queuing up; empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Request code 50 comes from the write-settings screen. Its result code is not used; the
     * permission is checked again directly. When it is granted and a request is pending, the flow
     * moves on to the storage permission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control row. Play, pause and stop go to the service as start commands. Prev and
     * next go to the service only when it is on this playlist, and otherwise just move the local
     * selection. The shuffle and repeat indicators cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        int id;
        Intent intent;

        if (view != null) {
            id = view.getId();

            // Play hands the activity's playlist to the service first, so the service plays what
            // is shown, starting at the playlist's current index (0 without a playlist).
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev413647.app930293.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause, stop and the other commands are delivered through startService with the
                // service's own action strings.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on another playlist, only the local current index moves and the
                // rows are redrawn; nothing is played.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a matching toast.
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleModeSetting();
                String shuffleMessage;

                if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, shuffleMessage);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unrecognized
                // mode returns without changing anything.
                Playlist.PlaylistRepeatMode repeatMode = this.getRepeatModeSetting();
                String repeatMessage;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
                        repeatMessage = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                        repeatMessage = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.PlaylistRepeatMode.OFF;
                        repeatMessage = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }
                this.setRepeatMode(repeatMode, repeatMessage);
            }
        }
    }

    /**
     * Row taps from PlaylistAdapter; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Both time setters look up their view lazily and silently do nothing when the layout lacks
     * it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when the player is playing and
     * on this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable with the active tint, SHUFFLE keeps the current
     * drawable with the normal tint, and any other mode returns after applying the default look.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A color of -1 means "derive from the theme": normalColor becomes the contrast color of the
     * toolbar theme's background. If the theme attribute does not resolve, normalColor keeps its
     * previous value, which is initially the constructor's.
     */
    private void applyToolbarColors(int color) {
        if (-1 == color) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeRes));
                normalColor = color;
            }
        } else {
            normalColor = color;
        }

        // activeColor starts equal to normalColor and is then muted against the toolbar background
        // when the theme resolves.
        activeColor = normalColor;

        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            activeColor = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, themeRes), normalColor);
        }

        // Transport buttons, title and times get normalColor, while the shuffle and repeat
        // indicators get activeColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(normalColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        timeTextView = (TextView) findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(normalColor);
        }
    }

    /**
     * False while unbound or without a playlist; otherwise the activity's playlist is compared
     * with the service's through isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((this.audioService != null) && (this.playlist != null) &&
                (this.playlist.isSamePlaylist(this.audioService.getPlaylist())));
    }

    /**
     * Null or empty file names and a missing cache service all count as absent; otherwise the file
     * at the cache service's path for that name must exist.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                (new File(cacheService.getCachedPath(fileName))).exists();
    }

    /**
     * Each menu entry's item id is the row position and its group id is the action, matching
     * onCreateTrackContextMenu. An item id of -1 is passed to the superclass unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int selection = item.getItemId();

        if (selection == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 (track info) stores the row's item and shows dialog 3; onPrepareDialog for
        // dialog 3 starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(selection);

                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set the row as ringtone, notification or alarm sound. When settings cannot
        // be written yet, that permission is asked for first and its result leads into the storage
        // permission step.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, selection);
                    } else {
                        requestWriteSettingsPermission(1, selection);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, selection);
                    } else {
                        requestWriteSettingsPermission(2, selection);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, selection);
                    } else {
                        requestWriteSettingsPermission(3, selection);
                    }
                }
                return true;

            // Share sends the row's now-playing text as plain text; a missing playlist or item
            // shows a toast and sends nothing.
            case 4: {
                Intent sendIntent = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(selection);

                        if (selectedItem != null) {
                            String message = buildNowPlayingText(selectedItem);
                            // Falls back to the app name when the built text is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                return true;
            }

            // Download and play: a PLAY intent for this row is wrapped in a PendingIntent that the
            // cache fires after downloading. Tracks that are not downloadable or are live streams
            // are ignored.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(selection);
                    if ((track != null) && (track.isDownloadable()) && (!(track.type.isLiveStream()))) {
                        // A fresh request code per PendingIntent keeps the system from matching it
                        // to an earlier one with the same intent and handing that one back.
                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent intent = new Intent("com.mivorio.dev413647.app930293.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev413647.app930293.extra.TRACK_INDEX", selection);
                        intent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            intent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYLIST_MANAGER_PREFIX", Audio495595_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!(trackTitle.isEmpty()))) {
                            intent.putExtra("com.mivorio.dev413647.app930293.extra.TITLE", trackTitle);
                        }

                        // The service also receives a pending load intent for the playlist file,
                        // so it can load the playlist itself when it fires the play.
                        Intent loadIntent = Audio495595_PlaylistManager.createLoadIntent(this, "Audio495595_playlist.json");
                        intent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache bound, the download is requested directly; otherwise the
                        // cache service is started with a DOWNLOAD action carrying the same
                        // autoplay intent.
                        if (cacheService != null) {
                            cacheService.download(track.path, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev413647.app930293.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev413647.app930293.extra.FROM_URI", track.path);
                            cacheIntent.putExtra("com.mivorio.dev413647.app930293.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev413647.app930293.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Download only: the track is enqueued, or the cache service is started with autoplay
            // off when it is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(selection);
                    if ((track != null) && (track.isDownloadable()) && (!(track.type.isLiveStream()))) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.path);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev413647.app930293.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev413647.app930293.extra.FROM_URI", track.path);
                        cacheIntent.putExtra("com.mivorio.dev413647.app930293.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;

            // Cancel works only while the cache service is bound; otherwise the menu entry does
            // nothing.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(selection);
                    if (track != null) {
                        cacheService.cancelDownload(track.path);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(selection);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service is on this playlist and the row is its
            // current track; the start position and restore flag are reset first.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(selection)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(selection)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            // Reset progress: for the row now playing, the player seeks to 0 and the cached
            // progress is zeroed. For other rows only the cached progress is zeroed, and that
            // needs a bound cache. Rows are redrawn only if something was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean positionReset = false;

                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(selection)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(selection), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(selection), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete goes to the bound cache, or to the cache service through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(selection);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(track.path);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev413647.app930293.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev413647.app930293.extra.FROM_URI", track.path);
                        startService(cacheIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Selects the track locally, then, given an adapter item and a bound service, gives the
     * service the playlist and starts playback at that index. The cached title view is dropped so
     * the next title update looks it up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // With no adapter yet, or no item at that index, only the local index changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app930293.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            // If the player is not bound, the same play intent is used to bind, and the UI refresh
            // waits for the connection callback; otherwise the controls refresh at once.
            if (!(serviceBound)) {
                bindingInProgress = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Once the cache service is bound and the list is shown, brings the rows' cache records up to
     * date.
     */
    private void startCacheSync() {
        // The sync needs both a bound cache and an adapter. It is therefore started from both
        // refreshList and the cache connection, whichever comes last.
        if ((cacheService != null) && (recyclerView.getAdapter() != null)) {
            metadataTask = new CacheSyncTask();
            metadataTask.activity = this;
            metadataTask.execute();
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, starts a cache sync, restores
     * the saved scroll position, and consumes any pending autoplay.
     */
    private void refreshList() {
        int listIndex;
        SharedPreferences preferences;

        if (this.recyclerView == null) {
            return;
        }

        // The adapter gets this activity as context and as both row listeners, plus the row
        // layout.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio495595));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        startCacheSync();

        // The scroll index comes from the activity-private preferences written by
        // savePlaylistState.
        preferences = this.getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the service; otherwise the requests stay pending
        // for the player connection.
        if ((this.playlist != null) && (this.audioService != null)) {
            boolean sameAsService;

            if (this.autoPlayTrack >= 0) {
                sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Autoplay starts only when the player is stopped, or paused on another playlist.
                // Example: autoPlayTrack 2 with the service paused on this playlist plays nothing,
                // but the request is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && (!(sameAsService)))) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Nothing pending means nothing to do; autoPlayPending is already false in that
                // case.
                if (!(this.autoPlayPending)) {
                    return;
                }

                sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && (!(sameAsService)))) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Shows share as an always-visible action or removes it, and keeps refresh only when needed,
     * starting its spinner if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class variant takes the inflater and a final false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad into the same container that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the overflow menu. Repeat entries require a playlist, refresh re-expands, share
     * builds a message, and stop goes to the service. Items not marked handled go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The scroll position is saved before expanding, so refreshList returns to the same
            // rows once the new playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share prefers the service's now-playing text when it is prepared and not the
            // placeholder, adding a web link's path. Otherwise it uses the playlist's current
            // item, and as a last resort the app name.
            case R.id.share: {
                final String title;
                String message = "";

                if ((audioService != null) && (audioService.isPrepared())) {
                    AudioItem playingItem;

                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!(title.equals(getString(R.string.no_track))))) {
                        message = getString(R.string.listening_to, title);
                    }

                    playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isWebLink()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + playingItem.path;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the service is absent or not prepared and the playlist has a
                    // current index.
                    final AudioItem playingItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(playingItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Stop from the menu is marked handled even without a service.
            case R.id.stop: {
                Intent stopIntent;

                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        final boolean retValue;
        if (handled) {
            retValue = true;
        } else {
            retValue = super.onOptionsItemSelected(menuItem);
        }

        return retValue;
    }

    /**
     * Checks the submenu entries that match the stored modes; repeat defaults to the "off" entry
     * for anything but ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                final Playlist.PlaylistShuffleMode shuffleMode = getShuffleModeSetting();
                final int shuffleMenuId = (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = submenu.findItem(shuffleMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                final Playlist.PlaylistRepeatMode repeatMode = getRepeatModeSetting();
                int repeatMenuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = submenu.findItem(repeatMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound modes used by requestStoragePermission. The track comes
     * from pendingTrackIndex, and the sound is set only when the first result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a stale request cannot fire later.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For expandable playlists, the manager's last status decides: EXPANDED re-expands, and SAVED
     * reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio495595_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Wires up the controls and the list, restores saved state, and gets the playlist either by
     * building it from resources, by asking the manager to load it, or by waiting for a load or
     * expansion already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio495595_activity_title);

        // The control row sits in a ViewStub inflated here; the stub is hidden when inflation
        // gives no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With View.NO_ID, the inflated root keeps whatever id its own
            // layout gives it. onToolbarSwatchReady looks it up as R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the constructor leaves it at -1.
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        boolean mustLoadPlaylist = false;

        // Restores the track-info dialog data, the title, the spinner request and the expandable
        // flag.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress forces a fresh playlist load (maximum age 0) below.
            if (pendingItem != null) {
                mustLoadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ((statusText != null)) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reads the autoplay index from the launching intent, -1 when absent.
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not busy, the activity decides how to get the playlist. When it is
        // busy, the result will arrive as a broadcast, so only the flags and the spinner are set
        // up.
        if (!(Audio495595_PlaylistManager.isLoadingOrExpanding(this))) {
            // The activity checks whether any resource track needs expanding.
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio495595_track_types, R.array.Audio495595_track_files);

            // Without expandable tracks the playlist is built directly from the four resource
            // arrays with the stored modes, and is shown at once.
            if (!(playlistExpandable)) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.name = "Audio495595/playlist_930293_413647_495595";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio495595_track_files, R.array.Audio495595_track_titles,
                        R.array.Audio495595_track_descriptions, R.array.Audio495595_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleModeSetting();
                playlistExpander.repeatMode = getRepeatModeSetting();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            } else {
                needRefreshAction = true;
                // A 24-hour maximum age (86,400,000 ms) normally, but 0 while restoring track info
                // or a pending fetch.
                long maxAgeMilliseconds = (!showingTrackInfo) && (!mustLoadPlaylist) ? 86400000L : 0L;

                loadPlaylist(maxAgeMilliseconds);
            }
        } else {
            // On a recreation the saved flags are kept; only a fresh start computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio495595_track_types, R.array.Audio495595_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running gets its spinner back.
            if (Audio495595_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }
        // -1 derives the control colors from the theme until onToolbarSwatchReady supplies a real
        // color.
        applyToolbarColors(-1);
    }

    /**
     * Builds the row's context menu. Each entry uses the row position as item id and the action as
     * group id, which onContextItemSelected switches on.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry appears only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices that report no phone.
            if ((ringtoneEnabled) && (hasPhoneService())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and player entries; each handler checks again that it applies to the row.
            if ((item != null) && (item.isDownloadable()) && (!(item.type.isLiveStream()))) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            // Play and reset progress are offered on every valid row.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered for the playlist's current row even when the service
            // plays something else; their handlers check again.
            if (playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the track-info state and the UI flags that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binds the player, unless it is already bound or a bind is in progress. Always binds the
     * cache, registers the receivers, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The player is bound with a START action; onServiceConnected then syncs playlists.
        if (!(serviceBound)) {
            if (!(bindingInProgress)) {
                bindingInProgress = true;
                Intent intent = new Intent("com.mivorio.dev413647.app930293.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache bind has no guard because onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_AUDIO_STATUS_CHANGE);
        cacheFilter.addAction(AudioCacheService.BROADCAST_AUDIO_CACHE_LOADED);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        // The other receivers are created only when absent; onStop unregisters them and nulls
        // them, so each start registers them once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app930293.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev413647.app930293.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app930293.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app930293.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app930293.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app930293.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev413647.app930293.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev413647.app930293.Audio495595.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows the idle look until the player connects, then onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Supplies the layout to the base class.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A real swatch color (not -1) paints the control row's background; the title color then
     * drives the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch is available, and the row keeps its background.
        if (-1 != swatchColor) {
            toolbarColor = swatchColor;
            final LinearLayout mediaLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaLayout != null) {
                mediaLayout.setBackgroundColor(toolbarColor);
            }
        }
        // -1 here also means "derive from the theme" inside applyToolbarColors.
        applyToolbarColors(titleColor);
    }

    /**
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {

        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the expandable playlist, cancels the cache sync, unbinds both services, unregisters
     * the receivers, and drops the cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skips the save while the manager is already saving or expanding, so two writes to the
        // same file are not started.
        if ((this.playlistExpandable) && (!(Audio495595_PlaylistManager.isSavingOrExpanding(this)))) {
            this.savePlaylistFile();
        }

        // The sync is cancelled so it stops touching the cache once the services are unbound.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        // Unbinds only when a bind was made, connected yet or not, because unbinding a connection
        // that is not bound throws IllegalArgumentException.
        if ((this.serviceBound) || (this.bindingInProgress)) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        // Unconditional because onStart binds the cache every time.
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        broadcastManager.unregisterReceiver(cacheReceiver);

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the fetch progress. Both are managed dialogs
     * shown through showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            // Cancelling the progress dialog also cancels the fetch and removes the dialog, so it
            // is built fresh next time.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Prepares a managed dialog just before showing it. Dialog 2 fills the info fields; dialog 3
     * starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Shown only with info loaded. A missing title shows the "no title" text.
            case 2:
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() == 0)) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(this.trackInfoTitle);
                        }
                    }
                    // Each section (artist, album, year, stream info, description) shows its
                    // heading, line and text only when its value is non-empty, and hides all three
                    // otherwise.
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll offset is restored after layout through post, because
                            // scrolling before the content is measured would have no effect.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for the pending item, or removes the progress dialog when there is
            // none.
            case 3:
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;

                    // A live stream is queried only if it differs from the last stream whose query
                    // came back empty; otherwise the dialog is shown right away with empty stream
                    // info.
                    if (item.type.isLiveStream()) {
                        if (this.isNewMetadata(item.path)) {
                            this.pendingItem = item;
                            ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public final void onShoutcastInfo(ShoutcastInfo info) {
                                    // An empty result records the path, so reopening info for this
                                    // stream skips the query.
                                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                                        lastHtml = item.path;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };

                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.path});
                        } else {
                            this.showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Other tracks are read from an asset file descriptor or from their remote
                        // path. Both callbacks post the dialog change to the handler, because the
                        // thread that runs them is not fixed here.
                        pendingItem = item;
                        MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
                            @Override
                            public final void onTrackMetadata(final String title, final String album, final String artist, final String year) {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // The fetched title wins when non-empty; otherwise the
                                            // item's own title is used. The stream-info section is
                                            // cleared and the description comes from the item.
                                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened through the AssetManager, prefixed with the playlist's
                        // folder when one is set.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingTask = assetTask;
                            try {
                                String uri = item.path;
                                // A playlist still loading after a recreation has no folder yet.
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and path "a.mp3" give "music/a.mp3"; an
                                // empty or null folder leaves the path as it is.
                                String path = ((folder != null) && (!("".equals(folder)))) ? folder + "/" + uri : uri;

                                AssetFileDescriptor afd = getAssets().openFd(path);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the dialog still appears with
                                // only the item's own title and description.
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            setTrackInfo(item, ShoutcastInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset tracks are fetched by path in the background.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.path});
                        }
                    }
                } else if (this.handler != null) {
                    // Posted, so removing the dialog does not happen in the middle of its own
                    // preparation.
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Fills the dialog fields from the item plus any stream info. Artist, album and year are
     * always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo stats) {
        String shoutcastStateText;

        // Null or empty info leaves only the item title and no stream section.
        if ((stats != null) && (stats != ShoutcastInfo.empty())) {
            String line = System.getProperty("line.separator");

            // A current song is appended below the title after a blank line.
            if (stats.getCurrentSong().length() > 0) {
                trackInfoTitle = item.title + line + line + stats.getCurrentSong();
            } else {
                trackInfoTitle = item.title;
            }
            // Status, listener counts, peak, maximum and bitrate are joined with the platform line
            // separator, formatted through string resources.
            shoutcastStateText = getString((stats.status != 0) ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + line;
            shoutcastStateText += getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners) + line;
            shoutcastStateText += getString(R.string.metadata_peak_listeners,
                    stats.peakListeners) + line;
            shoutcastStateText += getString(R.string.metadata_max_listeners,
                    stats.maxListeners) + line;
            shoutcastStateText += getString(R.string.metadata_bitrate,
                    stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastStateText = "";
        }
        trackInfoShoutcast = shoutcastStateText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch, then on the handler's thread swaps the progress dialog for the
     * info dialog filled from the item and stats, with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo stats) {
        pendingTask = null;
        pendingItem = null;

        // Without a handler nothing is shown, although the pending fields are already cleared.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(item.path);
                }
            });
        }
    }

    /**
     * True when the name is non-null and differs from lastHtml. Example: lastHtml null and "x"
     * gives true; lastHtml "x" and "x" gives false; a null name always gives false.
     */
    private boolean isNewMetadata(String resourceName) {
        boolean result = false;

        if ((resourceName != null) && (!(resourceName.equals(lastHtml)))) {
            result = true;
        }

        return result;
    }
}
