package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.api.ConstData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J01, J02, J03: the app starts as the host starts it, registers, and shows the shell. */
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
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Wait.until("logged in", () -> sdkcontext.user.userToken != null && !sdkcontext.user.userToken.isEmpty());
		Wait.until("uuid stored", () -> !sdkcontext.getcachedUUID().isEmpty());
		assertEquals(1, server.requests(ConstData.API_URL_getUuid).size());
		assertTrue(sdkcontext.PAY_SESSION_ID.endsWith(sdkcontext.getcachedUUID().substring(10)));
		assertFalse(server.linkLogs().isEmpty());
		View foot = main.findViewById(RLoader.id(main.getPackageName(), "com_norvavel_ule_android_lib_main_foot"));
		assertEquals(View.VISIBLE, foot.getVisibility());
	}
}
