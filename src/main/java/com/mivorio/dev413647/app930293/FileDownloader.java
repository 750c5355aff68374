/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras and calls downloadFile, which resolves
 * the target path, holds a Wi-Fi lock, announces the start and hands a DownloadProgressReporter to
 * DownloadHelper.download. onStartCommand runs on the main thread and acts on cancel requests at
 * once, matching them against the url and timestamp fields written by the worker. Every broadcast
 * copies the request's extras, so receivers can tell which request it belongs to.
 */
package com.mivorio.dev413647.app930293;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev413647.app930293.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev413647.app930293.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev413647.app930293.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev413647.app930293.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev413647.app930293.FileDownloader.broadcast.CANCELLED";

	public static final String EXTRA_FROM_URI = "com.mivorio.dev413647.app930293.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev413647.app930293.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev413647.app930293.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev413647.app930293.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev413647.app930293.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev413647.app930293.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev413647.app930293.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev413647.app930293.extra.TOTAL_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev413647.app930293.extra.TIMESTAMP";

	/**
	 * Action that turns a start intent into a cancel request; EXTRA_FROM_URI and optionally
	 * EXTRA_TIMESTAMP select the download to stop.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev413647.app930293.FileDownloader.action.CANCEL";

	LocalBroadcastManager broadcastManager;

	/**
	 * Replaced for each download on the worker thread; onStartCommand and onDestroy set its
	 * cancelled flag from the main thread.
	 */
	DownloadProgressReporter progressReporter;
	/**
	 * Written in onHandleIntent on the worker thread and read in onStartCommand on the main
	 * thread, hence volatile.
	 */
	private volatile String url;
	private volatile long timestamp;
	private volatile boolean cancelled;

	/**
	 * Returns the target file on success, or when an existing file is kept, and null when an
	 * argument is null or an IOException occurs, after sending an error broadcast in the
	 * IOException case.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
		File returnFile = null;

		if (fromUri != null && toPath != null) {
			File fileToPath = new File(toPath);
			if (fileToPath.isDirectory()) {
				// With no content disposition or MIME type, the name comes from the URL alone, so
				// a directory "/sdcard/dl" and a URL ending in "/a.pdf" give "/sdcard/dl/a.pdf".
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				fileToPath = new File(fileToPath, fileName);
			}

			// An existing file is returned without any downloading broadcast, and the caller then
			// reports it as downloaded.
			if (!overwrite && fileToPath.exists()) return fileToPath;

			WifiManager manager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Fabrikam-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally frees the lock
					// however many times it was acquired.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				String toPathString = fileToPath.getAbsolutePath();
				sendDownloadingBroadcast(fromUri, toPathString, originalIntent);
				// The reporter gets its own copy of the request so its progress broadcasts carry
				// the same extras.
				progressReporter = new DownloadProgressReporter(fromUri, new Intent(originalIntent));
				DownloadHelper.download(fromUri, fileToPath, acceptHeader, unacceptableMimeTypes, progressReporter);
				returnFile = fileToPath;

				return returnFile;
			} catch (IOException e) {
				e.printStackTrace();
				sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
				return null;
			} finally {
				// Runs on success, on IOException and on the IllegalArgumentException path, so the
				// lock is never left held.
				if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
			}
		}

		return returnFile;
	}

	private void sendCancelledBroadcast(final String fromUri, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A cancel of everything may carry no extras at all.
		if (originalIntent != null) intent.putExtras(originalIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloadingBroadcast(final String fromUri, final String toPath, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(final String fromUri, final String message, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast method goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stops a download still running on the worker thread when the service is destroyed.
		cancelled = true;
		if (progressReporter != null) progressReporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel was acted on in onStartCommand; its queued copy is no download.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		url = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp reads as 0, which makes every cancel pass the time check in
		// onStartCommand.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra an existing target file is downloaded again.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (url != null && toPath != null) {
			File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the result, so a cancel during the download gives a cancelled
			// broadcast even when a file was returned.
			if (cancelled) sendCancelledBroadcast(url, intent);
			else if (file != null) {
				final String fromUri = url;
				final String toPathString = file.getAbsolutePath();

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) broadcastIntent.putExtras(intent.getExtras());
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, toPathString);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), intent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long startTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// a cancel request older than the running download is ignored
				final boolean timestampOK = startTimestamp == 0L || timestamp == 0L || startTimestamp >= timestamp;

				// A null FROM_URI cancels whatever is running; an empty one matches nothing;
				// otherwise it must equal the current url and pass the time check.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(url) && timestampOK)) {
					cancelled = true;
					if (progressReporter != null) progressReporter.cancelled = true;
					// Reports the url of the running download, not the one in the cancel request.
					sendCancelledBroadcast(url, intent);
					stopSelf();
				}
			}
		}
		// Cancel intents also reach the superclass and are queued like any other intent, and
		// onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Turns DownloadHelper's progress callbacks into progress broadcasts and passes the cancelled
	 * flag back to it.
	 */
	private final class DownloadProgressReporter implements DownloadHelper.ProgressListener {
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;

		DownloadProgressReporter(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getUpdateThreshold() {
			// The larger of 5% of the total and 2 MiB: 100 MB gives 5 MB, 10 MB gives 2 MiB, and a
			// total of 0 before setTotalBytes gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more progress is broadcast, but the flag is still returned to
			// DownloadHelper.
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
