package com.ElreRio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

/** The rows of a station's playlist. CONTRACT STUB: to be completed. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int index);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        ViewHolder(View view) { super(view); }
    }

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) { }

    public void setPlaylist(Playlist playlist) { }
    public AudioItem getItem(int index) { return null; }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
    @Override public void onBindViewHolder(ViewHolder holder, int position) { }
    @Override public int getItemCount() { return 0; }
}
