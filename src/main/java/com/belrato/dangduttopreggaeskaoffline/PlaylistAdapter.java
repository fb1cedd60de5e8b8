/*
 * Feeds a RecyclerView with one row per track of a Playlist. Each row shows the title or uri, an
 * optional description and a mark on the playlist's current index. Rows are inflated from the
 * layout id given to the constructor. Taps and long-press menus go to the two listeners with the
 * row's position, and the long-press menu then gets download, cancel or delete entries chosen from
 * the track's state in the cache map. A null playlist gives an empty list, and setPlaylist must be
 * called after the playlist changes so the rows are bound again.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Rows of a screen's playlist: title, description and a mark on the current track. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told which row was tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null: getItem then returns null and getItemCount returns 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist (or the same one after a change). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Binds every row again, which also moves the current-track mark.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder here rather than on each bind. They read the
        // position through getAdapterPosition when the event happens, so a recycled or moved row
        // still reports where it is now.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The screen's own entries are added first, so the cache entries appear below
                // them.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                addCacheEntries(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * After the screen's own entries: the offline-cache row actions for a remote file that isn't a live stream,
     * each where it applies by the track's state in the shared cache map (item id = position).
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
            return;
        }
        // When the map is unavailable the state counts as NONE, so the two download entries are
        // offered.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        CacheItem.CacheState state = map != null ? map.getState(item.uri) : CacheItem.CacheState.NONE;
        // A cached file wins over any state and gets only the delete entry; a queued or
        // downloading track gets only cancel.
        if (map != null && map.isInCache(item.uri)) {
            // The group id tells the actions apart, and the item id carries the row position so
            // the menu handler can find the track.
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else if (state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.QUEUED) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // An empty title falls back to the uri.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE removes the empty description's space from the row.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the mark's space in every row, and only the current
        // index shows it.
        holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /** The views of one row (layout audio_list_row). */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playing;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            playing = (ImageView) row.findViewById(R.id.row_playing);
        }
    }
}
