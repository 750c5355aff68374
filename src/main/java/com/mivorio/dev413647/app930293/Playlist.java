package com.mivorio.dev413647.app930293;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of tracks with a current track and repeat and shuffle modes. One instance is shared by
 * the screen, the player service and the playlist manager, and is read from other threads: its
 * items never change once it is built, and the current index and the play order are replaced whole.
 */
public class Playlist {

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the player finished the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    /** The assets folder of the asset tracks, or null. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public String copyright;
    public int version;
    public long created;
    public long updated;
    public volatile PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    public volatile PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The current track's index in the list, or -1. */
    public volatile int currentIndex = -1;
    /** The position in the current track, in milliseconds. */
    public int currentPosition;

    private final List<AudioItem> items;
    /** The list's own order, which SEQUENTIAL plays. */
    private final int[] sequence;
    /** The order that SHUFFLE plays: the indexes of the items, as drawn by shuffle(). */
    private volatile int[] order;

    Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        order = sequence.clone();
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The path of the item at the index, or null. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this path, or -1. */
    public int indexOfPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            if (path != null && path.equals(items.get(i).path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. Under ONE_TRACK a completed track is played again;
     * under ALL_TRACKS the last track is followed by the first. With no current track it goes to
     * the first. Returns false, and keeps the current track, when no track follows.
     */
    public boolean advance(AdvanceReason reason) {
        boolean again = reason == AdvanceReason.COMPLETED && repeatMode == PlaylistRepeatMode.ONE_TRACK;
        return step(again ? 0 : 1);
    }

    /**
     * Moves to the track before the current one in play order; under ALL_TRACKS the first track
     * is preceded by the last. Returns false, and keeps the current track, when none precedes.
     */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int direction) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        int position = positionOf(playOrder, currentIndex);
        if (position < 0) {
            currentIndex = playOrder[0];
            return true;
        }
        position += direction;
        if (position < 0 || position >= playOrder.length) {
            if (repeatMode != PlaylistRepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + playOrder.length) % playOrder.length;
        }
        currentIndex = playOrder[position];
        return true;
    }

