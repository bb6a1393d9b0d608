/*
 * Binds each playlist entry to a row that shows its title, its description and a status label
 * taken from the audio cache. Row clicks and context-menu requests go to the listeners with the
 * row's adapter position. The playlist and the cache can be swapped later, and each swap redraws
 * every row. With no cache the status line is hidden.
 */
package com.mivorio.dev459376.app683979;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the episode list: title, description and the episode's status in the audio cache.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Inner, not static, so that each row reaches the adapter's two listeners.
     */
    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        ViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title_text);
            descriptionView = (TextView) view.findViewById(R.id.description_text);
            statusView = (TextView) view.findViewById(R.id.status_text);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Package-private and may be null: getItemCount reports 0 for a null playlist, so rows are
     * bound only for a non-null one.
     */
    Playlist playlist;
    private AudioCache audioCache;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener,
                            Playlist playlist, AudioCache audioCache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    public void updatePlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so status labels refresh too.
        notifyDataSetChanged();
    }

    public void setAudioCache(AudioCache audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.get(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // Statuses without a label (NONE and READY) give "", as does a missing cache; either way
        // the status view is hidden below.
        String status = audioCache != null ? audioCache.getStatus(item.uri).getLabel(context) : "";
        holder.statusView.setText(status);
        // For example, DOWNLOADING shows its label, while READY collapses the view with GONE so it
        // takes no space.
        holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
