/*
 * Lookup of a list item's image, title, subtitle and action views from its data binding.
 */
package com.ixlerel.dev5495.app60969;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemViewFinder {
    View getImageView(ViewDataBinding binding);
    View getTitleView(ViewDataBinding binding);
    View getSubtitleView(ViewDataBinding binding);
    View getActionView(ViewDataBinding binding);
}
