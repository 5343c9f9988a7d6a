/*
 * Pulls the image, title, subtitle and action views of a list item out of its data binding. Each
 * getter returns the matching field only when the binding is a ListItemBinding. Any other binding,
 * including null, fails the instanceof test and yields null.
 */
package com.ixlerel.dev5495.app60969;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.ixlerel.dev5495.app60969.databinding.ListItemBinding;

public final class BindingViewFinder implements ItemViewFinder {
    @Override
    public final View getImageView(ViewDataBinding binding) {
        return binding instanceof ListItemBinding ? ((ListItemBinding) binding).imageView : null;
    }

    @Override
    public final View getTitleView(ViewDataBinding binding) {
        return binding instanceof ListItemBinding ? ((ListItemBinding) binding).titleView : null;
    }

    @Override
    public final View getSubtitleView(ViewDataBinding binding) {
        return binding instanceof ListItemBinding ? ((ListItemBinding) binding).subtitleView : null;
    }

    @Override
    public final View getActionView(ViewDataBinding binding) {
        return binding instanceof ListItemBinding ? ((ListItemBinding) binding).actionView : null;
    }
}
