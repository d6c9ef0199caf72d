/*
 * Binds a Playlist to RecyclerView rows, each showing the item's title. The row at the playlist's
 * current index is drawn in bold on the current-row colour, with an icon derived from the
 * playlist's playerState, which AudioService.setState keeps updated. Clicks and context menus are
 * forwarded, with the row's adapter position, to the two listeners given at construction.
 * setPlaylist swaps the list and redraws every row.
 */
package com.cyremex.newsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list: one row per playlist item. The current track is in bold on a tinted row, with a
 * play or pause sign while the player plays or holds it.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, which also keeps onBindViewHolder from being called on
        // it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        final boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Rows are recycled, so a non-current row gets its saved original background back;
        // otherwise it would keep the tint from an earlier position.
        if (current) {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.current_row));
        } else {
            holder.itemView.setBackground(holder.background);
        }
        // Non-current rows count as stopped, so only the current row ever shows an icon.
        final AudioService.State state = current ? playlist.playerState : AudioService.State.Stopped;
        // Preparing shows the same play sign as Playing. While stopped, no image is set and the
        // view is only hidden.
        if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
            holder.state.setImageResource(R.drawable.control_play);
        } else if (state == AudioService.State.Paused) {
            holder.state.setImageResource(R.drawable.control_pause);
        }
        holder.state.setVisibility(state == AudioService.State.Stopped ? View.GONE : View.VISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;
        final Drawable background;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.audio_item_title);
            state = view.findViewById(R.id.audio_item_state);
            // The icon takes the title's colour list, so it follows the text colour in every view
            // state.
            state.setImageTintList(title.getTextColors());
            // The original background is saved here so it can be restored when the row stops being
            // current.
            background = view.getBackground();
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while a row is being removed,
                // and that value is passed on unchanged.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
