package com.mivorio.dev413647.app930293;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen, one per item, in the row layout it is given (views row_title and
 * row_state). A row shows the track's title, in bold for the current track, and its state: what the
 * player does with the current track (the playlist's playerState) and whether the cache is
 * downloading the track or keeps it downloaded. The cache states are read from the shared cache
 * table, which the screens' cache sync tasks write through AudioCacheService; the screens redraw
 * the rows with notifyDataSetChanged. A tap selects a row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** The cache table that every screen makes current in AudioCacheService. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    /** The playlist may be null: there are no rows until setPlaylist gives one. */
    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at the position, or null for a position outside the playlist. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
        // The position is read when the row is used, as rows are reused; an unbound row gives -1,
        // which the listeners ignore.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackSelectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.path);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        StringBuilder state = new StringBuilder();
        if (current) {
            AudioService.PlaybackState playerState = playlist.playerState;
            state.append(context.getString(playerState == AudioService.PlaybackState.Playing
                    || playerState == AudioService.PlaybackState.Preparing ? R.string.row_state_playing
                    : playerState == AudioService.PlaybackState.Paused ? R.string.row_state_paused
                    : R.string.row_state_current));
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        CacheItem cached = cache != null ? cache.getItem(item.path) : CacheItem.empty();
        int cacheText = cached.state == CacheItem.State.QUEUED || cached.state == CacheItem.State.DOWNLOADING
                ? R.string.row_state_downloading
                : cached.keep || cached.state == CacheItem.State.DOWNLOADED ? R.string.row_state_downloaded : 0;
        if (cacheText != 0) {
            state.append(state.length() > 0 ? ", " : "").append(context.getString(cacheText));
        }
        holder.state.setText(state);
    }
}
