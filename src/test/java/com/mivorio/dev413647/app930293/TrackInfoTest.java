/*
 * Robolectric tests for three kinds of background work: reading a Shoutcast status page, reading
 * file tags from an asset or a URL, and a service that installs a track as the alarm, notification
 * or ringtone sound. Each callback result goes into the shared calls list in arrival order, and
 * the tests check it by index, so the order of a test's calls decides which index holds which
 * result. A local TestHttpServer on a free port supplies the pages and files, and run drives each
 * task to the point where its callback has fired.
 */
package com.mivorio.dev413647.app930293;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this list starts empty in every test.
     */
    private final List<Object> calls = new ArrayList<>();

    /** Runs the task's background work, then the main looper, where the result is delivered. */
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get() only waits for the background work; the result is posted to the main looper, so
        // without idle() the callback would not run before the assertions.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow retriever returns these tags only for a data source equal to the one the task
     * opens, such as the same descriptor, offset and length, or the same URL string.
     */
    private static void addTags(DataSource source, String title, String album, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void shoutcastInfoComesFromTheStatusPageAndAnUnreachableStreamGivesNone() throws Exception {
        try (TestHttpServer server = new TestHttpServer(0)) {
            // The task is given /live, but only /7.html is served, so any filled-in result shows
            // the task fetched the status page for that stream.
            server.serve("/7.html", 200, "text/html",
                    "<html><body>3,1,7,32,5,128,Artist - Song, live at 8</body></html>");
            run(new ShoutcastInfoTask((ShoutcastInfo info) -> calls.add(info)), server.url("/live"));
        }
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        // The six leading comma fields map in order to current, status, peak, max, unique and
        // bitrate, and the rest of the body becomes the title with its own comma kept.
        assertArrayEquals(new int[] {3, 1, 7, 32, 5, 128}, new int[] {info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("Artist - Song, live at 8", info.getCurrentSong());

        // Port 0 picks a free port, and closing the server first leaves a URL that refuses
        // connections. The task must then hand back the shared ShoutcastInfo.empty() instance,
        // which assertSame checks by identity.
        TestHttpServer closed = new TestHttpServer(0);
        closed.close();
        run(new ShoutcastInfoTask((AudioItem item, ShoutcastInfo stream) -> calls.add(stream)), closed.url("/live"));
        assertSame(ShoutcastInfo.empty(), calls.get(1));
    }

    @Test
    public void aCancelledTaskNeverCallsBack() throws Exception {
        try (TestHttpServer server = new TestHttpServer(0)) {
            server.serve("/7.html", 200, "text/html", "<html><body>1,1,1,32,1,128,Song</body></html>");
            ShoutcastInfoTask task = new ShoutcastInfoTask((ShoutcastInfo info) -> calls.add(info));
            task.execute(server.url("/live")).get();
            // The task's background work is already done, but its delivery is still queued on the
            // main looper. Cancelling now must drop that delivery, so calls stays empty.
            task.cancel(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(calls.isEmpty());
    }

    @Test
    public void fileTagsComeFromAnAssetAndFromAUrl() throws Exception {
        AssetFileDescriptor asset = context.getAssets().openFd("Audio495628/tone1.wav");
        // An asset inside the package is a region of a larger file, so its start offset and length
        // are part of the key the tags are stored under.
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                "Tone", "Album", "Artist", "2001");
        run(new AssetMetadataTask((title, album, artist, year) -> calls.add(title + "|" + album + "|" + artist + "|" + year)),
                asset);
        assertEquals("Tone|Album|Artist|2001", calls.get(0));

        try (TestHttpServer server = new TestHttpServer(0)) {
            addTags(DataSource.toDataSource(server.url("/song1.wav")), "Song", "Record", "Singer", "1999");
            run(new RemoteInfoTask((AudioItem item, ShoutcastInfo stream) -> calls.add(item)), server.url("/song1.wav"));
            // Opening this URL makes the retriever throw. The listener is still called, with four
            // nulls that join to "nullnullnullnull" at index 2.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/gone.wav")),
                    new IllegalArgumentException("not found"));
            run(new RemoteInfoTask((title, album, artist, year) -> calls.add(title + album + artist + year)),
                    server.url("/gone.wav"));
        }
        AudioItem tags = (AudioItem) calls.get(1);
        assertEquals("Song|Record|Singer|1999", tags.title + "|" + tags.album + "|" + tags.artist + "|" + tags.year);
        assertEquals("nullnullnullnull", calls.get(2));
    }

    @Test
    public void setRingtoneServiceSetsAnAssetACachedOrADownloadedTrackAndReportsAnUnreadableOne() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A filter matches an intent only if it lists every category the intent carries, so the
        // default category is added for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        setRingtone(new AudioItem("tone1.wav", "Tone", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0).getAction());
        // The default alarm URI must lead to a media row holding the asset's exact bytes, with an
        // audio MIME type, IS_ALARM set to 1 and the alarms folder as its relative path.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        try (InputStream asset = context.getAssets().open("Audio495628/tone1.wav");
             Cursor row = context.getContentResolver().query(alarm, new String[] {
                     MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertArrayEquals(asset.readAllBytes(), read(alarm));
            assertTrue(context.getContentResolver().getType(alarm).startsWith("audio/"));
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(Environment.DIRECTORY_ALARMS, row.getString(1));
        }

        try (TestHttpServer server = new TestHttpServer(0)) {
            server.serve("/song1.wav", 200, "audio/wav", new byte[] {1, 2, 3});
            // The cache directory is set before getTempPath is called, so the path points into
            // this test's files dir.
            AudioCacheMap.directory = new File(context.getFilesDir(), "audio_cache").getPath();
            File cached = new File(AudioCacheMap.EMPTY.getTempPath(server.url("/song2.wav")));
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), new byte[] {4, 5});
            // song2.wav is never served, so a successful notification sound holding {4, 5} proves
            // the cached file was used instead of a download.
            setRingtone(new AudioItem(server.url("/song2.wav"), "Cached", null, AudioItem.TrackType.REMOTE),
                    RingtoneManager.TYPE_NOTIFICATION);
            setRingtone(new AudioItem(server.url("/song1.wav"), "Remote", null, AudioItem.TrackType.REMOTE),
                    RingtoneManager.TYPE_RINGTONE);
            // gone.wav is not served, so the download fails with a 404. It is the fourth
            // broadcast, after the alarm, the cached track and the remote track.
            setRingtone(new AudioItem(server.url("/gone.wav"), "Gone", null, AudioItem.TrackType.REMOTE),
                    RingtoneManager.TYPE_RINGTONE);
        }
        assertArrayEquals(new byte[] {4, 5},
                read(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)));
        // The ringtone still holds song1's bytes after the failed gone.wav attempt, so a failure
        // leaves the earlier ringtone in place.
        assertArrayEquals(new byte[] {1, 2, 3},
                read(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)));
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(3).getAction());
        assertTrue(broadcasts.get(3).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("404"));
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private void setRingtone(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio495628")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent is called directly on the test thread, so the work finishes before idle()
        // delivers the broadcasts posted to the main looper. The audio folder extra matches the
        // asset folder opened above.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
