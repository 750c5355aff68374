/*
 * Exercises Playlist and AudioItem under Robolectric: saving and loading with PlaylistLoader in
 * the app's private files, building playlists with PlaylistExpander, including fetching M3U lists
 * from a local TestHttpServer, moving through tracks under the repeat and shuffle modes, and
 * passing an AudioItem through a Parcel. The playlist(n) helper builds n remote tracks through the
 * expander's expand and build steps. Loader cancellation is reached by setting the public state
 * field before calling load or save.
 */
package com.mivorio.dev413647.app930293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Several tests save to this one file, each save replacing what an earlier one wrote.
     */
    private static final String FILE = "Audio495628_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist of n remote tracks t0..t(n-1), built as a manager builds it. */
    private static Playlist playlist(int n) {
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://127.0.0.1/t" + i + ".mp3";
            titles[i] = "t" + i;
            types[i] = "remote";
        }
        // The descriptions array is a new String[n], so every track's description is null.
        return new Playlist.PlaylistExpander("id", "Audio/list").expand(files, titles, new String[n], types).build();
    }

    @Test
    public void loaderSavesAndLoadsThePlaylist() throws IOException {
        // Each expander field gets a distinct value, so the round trip below shows which of them
        // survive.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Audio495628/playlist");
        expander.description = "desc";
        expander.imageUrl = "http://127.0.0.1/a.png";
        expander.author = "author";
        expander.category = "category";
        expander.copyright = "(c)";
        expander.version = 3;
        expander.created = 11L;
        expander.updated = 22L;
        expander.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        expander.currentIndex = 2;
        expander.currentPosition = 1500;
        // The four types give one asset, two remote tracks and a stream at index 2.
        Playlist original = expander.expand(
                new String[] {"tone1.wav", "http://127.0.0.1/a.mp3", "http://127.0.0.1/live", "http://127.0.0.1/b.mp3"},
                new String[] {"Tone", "A", "Live", "B"},
                new String[] {"d1", "d2", "d3", "d4"},
                new String[] {"asset", "remote", "stream", "remote"}).build();
        // These item fields are set after building, to show per-track metadata is saved too.
        original.getItem(1).artist = "Artist";
        original.getItem(1).year = "1999";

        // The loader's timestamp read back must lie between these two clock reads taken around the
        // save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(original).save(context, FILE);
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        assertFalse(loader.hasError());
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        Playlist loaded = loader.getPlaylist(context);

        // The loaded playlist is a separate object that isSamePlaylist accepts in both directions.
        assertTrue(loaded != original && loaded.isSamePlaylist(original) && original.isSamePlaylist(loaded));
        // The folder is the part of the name before the slash, while the title keeps the whole
        // name.
        assertEquals("Audio495628", loaded.folder);
        assertEquals("Audio495628/playlist", loaded.title);
        // Nine fields joined with "|" are checked in one assert; source reads AUTOMATIC although
        // the expander never set it.
        assertEquals("desc|http://127.0.0.1/a.png|author|category|(c)|3|11|22|AUTOMATIC",
                loaded.description + "|" + loaded.imageUrl + "|" + loaded.author + "|" + loaded.category + "|"
                        + loaded.copyright + "|" + loaded.version + "|" + loaded.created + "|" + loaded.updated
                        + "|" + loaded.source);
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(1500, loaded.currentPosition);
        assertEquals(4, loaded.size());
        for (int i = 0; i < 4; i++) {
            assertTrue(AudioItem.areSame(original.getItem(i), loaded.getItem(i)));
            assertEquals(original.getItem(i).description, loaded.getItem(i).description);
        }
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getItem(2).type.isLiveStream());
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals("1999", loaded.getItem(1).year);
        // The album was never set and loads back as null.
        assertNull(loaded.getItem(1).album);
        // the shuffled play order is kept
        assertTrue(loaded.hasSameOrder(original));
    }

    @Test
    public void loaderReportsMissingBrokenAndCancelledFiles() throws IOException {
        // A missing file makes load throw FileNotFoundException rather than only setting the error
        // flag.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail("a missing file must throw");
        } catch (FileNotFoundException expected) {
            // NOT_FOUND for the manager
        }

        // The file breaks off inside a JSON array, so it cannot be parsed.
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(context, "broken.json");
        // Broken JSON does not throw: load sets the error flag and getPlaylist returns null.
        assertTrue(broken.hasError());
        assertNull(broken.getPlaylist(context));

        // A valid three-track file is saved first, so the cancelled load below fails only through
        // its state.
        new Playlist.PlaylistLoader(playlist(3)).save(context, FILE);
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Setting CANCELLED before load makes it end without a playlist even though the file is
        // valid.
        cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
        cancelled.load(context, FILE);
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));

        // A cancelled save of five tracks must throw IOException.
        Playlist.PlaylistLoader cancelledSave = new Playlist.PlaylistLoader(playlist(5));
        cancelledSave.state = Playlist.PlaylistLoader.State.CANCELLED;
        try {
            cancelledSave.save(context, FILE);
            fail("a cancelled save must not pass for saved");
        } catch (IOException expected) {
            // ERROR_SAVING for the manager
        }
        // The file still holds three tracks, so the cancelled save left the earlier file in place.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        assertEquals(3, loader.getPlaylist(context).size());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // A fresh playlist has no current track; a manual advance selects index 0 and returns
        // true.
        Playlist p = playlist(3);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("no current track starts at the first", 0, p.getCurrentIndex());

        // OFF: stops at either end
        p.setCurrentIndex(2);
        // On the last track a completed advance returns false and the index stays at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // On the first track previous returns false and keeps index 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK: a completed track plays again, the user still moves on
        p.repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
        // Under ONE_TRACK a completed advance returns true and keeps index 0.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS: wraps both ways
        p.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // From index 2 a completed advance wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderIsFollowedOnlyInShuffleMode() {
        Playlist p = playlist(20);
        // copy is built the same way but never shuffled, for comparing play orders below.
        Playlist copy = playlist(20);
        p.setCurrentIndex(7);
        p.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        // Shuffling after setting index 7 must leave both the current index and the list's own
        // order unchanged.
        p.shuffle();
        assertEquals("shuffling keeps the current track", 7, p.getCurrentIndex());
        assertEquals("and the list's own order", "t0", p.getItem(0).title);

        // Twenty completed advances under ALL_TRACKS walk one full round of the shuffled order,
        // each step's index stored in played.
        int[] played = new int[20];
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
            played[i] = p.getCurrentIndex();
            seen.add(played[i]);
        }
        assertEquals("each track once per round", 20, seen.size());
        // With 20 distinct indexes and the last one 7, the round visits the other 19 tracks before
        // coming back to its start.
        assertEquals("the round ends where it started", 7, played[19]);
        boolean inListOrder = true;
        for (int i = 0; i < 19; i++) {
            // List order from 7 would be 8, 9, up to 19, then 0 to 6; if all 19 steps matched, the
            // order would not be shuffled.
            inListOrder &= played[i] == (7 + i + 1) % 20;
        }
        assertFalse(inListOrder);

        // previous walks the same order back
        p.previous();
        // After the round the current track is played[19], which is 7, and previous must return to
        // played[18].
        assertEquals(played[18], p.getCurrentIndex());

        copy.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        // copy is in SHUFFLE mode but was never shuffled, so its order differs from p's shuffled
        // one.
        assertFalse(copy.hasSameOrder(p));
        assertTrue(p.hasSameOrder(p));

        // Back in SEQUENTIAL mode list order applies again, so index 7 advances to 8 despite the
        // kept shuffled order.
        p.shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(7);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(8, p.getCurrentIndex());
    }

    @Test
    public void expandReplacesM3uListsByTheirEntries() throws IOException {
        // Try-with-resources closes the server even when an assert fails.
        try (TestHttpServer server = new TestHttpServer(0)) {
            // The list has two entries: an absolute URL titled "First song", and a relative
            // sub/b.mp3 with an empty EXTINF title; a blank line lies between them.
            server.serve("/list.m3u", 200, "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:120,First song\n" + server.url("/a.mp3") + "\n\n#EXTINF:-1,\nsub/b.mp3\n");
            server.serve("/gone.m3u", 404, "text/plain", "no such list");

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio495628/playlist");
            Playlist p = expander.expand(
                    new String[] {"tone1.wav", server.url("/list.m3u"), server.url("/live")},
                    new String[] {"Tone", "The list", "Live"},
                    new String[] {"d1", "d2", "d3"},
                    new String[] {"ASSET", " M3u", "Stream"}).build();

            assertFalse(expander.isCancelled());
            // One asset, two list entries and one stream make 4 tracks, the list entry itself
            // being replaced.
            assertEquals(4, p.size());
            assertEquals("Audio495628", p.folder);
            assertTrue(p.getItem(0).isAsset());
            assertEquals("tone1.wav", p.getTrackUri(0));
            assertEquals("First song", p.getItem(1).title);
            assertEquals(server.url("/a.mp3"), p.getItem(1).path);
            assertTrue(p.getItem(1).isDownloadable());
            // The relative entry resolves against the list's URL to /sub/b.mp3, and with an empty
            // EXTINF title it takes its file name as title.
            assertEquals("b.mp3", p.getItem(2).title);
            assertEquals(server.url("/sub/b.mp3"), p.getItem(2).path);
            assertEquals(3, p.indexOfPath(server.url("/live")));
            assertTrue(p.getItem(3).type.isLiveStream());
            assertFalse(p.getItem(3).isDownloadable());

            // A 404 for the list makes build return null instead of a partial playlist.
            assertNull("a list that cannot be fetched fails the expansion",
                    new Playlist.PlaylistExpander("id", "x").expand(new String[] {server.url("/gone.m3u")},
                            new String[] {"t"}, new String[] {"d"}, new String[] {"m3u"}).build());

            // a cancel from another thread while the list is fetched stops the expansion
            final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "x");
            // The handler cancels the expander on the server's thread while expand waits for the
            // list to arrive.
            server.handle("/slow.m3u", exchange -> {
                cancelled.cancel();
                TestHttpServer.reply(exchange, 200, "audio/x-mpegurl", "a.mp3\nb.mp3\n".getBytes("UTF-8"));
            });
            Playlist partial = cancelled.expand(
                    new String[] {"http://127.0.0.1/first.mp3", server.url("/slow.m3u"), "http://127.0.0.1/last.mp3"},
                    new String[] {"1", "2", "3"}, new String[3], new String[] {"remote", "m3u", "remote"}).build();
            assertTrue(cancelled.isCancelled());
            // The track after the list is not added, so indexOfPath reports -1.
            assertEquals(-1, partial.indexOfPath("http://127.0.0.1/last.mp3"));
        }
    }

    @Test
    public void audioItemGoesThroughAParcelAndIsFoundAgain() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "desc", AudioItem.TrackType.STREAM);
        item.artist = "artist";
        item.album = "album";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        // The parcel is rewound to position 0 before reading, and the item's class loader is used
        // to create the copy.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertTrue(copy != item && copy.isSameAs(item));
        assertEquals("desc|artist|album|2001",
                copy.description + "|" + copy.artist + "|" + copy.album + "|" + copy.year);
        assertTrue(copy.type.isLiveStream());
        // The empty item differs from the copy, and areSame with null returns false.
        assertFalse(copy.isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, copy));

        // a track is found again as the same item, or by its path once its title changed
        Playlist p = playlist(3);
        // A new item with the same path and title is found at 1; after a title change indexOf
        // misses it, but indexOfPath still finds it by path.
        assertEquals(1, p.indexOf(new AudioItem("http://127.0.0.1/t1.mp3", "t1", null, AudioItem.TrackType.REMOTE)));
        AudioItem renamed = new AudioItem("http://127.0.0.1/t1.mp3", "new title", null, AudioItem.TrackType.REMOTE);
        assertEquals(-1, p.indexOf(renamed));
        assertEquals(1, p.indexOfPath(renamed.path));
    }
}
