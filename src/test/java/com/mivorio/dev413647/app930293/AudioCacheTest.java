/*
 * Drives the audio cache as the system would, against a local TestHttpServer: each service intent
 * that the code under test starts is taken from Robolectric's record of started services and run
 * to completion, one at a time. The tests then check the files under filesDir/audio_cache, the
 * CacheItem records, and the local broadcasts that setUp collects in arrival order. Broadcasts
 * reach the list only when the main looper runs, so the helpers idle it while they wait. run() and
 * runAll() depend on each started intent naming its service class.
 */
package com.mivorio.dev413647.app930293;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the audio cache as the system would: the test starts each service that the code starts,
 * in order, and serves the audio over HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for every action and extra name; the strings built from it must match the ones the
     * code under test uses.
     */
    private static final String P = "com.mivorio.dev413647.app930293.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order; last() scans forward, so the newest intent with a given action wins.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private TestHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer(0);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this lets broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so an intent lands here only
        // after that looper has been idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadKeepsTheFileReportsProgressAndAutoplaysThenDeleteRemovesIt() throws Exception {
        // Each byte is its index mod 256, so a copy that is shifted or cut short fails
        // assertArrayEquals.
        byte[] audio = new byte[5 * 1024 * 1024];
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        server.serve("/song.mp3", 200, "audio/mpeg", audio);
        String uri = server.url("/song.mp3");
        // The autoplay intent; after the download, starting it shows up as the next started
        // service (checked below).
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(P + "audio.action.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        // The DOWNLOAD command makes the cache start a FileDownloader, and runNext runs that
        // intent until the downloader stops itself.
        AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play)).get();
        runNext();

        // The record is kept (keep true) and names the written file.
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.keep);
        File file = new File(item.fileName);
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // 5 MiB in steps of 2 MiB: two reports on the way and one at the end.
        List<Long> progress = new ArrayList<>();
        for (Intent i : broadcasts)
            if (i.getAction().endsWith("PROGRESS")) progress.add(i.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        // 5 MiB is 5242880 bytes: reports at 2097152 or more, then at least 2097152 later
        // (4194304), then one at the end with all 5242880.
        assertEquals(3, progress.size());
        assertTrue(progress.get(0) >= 2 * 1024 * 1024 && progress.get(1) >= progress.get(0) + 2 * 1024 * 1024);
        assertEquals(audio.length, (long) progress.get(2));
        // Once the download ends, the service has left the foreground and its progress
        // notification has been removed.
        assertNoForeground(cache);
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());

        // Start id 2, because 1 went to the DOWNLOAD command.
        cache.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
        // The DELETED broadcast is awaited before the file is checked.
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        item = cache.getCacheItem(uri);
        // Deleting drops the file but keeps the record, now not kept and back in READY.
        assertFalse(item.keep);
        assertEquals(CacheItem.State.READY, item.state);
    }

    @Test
    public void cancelDuringADownloadLeavesNoFile() throws Exception {
        // The handler signals started once it has the request and holds the response open until
        // release is counted down.
        HeldDownload download = new HeldDownload("audio/mpeg");
        server.handle("/long.mp3", download);
        String uri = server.url("/long.mp3");
        AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", uri)).get();
        File folder = new File(app.getFilesDir(), "audio_cache");
        // Built by hand rather than through run(), which would wait for the downloader to stop
        // itself while the response is still held.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(download.started.await(10, TimeUnit.SECONDS));
        // The partial file must exist before the cancel, so the test proves that cancelling
        // removes it.
        await(() -> folder.list().length == 1);

        // The cancel reaches the running downloader as a second start, on the same instance, with
        // start id 2.
        cache.cancelDownload(uri);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // The held response is released only after the service is destroyed, so the blocked worker
        // can finish and clean up its partial file.
        downloader.destroy();
        download.release.countDown();

        await(() -> folder.list().length == 0);
        assertEquals(CacheItem.State.CANCELLED, cache.getCacheItem(uri).state);
        assertNoForeground(cache);
    }

    @Test
    public void aCancelOfEverythingOrOfNoRunningDownloadIsAnsweredAsACancelOnly() {
        // Created but never started; each kind of cancel is handed straight to the downloader.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A cancel of everything carries the action alone.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        // A cancel that matched no running download, as the worker takes it from the queue.
        downloader.onHandleIntent(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", server.url("/other.mp3")));
        // Delivers the broadcasts that both cancels posted.
        shadowOf(getMainLooper()).idle();

        // Neither case is reported as an error.
        assertNotNull(last("FileDownloader.broadcast.CANCELLED"));
        assertNull(last("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void refusedAnswersEndInErrorWithNoFile() throws Exception {
        // Two refusals: a 404 status, and a 200 answer whose body is HTML rather than audio.
        server.serve("/missing.mp3", 404, "text/plain", "gone");
        server.serve("/login.mp3", 200, "text/html; charset=utf-8", "<html>Sign in</html>");
        ServiceController<AudioCacheService> controller = startCache(cacheIntent("START", null));
        AudioCacheService cache = controller.get();
        // Each pair is a path and the text that its error message must contain, along with the
        // URI.
        for (String[] answer : new String[][]{{"/missing.mp3", "404"}, {"/login.mp3", "text/html"}}) {
            String uri = server.url(answer[0]);
            cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
            runNext();

            assertEquals(CacheItem.State.ERROR, cache.getCacheItem(uri).state);
            String message = last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(answer[1]) && message.contains(uri));
            // A refused answer leaves no file behind in the cache folder.
            assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
            assertNoForeground(cache);
        }
    }

    @Test
    public void offlineDeviceDownloadsNothingButKeepsItsRecords() {
        AudioCacheService cache = startCache(cacheIntent("START", null)).get();
        // With no active network, downloads are refused but the cache may still be used.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Refused at once: false is returned and no FileDownloader is started.
        assertFalse(cache.enqueueDownload(server.url("/song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(NetworkState.isDownloadingAllowed());
        assertTrue(NetworkState.isCachingAllowed());
    }

    @Test
    public void savedTableLoadsIntoANewService() throws Exception {
        // These URIs are only keys in the table and are never fetched.
        String a = "http://127.0.0.1:8765/a.mp3";
        String b = "http://127.0.0.1:8765/b.mp3";
        ServiceController<AudioCacheService> first = startCache(cacheIntent("START", null));
        // runAll runs whatever services setCurrent started, before the table is changed.
        first.get().setCurrent("saved_cache.dat");
        runAll();
        first.get().setStatus(a, CacheItem.State.DOWNLOADED);
        first.get().setKeep(a, true);
        // b gets progress and a state but is not kept, so the reload shows whether each flag is
        // saved separately.
        first.get().setProgress(b, 42);
        first.get().setStatus(b, CacheItem.State.PAUSED);
        // SAVE_CACHE writes the current table, and the SAVED broadcast names the file.
        first.get().onStartCommand(cacheIntent("SAVE_CACHE", null), 0, 2);
        runAll();
        assertEquals("saved_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        first.destroy();
        runAll();
        // As in a new process, nothing of the table is left in memory.
        AudioCacheService.putCacheMap("saved_cache.dat", null);

        // LOAD_CACHE reads the named file back from disk, since its table was cleared from memory
        // above.
        AudioCacheService second = startCache(cacheIntent("LOAD_CACHE", null)
                .putExtra(P + "extra.FILENAME", "saved_cache.dat")).get();
        runAll();
        second.setCurrent("saved_cache.dat");

        assertTrue(second.getCacheItem(a).keep);
        assertEquals(CacheItem.State.DOWNLOADED, second.getCacheItem(a).state);
        assertFalse(second.getCacheItem(b).keep);
        assertEquals(CacheItem.State.PAUSED, second.getCacheItem(b).state);
        assertEquals(42, second.getCacheItem(b).progress);
        // Loading the table starts no download.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeCacheTakesInAnotherFileAndDeletesIt() throws Exception {
        String a = "http://127.0.0.1:8765/a.mp3";
        String b = "http://127.0.0.1:8765/b.mp3";
        ServiceController<AudioCacheService> old = startCache(cacheIntent("START", null));
        // The table to be merged is first written to disk under this name, then cleared from
        // memory.
        old.get().setCurrent("Audio495628_cache.dat");
        runAll();
        old.get().setKeep(a, true);
        old.get().setStatus(a, CacheItem.State.DOWNLOADED);
        old.get().onStartCommand(cacheIntent("SAVE_CACHE", null), 0, 2);
        runAll();
        old.destroy();
        runAll();
        AudioCacheService.putCacheMap("Audio495628_cache.dat", null);
        // The saved table sits in the app's files directory under its name.
        File legacy = app.getFileStreamPath("Audio495628_cache.dat");
        assertTrue(legacy.exists());

        AudioCacheService cache = startCache(cacheIntent("START", null)).get();
        cache.setCurrent("audio_cache.dat");
        runAll();
        cache.setStatus(b, CacheItem.State.PAUSED);
        // The merge adds a to the current table, leaves b as it was, and deletes the merged file.
        cache.mergeCache("Audio495628_cache.dat");
        runAll();
        await(() -> !legacy.exists());

        assertTrue(cache.getCacheItem(a).keep);
        assertEquals(CacheItem.State.DOWNLOADED, cache.getCacheItem(a).state);
        assertEquals(CacheItem.State.PAUSED, cache.getCacheItem(b).state);
        // A second merge, with the file gone, must neither throw nor start any service.
        cache.mergeCache("Audio495628_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        server.serve("/other.mp3", 200, "audio/mpeg", new byte[4000]);
        String uri = server.url("/other.mp3");
        AudioCacheService cache = startCache(cacheIntent("START", null)).get();
        cache.setCurrent("first_cache.dat");
        runAll();
        // The downloader intent is taken now, while first_cache.dat is current, and run only after
        // the switch.
        assertTrue(cache.enqueueDownload(uri));
        Intent download = shadowOf(app).getNextStartedService();
        // The download now belongs to a file that is no longer current.
        cache.setCurrent("second_cache.dat");
        run(download);
        runAll();

        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        // The finished download is not put into the table that is now current.
        assertFalse(cache.isInCache(uri));
        assertNoForeground(cache);

        // Clears the table from memory so that first_cache.dat is read back from disk, where the
        // download was recorded as kept, with its path.
        AudioCacheService.putCacheMap("first_cache.dat", null);
        cache.setCurrent("first_cache.dat");
        runAll();
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.keep);
        assertEquals(path, item.fileName);
    }

    /**
     * Creates the cache service and delivers the intent as start id 1.
     */
    private ServiceController<AudioCacheService> startCache(Intent intent) {
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /**
     * FROM_URI may be null for commands that take no URI, such as START or SAVE_CACHE.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private void runNext() throws Exception {
        run(shadowOf(app).getNextStartedService());
    }

    /** Runs the started services in order, those they start included, until none is left. */
    private void runAll() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            run(intent);
    }

    /** Runs a started IntentService as the system would, until it has handled its intent and stopped. */
    private void run(Intent intent) throws Exception {
        // The intent must name its service class, as the intents the cache and downloader start
        // do.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // The service must stop itself within the 10 s limit of await, or the test fails.
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + action)) found = intent;
        return found;
    }

    /**
     * Checks both that the service left the foreground and that the download notification is no
     * longer posted.
     */
    private void assertNoForeground(AudioCacheService cache) {
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    /** Lets the main looper deliver what the workers post, until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, idling the main looper each time so that work posted
        // by worker threads runs.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
        // One more idle delivers anything posted during the last check.
        shadowOf(getMainLooper()).idle();
    }
}
