package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixlerel.dev5495.app60969.databinding.ListItemBinding;

/**
 * The episode list of a podcast screen: one row (layoutId, bound as ListItemBinding) per playlist item, showing its
 * title, date and cache state; a tap opens the episode, a long press builds the row's context menu.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    /** Opens the episode screen for a row. */
    public interface ItemClickListener {
        void openEpisode(int index);
    }

    /** Fills the context menu of a row. */
    public interface ContextMenuListener {
        void buildTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int layoutId;
    private Playlist playlist;
    private AudioCacheProvider cacheProvider;

    public EpisodeListAdapter(Context context, ItemClickListener itemClickListener,
                              ContextMenuListener contextMenuListener, Playlist playlist,
                              AudioCacheProvider cacheProvider, int layoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheProvider = cacheProvider;
        this.layoutId = layoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache the rows read their state from; null for none. */
    public void setCacheProvider(AudioCacheProvider cacheProvider) {
        this.cacheProvider = cacheProvider;
        notifyDataSetChanged();
    }

    /** The playlist item of a row, null for none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ListItemBinding binding = ListItemBinding.bind(
                LayoutInflater.from(context).inflate(layoutId, parent, false));
        return new ItemViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // SKELETON: title, subtitle (date, cache state), image; click -> openEpisode, long press -> buildTrackMenu
    }
}
