/*
 * Feeds a RecyclerView from a Playlist that the adapter holds and that may be null or swapped
 * later. getItemCount and getItem treat a null playlist as empty. setPlaylist replaces the
 * playlist and redraws every row, and onBindViewHolder fills each row from the playlist at bind
 * time. Each RowHolder registers itself on its row for taps and context menus, and passes each
 * event on with the row's adapter position to one of the two listeners given at construction.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the screen's row layout: each row's title and
 * description, with the current track's title in bold. A tap and a long press on a row go to the
 * screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnRowClickListener
    {
        void onRowClick(int position);
    }

    public interface OnRowContextMenuListener
    {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener contextMenuListener;
    /**
     * The layout must contain views with the ids title_text and description_text, because
     * RowHolder looks them up and casts them to TextView.
     */
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener,
            OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Gives null when there is no playlist; otherwise it gives whatever Playlist.getItem returns
     * for the position.
     */
    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Without this call RecyclerView keeps the old count and the old bound rows, so it would
        // show the previous playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Passing false leaves attaching the row to RecyclerView; the parent only supplies layout
        // params.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // There is no null check here, because getItemCount returns 0 for a null playlist and so
        // no position is bound then.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // NORMAL must be set explicitly because a recycled holder may still be bold from the row
        // it showed before. For example, with current index 2, row 2 is bold and every other bound
        // row is normal.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position can be RecyclerView.NO_POSITION (-1) while the row is being removed,
            // and it is passed on unchanged.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateRowContextMenu(menu, getAdapterPosition());
        }
    }
}
