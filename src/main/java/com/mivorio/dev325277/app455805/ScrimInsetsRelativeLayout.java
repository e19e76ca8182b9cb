/*
 * RelativeLayout that paints its insetForeground drawable over the system-window inset strips
 * along its four edges. initAttributes reads the drawable and turns drawing off. fitSystemWindows
 * stores the insets, turns drawing on when a drawable exists and schedules a redraw. draw paints
 * the top, bottom, left and right strips over the children. The attach and detach hooks register
 * this view as the drawable's callback and then clear it.
 */
package com.mivorio.dev325277.app455805;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Rect lastInsets;
    private Drawable insetForeground;
    /**
     * Reused for every strip so that draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributes) {
        super(context, attributes);
        initAttributes(context, attributes, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        initAttributes(context, attributes, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attributes, int defStyle) {
        // Reads the styleable declared for ScrimInsetsFrameLayout, so the same insetForeground
        // attribute works on this layout; defStyle lets a theme style supply it.
        TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        insetForeground = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        // Drawing stays off until fitSystemWindows supplies insets to paint.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super draws first, so the strips are painted over the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && insetForeground != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, lastInsets.top);
            insetForeground.setBounds(scrimBounds);
            insetForeground.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            insetForeground.setBounds(scrimBounds);
            insetForeground.draw(canvas);

            // Left
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            insetForeground.setBounds(scrimBounds);
            insetForeground.draw(canvas);

            // Right
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            insetForeground.setBounds(scrimBounds);
            insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes to the framework's rect do not alter what draw uses.
        lastInsets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        // Schedules a redraw on the next animation frame so the strips follow the new insets.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetForeground != null) {
            // With this view as callback, the drawable's invalidations, such as animation frames,
            // redraw this view.
            insetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null) {
            // Cleared on detach so the drawable no longer refers to the detached view.
            insetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
