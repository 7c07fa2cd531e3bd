/*
 * Tests how AspectRatioImageView sizes itself in each fit mode and how MaxTextureSizeLinearLayout
 * records texture limits when it draws. The image helper builds each view from an attribute set
 * holding a fitMode, a parentViewId of android:id/content and optional width and height ratios. It
 * gives the view a ShapeDrawable of fixed intrinsic size, and measure then applies AT_MOST specs.
 * The texture test works on the static TextureLimits fields, so it sets them first and reads them
 * back after each draw.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The width and height ratios are added together or not at all; a null widthRatio leaves both
     * unset.
     */
    private AspectRatioImageView image(String mode, String widthRatio, String heightRatio, int imageWidth, int imageHeight) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, mode)
                .addAttribute(R.attr.parentViewId, "@android:id/content");
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(imageWidth);
        d.setIntrinsicHeight(imageHeight);
        view.setImageDrawable(d);
        return view;
    }

    /**
     * AT_MOST in both directions lets the view come out smaller than the given sizes, which is how
     * the fit modes show up in the results.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageMeasuresByEachScaleMode() {
        AspectRatioImageView byWidth = image("width", null, null, 200, 100);
        // In "width" mode a 200×100 image given up to 300 wide keeps that width, and its height is
        // 300 × 100 / 200 = 150.
        measure(byWidth, 300, 1000);
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = image("height", null, null, 200, 100);
        byHeight.setPadding(5, 5, 5, 5);
        // In "height" mode with 5 px padding on each side, the content height is 110 − 10 = 100.
        // The width is then 100 × 200 / 100 = 200, plus 10 for the padding, giving 210.
        measure(byHeight, 1000, 110);
        assertEquals(210, byHeight.getMeasuredWidth());

        AspectRatioImageView both = image("width|height", null, null, 100, 200);
        // With both modes, a 100×200 image in 300×400 is bound by height: a width of 300 would
        // need a height of 600, so it takes the full 400 height and a width of 200.
        measure(both, 300, 400);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(400, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageIsClampedToItsAncestorOnlyWithARatio() {
        // The id matches parentViewId, and the layout params make this ancestor 400×400.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView clamped = image("width|height", "0.5", "0.25", 100, 100);
        parent.addView(clamped);
        // With ratios 0.5 and 0.25 the view stays within 200 wide and 100 tall of the 400×400
        // parent, so the square image comes out 100×100 despite the 1000×1000 spec.
        measure(clamped, 1000, 1000);
        assertEquals(100, clamped.getMeasuredWidth());
        assertEquals(100, clamped.getMeasuredHeight());

        AspectRatioImageView free = image("width|height", "1", "1", 100, 100);
        parent.addView(free);
        // With ratios of 1 the square image fills the 800 height limit and is 800 wide, beyond the
        // parent's 400.
        measure(free, 1000, 800);
        assertEquals(800, free.getMeasuredWidth());

        // Attached where no ancestor has the id, the spec sizes stand
        AspectRatioImageView unmatched = image("width|height", "0.5", "0.25", 100, 100);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(unmatched);
        measure(unmatched, 1000, 800);
        assertEquals(800, unmatched.getMeasuredWidth());
    }

    @Test
    public void textureLayoutRecordsLimitsOnlyFromAHardwareCanvasAndDrawsOnce() {
        // TextureLimits is static and shared, so known values are set before drawing.
        TextureLimits.maxWidth = 2048;
        TextureLimits.maxHeight = 2048;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        assertFalse(layout.willNotDraw());
        // A plain Canvas is not hardware accelerated, so the limits keep their 2048 values, but
        // the layout still switches willNotDraw on after this first draw.
        layout.draw(new Canvas());
        assertEquals(2048, TextureLimits.maxWidth);
        assertTrue(layout.willNotDraw());

        MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(activity, null);
        // This canvas reports hardware acceleration and maximum bitmap sizes of 8192×4096, which
        // draw copies into TextureLimits.
        hardware.draw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 8192;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 4096;
            }
        });
        assertEquals(8192, TextureLimits.maxWidth);
        assertEquals(4096, TextureLimits.maxHeight);
        assertTrue(hardware.willNotDraw());
    }
}
