/*
 * Goes from the home page to the empty cart, opens its header menu and taps the first item. It
 * then checks that the coupon list asked with status 0 and shows the two usable coupons with their
 * rule, value and end date, but not CP09001.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.MyCouponListWGT;
import com.norvavel.ule.api.ConstData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** My coupons from the empty cart's "more" menu. */
@RunWith(RobolectricTestRunner.class)
public class MyCouponsTest {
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
	public void usableCouponsAreListed() {
		Main main = Shop.start();
		View root = main.getWindow().getDecorView();
		WGTContainer container = Shop.container(main);
		Shop.view(root, "bt_car").performClick();
		ViewGroup right = Shop.view(root, "right_layout");
		// An ImageView as the right header's first child is the empty cart's menu button, which
		// the next tap opens.
		Wait.until("the empty cart's menu", () -> right.getChildAt(0) instanceof ImageView); // the empty cart shows from the start
		Screen.tapHeaderRight(root);
		Screen.tapPopupItem(0);
		Wait.until("coupons", () -> container.getCurrentView() instanceof MyCouponListWGT);
		assertEquals("0", server.last(ConstData.API_URL_getCouponInfo).get("status"));
		// Awaiting CP10002 waits for the reply, so the finds after it run on a filled list.
		Screen.await(root, "CP10002");
		assertNotNull(Screen.find(root, "CP10001"));
		assertNotNull(Screen.find(root, "满50元可用"));
		assertNotNull(Screen.find(root, "￥20"));
		assertTrue(Screen.find(root, "2099-12-31") != null);
		assertEquals(null, Screen.find(root, "CP09001"));
	}
}
