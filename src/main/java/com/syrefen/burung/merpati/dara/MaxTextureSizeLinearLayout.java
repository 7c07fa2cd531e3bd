package com.syrefen.burung.merpati.dara;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Draws once to record the maximum hardware bitmap size in TextureLimits, then stops drawing
 * itself.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Be sure this is false, to be sure we grab a canvas inside onDraw()
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(
		Context context,
		AttributeSet attrs,
		int defStyle) {
		super(context, attrs, defStyle);

		// Be sure this is false, to be sure we grab a canvas inside onDraw()
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// getMaximumBitmapWidth and getMaximumBitmapHeight need API 14.
		if (Build.VERSION.SDK_INT >= 14) {
			// Only hardware canvases update the limits. Otherwise TextureLimits keeps its previous
			// values.
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}

		// Stop drawing, now that we have read what we needed to
		setWillNotDraw(true);
	}
}
