package com.ixlerel.dev5495.app60969.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlerel.dev5495.app60969.ItemViewHolder;
import com.ixlerel.dev5495.app60969.R;

/**
 * Binding of an episode list row (podcast_list_row_<screen id>), written by hand as the data-binding compiler would
 * generate it: the row's image, title, subtitle and action views.
 */
public class ListItemBinding extends ViewDataBinding {

    public final ImageView imageView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageButton actionView;
    private ItemViewHolder holder;

    protected ListItemBinding(View root, ImageView imageView, TextView titleView, TextView subtitleView,
                              ImageButton actionView) {
        super(root);
        this.imageView = imageView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.actionView = actionView;
    }

    /**
     * Binds an inflated row layout that holds the views R.id.imageView, titleView, subtitleView and actionView.
     */
    public static ListItemBinding bind(View root) {
        return new ListItemBinding(root, (ImageView) root.findViewById(R.id.imageView),
                (TextView) root.findViewById(R.id.titleView), (TextView) root.findViewById(R.id.subtitleView),
                (ImageButton) root.findViewById(R.id.actionView));
    }

    /**
     * Takes the one variable the rows declare, "holder" (id 49, the row's ItemViewHolder); any other id is not taken.
     */
    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != 49) {
            return false;
        }
        holder = (ItemViewHolder) value;
        return true;
    }

    /** The row's holder, set through setVariable(49, ...); null before. */
    public ItemViewHolder getHolder() {
        return holder;
    }
}
