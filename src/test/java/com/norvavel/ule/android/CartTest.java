/*
 * Drives the cart page against a stub server. Items are added from product pages, the cart tab is
 * opened and waited on until its rows are priced, and then rows are edited, deleted, selected and
 * paid for. Each test starts its own server and Main in start and stops the server afterwards, so
 * one test's request log never carries into the next. Helpers find views by resource name through
 * Shop.view and wait on conditions with Wait.until. Assertions read both the screen and the
 * server's log of requests and replies.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.component.shoppingcarlist;
import com.norvavel.ule.android.ui.wgt.Index;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.OrderConfirm;
import com.norvavel.ule.android.ui.wgt.PrdDetail;
import com.norvavel.ule.android.ui.wgt.ServicesInfo;
import com.norvavel.ule.android.ui.wgt.Shoppingcarex;
import com.norvavel.ule.api.ConstData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** View and edit the cart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // room for every row of the cart list
public class CartTest {
	/**
	 * Its request log, with each request's parameters and reply, is what most assertions inspect.
	 */
	private StubServer server;
	private Main main;
	private WGTContainer c;

	@Before
	public void start() throws Exception {
		// the selections and failed rows are kept in static fields, which a new process starts without
		shoppingcarlist.TypeCache.clear();
		shoppingcarlist.failItems.clear();
		server = StubServer.start();
		// The container is taken from main, so Shop.start has to run before Shop.container.
		main = Shop.start();
		c = Shop.container(main);
	}

	@After
	public void stopServer() {
		// Runs after every test, so each test's start gets a fresh server.
		server.stop();
	}

	/** presses back as a user does: again when the first press only closed the loading overlay */
	private void back() {
		// The view is captured before pressing so that a second press happens only when the first
		// left the same page object showing.
		View v = c.getCurrentView();
		c.Back();
		if (c.getCurrentView() == v)
			c.Back();
	}

	/** adds count of the listing's first item from its product page */
	private void add(String listId, int count) {
		if (c.getCurrentView() instanceof PrdDetail)
			back();
		PrdDetail p = (PrdDetail) c.Add(PrdDetail.class);
		p.getdata(listId);
		// The product counts as loaded once vi_large_pic_comm contains 条.
		Wait.until("product " + listId, () -> text(p, "vi_large_pic_comm").contains("条"));
		((EditText) Shop.view(p, "vi_large_pic_et_num")).setText(String.valueOf(count));
		// The count is taken before the click so the wait can tell this add from earlier ones. The
		// reply check is needed because a request is logged before it is answered.
		int before = server.requests(ConstData.API_URL_addCart).size();
		click(p, "vi_large_pic_addtocar");
		Wait.until("added", () -> server.requests(ConstData.API_URL_addCart).size() > before
				&& server.last(ConstData.API_URL_addCart).reply != null);
	}

	/** taps the cart tab and waits for the rows priced through the throwaway cart */
	private ListView openCart(int rows) {
		server.clearRequests();
		click(decor(), "bt_car");
		assertTrue(c.getCurrentView() instanceof Shoppingcarex);
		// the rows are laid out for the cart's answer, then again for the throwaway cart's
		int[] laidOut = { 0 };
		items(c.getCurrentView()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				laidOut[0]++;
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		// The check is equality, so a count that is already past 2 when the wait looks makes it
		// time out.
		Wait.until("priced", () -> laidOut[0] == 2);
		return rows(rows);
	}

	/**
	 * Searches depth-first and returns the first shoppingcarlist found. It returns v itself when v
	 * is one, and null when nothing below v is one. For a page whose child 1 holds the list, child
	 * 0 yields null and child 1 returns the list.
	 */
	private static shoppingcarlist items(View v) {
		for (int i = 0; !(v instanceof shoppingcarlist) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (items(((ViewGroup) v).getChildAt(i)) != null)
				return items(((ViewGroup) v).getChildAt(i));
		return v instanceof shoppingcarlist ? (shoppingcarlist) v : null;
	}

	private ListView rows(int n) {
		// The check counts only rows that are laid out, which the tall screen qualifier makes
		// equal to all rows. It also waits for a non-empty total, because the total is blank until
		// priced.
		Wait.until(n + " rows", () -> list() != null && list().getChildCount() == n && !total().isEmpty());
		return list();
	}

	private ListView list() {
		// Returns null while the current page has no car_list, for example before the cart shows.
		return Shop.view(c.getCurrentView(), "car_list");
	}

	/** the shown row of the product named, or null */
	private View row(String name) {
		// list() is read again on every step, so the scan follows a list that was rebuilt between
		// checks.
		for (int i = 0; list() != null && i < list().getChildCount(); i++)
			if (text(list().getChildAt(i), "shopping_cart_item_name").equals(name))
				return list().getChildAt(i);
		return null;
	}

	/** waits until the row of the product named is shown in edit mode */
	private void editing(String name) {
		// A row counts as editing when its edit panel is visible.
		Wait.until("edit mode", () -> row(name) != null && Shop.view(row(name), "shopping_cart_item_ll_edit").getVisibility() == View.VISIBLE);
	}

	private String total() {
		return text(c.getCurrentView(), "car_total");
	}

	private View decor() {
		return main.getWindow().getDecorView();
	}

	/**
	 * The cast fails if the view found under that name is not a TextView.
	 */
	private static String text(View root, String id) {
		return ((TextView) Shop.view(root, id)).getText().toString();
	}

	private static void click(View root, String id) {
		Shop.view(root, id).performClick();
	}

	/** the reply to the last viewCart of the user's own cart */
	private JsonArray serverCart() {
		for (int i = server.requests().size() - 1; i >= 0; i--) {
			StubServer.Req r = server.requests().get(i);
			// An empty userID marks the throwaway cart's request, and a null reply marks one that
			// is still unanswered; both are skipped.
			if (r.path.equals(ConstData.API_URL_viewCart) && !r.get("userID").isEmpty() && r.reply != null)
				return JsonParser.parseString(r.reply).getAsJsonObject().getAsJsonObject("cartInfo").getAsJsonArray("itemInfos");
		}
		// Fails the test rather than returning null when no request matches.
		throw new AssertionError("no viewCart");
	}

	@Test
	public void editTheCartFilledFromTheProductPages() {
		// 2 shirts and 1 phone give a badge of 3 units rather than 2 rows.
		add("1001", 2);
		add("1005", 1);
		openCart(2);
		View shirt = row("纯棉男士T恤");
		assertEquals("红色", text(shirt, "shopping_cart_item_color"));
		assertEquals("M", text(shirt, "shopping_cart_item_specification"));
		assertEquals("￥39.00x2", text(shirt, "shopping_cart_item_count"));
		assertEquals("￥1357.00", total()); // 78 + 1299, 20 off from 200, free freight from 99
		assertEquals("-￥20.00", text(c.getCurrentView(), "shoppingcar_dedutible_tv_content"));
		TextView badge = Shop.view(decor(), "carnumber");
		assertEquals("3", badge.getText().toString());

		click(decor(), "right_button"); // 编辑
		editing("纯棉男士T恤");
		// Each press adds one unit: the shirt goes from 2 to 3 and the phone from 1 to 2.
		click(row("纯棉男士T恤"), "shopping_car_increase_number");
		click(row("智能手机X1"), "shopping_car_increase_number");
		assertEquals("完成", text(decor(), "right_button"));
		// Cleared so that the counts checked below cover only the save.
		server.clearRequests();
		click(decor(), "right_button");
		Wait.until("saved", () -> row("纯棉男士T恤") != null && text(row("纯棉男士T恤"), "shopping_cart_item_count").endsWith("x3")
				&& "￥2695.00".equals(total())); // 117 + 2598, 20 off
		// One modifyCart is sent for each changed row.
		assertEquals(2, server.requests(ConstData.API_URL_modifyCart).size());
		assertEquals(2, server.requests(ConstData.API_URL_addCart).size()); // one re-pricing for the save
		// 3 units plus the 2 added gives 5.
		Wait.until("badge 5", () -> "5".equals(badge.getText().toString()));

		click(decor(), "right_button");
		editing("智能手机X1");
		// Deleting the phone takes away its 2 units, so the badge falls from 5 to 3.
		click(row("智能手机X1"), "shopping_cart_item_ll_edit_del");
		rows(1);
		// The delete is sent with the item id, not the listing id.
		assertEquals("100501", server.last(ConstData.API_URL_delCart).get("itemId"));
		Wait.until("badge 3", () -> "3".equals(badge.getText().toString()));
		// The server's own cart confirms the delete and the saved count of 3 for the remaining
		// item.
		JsonArray cart = serverCart();
		assertEquals(1, cart.size());
		assertEquals(100101, cart.get(0).getAsJsonObject().get("itemId").getAsInt());
		assertEquals(3, cart.get(0).getAsJsonObject().get("itemCount").getAsInt());

		list().performItemClick(list().getChildAt(0), 0, 0);
		Wait.until("product page", () -> c.getCurrentView() instanceof PrdDetail);
		// The product page opened from the row asks for listing 1001, the listing the shirt was
		// added from.
		Wait.until("product loaded", () -> server.last(ConstData.API_URL_searchItemsByListId) != null
				&& "1001".equals(server.last(ConstData.API_URL_searchItemsByListId).get("listId")));
	}

	@Test
	public void selectionIsRepricedBeforePaying() {
		add("1001", 1);
		add("1005", 1);
		openCart(2);
		// 39 + 1299 = 1338, less 20 gives 1318, with no freight.
		assertEquals("￥1318.00", total());
		View tip = Shop.view(c.getCurrentView(), "cart_cod_tip_delete_tip_lly");
		assertEquals(View.VISIBLE, tip.getVisibility()); // a non-COD row is selected
		click(c.getCurrentView(), "cart_cod_tip_delete_tip_img");
		// Closing the tip takes effect at once, without a wait.
		assertEquals(View.GONE, tip.getVisibility());

		click(c.getCurrentView(), "shopping_cart_item_cod_select_frame"); // select all COD: the phone is not COD
		Wait.until("phone unselected", () -> Shop.view(row("智能手机X1"), "shopping_cart_item_cod_select_img").getVisibility() == View.INVISIBLE);
		Wait.until("pay button asks to re-price", () -> "确定".equals(text(c.getCurrentView(), "car_button_pay")));
		server.clearRequests();
		click(c.getCurrentView(), "car_button_pay"); // re-prices instead of paying
		Wait.until("repriced", () -> "￥49.00".equals(total()));
		rows(2);
		// Only the selected shirt is sent for re-pricing.
		assertEquals(1, server.requests(ConstData.API_URL_addCart).size());
		assertEquals("100101", server.last(ConstData.API_URL_addCart).get("itemId"));
		assertEquals("￥49.00", total()); // 39 and 10 freight below 99
		assertEquals(View.VISIBLE, Shop.view(c.getCurrentView(), "shoppingcar_ll_freight").getVisibility());
		assertEquals("￥10", text(c.getCurrentView(), "shoppingcar_freight_tv_content"));

		click(row("纯棉男士T恤"), "shopping_cart_item_cod_select_frame"); // nothing selected
		click(c.getCurrentView(), "car_button_pay");
		// With nothing selected the re-price gives 0.00, and a further press shows a toast instead
		// of paying.
		Wait.until("nothing priced", () -> "￥0.00".equals(total()));
		click(c.getCurrentView(), "car_button_pay");
		assertEquals("必须要有勾选商品!", ShadowToast.getTextOfLatestToast());

		click(row("纯棉男士T恤"), "shopping_cart_item_cod_select_frame");
		click(c.getCurrentView(), "car_button_pay");
		Wait.until("repriced", () -> "￥49.00".equals(total()));
		List<View> added = new ArrayList<View>();
		// Records the pages the container adds, so the order page opened by the next press can be
		// caught.
		c.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				added.add(child);
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		click(c.getCurrentView(), "car_button_pay");
		assertTrue(added.get(0) instanceof OrderConfirm);
		// The order page receives the re-priced total.
		assertEquals("￥49.00", text(added.get(0), "order_confirm_count"));
	}

	@Test
	public void editModeChecksLimitsAndStock() {
		add("1010", 2); // at most 2 an order
		add("1009", 3); // 3 in stock
		openCart(2);
		click(decor(), "right_button");
		editing("西湖龙井");
		server.clearRequests();

		// Raising the tea from 2 to 3 passes its per-order limit, and the row shows the limit
		// text.
		click(row("西湖龙井"), "shopping_car_increase_number");
		assertEquals(View.VISIBLE, Shop.view(row("西湖龙井"), "shopping_cart_item_limit").getVisibility());
		assertEquals("此商品每订单限购2个", text(row("西湖龙井"), "shopping_cart_item_limit"));
		// Saving while a row is over its limit is refused with a toast.
		click(decor(), "right_button");
		assertEquals("请您完成相关内容！", ShadowToast.getTextOfLatestToast());
		click(row("西湖龙井"), "shopping_car_decrease_number");
		assertEquals(View.GONE, Shop.view(row("西湖龙井"), "shopping_cart_item_limit").getVisibility());

		// Raising the beef from 3 to 4 passes its stock and shows the stock toast.
		click(row("牛肉干"), "shopping_car_increase_number");
		assertEquals("此商品最多能购买3", ShadowToast.getTextOfLatestToast());
		click(c.getCurrentView(), "car_button_pay");
		assertEquals("请您完成相关内容！", ShadowToast.getTextOfLatestToast());
		// Nothing has been saved since the log was cleared, because every save so far was refused.
		assertNull(server.last(ConstData.API_URL_modifyCart));

		((EditText) Shop.view(row("牛肉干"), "shopping_car_num")).setText("2");
		click(decor(), "right_button");
		Wait.until("saved", () -> row("牛肉干") != null && text(row("牛肉干"), "shopping_cart_item_count").endsWith("x2"));
		// The new count arrives as a string parameter.
		assertEquals("2", server.last(ConstData.API_URL_modifyCart).get("itemCount"));
	}

	@Test
	public void emptyCartOffersShoppingAndTheMoreMenu() {
		click(decor(), "bt_car");
		ViewGroup right = Shop.view(decor(), "right_layout");
		// The empty cart puts an ImageView first in the header's right layout.
		Wait.until("empty cart header", () -> c.getCurrentView() instanceof Shoppingcarex && right.getChildAt(0) instanceof ImageView);
		// Only the return code after its first character is compared.
		assertEquals("321", JsonParser.parseString(server.last(ConstData.API_URL_viewCart).reply).getAsJsonObject()
				.get("returnCode").getAsString().substring(1));
		assertEquals(View.GONE, Shop.view(decor(), "carnumber").getVisibility());

		right.getChildAt(0).performClick();
		// The menu is read from the last popup window Robolectric recorded.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) pop.getContentView().findViewById(
				RLoader.id(RuntimeEnvironment.getApplication().getPackageName(), "com_norvavel_ule_android_lib_pop_body"));
		// The menu has three entries.
		assertEquals(3, items.getAdapter().getCount());
		items.performItemClick(null, 1, 1); // customer service
		assertTrue(c.getCurrentView() instanceof ServicesInfo);

		back();
		// Back may go through a loading overlay first, so the test waits for the empty-cart button
		// to appear.
		Wait.until("empty cart again", () -> Shop.view(c.getCurrentView(), "shoppingcarempty_goindex") != null);
		click(c.getCurrentView(), "shoppingcarempty_goindex");
		assertTrue(c.getCurrentView() instanceof Index);
	}
}
