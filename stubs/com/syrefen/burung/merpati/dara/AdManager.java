package com.syrefen.burung.merpati.dara;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: no ad is ever loaded, so the
 * screens' ad container stays empty and hidden, and a refresh does nothing.
 */
public final class AdManager {
	public static void setup(Activity activity, LinearLayout container) {
		container.setVisibility(View.GONE);
	}

	public static void refresh() {
	}
}
