/*
 * Checks what the shop does when started as the host starts it. It covers its calls to the
 * StubServer started for the class, the values it keeps in sdkcontext, the visible footer, and the
 * push service it launches and later stops.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.api.ConstData;
import com.norvavel.pushmsg.pull.TomPushMsgService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The app starts as the host starts it, registers, shows the shell, runs the push service. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void startRegistersAndShowsTheShell() {
		Main main = Shop.start();
		// The UUID is waited for before the request counts are checked, since it may be stored
		// after Shop.start returns.
		Wait.until("uuid stored", () -> !sdkcontext.getcachedUUID().isEmpty());
		assertEquals(1, server.requests(ConstData.API_URL_getUuid).size());
		assertEquals(1, server.requests(ConstData.API_URL_HUAQING_REGISTER).size());
		// substring(10) drops the cached UUID's first ten characters; the pay session id must end
		// with the rest.
		assertTrue(sdkcontext.PAY_SESSION_ID.endsWith(sdkcontext.getcachedUUID().substring(10)));
		assertFalse(server.linkLogs().isEmpty());
		assertEquals(View.VISIBLE, Shop.view(main.getWindow().getDecorView(), "main_foot").getVisibility());
		assertEquals(sdkcontext.mDevideToken, sdkcontext.getDeviceToken());
		assertFalse(sdkcontext.getDeviceToken().isEmpty());
	}

	@Test
	public void refusedRegisterIsAskedTwiceMoreThenLeft() {
		Shop.start();
		server.clearRequests();
		// Blanking the stored device id makes startShopping register again.
		sdkcontext.hq_device_id = "";
		sdkcontext.startShopping();
		// Three is the first request plus two more; after two seconds of wall time the count must
		// still be three, so a fourth request inside that window fails the test.
		Wait.until("asked twice more", () -> server.requests(ConstData.API_URL_HUAQING_REGISTER).size() == 3);
		long asked = System.nanoTime();
		Wait.until("two seconds passed", () -> System.nanoTime() - asked > 2_000_000_000L);
		assertEquals(3, server.requests(ConstData.API_URL_HUAQING_REGISTER).size());
	}

	@Test
	public void pushServiceStartsWithTheDeviceIdAndStopsOnTheBroadcast() {
		Application app = RuntimeEnvironment.getApplication();
		// The services started during start-up are taken one at a time until the push service's
		// intent turns up.
		Intent push = shadowOf(app).getNextStartedService();
		while (!push.getComponent().getClassName().equals(TomPushMsgService.class.getName()))
			push = shadowOf(app).getNextStartedService();
		assertEquals("demo-user-1", push.getStringExtra("tompushmsguid"));
		Wait.until("device registered", () -> server.last(ConstData.API_URL_storeDeviceInfo) != null);
		assertEquals("demo-user-1", server.last(ConstData.API_URL_storeDeviceInfo).get("deviceToken"));
		assertEquals("", server.last(ConstData.API_URL_storeDeviceInfo).params.get("pushFlag"));
		// The service is created and sent one start command; stopPushMsgService must then make it
		// stop itself.
		TomPushMsgService service = Robolectric.buildService(TomPushMsgService.class, push).create()
				.startCommand(0, 1).get();
		sdkcontext.stopPushMsgService(app);
		Wait.until("push service stopped", () -> shadowOf(service).isStoppedBySelf());
	}
}
