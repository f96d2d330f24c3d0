/*
 * Binds a Playlist to a RecyclerView, inflating one audio_list_row per track and filling its
 * title, description and state views in onBindViewHolder. The playlist can be swapped with
 * setPlaylist, which redraws every row, and a null playlist shows an empty list. Each ViewHolder
 * registers itself as its row's click and context-menu listener. It forwards the row's adapter
 * position to the two listener interfaces given to the constructor, so the activity maps positions
 * back to tracks.
 */
package com.sydetia.DJsodasweet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist, one row per track: its title and description, and on the current track what
 * the player does with it. A tap and a long press are handed to the activity by row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Package-private and read on every bind; replacing it without going through setPlaylist
     * leaves the rows showing the old tracks until the next notify.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so RecyclerView never asks onBindViewHolder for a row
        // and the getTrack call there needs no null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so the row's layout parameters are read.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getTrack(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The player's state is the current track's only; a stopped player marks nothing.
        if (position == playlist.getCurrentIndex()
                && playlist.playerState != AudioService.PlayState.Stopped) {
            holder.state.setText(playlist.playerState.name());
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Rows are reused, so a row that last showed the current track must have its label
            // cleared and hidden here, or that state would appear on another track.
            holder.state.setText("");
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * A row's listeners ask for its position when they fire, so a row rebound to another track
     * reports that one.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            // A long press opens the row's context menu (View.showContextMenu), which asks this
            // listener for its items.
            row.setOnCreateContextMenuListener(this);
            row.setLongClickable(true);
        }

        @Override
        public void onClick(View v) {
            // A row that was removed, or whose data changed before the next layout, reports
            // NO_POSITION; such taps are dropped instead of being passed on as -1.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
