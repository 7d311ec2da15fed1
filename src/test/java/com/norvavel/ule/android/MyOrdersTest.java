/*
 * Checks My orders. Orders are created on the StubServer through the create-order service, then
 * the list is opened from the cart and read tab by tab. Each test starts its own server and shop
 * in setUp, so orders made in one test do not reach another; eachTabListsItsStatuses relies on the
 * to-pay tab starting empty. The tabs send different coOrderStatus and dloOrderStatus filters. The
 * list loads its second page by page index as its end comes into view.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.Index;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.OrderDetail;
import com.norvavel.ule.android.ui.wgt.OrderToPay;
import com.norvavel.ule.android.ui.wgt.PrdDetail;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingHQCreateOrderService;
import com.norvavel.ule.api.service.android.AsyncShoppingHQCreateOrderService;
import com.norvavel.ule.common.domain.OrderViewModle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** My orders in three tabs, paged, and an order's detail. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {
	private StubServer server;
	private Main main;
	private View root;
	private WGTContainer container;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		main = Shop.start();
		root = main.getWindow().getDecorView();
		container = Shop.container(main);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** an order of the user's cart items ("listId:itemId:count,"), made by the call OrderConfirm makes; its esc_orderid */
	static String order(String items) {
		// A one-slot array, because the listener cannot assign a local. Success fills it and
		// Failure leaves it null, so only a created order meets the wait below.
		final String[] esc = { null };
		// The receiver name and phone given here are what the detail test later finds on screen.
		AsyncShoppingHQCreateOrderService s = new AsyncShoppingHQCreateOrderService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, "", sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(),
				new ShoppingHQCreateOrderService.HQOrderInfo("", sdkcontext.user.userID, "张三", "11", "1101", "110101", "100010",
						"建国门内大街1号", "13800000000", "", "", "3", false, "0", "", "", items, sdkcontext.PAY_SESSION_ID, "",
						sdkcontext.hq_device_id), "MOBILE_SDK_HUAQIN");
		s.setHQCreateOrderServiceLinstener(new ShoppingHQCreateOrderService.HQCreateOrderServiceLinstener() {
			public void Start(httptaskresult r) {
			}

			public void Success(httptaskresult r, OrderViewModle o) {
				esc[0] = o.order.esc_orderid;
			}

			public void Failure(httptaskresult r) {
			}
		});
		try {
			s.getData();
		} catch (Exception e) {
			// getData's checked exception becomes an AssertionError, so callers need no throws
			// clause.
			throw new AssertionError(e);
		}
		Wait.until("order made", () -> esc[0] != null);
		return esc[0];
	}

	private void openMyOrders() {
		Shop.view(root, "bt_car").performClick();
		Screen.tap(root, "我的订单");
		Wait.until("orders asked", () -> server.last(ConstData.API_URL_listOrders) != null);
	}

	@Test
	public void orderMadeIsListedToPayAndShownInDetail() {
		// Two units of item 100101 from list 1001, so the row reads 共2件商品.
		String esc = order("1001:100101:2,");
		openMyOrders();
		Screen.await(root, esc);
		// The tab shown first sends coOrderStatus 3.
		assertEquals("3", server.last(ConstData.API_URL_listOrders).get("coOrderStatus"));
		assertNotNull(Screen.find(root, "共2件商品"));
		assertNotNull(Screen.find(root, "￥88.00"));

		Screen.tap(root, "去付款");
		Wait.until("to pay", () -> container.getCurrentView() instanceof OrderToPay);
		Shop.view(root, "bt_back").performClick();

		Screen.await(root, esc);
		// Tapping row 0 opens the order's detail, and tapping its product opens that product by
		// list id 1001.
		Screen.tapRow(Screen.list(container.getCurrentView()), 0);
		Wait.until("detail", () -> container.getCurrentView() instanceof OrderDetail);
		Screen.await(root, "纯棉男士T恤");
		View detail = container.getCurrentView();
		assertNotNull(Screen.find(detail, esc));
		assertNotNull(Screen.find(detail, "张三"));
		assertNotNull(Screen.find(detail, "13800000000"));
		assertNotNull(Screen.find(detail, "在线支付"));
		assertNotNull(Screen.find(detail, "￥78.00"));
		assertEquals(View.GONE, Shop.view(detail, "order_list_prd_info_iv_comment").getVisibility());

		Screen.tap(detail, "纯棉男士T恤");
		Wait.until("product", () -> server.last(ConstData.API_URL_searchItemsByListId) != null);
		assertTrue(container.getCurrentView() instanceof PrdDetail);
		assertEquals("1001", server.last(ConstData.API_URL_searchItemsByListId).get("listId"));
	}

	@Test
	public void eachTabListsItsStatuses() {
		openMyOrders();
		Screen.await(root, "去逛逛");
		String delivered = null, done = null;
		// Sorts the server's orders by order_status: 5 goes to delivered and any other to done.
		// When several match, the last one of each kind wins.
		for (com.google.gson.JsonObject o : server.orders())
			if ("5".equals(o.get("order_status").getAsString()))
				delivered = o.get("esc_orderid").getAsString();
			else
				done = o.get("esc_orderid").getAsString();

		Screen.tap(root, "待收货");
		Screen.await(root, delivered);
		assertNull(Screen.find(root, done));
		StubServer.Req r = server.last(ConstData.API_URL_listOrders);
		assertEquals("4", r.get("coOrderStatus"));
		assertEquals("4,5,6,10", r.get("dloOrderStatus"));

		Screen.tap(root, "已完成");
		Screen.await(root, done);
		r = server.last(ConstData.API_URL_listOrders);
		assertEquals("", r.get("coOrderStatus"));
		assertEquals("7,8,9", r.get("dloOrderStatus"));

		Screen.tap(root, "待支付"); // asks again: the list is emptied until the answer comes
		Screen.await(root, "去逛逛");
		// The empty tab's 去逛逛 returns to the home page. An order made there then shows when My
		// orders is opened again.
		Screen.tap(root, "去逛逛");
		Wait.until("index", () -> container.getCurrentView() instanceof Index);
		String esc = order("1007:100701:1,");
		openMyOrders();
		Screen.await(root, esc);
	}

	@Test
	public void aLongListLoadsItsNextPage() {
		// Twenty-five orders: 20 fill the first page and 5 come on the second.
		for (int i = 0; i < 25; i++)
			order("1007:100701:1,");
		openMyOrders();
		Wait.until("first page", () -> {
			Screen.settle();
			ListView l = Screen.list(container.getCurrentView());
			return l != null && l.getCount() == 20;
		});
		ListView list = Screen.list(container.getCurrentView());
		// Moving the selection two rows at a time up to row 18, settling after each step, scrolls
		// the list toward its end so it asks for the next page.
		for (int i = 0; i < 20; i += 2) {
			list.setSelection(i);
			Screen.settle();
		}
		Wait.until("second page", () -> {
			Screen.settle();
			return list.getCount() == 25;
		});
		// startIndex is a page number here, 2 for the second page, not a row offset. Exactly two
		// requests show the scrolling asked only once more.
		assertEquals("2", server.last(ConstData.API_URL_listOrders).get("startIndex"));
		assertTrue(server.requests(ConstData.API_URL_listOrders).size() == 2);
	}
}
