package com.syrefen.burung.merpati.dara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** Colour value of a theme attribute, e.g. R.attr.colorPrimary. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** Resource id an attribute points to, 0 = none. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** Active control colour: the theme's textColorPrimary. */
	public static int getTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** Inactive control colour: the theme's textColorSecondary, else activeColor at half alpha. */
	public static int getInactiveColor(Context themed, int activeColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			if (a.hasValue(0)) {
				return a.getColor(0, 0);
			}
		} finally {
			a.recycle();
		}
		return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
