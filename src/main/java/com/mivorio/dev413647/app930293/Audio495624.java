/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound AudioService,
 * and offers cache, download, share and ringtone actions for each row. Tracks are built straight
 * from resource arrays, or, when some of them are expandable, come from
 * Audio495624_PlaylistManager, which is driven by intents and answers with local broadcasts that
 * swap in a new Playlist. Binding in onStart and unbinding in onStop bracket both service
 * connections and every receiver. In between, isSamePlaylist checks, mergePlaylist and a
 * background CacheSyncTask keep this screen's playlist, the service's playlist and the cache
 * records aligned. Shuffle and repeat modes live in a named preferences file and are pushed into
 * both playlists whenever they change.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Handles its own control clicks, row taps and row context menus; the three interfaces make the
 * activity itself the callback object that updatePlaylistView hands to PlaylistAdapter.
 */
public class Audio495624 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean sRetained = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the fixed key "material".
	 */
	private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

	private int toolbarColor;
	/**
	 * Stays -1 until onCreate looks the id up through AppInfo; the share actions use it for the
	 * fallback app name.
	 */
	int appNameId = -1;

	/**
	 * Last text written to the title view. It is compared with the no_track string to decide
	 * whether a stop should blank the title, and it is saved across recreation.
	 */
	private String statusText;

	// Permission request codes
	private final static int REQUEST_RINGTONE = 1;
	/**
	 * These codes and REQUEST_RINGTONE are passed to requestPermissions, so
	 * onRequestPermissionsResult and setRingtoneWithPermission can map each one back to a
	 * RingtoneManager type.
	 */
	private final static int REQUEST_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_ALARM_SOUND = 3;

	// Context menu groups
	private final static int GROUP_RINGTONE_ID = 1;
	/**
	 * Each context menu entry carries one of these as its group id and the row position as its
	 * item id, which is how onContextItemSelected recovers both the action and the track.
	 */
	private final static int GROUP_NOTIFICATION_ID = 2;
	private final static int GROUP_ALARM_ID = 3;
	private final static int GROUP_SHARE_ID = 4;
	private final static int GROUP_DESCRIPTION_ID = 6;
	private final static int GROUP_DOWNLOAD_AND_PLAY_ID = 11;
	private final static int GROUP_DOWNLOAD_ID = 12;
	private final static int GROUP_STOP_DOWNLOAD_ID = 13;
	private final static int GROUP_PLAY_ID = 14;
	private final static int GROUP_PLAY_SELECTED_ID = 15;
	private final static int GROUP_PAUSE_ID = 16;
	private final static int GROUP_STOP_ID = 17;
	private final static int GROUP_REWIND_ID = 18;
	private final static int GROUP_DELETE_ID = 19;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private CacheSession cacheSession;

	// UI elements and state
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, records which ringtone request and which row wait behind a
	 * permission screen. A value of -1 in either means nothing is pending, and each dialog answer
	 * and permission result resets both.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in onStart; the intents sent from this screen still carry
	 * player type 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio: one shows the
	 * gathered track info, the other is the progress dialog whose preparation starts the metadata
	 * fetch.
	 */
	final static int ID_TRACK_INFO_DIALOG = 2;
	final static int ID_GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the visible text instead of
	 * queueing another toast.
	 */
	private Toast toast = null;

	// Accent color of theme; remembered from initial rendering so we can
	// apply it to toolbar and music controls when they become available
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Muted tint for the shuffle and repeat icons when they are off; applyThemeColors derives it
	 * from the toolbar background and accentColor.
	 */
	private int iconColor = 0xDFFFFFFF;

	// Connection with the Audio service
	private AudioService audioService;
	/**
	 * serviceBinding marks a bind call in flight, so onStart and playTrack don't stack a second
	 * bind while the connection hasn't arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On bind, adopts the service, refreshes the UI and reconciles playlists. The service is given
	 * our playlist when it has none. When both describe the same playlist, this screen adopts the
	 * service's object so the index and state are shared. A different non-empty playlist on the
	 * service is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// On bind, save service reference
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			// If the service is paused on our playlist, blink the current time
			// so user gets visual feedback
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();

				// Service has empty playlist, tell it our playlist
				if (playlist == null || playlist.size() == 0) {
					// The same three assignments follow each place where this screen hands a
					// playlist to the service.
					audioService.setPlaylist(Audio495624.this.playlist);
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
				}

				// Update our UI with service's current playlist
				else
				{
					if (Audio495624.this.playlist.isSamePlaylist(playlist)) {
						// Using the service's object makes our current index and player state the
						// service's own, and the adapter is pointed at it so the rows follow it.
						Audio495624.this.playlist = playlist;
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				// If we were waiting to start track playing, start it
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Redraws the shuffle and repeat icons from the stored modes once the connection work
			// is done.
			saveAndUpdateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
			serviceBound = false;
		}
	};

	/**
	 * Bound in onStart and unbound in onStop. While it is unbound, the download and delete actions
	 * fall back to starting AudioCacheService with intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// setCurrent is called before mergeCache, the same order on every connect.
			cacheService.setCurrent("audio_cache.dat");
			cacheService.mergeCache("Audio495624_cache.dat");
			// With cacheService now set, a sync can start, provided the playlist and the adapter
			// are already in place.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Time blinker (toggles current time visibility while audio is paused)
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}}
	);
	/**
	 * Visibility the next blink tick applies; it is flipped after each tick.
	 */
	private boolean timeBlinkVisible = false;

	// References to player UI elements
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// User interface state
	private boolean playlistExpandable;
	/**
	 * When true, the next point where the playlist and the service are both ready plays track 0
	 * unless something is already playing; it is cleared once acted on.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the track
	 * resources include expandable tracks, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Stays true when a spin was requested before the refresh item existed, so onCreateOptionsMenu
	 * can start it later; it is saved across recreation.
	 */
	private boolean refreshSpinning;
	private boolean retainingConfig;

	// Progress updater for seekbar
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second. A position of -1 shows 0:00; any other millisecond position
	 * goes through TimeFormat to the label. It reposts itself only while isPlaying is true, so a
	 * pause or stop ends the loop, and refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);

					// Update current track time label
					String timeString = TimeFormat.format(position);
					setCurrentTime(timeString);
				} else {
					// The -1 passed here is clamped by the SeekBar to its minimum, so the bar
					// shows empty.
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// Schedule the next run if track is playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private int rotation = -1;
	/**
	 * All of these start true. Each one gates a menu or context menu entry, and the same flag is
	 * checked again when that entry is chosen.
	 */
	private boolean shareMenuShown = true;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Row index from the launching intent, or -1. Whichever of onServiceConnected and
	 * updatePlaylistView first finds both the playlist and the service present consumes it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Mirrors the service's broadcasts onto the player controls. Every broadcast is dropped unless
	 * the service holds this screen's playlist, so playback started elsewhere doesn't alter these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Make sure intent from service relates to our playlist
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev413647.app930293.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev413647.app930293.extra.STATE");
				intent.getIntExtra("com.mivorio.dev413647.app930293.extra.PLAYER_TYPE", 0);

				// The state arrives as an enum constant name and is turned back with valueOf. Each
				// state sets the play/pause pair and the blink, and after the switch every row is
				// redrawn.
				switch (AudioService.PlaybackState.valueOf(stateName)) {

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is blanked only when it isn't already the no_track text, so
						// that placeholder survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev413647.app930293.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev413647.app930293.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String currentTime = TimeFormat.format(seekPos);
					setCurrentTime(currentTime);
				}
			} else if ("com.mivorio.dev413647.app930293.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev413647.app930293.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// An empty text becomes the no_track placeholder. A non-empty one is blanked
					// while the service is stopped, unless the title already shows the
					// placeholder.
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

					// If we are stopped, show a blank title
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev413647.app930293.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev413647.app930293.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app930293.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	private AudioServiceReceiver audioReceiver;

	/**
	 * Registered from onStart to onStop for the cache's status changes and loaded tables, so that
	 * the rows follow the cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Final and created once. Unlike the other receivers, it is registered on every onStart and
	 * unregistered on every onStop without a null check.
	 */
	private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app930293.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev413647.app930293.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Applies the playlist manager's results. A load or an expansion swaps in the manager's
	 * current playlist, a failed load falls back to expanding, and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before this.playlist is replaced, because isSamePlaylist() must compare the
				// service's playlist with the playlist the service was actually given. A service
				// with no playlist at all counts as ours, so it gets the loaded one.
				boolean isPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// Read before the playlist is replaced. The modes come from preferences, which the
				// loaded playlist doesn't change.
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio495624_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio495624.this.playlist = playlist;

					// Leave repeat and shuffle modes as user left them, not as they
					// were saved with the playlist.
					Audio495624.this.playlist.repeatMode = repeatMode;
					Audio495624.this.playlist.shuffleMode = shuffleMode;

					// mergePlaylist copies the service's current track and state onto the new
					// object before the adapter and indicators see it; savePlaylist then writes it
					// back through the manager.
					mergePlaylist(Audio495624.this.playlist);
					updatePlaylistView();
					saveAndUpdateIndicators();
					savePlaylist();

					// If audio service was using our playlist, give it the loaded one
					if (isPlayingOurPlaylist) {
						audioService.setPlaylist(Audio495624.this.playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					// As in onServiceConnected, a service paused on our playlist makes the time
					// label blink.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the tracks are rebuilt from resources; the
				// manager later answers with PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Detect whether audio service is using our playlist so it can be
				// handed the expanded playlist below.
				boolean isPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio495624_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio495624.this.playlist = playlist;

					// Leave repeat and shuffle modes as user left them, not as they
					// were saved with the playlist.
					Audio495624.this.playlist.repeatMode = repeatMode;
					Audio495624.this.playlist.shuffleMode = shuffleMode;

					mergePlaylist(Audio495624.this.playlist);
					updatePlaylistView();
					saveAndUpdateIndicators();

					// If audio service was using our playlist, give it the expanded one
					if (isPlayingOurPlaylist) {
						audioService.setPlaylist(Audio495624.this.playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when the manager had no playlist, so the spinner always stops on this
				// broadcast.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status name is turned back into PlaylistStatus. Of the error statuses,
					// only a failed expansion changes the UI, by stopping the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reconciles each row's cache record with the files on disk. When the service is connected, it
	 * also reconciles the record with the track the service is playing. It runs in the background
	 * and checks for cancellation between rows, and its result tells onPostExecute whether any
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio495624 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean modified = false;

			// Reads the activity's fields directly; if either is missing there is nothing to check
			// and no redraw.
			if (activity.playlist == null || activity.cacheService == null) {
				return modified;
			}
			boolean cachingAllowed = NetworkState.isCachingAllowed();
			boolean downloadingAllowed = NetworkState.isDownloadingAllowed();
			if (activity.audioService != null) {
				// Player states are only matched against rows when the service holds this same
				// playlist; otherwise each row is compared with AudioItem.empty().
				boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

				// Get current track in playback so we can recognize when cache
				// status needs to be updated
				AudioItem playerItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.path;
						boolean isCurrentlyPlaying = item.isSameAs(playerItem);

						// Validate the item cache status
						if (activity.cacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A kept record loses its keep flag when caching is disallowed or its
							// file is gone.
							if (cacheItem.keep) {

								// Cache file missing on disk, remove keep flag
								if (!(cachingAllowed && activity.hasCachedFile(cacheItem.fileName))) {
									activity.cacheService.setKeep(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {

								// File is supposedly downloaded; check that file actually exists
								if (cachingAllowed && activity.hasCachedFile(cacheItem.fileName)) {
									// A downloaded but unkept record becomes kept if its file
									// exists, and drops to NONE if not; either way the row counts
									// as changed.
									activity.cacheService.setKeep(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.State.NONE);
								}
								modified = true;
							}

							// Start queued downloads, and mark tracks that we think are
							// playing but really aren't anymore
							CacheItem.State itemState = cacheItem.state;
							// A QUEUED row restarts its download only when downloading is allowed
							// and the item is a downloadable, non-live track. A PLAYING or
							// STREAMING mark on any row other than the service's current one
							// becomes STOPPED.
							if (downloadingAllowed && itemState == CacheItem.State.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.path);
								}
							} else if ((itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.STREAMING) &&
									(!isPlayingPlaylist || !isCurrentlyPlaying)) {
								activity.cacheService.setStatus(uri, CacheItem.State.STOPPED);
								modified = true;
							}
						}

						// If we are playing back, make sure current track is marked with the player state
						if (isPlayingPlaylist && isCurrentlyPlaying) {
							// For the service's current row, the cache state follows the player:
							// STREAMING or PLAYING while playing, PAUSED while paused. In any
							// other player state the row is skipped unchanged.
							CacheItem.State newState;
							if (activity.audioService.isPlaying()) {
								newState = activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.State.PAUSED;
							}
							activity.cacheService.setStatus(uri, newState);
							modified = true;
						}
					}
				}
			} else {

				// AudioService isn't running, just walk list and validate files on disk
				int count = activity.playlist.size();
				// Same disk checks as the branch above, without matching rows to a player; rows
				// with nothing to change continue before modified is set.
				for (int i=0; i<count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.path;

						// Validate the item cache status
						if (activity.cacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.keep) {

								// Cache file missing on disk, remove keep flag
								if (cachingAllowed && activity.hasCachedFile(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setKeep(uri, false);
							} else {

								// File is supposedly downloaded; check that file actually exists
								if (cacheItem.state != CacheItem.State.DOWNLOADED) {
									continue;
								}
								if (cachingAllowed && activity.hasCachedFile(cacheItem.fileName)) {
									activity.cacheService.setKeep(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.State.NONE);
								}
							}
							modified = true;
						}
					}
				}
			}

			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Boolean modified) {
			// Redraws only after a run that was not cancelled and changed something, and only if
			// the list still exists.
			if (!isCancelled() && modified && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	/**
	 * The running sync, kept so that a newer sync or onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * State of the track info dialog. onSaveInstanceState saves it and onCreate restores it, so a
	 * recreated activity can show the dialog again.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Row whose metadata is being fetched. It is set before the progress dialog is shown, and
	 * cleared when results arrive or the fetch is cancelled or fails.
	 */
	AudioItem pendingItem;
	MetadataFetchTask metadataTask;
	/**
	 * Compared with a live stream's path by isNewHtml; volatile, so a write on one thread is seen
	 * by the next read on another.
	 */
	volatile String lastHtml;

	/**
	 * Builds share text for an item. A non-empty title gets a parenthesised, comma-joined list of
	 * whichever of album, artist and year exist. For example, title "Song", album "Live", no
	 * artist and year "1999" give "Song (Live, 1999)". Without a title the path is used, and the
	 * result is always wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isWebLink()) {
					// Web links keep their path after the title, separated by one space.
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.path;
				} else {
					nowPlaying = title;
				}
			} else {
				String uri = item.path;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.path;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Applies the mode to our playlist first, then to the service's playlist, then stores it and
	 * shows the toast. The service's playlist is reshuffled only when hasSameOrder says its order
	 * differs from ours, so the two aren't shuffled apart.
	 */
	private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String notification) {

		// Force our playlist into the selected state
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Shadows the field: from here on, plain playlist means the service's and this.playlist
		// means ours.
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}

		// Force audio service into the selected state
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Re-shuffle unless playlists are already synchronized
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE in the named file that getShuffleMode reads; commit
				// writes it synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * Shuffle on tints the icon with accentColor and keeps its drawable; off or an unknown mode
	 * resets the drawable and uses the muted iconColor.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
	 * playlist's field.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String notification) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Force our playlist into the correct state
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in iconColor. ONE_TRACK swaps in the
	 * repeat-one icon and ALL_TRACKS shows the plain icon, both ending tinted with accentColor.
	 */
	private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both buttons share okClickListener, which tells them apart by its which argument; a back
	 * press or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog =
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, okClickListener)
						.setNegativeButton(android.R.string.cancel, okClickListener)
						.setOnCancelListener(cancelListener)
						.create();
		dialog.show();
	}

	/**
	 * Saves the pending request, then asks for confirmation before opening the system screen for
	 * this package's write-settings access. The answer returns to onActivityResult with request
	 * code 50, and declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev413647.app930293"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means none was supplied. The accent then becomes a contrast color of the
	 * toolbar theme's background, or keeps its current value if no toolbar theme resolves. The
	 * icon color is then muted against that background, and each control that exists is tinted.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		iconColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			iconColor = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId), accentColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Stops the blinker only when the label exists, then forces the label visible, so a stopped or
	 * playing track never leaves the time hidden.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null) {
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Redraws both icons from the stored modes; nothing is written here.
	 */
	private void saveAndUpdateIndicators() {
		Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIndicator(shuffleMode);
		Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
		updateRepeatIndicator(repeatMode);
	}

	/**
	 * Keeps statusText in step even when the view is missing, so the text still survives
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Shows exactly one of play and pause. A playing state only counts when the service holds this
	 * screen's playlist, so playback started elsewhere shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		// If our current playlist isn't the audio service playlist don't show a playing UI
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		// Update play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Seeds the manager with a playlist from an expander that carries only our name, source, modes
	 * and id. It then asks the manager to fill that playlist from the four resource arrays and
	 * save it to the JSON file. The spinner starts at once and stops on PLAYLIST_EXPANDED or an
	 * expansion error.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio495624_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio495624/playlist_930293_413647_495624";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio495624_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495624_track_files);
		managerIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495624_track_titles);
		managerIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495624_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495624_track_types);
		managerIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", "Audio495624_playlist.json");
		managerIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved JSON playlist with maxAgeMillis as its age limit; the
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent managerIntent = new Intent("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.action.LOAD", null,
				this, Audio495624_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", "Audio495624_playlist.json");
		managerIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}

	/**
	 * The manager saves whichever playlist is registered as current, so ours is registered just
	 * before the intent is sent.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.action.SAVE", null,
				this, Audio495624_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev413647.app930293.PlaylistManager.extra.FILENAME", "Audio495624_playlist.json");
		Audio495624_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
	 * callers pass only the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}

	/**
	 * Records the pending request, then either sets the sound at once when storage permission is
	 * held, or asks for that permission. A rationale dialog comes first when the system says one
	 * should be shown; otherwise the request goes out directly. The answer resumes in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still equals requestCode here, since
										// only a dialog answer or a permission result resets it.
										ActivityCompat.requestPermissions(Audio495624.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		// Already allowed, just set ringtone
		switch (requestCode) {
			case REQUEST_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Reached only when the permission is already held, so the request is served and the
		// pending pair is cleared.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Before Android M there is no separate write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * Counts the device as having telephony unless the manager reports PHONE_TYPE_NONE; a missing
	 * manager also counts as telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Guards run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and telephony for the ringtone type only, so notification and alarm sounds still
	 * work without telephony. The work itself goes to SetRingtoneService, together with the item,
	 * the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selected = null;
				if (playlist.isValidIndex(trackIndex)) {
					selected = playlist.getItem(trackIndex);
				}
				if (selected != null) {

					// Attempting to use live streaming source, display error
					if (selected.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Attempting to set ringtone and this device is a WiFi only device, display error
					if (!hasTelephony()) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev413647.app930293.SetRingtoneService.AUDIO_ITEM", selected);
					ringtoneIntent.putExtra("com.mivorio.dev413647.app930293.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev413647.app930293.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist matches to ours; the UI uses
	 * this to decide whether service events and buttons concern this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Needs a bound cache service to resolve the cached path; a null or empty name counts as not
	 * cached.
	 */
	private boolean hasCachedFile(String path) {
		return cacheService != null && path != null && path.length() > 0 &&
				new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * Creates the adapter on the first call and rebinds it afterwards, starts a cache sync,
	 * restores the saved scroll row, then consumes a pending autoplay or refresh request. Both
	 * requests start playback only when the service is stopped, or paused on another playlist, so
	 * a track already playing isn't restarted.
	 */
	private void updatePlaylistView() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio495624);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();

		// Scroll list view to the saved item
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// The row savePlaybackState stored in the activity's own preferences, defaulting to
			// the top.
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}

		if (playlist != null && audioService != null) {

			// Check for a track to immediately play after loading this playlist
			if (autoPlayTrack >= 0) {

				// Only issue a new play request if the service is stopped, or paused
				// on a different playlist
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!refreshPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * Moves our current index first, then looks the row up through the adapter; without both an
	 * item and a service, nothing is sent. The service gets our playlist and a play intent for the
	 * index, and is bound if it isn't yet, so the UI refresh then comes from onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestorePosition(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev413647.app930293.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Dropping the cached view makes the next setTrackTitle look the label up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the getPreferences
	 * store that holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev413647.app930293.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, defaulting to SEQUENTIAL. valueOf returns a constant or throws, so
	 * the fallbacks below run only when no preferences object is returned: our playlist's mode,
	 * then the service's, then SEQUENTIAL.
	 */
	private Playlist.PlaylistShuffleMode getShuffleMode() {
		Playlist.PlaylistShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE",
					Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaylistShuffleMode.valueOf((shuffleModeName));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as both the stored default and the last fallback.
	 */
	private Playlist.PlaylistRepeatMode getRepeatMode() {
		Playlist.PlaylistRepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE",
					Playlist.PlaylistRepeatMode.OFF.name());
			repeatMode = Playlist.PlaylistRepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.PlaylistRepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Only runs when the list has a layout manager. It saves the first fully visible row, or 0
	 * when no row is fully visible, along with the playlist's player state and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			// Save list state (scroll position) in shared preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * If the refresh item doesn't exist yet, refreshSpinning stays true and onCreateOptionsMenu
	 * starts the spin once the item is there.
	 */
	private void startRefreshAnimation() {
		refreshSpinning = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Null never counts as new; any path different from lastHtml does.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Display track information for shoutcast streams
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Clears the fetch state at once, and posts the dialog work to the handler so it runs on
		// the handler's thread whichever thread the listener calls from.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
					// Without stream info, only the item title is shown. With it, a non-empty
					// current song is added after a blank line, and the shoutcast section lists
					// online status, listeners, peak, maximum and bitrate, one per line.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");
						trackInfoTitle =
								shoutcastInfo.getCurrentSong().length() > 0 ?
										item.title + eol + eol + shoutcastInfo.getCurrentSong() :
										item.title;
						trackInfoShoutcast = getString(shoutcastInfo.status != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
										getString(R.string.metadata_current_listeners,
												shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
										getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
										getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
										getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					// Stream info has no artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ID_TRACK_INFO_DIALOG);
					isNewHtml(item.path);
				}
			});
		}
	}

	/**
	 * Copies the service's current track and player state onto the given playlist before the
	 * service receives it. The current index comes from the service's playlist when that index
	 * still points at the item being played. Otherwise the item is searched in the new playlist,
	 * first with indexOf and then with indexOfPath.
	 */
	private void mergePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetComparison();
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// Carry over the service's current track to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service's index is 3 but it now plays another item, that
					// item is looked up in the new playlist; an index of -1 is then skipped by
					// isValidIndex.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1) {
								index = playlist.indexOfPath(current.path);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The state is copied even when the service already holds our own instance, which
				// skips the index copy.
				playlist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or a matching one; the early return above
			// leaves an unrelated playlist in place.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/** Once the cache service is bound and the list is shown, the rows are brought in line with the cache. */
	private void syncCache() {
		// Any earlier sync is cancelled first, and onPostExecute ignores cancelled runs, so only
		// the newest run redraws the list.
		if (cacheService != null && playlist != null && trackList.getAdapter() != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/*
	 * Click on track in playlist
	 */
	@Override
	public final void onTrackSelected(int position) {

		// Don't try and play negative track index
		if (position < 0) {
			return;
		}
		// Row taps use the same playTrack path as the context menu's Play entry.
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Pause and Stop are offered only for the playlist's current row, and the download entries
		// only for downloadable, non-live items.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_DESCRIPTION_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setAsRingtone.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(GROUP_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE_ID, position, 0, R.string.audio_context_menu_share);
			}
			// The cache and player entries; each handler checks again that it applies to the row.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(GROUP_DOWNLOAD_AND_PLAY_ID, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(GROUP_DOWNLOAD_ID, position, 0, R.string.audio_context_menu_download);
				menu.add(GROUP_STOP_DOWNLOAD_ID, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(GROUP_DELETE_ID, position, 0, R.string.audio_context_menu_delete);
			}
			menu.add(GROUP_PLAY_ID, position, 0, R.string.audio_context_menu_play);
			if (playlist.isCurrentIndex(position)) {
				menu.add(GROUP_PAUSE_ID, position, 0, R.string.audio_context_menu_pause);
				menu.add(GROUP_STOP_ID, position, 0, R.string.audio_context_menu_stop);
			}
			menu.add(GROUP_REWIND_ID, position, 0, R.string.audio_context_menu_reset_progress);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio495624_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int themeAccentColor) {

		// Dynamic toolbar color (custom window color)
		if (swatchRgb != -1) {
			// A swatch other than -1 becomes the music bar's background; the accent is applied in
			// either case.
			this.toolbarColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(themeAccentColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Add the ad to the specified linear layout
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Returning from the write settings screen
		if (requestCode == 50) {
			// Code 50 is the one used to open the write-settings screen. If access is now granted,
			// the stored request is retried through the storage permission path; otherwise it is
			// dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcast helper
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio495624_activity_title);
		// The stub is inflated from music_controls; NO_ID leaves the inflated root with the id
		// from its own layout rather than one set by the stub.
		ViewStub musicControlsLayout = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsLayout != null) {
			musicControlsLayout.setLayoutResource(R.layout.music_controls);
			musicControlsLayout.setInflatedId(View.NO_ID);
			if (musicControlsLayout.inflate() == null) {
				musicControlsLayout.setVisibility(View.GONE);
			}
		}

		// Get UI variables
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// setHasFixedSize tells the RecyclerView that adapter changes never alter its own size,
		// which lets it skip relayouts.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getNameId(this);
		}

		// Restore state
		boolean restoringTrackInfo;
		// On recreation, the track info fields, title and refresh flags come back; a saved
		// pendingItem also counts as restoring track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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

			// Check for request to start progress when refresh button is ready (expanding playlist)
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; otherwise the row is played once the playlist and the
			// service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// When the manager is already busy, this screen waits for its broadcast instead of
		// starting another load. The refresh flags are computed here only on a fresh start, since
		// a recreation restored them.
		if (Audio495624_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableTracks(this,
						R.array.Audio495624_track_types, R.array.Audio495624_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio495624_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {

			// Load current playlist
			playlistExpandable = Playlist.hasExpandableTracks(this,
					R.array.Audio495624_track_types, R.array.Audio495624_track_files);

			// Expandable track lists are loaded from the saved JSON first; fixed ones are built
			// straight from the resource arrays and shown at once.
			if (playlistExpandable) {

				// Indicate that we need to show a refresh action button in toolbar
				needRefreshAction = true;

				// Passes 0 instead of the one-day limit while the track info dialog is shown or
				// being restored.
				long expiration = !showingTrackInfo && !restoringTrackInfo ?
						24 * 60 * 60 * 1000 : 0; // one day in milliseconds
				loadPlaylist(expiration);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio495624/playlist_930293_413647_495624";
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
						R.array.Audio495624_track_files, R.array.Audio495624_track_titles,
						R.array.Audio495624_track_descriptions, R.array.Audio495624_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				updatePlaylistView();
			}
		}
		// The hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Reload ads into ad location
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the accent from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Last selected player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service (if service has been stopped, bind will start it)
		if (!serviceBound && !serviceBinding) {
			// The flag pair keeps repeated starts from stacking binds; BIND_AUTO_CREATE creates
			// the service if it isn't running.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev413647.app930293.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a bind that fails is tried again on
			// the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_AUDIO_STATUS_CHANGE);
		cacheFilter.addAction(AudioCacheService.BROADCAST_AUDIO_CACHE_LOADED);
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		// Register the broadcast receivers
		if (audioReceiver == null) {
			// Each receiver is created and registered only when it is null, and onStop unregisters
			// and nulls it, so each start pairs with one stop.
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app930293.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev413647.app930293.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev413647.app930293.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev413647.app930293.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev413647.app930293.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app930293.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev413647.app930293.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev413647.app930293.Audio495624.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Drawn now with whatever service is known; onServiceConnected refreshes again when the
		// bind completes.
		refreshPlayerUi();
	}

	/**
	 * Rebuilds the player controls from the service. When the service holds our playlist and is
	 * prepared, they show an enabled seek bar, the duration, the position, the title and the
	 * play/pause state. Otherwise they show a disabled bar, zero times and the no_track title. The
	 * seek listener is set again on each call.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces ours only when none is shown yet or the
					// placeholder is, so an error message set by a broadcast isn't overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String currentTime = TimeFormat.format(currentPosition);
						setCurrentTime(currentTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int audioLength = audioService.getDuration();
					if (audioLength != -1) {
						String totalTime = TimeFormat.format(audioLength);
						setTotalTime(totalTime);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Restarts the once-a-second progress loop, which ends by itself when
						// playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags act here; setProgress calls from code also trigger this
						// callback, but with fromUser false.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from the background, an expandable playlist is refreshed according to the manager's
		// last status: EXPANDED repeats the expansion, SAVED reloads with a one-day age limit, and
		// any other status leaves it as is.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio495624_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save list position
		savePlaybackState();

		// Only onRetainCustomNonConfigurationInstance, which runs after onPause during a
		// configuration change, sets this back to true.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Track info fills each section from the saved fields, hiding a heading, its divider and
		// its text together when the text is empty. The progress dialog instead starts the fetch
		// that later replaces it with track info.
		switch (id) {
			case ID_TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// Posted, so the saved offset is applied after the new text has
								// been laid out.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			case ID_GETTING_TRACK_INFO_DIALOG:
				// Chooses a fetcher by item kind: live streams query stream status, assets read
				// metadata from the packaged file, and every other item is fetched remotely by
				// path. Each result comes back through a listener that clears the pending state
				// and swaps the progress dialog for track info.
				final AudioItem item = pendingItem;
				if (item != null) {

					// Live stream: fetch shoutcast status
					if (item.type.isLiveStream()) {
						// A path equal to lastHtml skips the query and shows the title alone.
						if (isNewHtml(item.path)) {
							pendingItem = item;
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
								@Override
								public void onShoutcastInfo(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}
							});
							metadataTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.path});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						break;
					}
					pendingItem = item;
					MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
						@Override
						public void onTrackMetadata(String title, String album, String artist, String year) {
							metadataTask = null;
							pendingItem = null;
							removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
							// A missing or empty fetched title falls back to the item's own title.
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(ID_TRACK_INFO_DIALOG);
						}
					};

					// Load asset data
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataTask = task;
						try {
							String assetPath = item.path;
							// Assets are opened relative to the playlist folder when one is set.
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A playlist
							// still loading after a recreation has no folder yet.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// Opening the asset failed, so the pending state is dropped and the
							// progress dialog is removed through the handler instead of from
							// inside onPrepareDialog.
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
									}
								});
							}
						}
						break;
					}

					// Load remote audio item data
					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					metadataTask = remoteTask;
					remoteTask.execute(new String[]{item.path});
				} else if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
				break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per id; the track info view is kept in trackInfoView so
		// onPrepareDialog and onSaveInstanceState can reach its fields.
		Dialog dialog = null;
		LayoutInflater inflater;
		AlertDialog.Builder builder;
		switch (id) {
			case ID_TRACK_INFO_DIALOG:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder =
						new AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});
				dialog = builder.create();
				break;
			case ID_GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and forgets the pending item, so a recreation
				// won't start it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the pending fetch item, the track info text and scroll offset, the refresh flags
		// and the title; onCreate reads the same keys back.
		super.onSaveInstanceState(savedInstanceState);

		// Save active metadata request and track info dialog
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save track info variables if needed
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The offset is saved only while the dialog is shown; otherwise no offset is
				// written, and onCreate restores 0.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata fetch and drops the service reference that
		// onServiceDisconnected leaves in place.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist to disk when stopping
		if (playlistExpandable && !Audio495624_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding.
			savePlaylist();
		}

		// Cancel any pending background tasks
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service, also while the bind is still pending
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		broadcastManager.unregisterReceiver(cacheReceiver);

		// Unregister broadcast receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title and seek bar are dropped and looked up again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Shuffle menu
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the stored mode each time the menu is prepared;
		// any mode other than SEQUENTIAL checks the on entry.
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {

				// Check proper item
				MenuItem shuffleModeItem = shuffleMenu.findItem(
						getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		// Repeat menu
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeMenu = repeatItem.getSubMenu();
			if (repeatModeMenu != null) {

				// Check proper item
				Playlist.PlaylistRepeatMode mode = getRepeatMode();
				// OFF and unknown modes check the off entry.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem = repeatModeMenu.findItem(id);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Configure share audio menu item
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Correct menu item icon
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show or hide the refresh menu item
		if (needRefreshAction) {
			// Kept so that startRefreshAnimation can expand it; a spin requested earlier starts
			// now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true, and the rest go to the superclass, whose answer is
		// returned. The shuffle entries leave handled false, so the superclass sees them too.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				{
					// The scroll position is saved before the reload, so updatePlaylistView can
					// restore it.
					savePlaybackState();

					// Force the playlist to be reloaded
					expandPlaylist();
					eventName();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Set mode to all repeat
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				// Set mode to no repeat
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// Set mode to single repeat
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				{
					// Share text prefers the prepared service's now-playing text plus any web link
					// path, then our playlist's current item, then the app name.
					String nowPlaying = "";
					if (audioService != null && audioService.isPrepared()) {

						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 &&
								!trackTitle.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, trackTitle);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isWebLink()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += audioItem.path;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						// formatNowPlaying wraps its result in listening_to itself.
						nowPlaying = formatNowPlaying(playlist.getCurrentItem());
					}
					if (nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(sendIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial skips setAsRingtone. Granted or not, the pending pair is cleared after the
		// switch.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateTrackContextMenu; -1 marks an item that
		// wasn't created there.
		int selectedItem = item.getItemId();

		// View menu
		if (selectedItem == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent;
		AudioItem audioItem;
		switch (groupId) {
			case GROUP_DESCRIPTION_ID:

				// Get related audio track
				if (playlist != null) {
					audioItem = playlist.getItem(selectedItem);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Showing the progress dialog with pendingItem set starts the metadata
						// fetch in onPrepareDialog.
						pendingItem = audioItem;
						showDialog(ID_GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case GROUP_RINGTONE_ID:
				if (ringtoneAllowed) {
					// Write-settings access is settled first; once it is held,
					// setRingtoneWithPermission checks storage permission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_RINGTONE, selectedItem);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, selectedItem);
					}
				}
				break;
			case GROUP_NOTIFICATION_ID:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, selectedItem);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, selectedItem);
					}
				}
				break;
			case GROUP_ALARM_ID:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_ALARM_SOUND, selectedItem);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, selectedItem);
					}
				}
				break;
			case GROUP_SHARE_ID:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(selectedItem);
						if (shareItem != null) {
							String nowPlaying = formatNowPlaying(shareItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
				break;
			case GROUP_DOWNLOAD_AND_PLAY_ID:
				if (playlist != null) {
					audioItem = playlist.getItem(selectedItem);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Builds a PendingIntent that plays this row on the service once the
						// download finishes. It carries the playlist id, the manager prefix, the
						// title and a nested PendingIntent that reloads the saved playlist.
						// Because the flags are 0, fresh request codes from IdGenerator keep these
						// from matching, and so reusing, earlier PendingIntents.
						int requestCode = IdGenerator.next();
						Playlist queue = playlist;
						String trackTitle = audioItem.title;
						Intent trackIntent =
								new Intent("com.mivorio.dev413647.app930293.audio.action.PLAY", null, this, AudioService.class);
						trackIntent.putExtra("com.mivorio.dev413647.app930293.extra.TRACK_INDEX", selectedItem);
						trackIntent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYER_TYPE", 0);
						if (queue != null) {
							trackIntent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYLIST_ID", queue.id);
						}
						trackIntent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYLIST_MANAGER_PREFIX",
								Audio495624_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							trackIntent.putExtra("com.mivorio.dev413647.app930293.extra.TITLE", trackTitle);
						}
						Intent trackManagerIntent =
								Audio495624_PlaylistManager.createLoadIntent(this, "Audio495624_playlist.json");
						trackIntent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), trackManagerIntent, 0));
						PendingIntent trackPendingIntent =
								PendingIntent.getService(this, requestCode, trackIntent, 0);
						if (trackPendingIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// Download the track and play it once downloaded
						if (cacheService != null) {
							// A bound cache service takes the request directly; otherwise the same
							// download is started by intent with autoplay on.
							cacheService.download(audioItem.path, false, true, trackPendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev413647.app930293.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev413647.app930293.extra.FROM_URI", audioItem.path);
							intent.putExtra("com.mivorio.dev413647.app930293.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev413647.app930293.extra.AUTOPLAY_INTENT", trackPendingIntent);
							startService(intent);
						}
						eventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case GROUP_DOWNLOAD_ID:
				if (playlist != null) {

					// Get related audio track and launch download
					audioItem = playlist.getItem(selectedItem);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.path);
						} else {
							intent = new Intent("com.mivorio.dev413647.app930293.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev413647.app930293.extra.FROM_URI", audioItem.path);
							intent.putExtra("com.mivorio.dev413647.app930293.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case GROUP_STOP_DOWNLOAD_ID:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(selectedItem);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.path);
					}
				}
				break;
			case GROUP_PLAY_ID:
			case GROUP_PLAY_SELECTED_ID:

				// Play track on current active service
				playTrack(selectedItem);
				eventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_PAUSE_ID:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					Intent serviceIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case GROUP_STOP_ID:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					Intent serviceIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case GROUP_REWIND_ID:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					// Only the service's current row is also moved back to 0; any other row just
					// has its stored progress reset. The list is redrawn when either case applies.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(selectedItem), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(selectedItem), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_DELETE_ID:
				if (playlist != null) {
					audioItem = playlist.getItem(selectedItem);
					if (audioItem != null) {
						// Deletion goes to the bound cache service, or is started by intent when
						// the service isn't bound.
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.path);
						} else {
							intent = new Intent("com.mivorio.dev413647.app930293.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev413647.app930293.extra.FROM_URI", audioItem.path);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play hands our playlist to the service and plays its current index, or index 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = -1;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				serviceIntent.putExtra("com.mivorio.dev413647.app930293.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev413647.app930293.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// With the service on our playlist, previous and next go to the service. Otherwise
			// only our playlist's cursor moves and the list redraws, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
			// A tap toggles between SEQUENTIAL and SHUFFLE, and any other mode turns shuffle off.
			switch (shuffleMode) {
				case SEQUENTIAL:
					setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					break;
				case SHUFFLE:
				default:
					setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					break;
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
			// A tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; the next onPause resets
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
