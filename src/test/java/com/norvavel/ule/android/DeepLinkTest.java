/*
 * Puts a pending Action on sdkcontext before Main starts, then checks which page Main shows and
 * what that page loads. One case opens a promotion list by listing id; the other opens the
 * famous-items grid for a module key. Both tests share one stub server.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.FamousItemWGT;
import com.norvavel.ule.android.ui.wgt.Index;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.PrdListforPromote;
import com.norvavel.ule.api.ConstData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The host sets an Action, Main opens its page on resume and delivers it (event 3846). */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static Action action(Class<?> page, String listid) throws Exception {
		// The page is chosen by its class name, and listid is what that page loads; wgtid and url
		// are left empty.
		return new Action("{type:3,clmid:\"push\",wgtid:\"\",url:\"\",listid:\"" + listid + "\",wgtclass:\"" + page.getName() + "\"}");
	}

	@Test
	public void actionOpensPromotionListOnce() throws Exception {
		sdkcontext.setAction(action(PrdListforPromote.class, "promo_food"));
		// setup() runs Main through create, start and resume, so the page is open before the first
		// assertion.
		ActivityController<Main> run = Robolectric.buildActivity(Main.class).setup();
		WGTContainer container = Shop.container(run.get());
		View page = container.getCurrentView();
		assertTrue(page instanceof PrdListforPromote);
		Wait.until("products shown", () -> list(page).getCount() == 3);
		assertTrue(list(page) instanceof ListView);
		// The three listings are sent in one request, each followed by a comma.
		assertEquals("1008,1009,1010,", server.last(ConstData.API_URL_searchMultipleItem).get("listIds"));
		assertEquals("坚果礼盒", ((TextView) Shop.view(list(page).getChildAt(0), "product_list_name")).getText().toString());

		// Main comes back: the action was read once, so its page is neither opened again nor reloaded
		run.pause().resume();
		assertSame(page, container.getCurrentView());
		assertEquals(3, list(page).getCount());
	}

	/** the product list or grid of a PrdListBase page */
	static AbsListView list(View page) {
		// Assumes the page's first child is a group whose first child is the list; any other
		// layout fails the cast.
		return (AbsListView) ((ViewGroup) ((ViewGroup) page).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void actionOpensFamousItemsForModuleKeys() throws Exception {
		sdkcontext.setAction(action(FamousItemWGT.class, "z2"));
		WGTContainer container = Shop.container(Shop.start());
		assertTrue(container.getCurrentView() instanceof FamousItemWGT);
		GridView grid = Shop.view(container.getCurrentView(), "famous_item_gv");
		Wait.until("listings of z2 shown", () -> grid.getCount() == 3);
		container.Back();
		// assertSame on the class requires exactly Index, not a subclass.
		assertSame(Index.class, container.getCurrentView().getClass());
	}
}
