package com.syrefen.burung.merpati.dara;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app, prints what the start lists and, given -Dscreen=NAME,
 * opens that screen from the list and prints its title, its rows and the controls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
	@Test
	public void run() throws Exception {
		System.out.println("Start lists: " + ScreenRun.listed(ScreenRun.start().get()));
		String name = System.getProperty("screen");
		if (name != null) {
			ScreenRun run = new ScreenRun(name);
			try {
				Activity screen = run.open(run.app.getString(run.app.getResources()
						.getIdentifier(name + "_activity_title", "string", run.app.getPackageName())));
				System.out.println("Opened " + name + ": " + screen.getTitle());
				System.out.println("Rows: " + run.rows());
				System.out.println("Controls: " + run.controls());
			} finally {
				run.close();
			}
		}
	}
}
