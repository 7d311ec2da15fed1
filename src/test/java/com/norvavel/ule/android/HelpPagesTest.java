/*
 * Checks the help and information pages. The cart's header menu leads to a help centre web page
 * and to a service page whose phone number starts a call. The recharge rules activity is built on
 * its own; it sends other links to the browser and closes on confirm. cartMenu is the shared path
 * to the menu pages and returns the page it opened.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.norvavel.ule.android.ui.PhoneRechargeRules;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.HelpCenter;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.ServicesInfo;
import com.norvavel.ule.android.ui.wgt.Shoppingcarex;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The help and information pages. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Opens the cart's menu and taps one of its items (0 coupons, 1 service, 2 help). */
	private static View cartMenu(Main main, int item) {
		View root = main.getWindow().getDecorView();
		WGTContainer container = Shop.container(main);
		// Presses the cart button only when the cart is not already showing, so a second call made
		// from the cart goes straight to its menu.
		if (!(container.getCurrentView() instanceof Shoppingcarex))
			Shop.view(root, "bt_car").performClick();
		ViewGroup right = Shop.view(root, "right_layout");
		// The wait ends when the right header holds one child that is not a Button; that child is
		// the menu button clicked next.
		Wait.until("cart menu button", () -> right.getChildCount() == 1 && !(right.getChildAt(0) instanceof Button));
		right.getChildAt(0).performClick();
		// The menu is the list pop_body in the latest popup window. The item's index is passed as
		// both position and id.
		ListView menu = Shop.view(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), "pop_body");
		menu.performItemClick(null, item, item);
		return container.getCurrentView();
	}

	@Test
	public void theCartMenuOpensTheHelpCentreAndTheServicePageThatDials() {
		Main main = Shop.start();
		HelpCenter help = (HelpCenter) cartMenu(main, 2);
		WebView web = (WebView) help.getChildAt(0);
		assertEquals("http://shop.example/event/2012/1128/help.html", shadowOf(web).getLastLoadedUrl());

		// Back leaves the help page, so the second cartMenu call starts from the cart.
		Shop.container(main).Back();
		ServicesInfo service = (ServicesInfo) cartMenu(main, 1);
		Shop.view(service, "customer_tel").performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The expected number is read from the string resource, resolved by name through RLoader,
		// so the check follows whatever the resource holds.
		assertEquals("tel:" + main.getString(RLoader.string(main.getPackageName(), "com_norvavel_ule_android_lib_about_uleTelephoneNuber")),
				call.getDataString());
	}

	@Test
	public void theRechargeRulesOpenLinksInTheBrowserAndConfirmCloses() {
		PhoneRechargeRules rules = Robolectric.buildActivity(PhoneRechargeRules.class).setup().get();
		WebView web = Shop.view(rules.getWindow().getDecorView(), "web");
		assertEquals("http://www.shop.example/event/2013/0403/czgz1.html", shadowOf(web).getLastLoadedUrl());
		// Returning true means the WebView does not load the link itself; the activity starts an
		// ACTION_VIEW intent for it instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.shop.example/event/more.html"));
		Intent browser = shadowOf(rules).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.shop.example/event/more.html", browser.getDataString());

		Shop.view(rules.getWindow().getDecorView(), "confirm").performClick();
		// The confirm button finishes the activity.
		assertTrue(rules.isFinishing());
	}
}
