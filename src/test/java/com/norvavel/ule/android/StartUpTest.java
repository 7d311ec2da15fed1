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
		Main main = Shop.start();
		Wait.until("uuid stored", () -> !sdkcontext.getcachedUUID().isEmpty());
		assertEquals(1, server.requests(ConstData.API_URL_getUuid).size());
		assertEquals(1, server.requests(ConstData.API_URL_HUAQING_REGISTER).size());
		assertTrue(sdkcontext.PAY_SESSION_ID.endsWith(sdkcontext.getcachedUUID().substring(10)));
		assertFalse(server.linkLogs().isEmpty());
		assertEquals(View.VISIBLE, Shop.view(main.getWindow().getDecorView(), "main_foot").getVisibility());
	}
}
