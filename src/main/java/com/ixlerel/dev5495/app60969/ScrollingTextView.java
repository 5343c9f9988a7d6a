/*
 * A TextView that always reports itself focused and passes focus changes on to TextView only when
 * focus is gained, so behaviour that runs while focused, such as a marquee, is not stopped by
 * losing view or window focus.
 */
package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView( Context context , AttributeSet attrs , int defStyle ) {
		super ( context , attrs , defStyle );
	}

	public ScrollingTextView( Context context , AttributeSet attrs ) {
		super( context , attrs );
	}

	public ScrollingTextView( Context context ) {
		super( context );
	}

	@Override
	protected void onFocusChanged( boolean focused , int direction , Rect previouslyFocusedRect ) {
		if (focused) {
			super.onFocusChanged( focused, direction, previouslyFocusedRect );
		}
	}

	@Override
	public void onWindowFocusChanged( boolean focused ) {
		if (focused) {
			super.onWindowFocusChanged( focused );
		}
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
