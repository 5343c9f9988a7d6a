/*
 * A RelativeLayout that takes system window insets and paints a drawable scrim over each inset
 * strip on top of its children. It reads the scrim from the ScrimInsetsFrameLayout styleable, and
 * drawing stays off until fitSystemWindows delivers insets and a scrim exists.
 */
package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrim;

    /**
     * insets stays null until fitSystemWindows runs; scrimBounds is reused by every draw rather
     * than allocated per frame.
     */
    private Rect insets,
            scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        readAttributes(context, attributeSet, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet
                , AppResources.Styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if( typedArray == null ) {
            return;
        }
        scrim = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing is off until insets arrive; fitSystemWindows turns it back on only when there is
        // a scrim.
        setWillNotDraw( true );
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the passed Rect do not affect drawing; returning true marks
        // the insets as consumed here.
        this.insets = new Rect(insets);
        setWillNotDraw( scrim == null );
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Children draw first so the scrim lies over them.
        super.draw(canvas);
        int width = getWidth(), height = getHeight();
        if( insets != null && scrim != null ) {
            int i = canvas.save();
            // Translating by the scroll offset keeps the strips at the view's visible edges while
            // it scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top and bottom strips span the full width; the side strips run only between them so
            // corners are painted once. With width 1080, height 1920, top 63, bottom 0, left 0 and
            // right 126: top (0,0,1080,63), bottom empty, and right strip (954,63,1080,1920).
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(i);
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering the view as callback lets the drawable request redraws, for example while
        // animating.
        if( scrim != null ) {
            scrim.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared on detach so the drawable stops invalidating a view that is off screen.
        if( scrim != null ) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
