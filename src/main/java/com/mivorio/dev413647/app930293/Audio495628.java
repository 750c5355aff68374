/*
 * Runs a playlist screen that lists tracks from resource arrays, binds to AudioService for
 * playback and to AudioCacheService for downloads, and shows player state in a seek bar, play and
 * pause buttons and a title. When no track is expandable, the playlist is built at once from the
 * resources. Otherwise Audio495628_PlaylistManager loads or expands it in the background; it
 * answers with local broadcasts and hands the result back through its static last-playlist slot.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so most live updates arrive only between those two calls. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both this screen's playlist and the service's
 * copy, while a per-row context menu sets sounds, shares, shows track info and drives downloads
 * and playback.
 */
package com.mivorio.dev413647.app930293;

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

public class Audio495628
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Marker for "no color given", passed to applyToolbarTheme and received in
     * onToolbarSwatchReady. As an ARGB int, -1 equals 0xFFFFFFFF, which is opaque white, so that
     * one color cannot be passed through these methods as a real color.
     */
    public static final int NO_COLOR = -1;

    /**
     * Ids for the managed dialogs. onCreateDialog builds them and onPrepareDialog fills them on
     * each show: DIALOG_WAIT starts the metadata lookup, and DIALOG_TRACK_INFO shows what the
     * lookup returned.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT = 3;

    /**
     * Context menu entries use these values as their group id, while the item id carries the row
     * position. onContextItemSelected switches on the group to pick the action and reads the
     * position back from the item id. MENU_PLAY_SELECTED shares the handler of MENU_PLAY.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_GET_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_SELECTED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_PROGRESS = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Cache file that the cache service is pointed at in cacheConnection. A second, per-screen
     * cache file is merged into it on every connect.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Preferences file for the shuffle and repeat mode names, read by getShuffleMode and
     * getRepeatMode. The list scroll position and the saved player state use getPreferences, which
     * is a separate per-activity file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev413647.app930293.AudioActivity";
    private static final String PLAYLIST_MODE_SETTING = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";
    private static final String PREFS_LIST_LAST_INDEX = "listIndex";
    /**
     * Name given to every playlist this screen builds, both the one built from resources in
     * onCreate and the seed handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio495628/playlist_930293_413647_495628";
    /**
     * File the playlist manager loads from and saves to. It is sent with every load, save and
     * expand request, and also with the load intent packed into a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio495628_playlist.json";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev413647.app930293.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev413647.app930293.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev413647.app930293.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev413647.app930293.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev413647.app930293.AudioCache.action.DOWNLOAD";

    /**
     * Requests sent to Audio495628_PlaylistManager with startService. The results come back as the
     * BROADCAST_PLAYLIST_* broadcasts below and are handled in PlaylistManagerReceiver.
     */
    private static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.action.LOAD";

    /**
     * Manager results. LOADED and EXPANDED mean the manager's last playlist is ready to read.
     * NOT_LOADED makes this screen expand the playlist instead, and ERROR carries a PlaylistStatus
     * name in its STATUS extra.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev413647.app930293.Audio495628.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcasts from the audio service. AudioServiceReceiver applies them only while the service
     * plays a playlist that isPlayingCurrentPlaylist accepts as this screen's.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev413647.app930293.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev413647.app930293.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev413647.app930293.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev413647.app930293.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev413647.app930293.broadcast.ERROR";

    /**
     * Result broadcasts from SetRingtoneService, listened for by SetRingtoneReceiver between
     * onStart and onStop.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev413647.app930293.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev413647.app930293.SetRingtoneService.ERROR";

    /**
     * Request code for the system write-settings screen. Its result arrives in onActivityResult,
     * which then continues with the storage permission step for the request held in
     * pendingRequestCode and pendingPermissionPosition, whatever sound type that request was for.
     */
    private static final int REQUEST_WRITE_SETTINGS_SET_RINGTONE = 50;

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int. It is
     * passed to loadPlaylistIfStale as the maximum age of the saved playlist, in onCreate and in
     * onRestart.
     */
    private static final int LOAD_ERROR_REFRESH_DELAY_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Storage permission request codes. requestStoragePermissionThenSet and
     * onRequestPermissionsResult map each one to a RingtoneManager sound type: 1 to ringtone, 2 to
     * notification and 3 to alarm.
     */
    private static final int REQUEST_WRITE_STORAGE_SET_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_SET_ALARM_SOUND = 3;

    private static boolean loggingEnabled = true;

    /**
     * Static, so a single checker serves every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
     * first connection arrives, so the callers below test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created once and registered in each onStart, then unregistered in each onStop. The other
     * receivers are instead created fresh in onStart and set to null in onStop.
     */
    private final AudioCacheServiceReceiver audioCacheServiceReceiver = new AudioCacheServiceReceiver();
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles row states with the cache. startCacheSync cancels any
     * previous pass before starting a new one, and onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog. It is saved only while the dialog shows, read back
     * in onCreate (0 if absent) and reapplied when the description section is filled.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog. fillTrackInfo sets them, onPrepareDialog hides each section
     * whose text is null or empty, and they are carried across recreation in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. When it is non-null in the saved state, onCreate treats
     * track info as showing; onPrepareDialog for DIALOG_WAIT starts the lookup for it, and
     * showTrackInfo or a cancel clears it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata lookup. The wait dialog's cancel and onDestroy cancel it, and showTrackInfo
     * clears it once a result arrives.
     */
    MetadataFetchTask trackInfoTask;
    /**
     * Live-stream path for which no stream lookup is made. isNewHtml returns false for it, and
     * onPrepareDialog then shows empty info instead of starting a ShoutcastInfoTask. It is saved
     * and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources contain expandable tracks. In that case the manager supplies
     * the playlist instead of onCreate, onStop saves it, and onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh plays track 0 if nothing else is
     * playing. onCreate sets it false, and each consumer resets it after use.
     */
    private boolean scrollToCurrentPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the toolbar. It stays null until onCreateOptionsMenu finds it, and also
     * when no refresh is needed, in which case startRefreshProgress only records its request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made while refreshMenuItem was null. It is saved across
     * recreation so the new menu can show the progress once it is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * List shown on screen. It can be a different object from the service's playlist even when
     * isSamePlaylist holds; onServiceConnected adopts the service's object in that case so both
     * share the current index.
     */
    private Playlist playlist;
    private CacheSession pendingBinding;
    /**
     * Views found lazily by the setters below. onStop drops titleView and seekBar so the next
     * start looks them up in the current layout again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fetches it from AppInfo. It names the app in the fallback share text.
     */
    int appNameId = -1;

    /**
     * Sound request waiting on a permission step: the RingtoneManager-mapped request code and the
     * row position. Both are set when the request starts and reset to -1 on cancel, denial or
     * completion, and onActivityResult continues only when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionPosition = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Foreground colors of the control strip, translucent white until applyToolbarTheme replaces
     * them. primaryColor colors play, pause, times and title and marks an active mode;
     * secondaryColor marks an inactive mode on the shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * bindRequested marks a bindService call that was made, whether or not its connection has
     * arrived yet. Together with serviceBound it keeps onStart from binding twice, and it lets
     * onStop unbind any bind that was made, even one still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for menu entries and their actions. The context menu builder checks them before
     * adding entries, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean timeVisible = false;
    /**
     * Created together with the activity, so it uses the main thread's looper. Runnables posted
     * from metadata callbacks therefore touch the dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. onServiceConnected or
     * refreshPlaylistView consumes it, whichever first has both a playlist and a service, and then
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player connection. It takes the service from the binder, redraws the controls, reconciles
     * the screen's playlist with the service's, then handles a pending auto-play and refreshes the
     * mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service rather than the service itself.
            // audioService can still be null after this, and the checks below allow for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Redraw before the playlist is reconciled, so the controls already reflect what the
            // service is playing. The blink check below resumes the blinking time display for a
            // paused track.
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // When the service already holds an equivalent, non-empty playlist, the screen adopts
            // the service's object so the rows share its index and state. When the service
            // playlist is null or empty, the service receives the screen's list instead. A
            // different, non-empty service playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clears the service's start position and turns off position restore, so
                        // the next play of this list starts at 0.
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }

                // A launch-time track takes priority over a pending play of track 0. Both flags
                // are reset here, so each request plays at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    scrollToCurrentPending = false;
                } else if (scrollToCurrentPending) {
                    playTrack(0);
                    scrollToCurrentPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. It points the service at the shared cache file, merges the per-screen file
     * into it, and starts a sync of the rows against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrent(CACHE_FILENAME);
            audioCacheService.mergeCache("Audio495628_cache.dat");
            // Does nothing until the playlist and the adapter exist. refreshPlaylistView calls
            // startCacheSync again once the list is shown, so the order of connection and playlist
            // load does not matter.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service was lost. The flag and the pending binding are cleared, while
            // audioCacheService keeps its last value.
            cacheBound = false;
            pendingBinding = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick first applies timeVisible and then flips it, so the time text alternates
            // between hidden and shown on every tick.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeVisible) ?
                        View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays, posting itself again on the seek bar after
     * each run. The loop ends once isPlaying turns false, and refreshPlayerUi starts it again when
     * playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The service returns -1 when it knows no position. That value is handed to
                    // the seek bar as is, and the text shows 0:00 instead of a formatted time.
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing text as "title (artist, album, year)" with absent parts
     * skipped. Title T, artist A, album B, year Y gives "T (A, B, Y)"; without the artist it gives
     * "T (B, Y)"; with only the title it gives "T". A web link then has its path appended after a
     * space. Without a title the path alone is used. The result is passed through
     * R.string.listening_to in every case, even when it is empty.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                boolean haveAlbum = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                boolean haveYear = false;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }

                // The parentheses are added only when at least one part follows the title, so a
                // bare title gets no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                }
                if (haveArtist) {
                    title = title + artist;
                    if (haveAlbum) {
                        title = title + ", " + album;
                    }
                    if (haveYear) {
                        title = title + ", " + year;
                    }
                } else if (haveAlbum) {
                    title = title + album;
                    if (haveYear) {
                        title = title + ", " + year;
                    }
                } else if (haveYear) {
                    title = title + year;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + ")";
                }

                // Web links append their path even after the parenthesised metadata, e.g. "T (A)
                // path".
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.path;
                }

                result = title;
            } else {
                // Without a title the item path is used. A null or empty path leaves the result
                // empty, which still goes through the format string below.
                String fileName = item.path;
                if (fileName != null && fileName.length() > 0) {
                    result = item.path;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Registered from onStart to onStop for SetRingtoneService's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            final String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Second step of setting a sound. It stores the request so later callbacks can find the track.
     * If storage permission is missing, it asks for it, showing an explanation dialog first when
     * the platform says one is due; if the permission is granted, it calls setAsSound at once. A
     * granted call with an unknown code only clears the pending pair.
     */
    private void requestStoragePermissionThenSet(
            final int requestCode,
            final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionPosition = position;

        // Without the permission the request stays pending. The system prompt's answer arrives in
        // onRequestPermissionsResult, which reads the track back from pendingPermissionPosition.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK and Cancel share this listener (see showConfirmDialog), so it tells them
                // apart by which. Only OK goes on to the system prompt; any other button drops the
                // pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the stored field. The request is
                                // answered in onRequestPermissionsResult, which reads the track
                                // from pendingPermissionPosition.
                                ActivityCompat.requestPermissions(
                                        Audio495628.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                // Back press or an outside tap dismisses without a button, so the pending request
                // is dropped here as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                // No explanation is due, so the system prompt is shown directly with the given
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission is already held, so the sound is set without waiting for any callback.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_SET_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the sound is set in the same call, so a later permission result cannot
            // reuse this track.
            pendingRequestCode = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME with the given age limit. The
     * answer comes back as PLAYLIST_LOADED, which adopts the result, or PLAYLIST_NOT_LOADED, which
     * makes PlaylistManagerReceiver start an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD,
                null,
                this,
                Audio495628_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows the refresh progress now, or as soon as the refresh menu item exists.
     */
    private void startRefreshProgress() {
        // startProgressWhenReady stays true only when the menu item does not exist yet.
        // onCreateOptionsMenu calls this method again once the item exists, which clears the flag.
        boolean startWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred flag, so a progress request made before the menu existed does not
     * show after the work has ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies service broadcasts to the control strip. All of them are ignored while the service
     * plays a playlist that is not this screen's, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                String nowPlaying;

                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev413647.app930293.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws IllegalArgumentException if the extra is not a PlaybackState
                    // name, and NullPointerException if the extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // Preparing shows the service's text and the pause button, stops any
                        // blinking, and resets the time to 0:00 before the duration is known.
                        case Preparing:
                            if (audioService != null) {
                                nowPlaying = audioService.getNowPlayingText();
                                setTrackTitle(nowPlaying);
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position and shows play. The title is blanked only
                        // when it shows something other than the no-track text, so that text stays
                        // once it is shown.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                                setTrackTitle(nowPlaying);
                            }
                            break;
                        // Playing goes through refreshPlayerUi, which sets the seek bar maximum
                        // from the now-known duration and starts the once-per-second poll.
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        // Paused keeps the position and blinks the time text until another state
                        // arrives.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }

                    // Rows show per-track play state, so every state change redraws them.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    // A seek reported by the service moves the bar and the time text even when the
                    // poll is not running, as it is while paused.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev413647.app930293.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    nowPlaying = intent.getStringExtra("com.mivorio.dev413647.app930293.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. While the service is stopped and
                    // a real title is still shown, the title is blanked instead, which matches the
                    // Stopped case above.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                } else if (BROADCAST_ERROR.equals(action)) {
                    // Error messages replace the title; a broadcast without a message leaves the
                    // title as it is.
                    String info = intent.getStringExtra("com.mivorio.dev413647.app930293.extra.ERROR_MESSAGE");
                    if (info != null) {
                        setTrackTitle(info);
                    }
                }
            }
        }
    }

    /**
     * True only with a bound service, a loaded playlist and an equivalent playlist in the service.
     * Most control paths check it before driving the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) apps did not need runtime consent to write system settings, so canWrite is
     * asked only on newer versions.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of setting a sound on API 23 and later. It explains the need in a dialog and, on
     * OK, opens the system write-settings screen for this package. The result lands in
     * onActivityResult under REQUEST_WRITE_SETTINGS_SET_RINGTONE whatever sound was asked for; the
     * actual type travels in pendingRequestCode.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev413647.app930293"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_SET_RINGTONE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Phone type NONE means the device has no telephony, so it cannot take a ringtone. A missing
     * TelephonyManager is counted as a phone.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Back from the write-settings screen. The result code is ignored and canWrite is asked again.
     * If the permission is now held and a request is pending, the storage step runs next;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_SET_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingPermissionPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The playlist reaches the manager through its static last-playlist slot, not through the
     * intent, so setLastPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                ACTION_PLAYLIST_MANAGER_SAVE,
                null,
                this,
                Audio495628_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio495628_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's last-playlist slot with a fresh playlist carrying the name, the current
     * modes and the owner class. The manager then expands the four track resource arrays and saves
     * the result itself. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        // Let the background service do the work
        Intent intent = new Intent(
                ACTION_PLAYLIST_MANAGER_EXPAND,
                null,
                getApplicationContext(),
                Audio495628_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The seed is set before startService, so the manager finds it when it handles the
        // request.
        Audio495628_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio495628_track_files);
        intent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio495628_track_titles);
        intent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio495628_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio495628_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        // With this flag the manager saves after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current
     * track and player state when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist there is nothing to sync. When the service had no
        // playlist, the new one is handed over without carrying any state.
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // resetComparison is called right before isSameInstance. Keep the two calls together
                // when changing this block.
                Playlist.resetComparison();
                // In the shown callers playlist and newPlaylist are the same object, so this test
                // is false only when the service already holds that exact object; its index then
                // needs no carrying over.
                if (!oldPlaylist.isSameInstance(playlist)) {
                    // An unrelated service playlist ends the sync: the service keeps playing it
                    // and newPlaylist is not handed over.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carries the current track over. The old index is kept if it still points at
                    // the item the service plays; otherwise that item is looked up in the new
                    // list, first as an item and then by path. E.g. old index 3 points elsewhere,
                    // and the playing item sits at index 5 of the new list, so trackNum becomes 5.
                    int trackNum = oldPlaylist.getCurrentIndex();
                    if (trackNum == -1 ||
                            !AudioItem.areSame(
                                    oldPlaylist.getItem(trackNum),
                                    audioService.getCurrentItem())) {
                        AudioItem oldActiveAudioItem = audioService.getCurrentItem();
                        if (oldActiveAudioItem != null) {
                            trackNum = newPlaylist.indexOf(oldActiveAudioItem);
                            if (trackNum == -1) {
                                trackNum = newPlaylist.indexOfPath(oldActiveAudioItem.path);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }
                    // An item that was not found (-1) or an index beyond the new list leaves the
                    // new list's own current index.
                    if (newPlaylist.isValidIndex(trackNum)) {
                        newPlaylist.setCurrentIndex(trackNum);
                    }
                }
                // The player state is copied whenever the service had a playlist, including the
                // same-instance case above.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's last playlist
     * with the modes from preferences, push it to the service and redraw the list; only LOADED
     * saves it again and refreshes the controls. NOT_LOADED falls back to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was on the
                // old list or had no list at all.
                final boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // update the display to use the newly loaded playlist
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                // The modes from preferences override whatever the loaded file carried, so a mode
                // change made while the load ran is kept.
                Playlist managerLoadedPlaylist = Audio495628_PlaylistManager.getLastPlaylist();
                if (managerLoadedPlaylist != null) {
                    playlist = managerLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Saves the loaded list again with the modes just applied.
                    savePlaylist();
                    // Even when syncServicePlaylist returned early, a service that was on the old
                    // list (or had none) is switched to the new one here.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be used, so it is built from the resources by expansion.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same test as in the LOADED branch, made before the expanded list replaces the
                // old one.
                final boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // update the display to use the newly expanded playlist
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist managerLoadedPlaylist = Audio495628_PlaylistManager.getLastPlaylist();
                if (managerLoadedPlaylist != null) {
                    playlist = managerLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // clear the refresh icon indicator
                stopRefreshProgress();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // clear the refresh icon indicator
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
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
        public void onReceive(
                Context context,
                Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the control strip. With no service, or another playlist playing, it shows a
     * disabled bar at 0:00 with the no-track title. Otherwise it syncs the maximum, position,
     * times, title and buttons, and restarts the poll when playing. It runs on start, on connect,
     * on the Playing state and after a track is chosen.
     */
    private void refreshPlayerUi() {
        // Looked up again on each call, since onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            String nowPlaying;

            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // disable the seek bar and show the play button
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String currentTime = "0:00";
                setCurrentTimeText(currentTime);
                setTotalTimeText(currentTime);
                nowPlaying = getString(R.string.no_track);
                setTrackTitle(nowPlaying);
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Duration and position are asked only of a prepared player; an unprepared one
                // leaves the bar at 0.
                if (audioService.isPrepared()) {
                    // start the seekbar updater
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing useful is shown yet, so a title set
                    // by a broadcast or an error stays.
                    if (titleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    String currentTime = "0:00";
                    int currentTimeInt = audioService.getCurrentPosition();
                    if (currentTimeInt != -1) {
                        seekBar.setProgress(currentTimeInt);
                        currentTime = TimeFormat.format(currentTimeInt);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(currentTime);
                    }
                    String totalTime = "0:00";
                    int totalTimeInt = audioService.getDuration();
                    if (totalTimeInt != -1) {
                        totalTime = TimeFormat.format(totalTimeInt);
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. A user drag seeks only while this
                // playlist is playing, but the time text follows the thumb whenever a service is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeString = TimeFormat.format(progress);
                                setCurrentTimeText(timeString);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's real play state, which updatePlayPauseButtons
                // checks again against this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Looks up the bar if onStop dropped it, then resets the bar and the time text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist: playing = true with another screen's list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText mirrors the title, so other code can test it against the no-track text, and it is
     * saved across recreation.
     */
    private void setTrackTitle(String nowPlaying) {
        statusText = nowPlaying;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlaying);
        }
    }

    /**
     * Finds the current time view on first use; the blinker and stopTimeBlink use the same field.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Control strip clicks. Play, pause and stop go to the service as action intents, while prev
     * and next move either the service or, when this playlist is not playing, only the local
     * index. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Hands this playlist to the service and plays from the list's current index,
                    // or from 0 without a playlist. Track changes and UI updates then arrive as
                    // broadcasts.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When this playlist plays, the service moves back. Otherwise only the local index
                // moves and the rows redraw, so the next play starts there.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting the new mode at each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio495628_activity_title);
    }

    /**
     * "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the control strip into its stub, wires the buttons to onClick, sets up the list and
     * restores dialog and progress state. It then gets a playlist: built at once from resources
     * when nothing is expandable, otherwise requested from the manager unless the manager is
     * already busy.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every broadcast in this screen goes through this local manager, so it must exist before
        // onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio495628_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id set in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden so it takes no space.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The code below and elsewhere calls recyclerView without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        boolean showTrackInfo;
        // Restores the dialog, title and refresh state that onSaveInstanceState wrote under the
        // same keys.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still pending at recreation counts as showing track info, which keeps the
            // age limit below at 0.
            if (gettingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        scrollToCurrentPending = false;

        // When the manager is already loading or expanding, for instance across a rotation, its
        // broadcast will deliver the playlist, so no second request is made.
        if (!Audio495628_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(
                    this,
                    R.array.Audio495628_track_types,
                    R.array.Audio495628_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A new session reloads the saved playlist once it is a day old.
                long maxSavedAge = 0;
                // While track info is showing or pending, 0 is passed instead of the one-day
                // limit.
                if (!showingTrackInfo && !showTrackInfo) {
                    maxSavedAge = LOAD_ERROR_REFRESH_DELAY_MILLISECS;
                }
                loadPlaylistIfStale(maxSavedAge);
            } else {
                // If playlist expansion is not an option, create the playlist now.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_NAME;
                // Builds the list from the four parallel resource arrays of files, titles,
                // descriptions and types.
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio495628_track_files,
                        R.array.Audio495628_track_titles,
                        R.array.Audio495628_track_descriptions,
                        R.array.Audio495628_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // The list is shown at once; services that connect later pick it up in
                // onServiceConnected.
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // A busy manager after a fresh launch: expandability is computed here. After
            // recreation the restored bundle already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(
                        this,
                        R.array.Audio495628_track_types,
                        R.array.Audio495628_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Refresh progress is shown only while the manager is expanding; a running load alone
            // shows none.
            if (Audio495628_PlaylistManager.isExpanding(this)) {
                // The PlaylistManager is busy expanding the playlist, so wait for it to finish.
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the content block in contentAdLayout; onDelayedAdLoad repeats this step later.
        LinearLayout bar = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, bar);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Colors the controls from the toolbar theme until onToolbarSwatchReady supplies swatch
        // colors.
        applyToolbarTheme(NO_COLOR);
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, updates the indicator,
     * stores the mode name and toasts the message if any. The screen's own list is reshuffled each
     * time SHUFFLE is chosen.
     */
    private void setShuffleMode(
            Playlist.PlaylistShuffleMode mode,
            String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's copy gets the mode even when it belongs to another screen's playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                // only shuffle again if it's not the current playlist, in order to preserve
                // the order when changing configurations
                boolean shuffle = false;
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        shuffle = true;
                    }
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes the mode before returning, and the next getShuffleMode reads it back from
        // these preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_SETTING, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and to the screen's playlist, updates the indicator,
     * stores the mode name and toasts the message if any.
     */
    private void setRepeatMode(
            Playlist.PlaylistRepeatMode mode,
            String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SETTING, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False for null and for the recorded lastBadHtml path; onPrepareDialog uses this to decide
     * whether to query a live stream.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one listener, which must switch on which. A back press or an outside tap
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name; a missing key yields SEQUENTIAL through the default. The
     * playlist and service fallbacks run only when prefs is null. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_SETTING,
                    Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode with OFF as the default.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistRepeatMode.valueOf(prefs.getString(REPEAT_MODE_SETTING,
                    Playlist.PlaylistRepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.PlaylistRepeatMode.OFF;
            }
        }

        return mode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the muted color. SHUFFLE only switches
     * the tint to primaryColor and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, which refreshPlaylistView scrolls back to, and, when a
     * playlist exists, its player state name and current index, all in the per-activity
     * preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, e.g. an empty list, so row 0 is stored
            // instead.
            int firstViewPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstViewPos == RecyclerView.NO_POSITION) {
                // The view is empty so save position 0
                firstViewPos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_LAST_INDEX, firstViewPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list position is saved on every pause, so it survives even when the activity is
     * destroyed without a later callback.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes what onCreate reads back under the same keys. The scroll offset is taken from the
     * live dialog only while it shows; otherwise none is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player once per start and stop cycle, binds the cache service, registers all
     * receivers and then redraws the controls. Broadcasts that arrive before the player connection
     * see audioService as null, and the receivers ignore them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind still in flight is not repeated; onStop resets both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.mivorio.dev413647.app930293.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);

            // BIND_AUTO_CREATE creates the service if needed; the connection arrives in
            // playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no guard, and onStop unbinds it unconditionally, so every onStart
        // must be paired with an onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_AUDIO_STATUS_CHANGE);
        cacheFilter.addAction(AudioCacheService.BROADCAST_AUDIO_CACHE_LOADED);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);

        // The receiver fields are null after onStop, so each start registers a new set of
        // receivers.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, drops the cached
     * views and ends the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save requested while the manager is saving or expanding is skipped; the expansion
        // saves its own result.
        if (playlistExpandable && !Audio495628_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) makes the pass stop at its next isCancelled check and skip onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending, or one whose service disconnected, is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The next refreshPlayerUi or setter call looks these views up again.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED starts a new expansion, and SAVED asks for a load with the one-day age
     * limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus lastPlaylistSaveStatus;
            lastPlaylistSaveStatus = Audio495628_PlaylistManager.readStatus(this);
            if (lastPlaylistSaveStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (lastPlaylistSaveStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(LOAD_ERROR_REFRESH_DELAY_MILLISECS);
            }
        }
    }

    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist index. Only if the adapter has an item at that position and a service
     * object exists does it hand over the playlist and start that index. If the connection was
     * lost but the object remains, it binds again and leaves the redraw to onServiceConnected.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Forces refreshPlayerUi to find the title view again and replace the title with the
            // new track's text.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Fills the track info dialog fields from the item and its stream info.
     */
    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        String infoString;
        // Stream info is used unless it is null or the very object that ShoutcastInfo.empty()
        // returns.
        if (info != null && info != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");
            // The current song is appended below the title after a blank line: title "S" and song
            // "X" give "S", two separators, then "X".
            if (info.getCurrentSong().length() > 0) {
                trackInfoTitle = item.title + sep + sep + info.getCurrentSong();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero status is shown as online. The other lines are filled from the listener
            // counts and the bitrate through their format strings.
            infoString =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            infoString = "";
        }
        trackInfoShoutcast = infoString;
        // Artist, album and year are cleared for every item, so those dialog sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task callbacks. It clears the task and the pending item at once,
     * then posts the switch from the wait dialog to the info dialog, scrolled to the top, to the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.path);
                }
            });
        }
    }

    @Override
    protected void onToolbarSwatchReady(
            final int toolbarColor,
            final int themeColor) {
        // NO_COLOR means no swatch color. The controls background then keeps its current
        // color.
        if (toolbarColor != NO_COLOR) {
            toolbarSwatchColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // themeColor reaches applyToolbarTheme even when toolbarColor is NO_COLOR.
        applyToolbarTheme(themeColor);
    }

    /**
     * With NO_COLOR, the foreground comes from the contrast of the toolbar theme background. If the
     * theme attribute does not resolve, primaryColor keeps its previous value. secondaryColor is
     * muted against the same background and falls back to primaryColor.
     */
    private void applyToolbarTheme(final int foreColor) {
        int fore = foreColor;
        if (fore == NO_COLOR) {
            int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                fore = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, styleResId));
                primaryColor = fore;
            }
        } else {
            primaryColor = fore;
        }
        secondaryColor = primaryColor;
        int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, styleResId), primaryColor);
        }

        ImageView img = null;

        // Play, pause, title and times use primaryColor. Shuffle and repeat start muted, and their
        // update methods recolor them by mode.
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = null;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * OFF shows the repeat icon muted, ONE_TRACK shows the repeat-one icon in primaryColor, and
     * ALL_TRACKS shows the repeat icon ending in primaryColor. An unknown mode returns early with
     * the muted color.
     */
    private void updateRepeatIndicator(final Playlist.PlaylistRepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(
                            this,
                            R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps that name to.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Runs the cache sync once the cache service is bound and the list is shown, so the rows follow
     * the cache.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null && recyclerView.getAdapter() != null) {
            // The old pass stops at its next isCancelled check, so the new pass does the writing
            // from here on.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Walks the playlist on a background thread, reconciling each cached entry with the file on
     * disk and with what the service plays. It returns whether anything changed, and onPostExecute
     * then redraws the rows.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio495628 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Reads the activity's fields directly; activity is set by startCacheSync before
            // execute.
            Playlist playlist = activity.playlist;
            boolean dirty = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingAllowed = NetworkState.isCachingAllowed();
                boolean downloadingAllowed = NetworkState.isDownloadingAllowed();

                // With a service, play states are reconciled too; without one, only the keep flag
                // and the DOWNLOADED status are.
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is current, AudioItem.empty() is compared against
                    // instead, so no row matches as current.
                    AudioItem currentAudioItem = playlistIsCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.path;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.isInCache(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);

                                // keep marks a file that stays cached; it is cleared when caching
                                // is not allowed or the file is gone. A DOWNLOADED entry without
                                // keep becomes kept when its file exists and caching is allowed,
                                // and drops to NONE otherwise.
                                if (cacheItem.keep) {
                                    if (!(cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setKeep(filePath, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(filePath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.State.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.State cacheState = cacheItem.state;
                                // QUEUED downloadable, non-live items are handed to the download
                                // queue while downloading is allowed. A row still marked PLAYING
                                // or STREAMING that is no longer the current item of the current
                                // playlist is marked STOPPED.
                                if (downloadingAllowed && cacheState == CacheItem.State.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.path);
                                    }
                                } else if ((cacheState == CacheItem.State.PLAYING ||
                                        cacheState == CacheItem.State.STREAMING) &&
                                        (!playlistIsCurrent || !isCurrent)) {
                                    activity.audioCacheService.setStatus(filePath, CacheItem.State.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current item mirrors the service: STREAMING or PLAYING while it
                            // plays, PAUSED while paused. Any other state, such as preparing or
                            // stopped, skips the item without marking the pass dirty.
                            if (playlistIsCurrent && isCurrent) {
                                CacheItem.State playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.State.STREAMING;
                                    } else {
                                        playState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setStatus(filePath, playState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // No service: only the keep flag and the DOWNLOADED status are reconciled, by
                    // the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.path;

                            if (activity.audioCacheService.isInCache(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);

                                if (cacheItem.keep) {
                                    if (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(filePath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(filePath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.State.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }

            // Boxes the flag as the Object result of the raw AsyncTask.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            final Boolean dirty = (Boolean) o;

            // A cancelled pass, or one that changed nothing, leaves the rows as they are.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
     * Fills the content block again, the same way onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bar = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, bar);
    }

    /**
     * Managed dialogs are created once per id until removeDialog, so work needed on every show
     * lives in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept so that onPrepareDialog can fill the view and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so a recreation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_WAIT:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the wait stops a running lookup and forgets its item. removeDialog
                // makes the next show build a new dialog, and onPrepareDialog then starts a new
                // lookup.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Each time the wait dialog shows, a lookup starts for gettingTrackInfoItem: ShoutcastInfoTask
     * for live streams, AssetMetadataTask over an opened descriptor for assets, and RemoteInfoTask
     * for anything else. Each lookup ends in showTrackInfo, and with no item the wait dialog
     * removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_WAIT:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // A live stream whose path equals lastBadHtml, or is null, shows empty info
                    // directly without a query.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.path)) {
                            this.gettingTrackInfoItem = item;
                            MetadataListener streamListener = new MetadataListener() {
                                @Override
                                public void onTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            final ShoutcastInfoTask scrapeStreamMetadata = new ShoutcastInfoTask(streamListener);
                            trackInfoTask = scrapeStreamMetadata;
                            scrapeStreamMetadata.execute(
                                    item.path);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.gettingTrackInfoItem = item;
                        MetadataListener fileListener = new MetadataListener() {
                            @Override
                            public void onTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileListener);
                            trackInfoTask = assetMetadataTask;

                            try {
                                // The item path is relative to the playlist folder for assets. A
                                // playlist still loading after a recreation has no folder yet.
                                String filePath = item.path;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                // openFd throws IOException for a missing asset; the catch below
                                // then shows empty info.
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                assetMetadataTask.execute(fd);
                            } catch (IOException e) {
                                // The failed lookup is cleared before the fallback is posted, so a
                                // cancel in between finds no task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(
                                    item.path);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch; the removal is posted so it runs
                    // after this show call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT);
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                TextView titleText;
                View vHeading;
                View vLine;
                TextView vText;
                // Fills the dialog only while showingTrackInfo is set. Each section (artist,
                // album, year, stream info and description) is hidden, heading and line included,
                // when its text is null or empty.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    // An untitled track shows the no-title string instead of an empty heading.
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    vHeading = trackInfoView.findViewById(R.id.artist_heading);
                    vLine = trackInfoView.findViewById(R.id.artist_line);
                    vText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.GONE);
                        }
                        if (vText != null) {
                            vText.setVisibility(View.GONE);
                        }
                    } else {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (vText != null) {
                            vText.setText(trackInfoArtist);
                            vText.setVisibility(View.VISIBLE);
                        }
                    }

                    vHeading = trackInfoView.findViewById(R.id.album_heading);
                    vLine = trackInfoView.findViewById(R.id.album_line);
                    vText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.GONE);
                        }
                        if (vText != null) {
                            vText.setVisibility(View.GONE);
                        }
                    } else {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (vText != null) {
                            vText.setText(trackInfoAlbum);
                            vText.setVisibility(View.VISIBLE);
                        }
                    }

                    vHeading = trackInfoView.findViewById(R.id.year_heading);
                    vLine = trackInfoView.findViewById(R.id.year_line);
                    vText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.GONE);
                        }
                        if (vText != null) {
                            vText.setVisibility(View.GONE);
                        }
                    } else {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (vText != null) {
                            vText.setText(trackInfoYear);
                            vText.setVisibility(View.VISIBLE);
                        }
                    }

                    vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    vText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.GONE);
                        }
                        if (vText != null) {
                            vText.setVisibility(View.GONE);
                        }
                    } else {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (vText != null) {
                            vText.setText(trackInfoShoutcast);
                            vText.setVisibility(View.VISIBLE);
                        }
                    }

                    vHeading = trackInfoView.findViewById(R.id.description_heading);
                    vLine = trackInfoView.findViewById(R.id.description_line);
                    vText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.GONE);
                        }
                        if (vText != null) {
                            vText.setVisibility(View.GONE);
                        }
                    } else {
                        if (vHeading != null) {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null) {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (vText != null) {
                            vText.setText(trackInfoDescription);
                            vText.setVisibility(View.VISIBLE);
                            // restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's views are laid out;
                                // the offset is reapplied only when the description section is
                                // shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Inflates the menu, then pins share as an always-shown action or removes it. The refresh item
     * is kept only when refreshNeeded. Finding the refresh item here is what lets a deferred
     * startRefreshProgress take effect.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without a refresh item, refreshMenuItem is null, and later progress calls only record
        // their request.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(
                inflater,
                menu,
                false);
    }

    /**
     * Options menu actions. goto_current_track only shows the no-current-track toast. Stop goes to
     * the service, refresh saves the list position and expands again, and share builds a text to
     * send. Items not handled here go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            eventHandled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                eventHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                eventHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                eventHandled = true;
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            eventHandled = true;
        } else if (itemId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            eventHandled = true;
        } else if (itemId == R.id.share) {
            String message = "";
            // Share prefers the prepared service's now-playing text and appends a web link's path.
            // Otherwise it uses the playlist's current item, and an empty result falls back to
            // "listening to" with the app name.
            if (audioService != null && audioService.isPrepared()) {
                String statusMessage = audioService.getNowPlayingText();
                if (statusMessage != null &&
                        statusMessage.length() > 0 &&
                        !statusMessage.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to,
                            statusMessage);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null &&
                        currentItem.isWebLink()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + currentItem.path;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }
            String textToSend = message;

            if (textToSend.length() == 0) {
                textToSend = getString(R.string.listening_to,
                        AppInfo.getName(this, appNameId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
            startActivity(sendIntent);
            eventHandled = true;
        }
        // Items left unhandled here, including unknown ids, go to the base class.
        if (!eventHandled) {
            if (super.onOptionsItemSelected(item)) {
                eventHandled = true;
            } else {
                eventHandled = false;
            }
        }
        return eventHandled;
    }

    /**
     * Checks the submenu entries that match the stored modes: ONE_TRACK checks single and
     * ALL_TRACKS checks all, while any other mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                MenuItem modeItem = sub.findItem(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = sub.findItem(repeatResId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels a running lookup so its callback does not post dialogs for a dead activity, and
     * drops the service object.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Creates the adapter on first use and later swaps its playlist. It then starts a cache sync,
     * scrolls to the row stored by savePlaybackState (row 0 if none), and consumes autoPlayTrack
     * or scrollToCurrentPending. Playback starts only when the service is stopped, or paused on
     * another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // This screen serves as context and as both row listeners of the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio495628));
        } else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // try to scroll to the proper place in the list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_LAST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // check if we need to start playing a track
        if (playlist != null && audioService != null) {
            // Auto-play does not interrupt the service while it plays, or while it is paused on
            // this same playlist; the request is dropped in either case.
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (scrollToCurrentPending) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so there is nothing to play.
                return;
            }
            scrollToCurrentPending = false;
        }
    }

    /**
     * Storage permission answers. The track comes from pendingPermissionPosition, set by
     * requestStoragePermissionThenSet. A denial or an empty result array, as from a cancelled
     * prompt, sets nothing. The pending pair is cleared in every case, including codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Each entry uses its MENU_* value as the group and the row position as the item id, which
     * onContextItemSelected reads back. Positions outside the playlist get no entries, and pause
     * and stop appear only on the playlist's current row.
     */
    @Override
    public final void onCreateTrackContextMenu(
            ContextMenu menu,
            int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GET_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony; setAsSound checks this again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
            // The cache and player entries; each handler checks again that it applies to the row.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
            // Play is offered on every valid row. Reset progress is added last, also for every
            // row.
            menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
            if (playlist.isCurrentIndex(position)) {
                menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(MENU_RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
        }
    }

    /**
     * Context menu actions. The group id picks the action and the item id is the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNumber = item.getItemId();
        // -1 is not a row position from this menu, so such items go to the base class.
        if (trackNumber == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Records the item and shows the wait dialog, whose onPrepareDialog starts the lookup.
            case MENU_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
                return true;
            // Setting a sound runs the write-settings step first when needed, then the storage
            // permission step, then setAsSound.
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                                REQUEST_WRITE_STORAGE_SET_RINGTONE,
                                trackNumber);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_STORAGE_SET_RINGTONE,
                                trackNumber);
                    }
                }
                return true;
            case MENU_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                                REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND,
                                trackNumber);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_STORAGE_SET_NOTIFICATION_SOUND,
                                trackNumber);
                    }
                }
                return true;
            case MENU_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                                REQUEST_WRITE_STORAGE_SET_ALARM_SOUND,
                                trackNumber);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_STORAGE_SET_ALARM_SOUND,
                                trackNumber);
                    }
                }
                return true;
            // Shares the row's text built by buildNowPlayingText. A missing playlist or item shows
            // a toast instead of sending.
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(
                                        R.string.listening_to,
                                        AppInfo.getName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Builds a service play intent for this track and playlist and wraps it in a
            // PendingIntent. The cache download receives it, so playback can start once the file
            // arrives. A second PendingIntent carries a manager load intent for the playlist file.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep the PendingIntents distinct. With flags 0, an
                        // intent equal apart from its extras under the same code would return the
                        // existing PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist plist = playlist;
                        String itemTitle = audioItem.title;
                        Intent serviceIntent = new Intent(
                                "com.mivorio.dev413647.app930293.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackNumber);
                        serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (plist != null) {
                            serviceIntent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYLIST_ID", plist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio495628_PlaylistManager.getPrefix());
                        if (itemTitle != null &&
                                !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev413647.app930293.extra.TITLE", itemTitle);
                        }
                        final Intent loadIntent = Audio495628_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME);
                        serviceIntent.putExtra(
                                "com.mivorio.dev413647.app930293.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));
                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                serviceIntent,
                                0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service unbound, the same request goes by intent to
                        // AudioCacheService, which gets the autoplay PendingIntent as an extra.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    audioItem.path,
                                    false,
                                    true,
                                    autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI,
                                    audioItem.path);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra("com.mivorio.dev413647.app930293.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queues a plain download without autoplay, directly or by intent when the cache
            // service is unbound.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.path);
                        } else {
                            Intent intent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI,
                                    audioItem.path);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; there is no intent fallback.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.path);
                    }
                }
                return true;
            // Both play entries start the row's track through playTrack.
            case MENU_PLAY:
            case MENU_PLAY_SELECTED:
                playTrack(trackNumber);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on this playlist's current row while the service plays it.
            // Each also clears the service's start position and turns off position restore.
            case MENU_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case MENU_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // For the current row of the playing list, the service seeks to 0 and the stored
            // progress is cleared. For other rows only the stored progress is cleared, which needs
            // the cache service. The rows redraw only when something changed.
            case MENU_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(trackNumber), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(trackNumber), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, directly or by intent when the cache service is unbound.
            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.path);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev413647.app930293.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    EXTRA_FROM_URI,
                                    audioItem.path);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Refuses with a toast, in this order, when external storage is not mounted, there is no
     * playlist or item, the item is a live stream, or a ringtone is asked for without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(
            int trackNumber,
            int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackNumber)) {
                    audioItem = playlist.getItem(trackNumber);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // live streams can't be used as sounds
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // we can't set this on non-phone devices
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService reports back through the ringtone broadcasts, which
                    // SetRingtoneReceiver receives.
                    Intent ringtoneIntent = new Intent(
                            this,
                            SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev413647.app930293.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev413647.app930293.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev413647.app930293.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // sdcard not mounted, so refuse to set the sound
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException. The callers pass only these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Also forces the time text visible, since blinking may have left it hidden. Nothing happens
     * when the view was never found.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null &&
                currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses one Toast, so quick mode changes replace the text on screen instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
