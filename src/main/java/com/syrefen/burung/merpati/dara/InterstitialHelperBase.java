package com.syrefen.burung.merpati.dara;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If we have no intent, or the wrong intent, ignore it
			if ((intent == null) || !"com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED".equals(intent.getAction()))
				return;

			// Parse the playback state
			String status_string = intent.getStringExtra("com.syrefen.burung.merpati.dara.extra.STATE");
			// valueOf throws if the state extra is missing or is not a PlayerState name.
			AudioService.PlayerState status = AudioService.PlayerState.valueOf(status_string);

			switch (status) {
				// When paused, take the current item if we are waiting for it
				case Paused:
					// Only the first Paused broadcast after waitingForItem is set updates
					// currentItem.
					if (waitingForItem) {
						currentItem = intent.getParcelableExtra("com.syrefen.burung.merpati.dara.extra.CURRENT_ITEM");
						waitingForItem = false;
					}
					break;

				default:
					break;
			}
		}
	}

	boolean enabled = true;

	static Context appContext;

	static boolean paused;

	/**
	 * The receiver for audio service state changes, null while not registered
	 */
	private static AudioServiceReceiver receiver = null;

	/**
	 * Idempotent: further calls do nothing while a receiver is registered.
	 */
	static void registerReceiver(Context context) {
		// Only create if we have none
		if (receiver != null)
			return;

		// Register the receiver and store it so it can be unregistered later
		IntentFilter broadcastFilter = new IntentFilter("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
		broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new AudioServiceReceiver();
		context.registerReceiver(receiver, broadcastFilter, AudioService.BROADCAST_PERMISSION, null);
	}

	static void unregisterReceiver(Context context) {
		// Only unregister if we have it
		if (receiver != null) {
			// unregisterReceiver throws IllegalArgumentException when this receiver was never
			// registered with this context.
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}

			// Cleared even when unregistering failed, so a later registerReceiver creates a new
			// receiver.
			receiver = null;
		}
	}

	/**
	 * The item reported by the audio service when it was paused
	 */
	static AudioItem currentItem;

	/**
	 * Whether the next paused state should update the current item
	 */
	static boolean waitingForItem;

	private Runnable pendingAction;

	/**
	 * Cleared after running, so each action runs at most once even though showAd and both dismiss
	 * methods can reach it.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Returns whether an ad was shown. When it returns false, the action has already run and the
	 * session has ended.
	 */
	public final boolean showAd(Activity activity, Runnable pendingAction) {
		// Remember the action to run; a previous one is replaced
		this.pendingAction = pendingAction;

		// In this state the action runs before trying to show anything
		if (getState() == HelperState.FAILED) {
			// A FAILED helper still reaches canShow below; the action will not run twice because
			// it was cleared here.
			runPendingAction();
			InterstitialSession.end();
		}

		// Try to show, unloaded ads will return false
		boolean shown = canShow(activity);

		// Run the action now if nothing was shown or the state asks for it
		if (!shown || getState() == HelperState.DONE) {
			runPendingAction();
			InterstitialSession.end();
		}

		return shown;
	}

	protected void onHidden() {
	}

	protected abstract boolean canShow(Activity activity);

	protected abstract int getState();

	protected abstract boolean isLoaded(Activity activity);

	protected abstract void load();

	/**
	 * Always ends the session, but runs the action only in END or DISMISSED.
	 */
	protected final void dismissOnEnd() {
		// Run the action only in these states
		if (getState() == HelperState.END || getState() == HelperState.DISMISSED) {
			runPendingAction();
		}

		InterstitialSession.end();
	}

	/**
	 * Like dismissOnEnd, but the action runs only in DISMISSED.
	 */
	protected final void dismissOnDone() {
		// Run the action only in this state
		if (getState() == HelperState.DISMISSED) {
			runPendingAction();
		}

		InterstitialSession.end();
	}

	protected abstract boolean isReady();
}
