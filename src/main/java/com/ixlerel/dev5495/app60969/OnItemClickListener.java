/*
 * Callback receiving the clicked view together with the list item's view holder.
 */
package com.ixlerel.dev5495.app60969;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, ItemViewHolder vh);
}
