/*
 * Extracts the item image view from a given data-binding object.
 */
package com.ixlerel.dev5495.app60969;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemImageProvider {
    View getItemImageViewFromBinding(ViewDataBinding binding);
}
