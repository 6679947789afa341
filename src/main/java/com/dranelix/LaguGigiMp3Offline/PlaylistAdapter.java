/*
 * Draws every row straight from the Playlist it holds, reading its size, items and current index,
 * so an edit to that playlist shows only once the rows are bound again. setPlaylist() swaps the
 * list and redraws all rows. Each ViewHolder turns a click or a long press into a call to one of
 * the two listeners, passing the row's adapter position as the item index. A long press first lets
 * the context menu listener add its entries, then appends the command entries.
 */
package com.dranelix.LaguGigiMp3Offline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of title and description, the current track marked. A click plays a
 * row's track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    private final Context context;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    /**
     * May be null; then there are no rows and getItem() returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener,
                           ItemClickListener itemClickListener, Playlist playlist) {
        this.context = context;
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new list can differ in every row, so all rows are bound again rather than just the
        // changed ones.
        notifyDataSetChanged();
    }

    /**
     * Null for an index outside the list, as Playlist.getItem() checks the range.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item leaves both texts empty instead of failing.
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
        holder.descriptionView.setText(item != null ? item.description : null);
        // With no current track the index is -1, so no row is marked; the colour is set only while
        // binding, so a move to another track shows only after a rebind.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.itemView.setBackgroundColor(
                ContextCompat.getColor(context, current ? R.color.row_current : R.color.row_normal));
    }

    /**
     * Adds the playback commands, and for a downloadable track the cache commands, to a row's
     * menu. Group ids are the command codes of Audio619321.onContextItemSelected().
     */
    private void addCommands(ContextMenu menu, int index) {
        // The item id carries the row index, so the selection handler knows which track a command
        // is for.
        menu.add(15, index, 0, R.string.audio_context_menu_play);
        menu.add(16, index, 0, R.string.audio_context_menu_pause);
        menu.add(17, index, 0, R.string.audio_context_menu_stop);
        menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
        AudioItem item = getItem(index);
        // Only a stored remote track can be downloaded; assets, local files and live streams get
        // just the playback commands.
        if (item != null && item.isRemote() && !item.source.isLive()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.item_title);
            descriptionView = row.findViewById(R.id.item_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // While rows are being re-laid out this can be -1, which fails isValidIndex() and so
            // opens no menu.
            int index = getAdapterPosition();
            if (playlist == null || !playlist.isValidIndex(index)) {
                return;
            }
            contextMenuListener.onCreateItemContextMenu(menu, index);
            addCommands(menu, index);
        }
    }
}
