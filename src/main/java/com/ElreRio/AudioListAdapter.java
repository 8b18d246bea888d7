/*
 * Binds each row's title and description from the adapter's playlist and marks the row at the
 * playlist's current index. The row count and items come straight from the playlist, so a null
 * playlist shows no rows. The tap and long-press listeners are attached once per holder. They read
 * the holder's adapter position only when the event fires, so a recycled holder always reports the
 * row it shows now.
 */
package com.ElreRio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's playlist. A tap on a row goes to the item click listener; a long press
 * opens the activity's context menu, which the context menu listener fills for that row, so the
 * chosen item reaches the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
    /** The background of the row of the playlist's current track. */
    static final int CURRENT_ROW_COLOR = 0x3300BCD4;

    public interface ItemClickListener
    {
        /**
         * index is the row's adapter position, which equals its playlist index.
         */
        void onItemClick(int index);
    }

    public interface ContextMenuListener
    {
        /**
         * Called while the long-pressed row's context menu is built, with that row's index.
         */
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View view)
        {
            super(view);
            // Either view may be missing from rowLayoutId; onBindViewHolder checks both for null,
            // so a layout without a description view still works.
            titleView = (TextView) view.findViewById(R.id.row_title);
            descriptionView = (TextView) view.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * Not final: setPlaylist replaces it.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /** The item of the row, or null when there is no such row. */
    public AudioItem getItem(int index)
    {
        // Out-of-range indexes give null instead of reaching playlist.getItem; for example, index
        // 5 in a 3-item playlist gives null.
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // NO_POSITION occurs while a row is being removed; taps then are dropped.
                int position = holder.getAdapterPosition();
                if (clickListener != null && position != RecyclerView.NO_POSITION)
                    clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Same position check as a tap, so a menu for a row being removed is left
                // unfilled.
                int position = holder.getAdapterPosition();
                if (contextMenuListener != null && position != RecyclerView.NO_POSITION)
                    contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        // A null or empty title falls back to the uri, so a track with title "" and uri "a.mp3"
        // shows "a.mp3"; with no item the title is "".
        if (holder.titleView != null)
            holder.titleView.setText(title != null && title.length() > 0 ? title : item != null ? item.uri : "");
        if (holder.descriptionView != null)
        {
            holder.descriptionView.setText(description);
            // GONE rather than INVISIBLE, so a row without a description leaves no blank line.
            holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // Both the activated state and the background are set on every bind, 0 included, so a
        // recycled holder drops the highlight of the row it showed before.
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
    }

    @Override
    public int getItemCount()
    {
        // Zero rows until a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }
}
