/*
 * Tests how InterstitialHelperBase.showAd and the dismiss callbacks decide when the follow-up
 * action runs, and how its static broadcast receiver picks up the current audio item. The test
 * subclass answers canShow, isLoaded and isReady with one flag and returns its state from a field.
 * InterstitialHelperBase.currentItem, waitingForItem, the registered receiver and
 * InterstitialSession.active are all static and shared between tests, so reset() restores them
 * before each one. The show helper sets the subclass's flag and state, then calls showAd with a
 * counting action, so each test can check how many times the action ran and whether the session is
 * still active.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
	/** The app has no interstitial helper (its ad service is a stand-in); this one only reports what it is told. */
	private static class Helper extends InterstitialHelperBase {
		/**
		 * One of the HelperState constants; getState returns it unchanged.
		 */
		int state;
		/**
		 * Drives all three readiness checks at once, so "ready", "loaded" and "can show" never
		 * disagree in these tests.
		 */
		boolean shows;

		@Override
		protected boolean canShow(Activity activity) {
			// Reporting that it can show also marks the session active, so a later false proves
			// that showAd or a dismiss call ended it.
			if (shows)
				InterstitialSession.active = true;
			return shows;
		}

		@Override
		protected int getState() {
			return state;
		}

		@Override
		protected boolean isLoaded(Activity activity) {
			return shows;
		}

		@Override
		protected void load() {
		}

		@Override
		protected boolean isReady() {
			return shows;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Helper helper = new Helper();
	/**
	 * Counts runs of action; show sets it back to zero before each call.
	 */
	private int runs;
	private final Runnable action = new Runnable() {
		@Override
		public void run() {
			runs++;
		}
	};

	@Before
	public void reset() {
		// The receiver and the item are static; a receiver left by another test is cleared here
		InterstitialHelperBase.unregisterReceiver(app);
		InterstitialHelperBase.currentItem = null;
		InterstitialHelperBase.waitingForItem = false;
		// The session starts active, so any assertion that it is false shows that the code under
		// test turned it off.
		InterstitialSession.active = true;
	}

	/** Shows (or not) in the given state; returns what showAd returned. */
	private boolean show(boolean shows, int state) {
		runs = 0;
		helper.shows = shows;
		helper.state = state;
		// A null activity is passed; none of the subclass's overrides read it.
		return helper.showAd(null, action);
	}

	@Test
	public void showAdRunsTheActionOnceAndEndsTheSessionWhenNothingIsShownOrDoneOrFailed() {
		// Each of these three cases runs the action at once and ends the session: nothing shown in
		// END, shown in DONE, and nothing shown in FAILED. The return value follows what canShow
		// reported.
		assertFalse(show(false, HelperState.END));
		assertEquals(1, runs);
		assertFalse(InterstitialSession.active);

		assertTrue(show(true, HelperState.DONE));
		assertEquals(1, runs);
		assertFalse(InterstitialSession.active);

		assertFalse(show(false, HelperState.FAILED));
		assertEquals(1, runs);
		assertFalse(InterstitialSession.active);

		// Shown and still up: the action waits for the dismissal
		assertTrue(show(true, HelperState.END));
		assertEquals(0, runs);
		// The session stays active because canShow set it and showAd did not clear it while the ad
		// is up.
		assertTrue(InterstitialSession.active);
	}

	@Test
	public void dismissOnEndAndDismissOnDoneRunTheActionOnlyInTheirStates() {
		show(true, HelperState.END);
		// In END state, dismissOnDone ends the session but leaves the action pending. dismissOnEnd
		// then runs it once, and a repeated dismissOnEnd must not run it again.
		helper.dismissOnDone();
		assertEquals(0, runs);
		assertFalse(InterstitialSession.active);
		helper.dismissOnEnd();
		assertEquals(1, runs);
		helper.dismissOnEnd();
		assertEquals(1, runs);

		show(true, HelperState.END);
		// With the state moved to DONE, dismissOnEnd does not run the pending action.
		// dismissOnDone then runs it once the state is DISMISSED.
		helper.state = HelperState.DONE;
		helper.dismissOnEnd();
		assertEquals(0, runs);
		helper.state = HelperState.DISMISSED;
		helper.dismissOnDone();
		assertEquals(1, runs);

		show(true, HelperState.END);
		// DISMISSED is accepted by dismissOnEnd too, so either callback finishes the action in
		// that state.
		helper.state = HelperState.DISMISSED;
		helper.dismissOnEnd();
		assertEquals(1, runs);
	}

	/**
	 * Sends the STATE_CHANGED broadcast the receiver listens for, with the state given by its enum
	 * name and the item as an extra. The main looper is then idled, so delivery has happened
	 * before the caller's assertions.
	 */
	private void sendState(AudioService.PlayerState state, AudioItem item) {
		sendState(state, item, app);
	}

	private void sendState(AudioService.PlayerState state, AudioItem item, Context sender) {
		Intent intent = new Intent("com.syrefen.burung.merpati.dara.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrefen.burung.merpati.dara.extra.STATE", state.name());
		intent.putExtra("com.syrefen.burung.merpati.dara.extra.CURRENT_ITEM", item);
		sender.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receiverTakesTheItemOfTheFirstPausedBroadcastAfterWaitingForItemIsSet() throws Exception {
		AudioItem first = new AudioItem("track1.mp3", "One", "", AudioItem.TrackType.ASSET);
		AudioItem second = new AudioItem("track2.mp3", "Two", "", AudioItem.TrackType.ASSET);
		InterstitialHelperBase.registerReceiver(app);

		// Before waitingForItem is set, even a Paused broadcast leaves currentItem null.
		sendState(AudioService.PlayerState.Paused, first);
		assertNull(InterstitialHelperBase.currentItem);

		InterstitialHelperBase.waitingForItem = true;
		// While waiting, a Playing broadcast is ignored. Only the first Paused item is taken, and
		// taking it clears waitingForItem, so the later Paused broadcast for second does not
		// replace first.
		sendState(AudioService.PlayerState.Playing, second);
		assertNull(InterstitialHelperBase.currentItem);
		sendState(AudioService.PlayerState.Paused, first);
		sendState(AudioService.PlayerState.Paused, second);
		assertTrue(first.matches(InterstitialHelperBase.currentItem));
		assertFalse(InterstitialHelperBase.waitingForItem);

		// Another app's broadcast is not heard
		InterstitialHelperBase.waitingForItem = true;
		sendState(AudioService.PlayerState.Paused, second, ScreenRun.otherApp());
		assertTrue(first.matches(InterstitialHelperBase.currentItem));
	}

	/**
	 * Counts only AudioServiceReceiver instances among the application's registered receivers, so
	 * receivers registered by other code do not change the result.
	 */
	private int registeredReceivers() {
		int count = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver instanceof InterstitialHelperBase.AudioServiceReceiver)
				count++;
		}
		return count;
	}

	@Test
	public void registerReceiverIsIdempotentAndUnregisterReceiverClearsIt() {
		InterstitialHelperBase.registerReceiver(app);
		// A second registration must not add a second receiver. After an unregister, registering
		// again must work.
		InterstitialHelperBase.registerReceiver(app);
		assertEquals(1, registeredReceivers());

		InterstitialHelperBase.unregisterReceiver(app);
		assertEquals(0, registeredReceivers());
		InterstitialHelperBase.registerReceiver(app);
		assertEquals(1, registeredReceivers());
	}
}
