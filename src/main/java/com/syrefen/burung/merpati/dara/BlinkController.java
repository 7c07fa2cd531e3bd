/*
 * The loop runnable runs the tick and then posts itself again. The first tick therefore comes one
 * interval after start(), and stop() ends the chain by removing the pending post.
 */
package com.syrefen.burung.merpati.dara;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread between start() and stop(). */
public class BlinkController {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Keeps a second start() from starting a second chain of posts, which would double the
		// tick rate.
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
