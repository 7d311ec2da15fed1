package com.norvavel.ule.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's requests go to the stand-in server, until a condition holds. */
public final class Wait {
	private Wait() {
	}

	public static void until(String what, BooleanSupplier done) {
		until(what, 15, done);
	}

	public static void until(String what, int seconds, BooleanSupplier done) {
		long end = System.nanoTime() + seconds * 1_000_000_000L;
		boolean held;
		while (!(held = done.getAsBoolean()) && System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(what, held);
	}
}
