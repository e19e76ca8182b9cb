/*
 * TextView whose focus overrides keep a marquee running: isFocused always answers true, and focus
 * and window-focus changes reach TextView only when focus is gained.
 */
package com.mivorio.dev325277.app455805;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

// Always reports itself as focused, so that a marquee keeps scrolling.
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus-loss events are dropped, so TextView never sees the view lose focus and the
        // marquee continues.
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is dropped for the same reason.
        if (focused) super.onWindowFocusChanged(focused);
    }
}
