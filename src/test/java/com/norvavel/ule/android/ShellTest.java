/*
 * Exercises the shell activity Main, started through Shop.start against a StubServer shared by the
 * class. It covers tab switching and its logged page switch, the loading overlay driven by
 * UleEvents, the offline page, connectivity listeners, retrying after an offline start, and Back
 * on the home page. setOnline changes what ConnectivityManager reports and hands the connectivity
 * broadcast to the receivers directly. It then waits until sdkcontext's device info agrees, so the
 * code after it sees the new state.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.Index;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.NoNetwork;
import com.norvavel.ule.android.ui.wgt.Search;
import com.norvavel.ule.android.ui.wgt.UleEvent;
import com.norvavel.ule.api.ConstData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** The shell's tabs, page-switch log, loading overlay, offline page, connectivity, Back and opening again. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static void setOnline(boolean online) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online is a connected Wi-Fi network; offline means no active network at all.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// Android hands a broadcast to the receivers registered at run time before the manifest's.
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The broadcast is never sent; each receiver that matches the intent is called directly on
		// the test thread, in reversed order.
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
		Collections.reverse(receivers);
		for (BroadcastReceiver receiver : receivers)
			receiver.onReceive(app, intent);
		// Returns only once the shop's own record of the network matches, so the assertions that
		// follow do not race the receivers.
		Wait.until("broadcast delivered", () -> sdkcontext.device.deviceInfo.isNetconnected() == online);
	}

	@Test
	public void tabsLogEachPageSwitchAndGoOfflineToTheNoNetworkPage() {
		Main main = Shop.start();
		View root = main.getWindow().getDecorView();
		WGTContainer container = Shop.container(main);
		List<Boolean> states = new ArrayList<Boolean>();
		// The listener is registered after start, so states holds only the changes that setOnline
		// makes below.
		sdkcontext.SetConnectivityListener(states::add);

		Shop.view(root, "bt_search").performClick();
		assertTrue(container.getCurrentView() instanceof Search);
		// The home tab, now unselected, must show the middle grey colour.
		assertEquals(main.getResources().getColor(RLoader.color(main.getPackageName(), "com_norvavel_ule_android_lib_middleGrey")),
				((Button) Shop.view(root, "bt_home")).getCurrentTextColor()); // the tabs not selected
		// The page switch goes to the link-log endpoint; its current parameter starts with the
		// Search page's name followed by a #.
		Wait.until("page switch logged", () -> server.requests(ConstData.API_URL_upLinkLog).stream()
				.anyMatch(r -> r.get("current").startsWith("ui.wgt.Search#")));

		// The first event must show the overlay, and the second must hide it again.
		container.dispatchUleEvent(new UleEvent(77841));
		View overlay = Shop.view(root, "alphaLayer_dialog");
		assertEquals(View.VISIBLE, overlay.getVisibility());
		container.dispatchUleEvent(new UleEvent(77857));
		assertEquals(View.GONE, overlay.getVisibility());

		setOnline(false);
		// A tab picked while offline lands on the NoNetwork page instead of its own page.
		Shop.view(root, "bt_car").performClick();
		assertTrue(container.getCurrentView() instanceof NoNetwork);
		setOnline(true);
		assertEquals("[true]", states.toString()); // listeners hear only of the network coming back
	}

	@Test
	public void retryOnAnOfflineStartOpensTheHomePage() {
		setOnline(false);
		Main main = Shop.start();
		WGTContainer container = Shop.container(main);
		assertTrue(container.getCurrentView() instanceof NoNetwork);
		setOnline(true);
		// The retry button is found by its text; after the network returns it must open Index and
		// keep the activity alive.
		Screen.tap(main.getWindow().getDecorView(), "重试");
		assertTrue(container.getCurrentView() instanceof Index);
		assertFalse(main.isFinishing());
	}

	@Test
	public void backOnTheLastPageLogsOutAndFinishes() {
		Main main = Shop.start();
		ViewGroup tiles = Shop.view(Shop.container(main).getCurrentView(), "index_water_fall");
		// Back is pressed only once the home tiles are in and no dialog is showing, so it acts on
		// the home page.
		Wait.until("home page shown", () -> tiles.getChildCount() > 0 && !Main.isDialogShow);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		// Back on the last page also logs out, which leaves no user token.
		assertNull(sdkcontext.user.userToken);
		// This passes only if the token comes back, because Shop.start waits for it.
		Shop.start(); // the shop opened again in the same process logs in again
	}
}
