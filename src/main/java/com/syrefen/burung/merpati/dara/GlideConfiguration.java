/*
 * Sets Glide's global decode format to prefer full 32-bit ARGB colour, and registers no extra
 * components.
 */
package com.syrefen.burung.merpati.dara;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// Four bytes per pixel, so bitmaps take twice the memory a 16-bit format would.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
