/*
 * Sizes an ImageView to keep its drawable's intrinsic aspect ratio while it is measured. The
 * constructor reads a scale-mode bit set, two ratios and an optional ancestor id into final
 * fields. onMeasure first caps the space offered, minus padding, at a fraction of that ancestor's
 * size. It then replaces one or both measure specs with EXACTLY sizes that keep the drawable's
 * proportions. With no drawable, no scale bits or a non-positive intrinsic size, it falls back to
 * ImageView's own measuring.
 */
package com.syrefen.burung.merpati.dara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can be sized using attributes, with a choice
 * of scaling by width or height to suit the image,
 * allowing multiple display configurations without stretching or
 * cropping the image.
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bit 1 of the scale mode selects width and bit 2 selects height; a value of 3 sets both, so
	 * the image fits inside both limits.
	 */
	private final boolean scaleByWidth, scaleByHeight;
	/**
	 * A value of -1 means no ancestor is used for capping.
	 */
	private final int parentViewId;
	private final double widthRatio, heightRatio;

	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
		// attribute indices: 0 scale mode, 1 height ratio, 2 parent view id, 3 width ratio
		scaleByWidth = (a.getInt(0, 0) & 1) == 1;
		scaleByHeight = (a.getInt(0, 0) & 2) == 2;
		parentViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1);
		heightRatio = a.getFloat(1, 1);
		// Every value is copied into fields before recycling, because a recycled TypedArray must
		// not be read again.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    int paddingX = this.getPaddingLeft() + this.getPaddingRight();
	    int paddingY = this.getPaddingTop() + this.getPaddingBottom();
	    // This is the space for the image alone; padding is added back to each computed size
	    // before it goes into a spec.
	    double adjustedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
	    double adjustedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
	    
	    // When both ratios are exactly 1 the ancestor walk is skipped, so a parent id on its own
	    // caps nothing.
	    if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
	    	// The walk stops at the first ancestor with the configured id, or at the first parent
	    	// that is not a View; if no ancestor matches, the sizes stay unchanged.
	    	for (ViewParent vp = this.getParent(); vp instanceof View; vp = vp.getParent()) {
	    		View p = (View) vp;
	    		if (p.getId() == parentViewId) {
	    			ViewGroup.LayoutParams lp = p.getLayoutParams();
	    			if (lp != null) {
	    				// An explicit positive layout size takes precedence over the ancestor's
	    				// last measured size. Example: lp.width 500, widthRatio 0.5 and paddingX
	    				// 20 give maxWidth 230, so an offered width of 400 drops to 230.
	    				double maxWidth = (lp.width > 0) ? (lp.width * widthRatio) - paddingX : (p.getMeasuredWidth() * widthRatio) - paddingX;
	    				double maxHeight = (lp.height > 0) ? (lp.height * heightRatio) - paddingY : (p.getMeasuredHeight() * heightRatio) - paddingY;
	    				// A cap of zero or less is ignored, and a cap can only shrink a size.
	    				if (maxHeight > 0 && adjustedHeight > maxHeight) {
	    					adjustedHeight = maxHeight;
	    				}
	    				if (maxWidth > 0 && adjustedWidth > maxWidth) {
	    					adjustedWidth = maxWidth;
	    				}
	    			}
	    			break;
	    		}
	    	}
	    }
		
		Drawable d = getDrawable();
	    if (d != null) {
	    	// The smaller of the two scale factors is used so the image fits on both axes.
	    	// Example: with 300 by 400 available and a 100 by 200 drawable, the factors are 3 and
	    	// 2, giving 200 by 400 plus padding; adding .5 before the int cast rounds to nearest.
	    	if (scaleByWidth && scaleByHeight) {
	    		double intrinsicWidth = d.getIntrinsicWidth();
	    		double intrinsicHeight = d.getIntrinsicHeight();
	    		if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
		    		double may = Math.abs((double)adjustedHeight / intrinsicHeight);
		    		double max = Math.abs((double)adjustedWidth / intrinsicWidth);
		    		double min = Math.min(max, may);
		    		super.onMeasure(
		    						MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * min) + .5) + paddingX, MeasureSpec.EXACTLY),
		    						MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * min) + .5) + paddingY, MeasureSpec.EXACTLY)
		    					);
	    		} else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
	    	} else if (scaleByWidth) {
	    		double intrinsicWidth = d.getIntrinsicWidth();
	    		if (intrinsicWidth > 0.0) {
		    		// The width spec passes through unchanged and the height follows the
		    		// drawable's ratio. Example: adjustedWidth 300 with a 100 by 200 drawable
		    		// gives an exact height of 600 plus paddingY.
		    		double may = (double)adjustedWidth * d.getIntrinsicHeight() / intrinsicWidth;
		    		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(may + .5) + paddingY, MeasureSpec.EXACTLY));
	    		} else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
	    	} else if (scaleByHeight) {
	    		double intrinsicHeight = d.getIntrinsicHeight();
	    		if (intrinsicHeight > 0.0) {
		    		double may = (double)adjustedHeight * d.getIntrinsicWidth() / intrinsicHeight;
		    		super.onMeasure(MeasureSpec.makeMeasureSpec((int)(may + .5) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
	    		} else {
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
	    	} else {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    } else {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
}
