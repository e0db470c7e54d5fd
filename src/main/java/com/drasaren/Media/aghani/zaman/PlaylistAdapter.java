package com.drasaren.Media.aghani.zaman;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/*
 * The album screens' track list: one row per playlist track, in the row layout the screen passes
 * (R.id.audio_row_title, audio_row_description and audio_row_state). The current track's row is
 * activated (highlighted) and tells whether it plays or is paused; the other rows tell the state the
 * cache keeps for their track (queued, downloading, downloaded, ...). A tap goes to the screen's
 * ItemClickListener, a long press opens a context menu that the screen's TrackMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    // Every screen selects this shared cache when its cache service connects.
    private static final String CACHE_NAME = "audio_cache.dat";

    public interface ItemClickListener {
        // position is RecyclerView.NO_POSITION (-1) for a row that is no longer bound.
        void onItemClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
            state = (TextView) row.findViewById(R.id.audio_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    // Null for a position outside the playlist.
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            holder.state.setText(R.string.audio_row_playing);
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            holder.state.setText(R.string.audio_row_paused);
        } else {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_NAME);
            CacheItem.CacheState state = (cache != null) ? cache.getItem(item.uri).state : CacheItem.CacheState.NONE;
            // R.array.audio_cache_states holds one label per download state, in the enum's order.
            // The playback states after them, which the screens' cache sync sets, go stale as
            // tracks change: a row tells playback from the playlist alone.
            String[] labels = holder.itemView.getResources().getStringArray(R.array.audio_cache_states);
            holder.state.setText(labels[(state.ordinal() < labels.length) ? state.ordinal() : 0]);
        }
    }
}
