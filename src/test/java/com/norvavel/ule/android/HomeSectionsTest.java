/*
 * Covers the home page's deeper sections against one StubServer. The carousel's promotion item
 * opens a product grid, and the promotion list loads more as it scrolls. A deep link puts the
 * carousel on its special-zone item, whose listings and countdowns are checked. The brand street
 * tile opens a store. Pages are reached by taps on real views; each check then reads the container
 * field's current view and the parameters the server recorded. The countdown test shifts
 * sdkcontext.TIME_DIFF and idles the main looper, so the rows are redrawn on the shifted clock.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvavel.ule.android.ui.Action;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.component.IndexWaterFall;
import com.norvavel.ule.android.ui.wgt.BrandStreet;
import com.norvavel.ule.android.ui.wgt.FamousItemWGT;
import com.norvavel.ule.android.ui.wgt.FamousWGT;
import com.norvavel.ule.android.ui.wgt.Index;
import com.norvavel.ule.android.ui.wgt.PrdDetail;
import com.norvavel.ule.android.ui.wgt.PrdListforPromote;
import com.norvavel.ule.android.ui.wgt.StoreMain;
import com.norvavel.ule.api.ConstData;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The home page's promotion lists, famous brands and special zone, brand street. */
@RunWith(RobolectricTestRunner.class)
public class HomeSectionsTest {
	private static StubServer server;
	/**
	 * Set by each test or by openZones, so helpers and assertions use the container of the shop
	 * just started.
	 */
	private WGTContainer container;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static String text(View row, String name) {
		return ((TextView) Shop.view(row, name)).getText().toString();
	}

	private static AbsListView list(View page) {
		return DeepLinkTest.list(page);
	}

