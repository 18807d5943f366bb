/*
 * Shows the playlist's tracks as RecyclerView rows built from a layout the caller chooses. Count
 * and items are read straight from the Playlist, so setPlaylist must be called whenever the list
 * is replaced, which also rebinds every row; a null playlist shows no rows. Each RowHolder looks
 * up its title, description and mark views once and reports its current adapter position to the
 * two listeners.
 */
package id.pritafen.lagudayakoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist. A tap goes to the ItemClickListener; a long press opens the
 * row's context menu, which the ContextMenuCreator fills.
 */
public class TrackListAdapter
        extends RecyclerView.Adapter<TrackListAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClicked(int position);
    }

    public interface ContextMenuCreator
    {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuCreator contextMenuCreator;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist and may be null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuCreator contextMenuCreator, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuCreator = contextMenuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Null only without a playlist; RecyclerView then asks for no positions, since
        // getItemCount is 0.
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    /**
     * The mark shows only on the current row, and only while it plays or is paused.
     */
    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // A null or empty description hides its view entirely, so a row without one is shorter.
        boolean hasDescription = (item.description != null && item.description.length() > 0);
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // Rows other than the current one get null and fall to the hidden branch, as does the
        // current row in any state besides Playing and Paused.
        AudioService.PlayerState state = (playlist.isCurrentIndex(position) ? playlist.playerState : null);
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused)
        {
            holder.mark.setImageResource(state == AudioService.PlayerState.Playing ? R.drawable.ic_row_playing : R.drawable.ic_row_paused);
            holder.mark.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.mark.setVisibility(View.GONE);
        }
    }

    class RowHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final ImageView mark;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            mark = (ImageView) row.findViewById(R.id.row_mark);
            // The holder serves as both listeners, so clicks and menus come back carrying the
            // row's position.
            row.setOnClickListener(this);
            // This also makes the row long-clickable: a long press shows its context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at click time, not at bind time, so a row that has moved since
            // binding still reports where it is now.
            itemClickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The same position lookup tells the creator which track's menu is being built.
            contextMenuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
