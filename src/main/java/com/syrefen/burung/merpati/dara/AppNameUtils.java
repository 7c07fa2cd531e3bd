package com.syrefen.burung.merpati.dara;

import android.content.Context;

public final class AppNameUtils {
	private AppNameUtils() {
	}

	/** The app sets no theme colour of its own: -1. */
	public static int getThemeColor(Context context) {
		return -1;
	}

	/** The application label; the colour is ignored. */
	public static String getAppName(Context context, int themeColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
