/*
 * Binds a possibly null Playlist to rows: without a playlist the list has no rows, and setPlaylist
 * redraws every row at once. Each row's holder looks up its title and description views in the
 * given row layout, registers itself for taps and long presses, and passes its current adapter
 * position to the two listeners.
 */
package com.renverix.nctdream.bom;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The rows of a player screen: one per track of its playlist with the track's title and
 * description, the current track marked with the player's state (an icon before its title while
 * it plays or is paused). A tap goes to the screen's onRowClick, a long press opens the context
 * menu that its populateContextMenu fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * The index is the holder's adapter position, which RecyclerView reports as NO_POSITION (-1)
     * while a row's position is not known.
     */
    public interface RowClickListener {
        void onRowClick(int index);
    }

    public interface RowContextMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final RowClickListener clickListener;
    private final RowContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; it must hold views with the ids title and description, since the
     * holder looks both up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, RowClickListener clickListener,
                            RowContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged carries no finer change, so every row is rebound, including the
     * current-track mark.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed here because RecyclerView binds only positions below
        // getItemCount, which is 0 without a playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A null or empty description is hidden with GONE, so it takes no space in the row.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        // 0 stands for no drawable; for example, a current row in state Paused gets the pause
        // icon, while Stopped leaves 0 and shows none.
        int icon = 0;
        if (current) {
            switch (playlist.state) {
                case Preparing:
                case Playing:
                    icon = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    icon = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        // This runs for current and non-current rows alike, so a recycled holder drops the icon of
        // the row it showed before.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        // Set on every bind, so it is cleared on recycled rows that are no longer current.
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // This may be NO_POSITION (-1) if the tap comes while the list is being rebound.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
