/*
 * Binds a Playlist to a RecyclerView, inflating rowLayout for each row and reading tracks through
 * itemAt and currentIndex at bind time. Taps and context menus are passed on to the two callbacks
 * by row position. setPlaylist swaps or clears the list and redraws every row.
 */
package com.dalvitix.dev26.sinach;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track is
 * marked. A tap on a row selects the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    public interface PlaylistAdapterListener
    {
        void onTrackSelected(int position);
    }

    public interface PlaylistAdapterCallback
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final PlaylistAdapterListener listener;
    private final PlaylistAdapterCallback callback;
    private final int rowLayout;
    /**
     * May be null: the list then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistAdapterListener listener, PlaylistAdapterCallback callback,
            Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.listener = listener;
        this.callback = callback;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A full refresh is needed because the swap can change both the row count and which row is
        // current.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, final int position)
    {
        // Only called for positions below getItemCount, so playlist is non-null here and itemAt
        // returns a track.
        AudioItem item = playlist.itemAt(position);
        // The current track is marked at bind time, so a change of current track shows only after
        // the rows are bound again, e.g. through setPlaylist.
        boolean current = position == playlist.currentIndex();
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty description collapses its view, while the marker is only made invisible, so
        // every row keeps the marker's space and the titles line up.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onTrackSelected(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
            {
                callback.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    static class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final View marker;

        TrackHolder(View itemView)
        {
            super(itemView);
            // rowLayout must contain views with these three ids; findViewById gives null for a
            // missing one, and binding would then fail.
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            marker = itemView.findViewById(R.id.row_playing);
        }
    }
}
