package com.syrefen.burung.merpati.dara;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the screen's layout through the setContentView() hook, then shows the
 * theme's action bar, with the Up arrow when a parent named by getParentClassNamesArray() exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers whether an activity has a parent to go Up to.
	 */
	public static class ActivityHelper {
		/**
		 * True when the activity is an AndromoActivity whose parent names include a loadable
		 * Activity class. The theme name is not used.
		 */
		public boolean isReachable(Activity activity, String theme) {
			return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Colours taken from an image, -1 for none. This base shows no image, so it never calls it.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	// The first parent class named that is an Activity, or null.
	private static Class<?> findParent(AndromoActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (Activity.class.isAssignableFrom(parent)) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// not in this build: try the next name
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The base has no general actions to add, so the flag changes nothing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean enableGeneralActions) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes back to the parent, clearing the screens opened above it
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = findParent(this);
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