	/** a tap on the carousel's current item */
	private static void tapCarousel(ViewGroup carousel) {
		// DOWN and UP share one point and are 50 ms apart, so the carousel sees a tap, not a drag.
		// The arguments are downTime, eventTime, action, x, y and meta state.
		carousel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		carousel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void promotionItemShowsItsProducts() {
		container = Shop.container(Shop.start());
		ViewGroup carousel = Shop.view(container, "head_scroll");
		Wait.until("carousel shown", () -> carousel.getChildCount() == 4);
		tapCarousel(carousel);
		View page = container.getCurrentView();
		assertTrue(page instanceof PrdListforPromote);
		Wait.until("products shown", () -> list(page).getCount() == 4);
		assertEquals("promo_summer", server.last(ConstData.API_URL_getIndex).get("sectionKeys"));
		// The four list ids are joined with a comma after each one, the last included.
		assertEquals("1001,1003,1008,1013,", server.last(ConstData.API_URL_searchMultipleItem).get("listIds"));
		GridView grid = (GridView) list(page);
		assertEquals("女士连衣裙", text(grid.getChildAt(1), "main_prdName"));
		assertEquals("￥159.00", text(grid.getChildAt(1), "main_salePrice"));

		// Position 1 is the second product, so the detail page asks for list id 1003.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(container.getCurrentView() instanceof PrdDetail);
		Wait.until("product asked for", () -> server.last(ConstData.API_URL_searchItemsByListId) != null);
		assertEquals("1003", server.last(ConstData.API_URL_searchItemsByListId).get("listId"));
	}

	@Test
	public void promotionListPagesOnScroll() throws Exception {
		// The deep link opens the promotion list for promo_week directly, skipping the carousel.
		sdkcontext.setAction(DeepLinkTest.action(PrdListforPromote.class, "promo_week"));
		View page = Shop.container(Shop.start()).getCurrentView();
		Wait.until("first page", () -> list(page).getCount() == 20);
		GridView grid = (GridView) list(page);
		// The first page asks from 0 and gets 20. The second asks for 20 to 40 but gets only 5, so
		// the count stops at 25 and the toast reads 2/2.
		assertEquals("0", server.last(ConstData.API_URL_searchMultipleItem).get("start"));

		// the list asks for the next page when it shows the row five before its end
		grid.setSelection(14);
		Wait.until("second page", () -> grid.getCount() == 25);
		assertEquals("20", server.last(ConstData.API_URL_searchMultipleItem).get("start"));
		assertEquals("40", server.last(ConstData.API_URL_searchMultipleItem).get("end"));
		assertEquals("2/2", ShadowToast.getTextOfLatestToast());

		// Row 19 is the last row; the list toasts its last-page text and makes no third request.
		grid.setSelection(19);
		Wait.until("last page told", () -> "已经是最后一页了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, server.requests(ConstData.API_URL_searchMultipleItem).size());
	}

	/** starts the shop on the carousel's special-zone item (a deep link to the home page) and taps it */
	private ListView openZones() throws Exception {
		// An Action of type 3 whose wgtclass is Index, so the shop opens on the home page and the
		// carousel can be driven to its special zone.
		sdkcontext.setAction(new Action("{type:3,clmid:\"push\",wgtid:\"\",url:\"\",listid:\"\",wgtclass:\""
				+ Index.class.getName() + "\",params:{title:\"名品特卖\"}}"));
		container = Shop.container(Shop.start());
		ViewGroup carousel = Shop.view(container, "head_scroll");
		int width = carousel.getResources().getDisplayMetrics().widthPixels;
		// The carousel pages by screen width, so a scrollX of twice the width puts its third item,
		// the special zone, in view.
		Wait.until("carousel on its special zone", () -> carousel.getChildCount() == 4 && carousel.getScrollX() == 2 * width);
		tapCarousel(carousel);
		assertTrue(container.getCurrentView() instanceof FamousWGT);
		ListView zones = Shop.view(container.getCurrentView(), "famous_listview");
		Wait.until("zones shown", () -> zones.getChildCount() == 2);
		return zones;
	}

	@Test
	public void specialZoneOpensItsListings() throws Exception {
		ListView zones = openZones();
		View row = zones.getChildAt(0);
		assertEquals("服装名品", text(row, "famous_listview_tv_title"));
		assertEquals("当季服装 限时特卖", text(row, "famous_listview_tv_description"));
		assertEquals("5折起", text(row, "famous_listview_tv_discount"));

		zones.performItemClick(row, 0, 0);
		View page = container.getCurrentView();
		assertTrue(page instanceof FamousItemWGT);
		GridView grid = Shop.view(page, "famous_item_gv");
		Wait.until("listings shown", () -> grid.getCount() == 5);
		// Zone 0 is sent by its module key z1 when its listings are requested.
		assertEquals("z1", server.last(ConstData.API_URL_listingIndex).get("moduleKeys"));
		View cell = grid.getChildAt(0);
		assertEquals("纯棉男士T恤", text(cell, "famous_item_info_tv_title"));
		assertEquals("￥39.00", text(cell, "famous_item_info_tv_price"));
		assertEquals("￥59.00", text(cell, "famous_item_info_tv_market"));
		// The market price shows struck through.
		assertTrue((((TextView) Shop.view(cell, "famous_item_info_tv_market")).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
	}

	@Test
	public void countdownRunsOnNetworkTime() throws Exception {
		ListView zones = openZones();
		// The first zone's endTime comes from the reply the server recorded, parsed to
		// milliseconds with the pattern below.
		JsonObject zone = JsonParser.parseString(server.last(ConstData.API_URL_ZONE_SPECIAL).reply).getAsJsonObject()
				.getAsJsonArray("indexInfo").get(0).getAsJsonObject();
		long end = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").parse(zone.get("endTime").getAsString()).getTime();
		// the network clock is ahead by all but 1h02m30s of the first zone's time left, one tick from now
		sdkcontext.TIME_DIFF = end - System.currentTimeMillis() - 1000 - (62 * 60 + 30) * 1000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(text(zones.getChildAt(0), "famous_listview_tv_time").startsWith("0天01小时02分"));
		assertTrue(text(zones.getChildAt(1), "famous_listview_tv_time").startsWith("2天01小时02分"));

		// two hours more: the first zone has ended
		sdkcontext.TIME_DIFF += 2 * 3600 * 1000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("已到期", text(zones.getChildAt(0), "famous_listview_tv_time"));
		assertTrue(text(zones.getChildAt(1), "famous_listview_tv_time").startsWith("1天23小时02分"));
	}

	@Test
	public void brandStreetTileOpensStore() {
		container = Shop.container(Shop.start());
		IndexWaterFall tiles = Shop.view(container, "index_water_fall");
		Wait.until("tiles shown", () -> tiles.getChildCount() == 5);
		((ViewGroup) tiles.getChildAt(2)).getChildAt(0).performClick();
		View page = container.getCurrentView();
		assertTrue(page instanceof BrandStreet);
		IndexWaterFall wall = Shop.view(page, "picture_wall");
		Wait.until("brands shown", () -> wall.getChildCount() == 4);
		// The brand wall comes from the index_brands section; its second tile opens store s2,
		// whose items are then searched by storeId.
		assertEquals("index_brands", server.last(ConstData.API_URL_getIndex).get("sectionKeys"));

		((ViewGroup) wall.getChildAt(1)).getChildAt(0).performClick();
		assertTrue(container.getCurrentView() instanceof StoreMain);
		Wait.until("store asked for", () -> server.last(ConstData.API_URL_searchItems) != null);
		assertEquals("s2", server.last(ConstData.API_URL_searchItems).get("storeId"));
	}
}
