/*
 * A RecyclerView that clears its adapter each time it leaves the window, so a detached list stops
 * holding its adapter and item views.
 */
package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	
	public DetachingRecyclerView(Context context) {
		super(context);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	/**
	 * super runs first so normal detach handling completes; passing true then removes and recycles
	 * the current item views.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// drop the adapter once the view is detached
		swapAdapter(null, true);
	}
}
