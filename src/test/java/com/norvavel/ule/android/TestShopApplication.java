package com.norvavel.ule.android;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.Map;

import org.robolectric.TestLifecycleApplication;

/**
 * The host's application in the tests (robolectric.properties names it): after each test it waits
 * until no thread runs the shop's code and the main looper has taken what they posted, so that no
 * answer or image that comes after a test's last check lands in the next test's start-up.
 */
public class TestShopApplication extends ShopApplication implements TestLifecycleApplication {
	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		// checked twice, 50 ms apart, as a thread just handed work may not have entered it yet; up to
		// 40 s, as a request that the stand-in server took just as it stopped gets no answer and ends
		// only at the shop's read timeout of 15 s
		Wait.until("the shop's threads ended", 40, () -> {
			if (!quiet())
				return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return quiet();
		});
	}

	private boolean quiet() {
		shadowOf(getMainLooper()).idle();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement f : e.getValue())
				if (e.getKey() != Thread.currentThread() && f.getClassName().startsWith("com.norvavel."))
					return false;
		return shadowOf(getMainLooper()).isIdle();
	}
}
