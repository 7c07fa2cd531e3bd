/*
 * Exercises two helpers: TimeFormatter, which turns milliseconds into clock text, and
 * BlinkController, which calls a runnable over and over on the main looper. Robolectric's paused
 * main looper lets the blink test move time forward by exact amounts with idleFor, so the tick
 * count is deterministic.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void timeFormats() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Negative input gives the same text as zero rather than a minus sign.
        assertEquals("0:00", TimeFormatter.format(-5000));
        // 9999 ms shows as "0:09", so leftover milliseconds are dropped, not rounded up.
        assertEquals("0:09", TimeFormatter.format(9999));
        // Below one hour the minutes are not padded: 725000 ms is 12 min 5 s, which gives "12:05".
        // From 3600000 ms an hour field is added in front.
        assertEquals("12:05", TimeFormatter.format(725000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }

    @Test
    public void blinkTicksEveryHalfSecondUntilStopped() {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });
        blinker.start();
        // A second start must not schedule a second chain of ticks. Ticks at 500, 1000 and 1500 ms
        // give 3 within 1600 ms; two chains would give 6.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks.get());

        blinker.stop();
        // After stop, another 2000 ms of looper time must add no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks.get());
    }
}
