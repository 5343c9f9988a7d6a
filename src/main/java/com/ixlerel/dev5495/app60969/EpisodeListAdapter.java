package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.ixlerel.dev5495.app60969.databinding.ListItemBinding;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The episode list of a podcast screen: one row (layoutId, bound as ListItemBinding) per playlist item, showing its
 * title, date and cache state; a tap opens the episode, a long press builds the row's context menu.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<ItemViewHolder> implements OnItemClickListener {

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
    private final ItemViewFinder viewFinder = new BindingViewFinder();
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
        final ListItemBinding binding = ListItemBinding.bind(
                LayoutInflater.from(context).inflate(layoutId, parent, false));
        View root = binding.getRoot();
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(view, binding.getHolder());
            }
        });
        // A long press (or the action button) opens the row's context menu, filled by the screen.
        root.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = binding.getHolder().getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    contextMenuListener.buildTrackMenu(menu, position);
                }
            }
        });
        View actionView = viewFinder.getActionView(binding);
        if (actionView != null) {
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.showContextMenu();
                }
            });
        }
        return new ItemViewHolder(binding);
    }

    @Override
    public void onItemClick(View view, ItemViewHolder vh) {
        int position = vh.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            itemClickListener.openEpisode(position);
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        AudioItem item = getItem(position);
        TextView titleView = (TextView) viewFinder.getTitleView(holder.binding);
        if (titleView != null) {
            titleView.setText(item.title);
        }
        TextView subtitleView = (TextView) viewFinder.getSubtitleView(holder.binding);
        if (subtitleView != null) {
            subtitleView.setText(subtitle(item));
        }
        // The current track of the playlist shows activated (list_row_background).
        holder.itemView.setActivated(position == playlist.getCurrentIndex());

        ImageView imageView = (ImageView) viewFinder.getImageView(holder.binding);
        if (imageView != null) {
            Request previous = holder.getRequest();
            if (previous != null) {
                previous.clear();
            }
            holder.setRequest(Glide.with(context).load(TextUtils.isEmpty(item.image) ? null : item.image)
                    .placeholder(R.drawable.list_row_image_placeholder)
                    .into(imageView).getRequest());
        }
    }

    /**
     * The row's second line: the date (relative, as the episode screen shows it) or else the description, then the
     * cache state and the saved play position.
     */
    private String subtitle(AudioItem item) {
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(item.date)) {
            Date date = DateParser.parse(item.date);
            parts.add(date == null ? item.date : DateUtils.getRelativeTimeSpanString(date.getTime(),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString());
        } else if (!TextUtils.isEmpty(item.description)) {
            parts.add(item.description);
        }
        if (cacheProvider != null) {
            String label = cacheProvider.getStatus(item.uri).getLabel(context);
            if (label.length() > 0) {
                parts.add(label);
            }
            int progress = cacheProvider.getProgress(item.uri);
            if (progress > 0) {
                parts.add(FormatUtils.formatDurationMillis(progress));
            }
        }
        return TextUtils.join(" \u00b7 ", parts);
    }
}
