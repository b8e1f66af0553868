/*
 * A RelativeLayout that paints a drawable over the system window insets. init reads the drawable
 * from insetForeground and disables drawing. fitSystemWindows stores a copy of the insets,
 * re-enables drawing when a drawable exists and requests a redraw. draw paints the edge strips
 * over the children.
 */
package com.dalvitix.dev26.sinach;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;

    /**
     * Last insets received; draw skips painting while this is still null.
     */
    private Rect insets;

    /**
     * Shared by the four strips, so no Rect is allocated while drawing.
     */
    private Rect tempBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();

        // Drawing stays off until fitSystemWindows delivers insets.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);

        setWillNotDraw(scrim == null);

        ViewCompat.postInvalidateOnAnimation(this);

        // Reports the insets as consumed; super is not called, so no padding is applied for them.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        
        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrim != null) {
            int count = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges of the view.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom.
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips start below the top strip and end above the bottom one, so the
            // corners are not painted twice. A 1920 px view with top 63 and bottom 126 gets side
            // strips from y 63 to 1794.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right.
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(count);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrim != null) {
            // Attaching makes this view the drawable's callback, and detaching clears it, so the
            // drawable refers to the view only while the view is in a window.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public interface InsetsCallback {

    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
