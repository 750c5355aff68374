/*
 * Checks that the playlist adapter, under Robolectric, draws one row per track with its title and
 * a state text, and passes row clicks and long clicks to its listeners. The test puts a cache map
 * into the static AudioCacheService table under "audio_cache.dat" before building the adapter, so
 * the rows can read download states from it. The @After step empties that entry again. The list is
 * measured and laid out at a fixed 480 by 800 size so that the RecyclerView creates its child rows
 * during the test.
 */
package com.mivorio.dev413647.app930293;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @After
    public void dropCacheTable() {
        // Runs even when the test fails, so a cache map left by this test never reaches the next
        // test through the static table.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void rowsShowTitlesAndStatesAndReachTheListeners() {
        Playlist playlist = new Playlist(Arrays.asList(
                new AudioItem("a.wav", "Tone", null, AudioItem.TrackType.ASSET),
                new AudioItem("http://h/b.wav", "Song B", null, AudioItem.TrackType.REMOTE),
                new AudioItem("http://h/c.wav", "Song C", null, AudioItem.TrackType.REMOTE)));
        // Track 0 is current and paused, so its row is expected to show "Paused" instead of a
        // cache state.
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.PlaybackState.Paused;
        AudioCacheMap cache = new AudioCacheMap(null);
        // B is marked downloading and C as kept, and the test expects the kept entry to read as
        // "Downloaded".
        cache.setState("http://h/b.wav", CacheItem.State.DOWNLOADING);
        cache.setKeep("http://h/c.wav", true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);

        final List<Integer> selected = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // selected::add records the position of each clicked row, and the menu listener records
        // its position and adds one item, so the long click has a menu to show.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, selected::add, new PlaylistAdapter.OnTrackContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                menus.add(position);
                menu.add(1, position, 0, "Item");
            }
        }, null, R.layout.audio_list_row_audio495628);
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        adapter.setPlaylist(playlist);
        // Without an explicit measure and layout the RecyclerView has no size and binds no rows,
        // so getChildCount would be 0.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(3, recycler.getChildCount());
        String[][] rows = {{"Tone", "Paused"}, {"Song B", "Downloading"}, {"Song C", "Downloaded"}};
        for (int i = 0; i < rows.length; i++) {
            View row = recycler.getChildAt(i);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.row_state)).getText().toString());
        }

        // Clicking the third row must report position 2 and nothing more.
        recycler.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), selected);
        // The long click on the second row must reach the context-menu listener with position 1.
        assertTrue(recycler.getChildAt(1).performLongClick());
        assertEquals(Arrays.asList(1), menus);
    }
}
