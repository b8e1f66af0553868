/*
 * Checks that ScrimInsetsFrameLayout paints its insetForeground colour only over the top and
 * bottom insets handed to fitSystemWindows, by drawing it into a 100×100 bitmap and reading pixels
 * inside each band and between them.
 */
package com.dalvitix.dev26.sinach;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing write real pixels into the bitmap, so getPixel can
 * read back what the layout painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest
{
    @Test
    public void drawsScrimOverTheInsetsItWasGiven()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        // A top inset of 10 and a bottom inset of 20 at height 100 put the expected red in rows
        // 0–9 and 80–99. So y=5 and y=90 must be red, and y=50, in neither band, must stay
        // transparent.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }
}
