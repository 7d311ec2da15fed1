/*
 * Robolectric tests drive the shop's UI from the cart to the order confirm page against a
 * StubServer. They check both what the pages show and the requests and replies the server
 * recorded. Each test gets a fresh server and shop from setUp and closes both in tearDown. The
 * static helpers addToCart, payCart, fillAddress, lastOrder, steady and back are also used by the
 * pay tests. They poll with Wait.until because page changes and server replies arrive
 * asynchronously.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.AddressList;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.NewAddress;
import com.norvavel.ule.android.ui.wgt.OrderConfirm;
import com.norvavel.ule.android.ui.wgt.OrderToPay;
import com.norvavel.ule.android.ui.wgt.Shoppingcarex;
import com.norvavel.ule.android.ui.wgt.UleEventAddress;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.service.android.AsyncShoppingAddCartService;
import com.norvavel.ule.common.domain.Address;
import com.norvavel.ule.common.domain.Car;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Confirm an order from the cart with its address and invoice; manage addresses. */
@RunWith(RobolectricTestRunner.class)
public class OrderConfirmTest {
	/**
	 * Its recorded requests, with their parameters and raw replies, are what most assertions read.
	 */
	private StubServer server;
	private Main main;
	/**
	 * getCurrentView is the page on top of the shop's stack, which most waits and casts test.
	 */
	private WGTContainer c;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		main = Shop.start();
		c = Shop.container(main);
	}

	/** leaves the shop, which logs the user out, as the next start finds it */
	@After
	public void tearDown() {
		// The page stack is emptied first; if the loading overlay is still up, one Back only
		// closes it, so a second Back is needed to leave the shop.
		c.clearStack(false);
		if (Main.isDialogShow)
			c.Back();
		c.Back();
		server.stop();
	}

	/** puts an item in the user's cart as the product page does */
	static void addToCart(StubServer server, String listId, String itemId, int count) throws Exception {
		// The count is taken before the call, so the wait below detects this call's request even
		// when earlier ones exist; for example, 1 before means it waits for a second request.
		int before = server.requests(ConstData.API_URL_addCart).size();
		// getData sends the request; the count travels as a string, built by concatenating it with
		// an empty string.
		new AsyncShoppingAddCartService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo,
				"" + sdkcontext.msgid, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), listId, itemId, "" + count,
				sdkcontext.device.deviceInfo.getSessionID(), sdkcontext.user.userID, "").getData();
		Wait.until("added", () -> server.requests(ConstData.API_URL_addCart).size() > before);
	}

	/** the cart tab, once it shows the one product listId, then its pay button */
	static void payCart(Main main, int listId) {
		View root = main.getWindow().getDecorView();
		WGTContainer c = Shop.container(main);
		Shop.view(root, "bt_car").performClick();
		// Passes only when the cart page is on top and its list holds exactly one item with the
		// expected listId, so a cart still holding another item keeps the wait from passing.
		Wait.until("cart shown", () -> {
			ListView l = Shop.view(root, "car_list");
			return c.getCurrentView() instanceof Shoppingcarex && l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1
					&& ((Car.caritem) l.getAdapter().getItem(0)).listId == listId;
		});
		Shop.view(root, "car_button_pay").performClick();
		// Either page can follow; callers that may meet NewAddress fill the form before expecting
		// OrderConfirm.
		Wait.until("confirm page", () -> c.getCurrentView() instanceof OrderConfirm || c.getCurrentView() instanceof NewAddress);
	}

	/** the order the server made last */
	static JsonObject lastOrder(StubServer server) {
		// The order_id is pulled from the raw create-order reply with a regex. If the reply has no
		// such field, replaceAll returns the whole reply unchanged, and the loop compares against
		// that instead.
		String id = server.last(ConstData.API_URL_HUAQING_CREATE_ORDER).reply.replaceAll(".*\"order_id\":\"(\\d+)\".*", "$1");
		for (JsonObject o : server.orders())
			if (o.get("order_id").getAsString().equals(id))
				return o;
		return null;
	}

	/**
	 * true once the server has answered every city and area request and the form's lists and the
	 * loading overlay have stayed the same for a while: under Robolectric a spinner's setSelection
	 * reports the selection twice, so these requests go out twice and the later replies set the
	 * lists again
	 */
	static BooleanSupplier steady(StubServer server, View na) {
		// One-element arrays let the lambda keep state between polls: the previous snapshot and
		// how many polls in a row have matched it.
		Object[] last = { null };
		int[] same = { 0 };
		return () -> {
			boolean answered = true;
			// A request counts against answered only if it is a city or area request that has no
			// reply yet; requests to every other path pass.
			for (StubServer.Req r : server.requests())
				answered &= !(r.path.equals(ConstData.API_URL_getCity) || r.path.equals(ConstData.API_URL_getArea)) || r.reply != null;
			// The snapshot is compared with List.equals, element by element, and the adapters by
			// their own equals. A reply that installs a new adapter therefore changes the
			// snapshot, and so does a change of region selection or overlay.
			Object now = Arrays.asList(answered, Shop.<Spinner>view(na, "address_info_city").getAdapter(),
					Shop.<Spinner>view(na, "address_info_region").getAdapter(), Shop.<Spinner>view(na, "address_info_region").getSelectedItemPosition(),
					Main.isDialogShow);
			// Any change resets the run to 0; after that, sixty further unchanged polls are needed
			// to reach 60, and only then can the supplier return true.
			same[0] = now.equals(last[0]) ? same[0] + 1 : 0;
			last[0] = now;
			return answered && same[0] >= 60;
		};
	}

	/** fills the NewAddress form on top: province, first city, area by position, and saves */
	static void fillAddress(StubServer server, WGTContainer c, int province, int area, String name, String detail) {
		// The province and area arguments are spinner positions, not ids.
		Wait.until("new address", () -> c.getCurrentView() instanceof NewAddress);
		View na = c.getCurrentView();
		Spinner p = Shop.view(na, "address_info_province"), r = Shop.view(na, "address_info_region");
		// Each list is awaited before it is selected, so the chosen position exists; for example,
		// area 1 needs at least two region entries.
		Wait.until("provinces", () -> p.getCount() > 1);
		p.setSelection(province, false);
		Wait.until("areas", () -> r.getCount() > area);
		Wait.until("region lists settled", steady(server, na));
		// The area is set only after the lists settle, because a late duplicate reply would set
		// the region list again and drop the choice.
		r.setSelection(area, false);
		Wait.until("area chosen", steady(server, na));
		Shop.<EditText>view(na, "address_info_name").setText(name);
		Shop.<EditText>view(na, "address_info_telphone").setText("13812345678");
		Shop.<EditText>view(na, "address_info_Address").setText(detail);
		EditText mine = Shop.view(na, "address_user_mobile_input");
		// The buyer's mobile field is enabled on a first order and disabled, prefilled with the
		// account's mobile, later (see the tests), so it is typed only when enabled.
		if (mine.isEnabled())
			mine.setText("13912345678");
		Shop.view(na, "more_ule_new_add_button").performClick();
		// The caller decides which page should now be on top.
		Wait.until("form left", () -> !(c.getCurrentView() instanceof NewAddress));
	}

	/** Back, once the loading overlay (which Back would only close) is gone */
	static void back(WGTContainer c) {
		Wait.until("loaded", () -> !Main.isDialogShow);
		c.Back();
	}

	private static String text(View root, String name) {
		return Shop.<TextView>view(root, name).getText().toString();
	}

	@Test
	public void firstOrderWithNewAddressAndInvoice() throws Exception {
		// Two of item 100101 from list 1001; the create-order request later carries them as
		// itemInfo 1001:100101:2,.
		addToCart(server, "1001", "100101", 2);
		payCart(main, 1001);
		Wait.until("new address", () -> c.getCurrentView() instanceof NewAddress);
		assertTrue("a first order types the buyer's mobile", Shop.view(c.getCurrentView(), "address_user_mobile_input").isEnabled());
		// Positions 1 and 1 here yield area 110105 in the create-order request and zip 100020 on
		// the page, as the stub server's region lists decide.
		fillAddress(server, c, 1, 1, "张三", "建国路1号");
		OrderConfirm oc = (OrderConfirm) c.getCurrentView();
		assertEquals("张三", text(oc, "order_confirm_management_name"));
		assertEquals("100020", text(oc, "order_confirm_zip_code"));
		assertEquals("￥88.00", text(oc, "order_confirm_count"));
		assertEquals(1, server.requests(ConstData.API_URL_addAddress).size());

		// Ticking the box shows the invoice section; the two spinner positions set invoiceTitle to
		// 1 and bring up the company-name field that the request then carries.
		Shop.<CheckBox>view(oc, "choice_invoice").performClick();
		assertTrue(Shop.view(oc, "toclet_layout").isShown());
		Shop.<Spinner>view(oc, "order_confirm_ticket_selecte").setSelection(1, false);
		Shop.<Spinner>view(oc, "order_confirm_ticket_head").setSelection(1, false);
		Wait.until("company name", () -> Shop.view(oc, "order_confirm_company_name").isShown());
		Shop.<EditText>view(oc, "order_confirm_company_name").setText("某某公司");
		Shop.view(oc, "order_confirm_topay").performClick();
		Wait.until("to pay", () -> c.getCurrentView() instanceof OrderToPay);

		StubServer.Req r = server.last(ConstData.API_URL_HUAQING_CREATE_ORDER);
		assertEquals("1001:100101:2,", r.get("itemInfo"));
		assertEquals("110105", r.get("area"));
		assertEquals("13912345678", r.get("mobile"));
		assertEquals("1", r.get("needInvoice"));
		assertEquals("1", r.get("invoiceTitle"));
		assertEquals("办公用品", r.get("invoiceContent"));
		assertEquals("某某公司", r.get("companyName"));
		JsonObject order = lastOrder(server);
		assertEquals("88.00", order.get("big_order_amount").getAsString());
		// Only checks for the quoted text "0321" in the last viewCart reply; String.valueOf turns
		// a null reply into "null" instead of throwing.
		Wait.until("the cart no longer holds it", () -> String.valueOf(server.last(ConstData.API_URL_viewCart).reply).contains("\"0321\""));
		back(c);
		// Back from the pay page lands on the cart, which shows the confirm page is no longer on
		// the stack.
		assertTrue("the confirm page left the stack", c.getCurrentView() instanceof Shoppingcarex);
	}

	@Test
	public void manageAddresses() throws Exception {
		addToCart(server, "1001", "100101", 1);
		payCart(main, 1001);
		// Area position 0 here; this first address is the one whose id 1 the later setAddress
		// request names.
		fillAddress(server, c, 1, 0, "张三", "建国路1号");
		OrderConfirm oc = (OrderConfirm) c.getCurrentView();
		// The address row opens AddressList at once, so no wait is needed before the assertion.
		Shop.view(oc, "roder_confirm_add_layout").performClick();
		assertTrue(c.getCurrentView() instanceof AddressList);
		AddressList al = (AddressList) c.getCurrentView();
		ListView list = Shop.view(al, "more_ule_shipping_address");
		Wait.until("one address", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		// header 新建: the form shows the account's mobile, disabled
		Shop.view(main.getWindow().getDecorView(), "right_button").performClick();
		EditText mine = Shop.view(c.getCurrentView(), "address_user_mobile_input");
		assertFalse(mine.isEnabled());
		assertEquals("13912345678", mine.getText().toString());
		// fillAddress leaves this box alone, so ticking it first makes the saved address the
		// default.
		Shop.<CheckBox>view(c.getCurrentView(), "more_ule_new_add_default").setChecked(true);
		fillAddress(server, c, 2, 1, "李四", "曙光路9号");
		// Saving returns to the same AddressList instance, so list stays the view to watch.
		assertTrue(c.getCurrentView() == al);
		Wait.until("two addresses", () -> list.getAdapter().getCount() == 2);

		// the new one, ticked as default, is the default; modify it
		shadowOf(list).populateItems();
		assertEquals(View.VISIBLE, Shop.view(list.getChildAt(1), "shipping_address_management_default").getVisibility());
		Shop.view(list.getChildAt(1), "more_ule_shopping_address_list_item_tv_modify").performClick();
		View na = c.getCurrentView();
		// Waits for the edit form's region list and then for steady, so late replies cannot
		// overwrite the prefilled selections before the fields are read.
		Wait.until("form filled", () -> Shop.<Spinner>view(na, "address_info_region").getCount() == 2);
		Wait.until("region lists settled", steady(server, na));
		assertEquals("李四", Shop.<EditText>view(na, "address_info_name").getText().toString());
		Shop.<EditText>view(na, "address_info_name").setText("赵六");
		Shop.<EditText>view(na, "address_info_telphone").setText("17712345678"); // a 17x mobile number
		Shop.view(na, "more_ule_new_add_button").performClick();
		// The test uses the count of listAddresses requests as its sign that AddressList reloaded:
		// 3 after this modify, 4 after setting a default below.
		Wait.until("modified", () -> c.getCurrentView() == al && server.requests(ConstData.API_URL_listAddresses).size() == 3);
		assertEquals("2", server.last(ConstData.API_URL_modifyAddress).get("addressid"));
		// 330106 follows from province position 2 and area position 1 chosen for this address.
		assertEquals("330106", server.last(ConstData.API_URL_modifyAddress).get("area"));
		assertEquals("17712345678", server.last(ConstData.API_URL_modifyAddress).get("phoneNumber"));

		// the first one made default, which the order takes too
		shadowOf(list).populateItems();
		Shop.view(list.getChildAt(0), "more_ule_shopping_address_list_item_tv_default").performClick();
		Wait.until("default set", () -> server.requests(ConstData.API_URL_listAddresses).size() == 4);
		assertEquals("1", server.last(ConstData.API_URL_setAddress).get("addressid"));
		// The confirm page, still under AddressList on the stack, now shows the name of the new
		// default.
		assertEquals("张三", text(oc, "order_confirm_management_name"));

		// delete the second
		shadowOf(list).populateItems();
		assertEquals("赵六", text(list.getChildAt(1), "shipping_address_management_name"));
		Shop.view(list.getChildAt(1), "more_ule_shopping_address_list_item_tv_del").performClick();
		Wait.until("deleted", () -> list.getAdapter().getCount() == 1);
		assertEquals("2", server.last(ConstData.API_URL_delAddress).get("addressid"));
		shadowOf(list).populateItems();
		// Deleting the last address empties the list, which the page replaces with a message.
		Shop.view(list.getChildAt(0), "more_ule_shopping_address_list_item_tv_del").performClick();
		Wait.until("none left", () -> Shop.view(al, "address_list_mes").isShown());
		assertEquals("没有收货地址!~", text(al, "address_list_mes"));
	}

	@Test
	public void laterOrderTakesTheDefaultAddress() throws Exception {
		addToCart(server, "1001", "100101", 1);
		payCart(main, 1001);
		fillAddress(server, c, 1, 0, "张三", "建国路1号");
		// The first order only gives the user a saved default address; the second cart then opens
		// OrderConfirm directly with it.
		Shop.view(c.getCurrentView(), "order_confirm_topay").performClick();
		Wait.until("to pay", () -> c.getCurrentView() instanceof OrderToPay);

		addToCart(server, "1005", "100501", 1);
		payCart(main, 1005);
		// The name is checked too, because the page can appear before its address is filled in.
		Wait.until("default address", () -> c.getCurrentView() instanceof OrderConfirm
				&& "张三".equals(text(c.getCurrentView(), "order_confirm_management_name")));
		// above the freight rule no freight; the cart's 满200减20 deduction comes off
		assertEquals("￥1279.00", text(c.getCurrentView(), "order_confirm_count"));
		Shop.view(c.getCurrentView(), "order_confirm_topay").performClick();
		Wait.until("to pay", () -> c.getCurrentView() instanceof OrderToPay);
		assertEquals("1279.00", lastOrder(server).get("big_order_amount").getAsString());
	}

	@Test
	public void incompleteOrUnknownAddressRefused() throws Exception {
		addToCart(server, "1001", "100101", 1);
		payCart(main, 1001);
		fillAddress(server, c, 1, 0, "张三", "建国路1号");
		OrderConfirm oc = (OrderConfirm) c.getCurrentView();
		// A bare address with only a name and street, dispatched as an address event, replaces the
		// saved one on the confirm page.
		Address a = new Address();
		a.userName = "张三";
		a.userAddress = "建国路1号";
		c.dispatchUleEvent(new UleEventAddress(1541, a));
		Shop.view(oc, "order_confirm_topay").performClick();
		// A create-order request is still sent, and the refusal comes back as an alert dialog.
		Wait.until("refused", () -> server.last(ConstData.API_URL_HUAQING_CREATE_ORDER) != null && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("收货地址信息填写不完整", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Completing the fields gets past the incomplete-address refusal, but the id 99 is unknown
		// to the server, which then refuses.
		a.addressId = "99";
		a.phoneNumber = "13812345678";
		a.provinceId = "11";
		a.cityId = "1101";
		a.areaId = "110101";
		c.dispatchUleEvent(new UleEventAddress(1541, a));
		Shop.view(oc, "order_confirm_topay").performClick();
		Wait.until("refused", () -> server.requests(ConstData.API_URL_HUAQING_CREATE_ORDER).size() == 2
				&& "地址信息提交失败，请重试".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// Neither reply may contain an order object, so neither attempt created an order.
		for (StubServer.Req r : server.requests(ConstData.API_URL_HUAQING_CREATE_ORDER))
			assertFalse("no order made", r.reply.contains("\"order\""));
	}
}