    private int[] playOrder() {
        return shuffleMode == PlaylistShuffleMode.SHUFFLE ? order : sequence;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new play order for SHUFFLE, which starts at the current track. The items keep their places. */
    public void shuffle() {
        int[] shuffled = sequence.clone();
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        int current = currentIndex;
        if (isValidIndex(current)) {
            shuffled[positionOf(shuffled, current)] = shuffled[0];
            shuffled[0] = current;
        }
        order = shuffled;
    }

    /** Whether the other list plays the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        if (mine.length != theirs.length) {
            return false;
        }
        for (int i = 0; i < mine.length; i++) {
            if (!AudioItem.areSame(items.get(mine[i]), other.items.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist, perhaps a reloaded or expanded copy of it: the same id. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** The comparisons keep nothing between calls, so there is nothing to reset. */
    public static void resetComparison() {
    }

    /**
     * Whether the resource arrays hold a list that must be fetched and expanded: a track whose
     * type is "m3u" and whose file is given.
     */
    public static boolean hasExpandableTracks(Context context, int trackTypesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.M3U && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time of saving, and loads it
     * back. Setting state to CANCELLED from another thread stops it.
     */
    public static class PlaylistLoader {

        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, State.class, "state");

        public volatile State state = State.IDLE;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** A loader that loads. */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist. A missing file throws FileNotFoundException, another failed read
         * IOException; a file that holds no playlist leaves hasError() true.
         */
        public void load(Context context, String fileName) throws IOException {
            if (!STATE.compareAndSet(this, State.IDLE, State.LOADING)) {
                return;
            }
            try {
                StringBuilder text = new StringBuilder();
                try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                    char[] buffer = new char[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        if (state == State.CANCELLED) {
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                }
                playlist = fromJson(new JSONObject(text.toString()));
                STATE.compareAndSet(this, State.LOADING, State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                STATE.compareAndSet(this, State.LOADING, State.FAILED);
            } catch (IOException e) {
                STATE.compareAndSet(this, State.LOADING, State.FAILED);
                throw e;
            }
        }

        /** The loaded playlist, or null. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time. A loader cancelled before it throws InterruptedIOException. */
        public void save(Context context, String fileName) throws IOException {
            if (!STATE.compareAndSet(this, State.IDLE, State.SAVING)) {
                throw new InterruptedIOException("Saving " + fileName + " was cancelled");
            }
            try {
                byte[] bytes = toJson(System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                STATE.compareAndSet(this, State.SAVING, State.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, State.SAVING, State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                STATE.compareAndSet(this, State.SAVING, State.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        /** The playlist as JSON; the player state is not kept. */
        private JSONObject toJson(long savedAt) throws JSONException {
            Playlist p = playlist;
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject()
                        .put("path", item.path)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name())
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }
            JSONArray order = new JSONArray();
            for (int index : p.order) {
                order.put(index);
            }
            return new JSONObject()
                    .put("timestamp", savedAt)
                    .put("id", p.id)
                    .put("title", p.title)
                    .put("folder", p.folder)
                    .put("source", p.source.name())
                    .put("description", p.description)
                    .put("imageUrl", p.imageUrl)
                    .put("author", p.author)
                    .put("category", p.category)
                    .put("copyright", p.copyright)
                    .put("version", p.version)
                    .put("created", p.created)
                    .put("updated", p.updated)
                    .put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("currentIndex", p.currentIndex)
                    .put("currentPosition", p.currentPosition)
                    .put("items", items)
                    .put("order", order);
        }

        /** The playlist of the JSON, or null when cancelled. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray list = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                if (state == State.CANCELLED) {
                    return null;
                }
                JSONObject entry = list.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("path", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            timestamp = json.getLong("timestamp");
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.source = PlaylistSource.valueOf(json.getString("source"));
            p.description = json.optString("description", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.copyright = json.optString("copyright", null);
            p.version = json.getInt("version");
            p.created = json.getLong("created");
            p.updated = json.getLong("updated");
            p.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
            p.currentIndex = json.getInt("currentIndex");
            p.currentPosition = json.getInt("currentPosition");
            JSONArray order = json.getJSONArray("order");
            int[] shuffled = new int[p.size()];
            for (int i = 0; i < shuffled.length; i++) {
                shuffled[i] = order.getInt(i);
            }
            p.order = shuffled;
            return p;
        }
    }

    /**
     * Builds a playlist from the parallel track arrays (files, titles, descriptions, types),
     * fetching each remote M3U list among them and putting its entries in its place.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<PlaylistExpander, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, State.class, "state");

        private volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public String id;
        /** The playlist's name, "folder/name"; it becomes the title, and its folder the assets folder. */
        public String name;
        /** The class of the screen that owns the playlist; the id when no id is given. */
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
        /** The assets folder; when null, the part of the name before '/'. */
        public String folder;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public String copyright;
        public int version;
        public long created;
        public long updated;
        public int currentIndex = -1;
        public int currentPosition;

        /** For a screen, which sets the name and takes the tracks from its resources. */
        public PlaylistExpander(Context context) {
        }

        /** For a playlist manager, which expands the tracks of a playlist it holds. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.name = title;
        }

        /** Adds the tracks of the resource arrays; for arrays without a remote list, so it stays off the network. */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId,
                                              int trackTypesId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(trackTypesId));
        }

        /**
         * Adds the tracks of the arrays, each remote M3U list replaced by its entries. A cancel stops
         * it between entries; a list that cannot be fetched makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(trackTypes[i]);
                    if (type == AudioItem.TrackType.M3U) {
                        addList(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                STATE.compareAndSet(this, State.RUNNING, State.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
            }
            return this;
        }

        /** Adds the entries of an M3U list as remote tracks, titled by #EXTINF or else by their file name. */
        private void addList(String listUrl, String description) throws IOException {
            URL base = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                for (String line = in.readLine(); line != null && state != State.CANCELLED; line = in.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String path = new URL(base, line).toString();
                        if (title == null || title.length() == 0) {
                            title = path.substring(path.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(path, title, description, AudioItem.TrackType.REMOTE));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when a list could not be fetched. */
        public Playlist build() {
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id != null ? id : ownerClassName;
            playlist.title = name;
            playlist.folder = folder;
            if (folder == null && name != null && name.indexOf('/') >= 0) {
                playlist.folder = name.substring(0, name.indexOf('/'));
            }
            playlist.source = source;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.copyright = copyright;
            playlist.version = version;
            playlist.created = created;
            playlist.updated = updated;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            if (shuffleMode == PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
