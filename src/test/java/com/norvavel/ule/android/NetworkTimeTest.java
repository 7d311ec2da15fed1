/*
 * Checks that the service the app starts at launch resolves to GetNetworkTimeService. It then
 * seeds a stored difference of -1500, runs one start command until the service stops itself, and
 * expects sdkcontext.TIME_DIFF still to read -1500.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norvavel.ule.android.ui.GetNetworkTimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The network-time service that init starts keeps the last difference when no time server answers. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTimeTest {

	@Test
	public void withoutATimeServerTheLastDifferenceStays() {
		Application app = RuntimeEnvironment.getApplication();
		// getNextStartedService pops the first service intent the shadow application recorded, so
		// it is read before anything else starts a service.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GetNetworkTimeService.class.getName(),
				app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		// Seeding a known value before the service runs gives the final assertion something
		// definite to compare against.
		sdkcontext.setSharedPreferences("TIMEDIFF", "-1500");
		GetNetworkTimeService service = Robolectric.buildService(GetNetworkTimeService.class, started).create()
				.startCommand(0, 1).get();
		// The service finishes asynchronously; waiting for stopSelf keeps TIME_DIFF from being
		// read before the service is done.
		Wait.until("service stopped", () -> shadowOf(service).isStoppedBySelf());
		assertEquals(-1500, sdkcontext.TIME_DIFF);
	}
}
