/*
 * Robolectric tests carry an order from the cart to the pay page and pay it by coupon, UnionPay,
 * cash on delivery and offline payment. Each test checks which pay methods are shown, the requests
 * the StubServer recorded and the result pages. order() reuses the confirm tests' helpers to reach
 * the pay page. StubServer.setPayAccepted decides whether the stub accepts payments, and tearDown
 * turns it back off so the next test starts from unpaid replies. UnionPay runs through a host
 * activity and the payment activity, both built by hand, because Robolectric only records the
 * activities an app starts.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.CODConfirmFinish;
import com.norvavel.ule.android.ui.wgt.CODHelp;
import com.norvavel.ule.android.ui.wgt.CouponWGT;
import com.norvavel.ule.android.ui.wgt.DummyActivityForResultActy;
import com.norvavel.ule.android.ui.wgt.Index;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.NewAddress;
import com.norvavel.ule.android.ui.wgt.OrderConfirm;
import com.norvavel.ule.android.ui.wgt.OrderToPay;
import com.norvavel.ule.android.ui.wgt.PayByOffLine;
import com.norvavel.ule.android.ui.wgt.PayFinish;
import com.norvavel.ule.android.ui.wgt.PostOffice;
import com.norvavel.ule.android.ui.wgt.ProductDetail;
import com.norvavel.ule.android.ui.wgt.SelectDistance;
import com.norvavel.ule.android.ui.wgt.ShoppingCarMyOrderWGT;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.service.ShoppingUleCardPayService;
import com.norvavel.ule.api.service.android.AsyncMobileChargeCreateOrderService;
import com.norvavel.ule.common.domain.OrderViewModle;
import com.norvavel.ule.secret.SignEnc;
import com.unionpay.uppay.PayActivity;

import org.json.me.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Pay an order made from the cart by each method; the pay result. */
@RunWith(RobolectricTestRunner.class)
public class OrderToPayTest {
	private StubServer server;
	private Main main;
	private WGTContainer c;
	private View root;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		main = Shop.start();
		c = Shop.container(main);
		root = main.getWindow().getDecorView();
	}

	@After
	public void tearDown() {
		StubServer.setPayAccepted(false);
		c.clearStack(false);
		if (Main.isDialogShow)
			c.Back();
		c.Back();
		server.stop();
	}

	/** an order of one item from the cart, shown on OrderToPay once its details are in */
	private OrderToPay order(String listId, String itemId) throws Exception {
		OrderConfirmTest.addToCart(server, listId, itemId, 1);
		OrderConfirmTest.payCart(main, Integer.parseInt(listId));
		if (c.getCurrentView() instanceof NewAddress)
			OrderConfirmTest.fillAddress(server, c, 1, 0, "张三", "建国路1号");
		// Whether or not the form appeared, this waits until the confirm page shows a name, so an
		// address is in place before paying.
		Wait.until("address", () -> c.getCurrentView() instanceof OrderConfirm && text(c.getCurrentView(), "order_confirm_management_name").length() > 0);
		Shop.view(c.getCurrentView(), "order_confirm_topay").performClick();
		// The page is returned only once getOrderInfo has been requested and the order number
		// shows, so callers can read its fields at once.
		Wait.until("to pay", () -> c.getCurrentView() instanceof OrderToPay && server.last(ConstData.API_URL_getOrderInfo) != null
				&& text(c.getCurrentView(), "order_to_pay_Order_No").length() > 0);
		return (OrderToPay) c.getCurrentView();
	}

	private static String text(View root, String name) {
		return Shop.<TextView>view(root, name).getText().toString();
	}

	private static boolean shown(View root, String name) {
		return Shop.view(root, name).getVisibility() == View.VISIBLE;
	}

	/** the sign a coupon payment carries: its fields signed with the app secret */
	private static String signed(StubServer.Req r) throws Exception {
		// Recomputes the sign from the fields the request actually carried, so the comparison
		// checks that the app signed exactly those values with the stub's default secret.
		return SignEnc.sign(ShoppingUleCardPayService.buildSignParam(r.get("bindUleCard"), r.get("cardsInfo"), r.get("orderId"), r.get("payType"),
				r.get("userID")), StubServer.DEFAULT_SECRET);
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null while no dialog has been shown, which lets callers compare with
		// "expected".equals(...) without a null check.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	@Test
	public void methodsShownFollowTheOrder() throws Exception {
		OrderToPay p = order("1001", "100101");
		// The shown order number is the stub order's esc_orderid, not its order_id.
		assertEquals(OrderConfirmTest.lastOrder(server).get("esc_orderid").getAsString(), text(p, "order_to_pay_Order_No"));
		assertEquals("￥49.00", text(p, "order_to_pay_Will_pay"));
		assertEquals("￥0.00", text(p, "order_to_pay_Heav_been_paid"));
		assertTrue(shown(p, "order_pay_postcard") && shown(p, "order_pay_offline") && shown(p, "order_pay_cod") && shown(p, "order_pay_union"));
		assertFalse(shown(p, "order_pay_ulecard"));
		assertTrue(shown(p, "use_mycoupon_confirm"));

		OrderToPay q = order("1005", "100501");
		assertFalse("no cash on delivery for this product", shown(q, "order_pay_cod"));
		assertTrue(shown(q, "order_pay_offline"));

		// a recharge order, opened as the recharge page opens it: post card and UnionPay only
		new AsyncMobileChargeCreateOrderService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo,
				"" + sdkcontext.msgid, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), "13912345678", "", "30",
				sdkcontext.user.userID, sdkcontext.PAY_SESSION_ID, "MOBILE", sdkcontext.mDevideToken).getData();
		Wait.until("recharge order", () -> server.last(ConstData.API_URL_mobileChargeCreateOrder) != null
				&& server.last(ConstData.API_URL_mobileChargeCreateOrder).reply != null);
		Shop.view(root, "bt_home").performClick();
		// The container adds a new OrderToPay on top and returns it; showorder then fills it from
		// the order parsed out of the raw recharge reply.
		OrderToPay r = (OrderToPay) c.Add(OrderToPay.class);
		r.showorder(new OrderViewModle(new JSONObject(server.last(ConstData.API_URL_mobileChargeCreateOrder).reply)).order);
		Wait.until("recharge order shown", () -> text(r, "order_to_pay_Order_No").length() > 0);
		assertTrue(shown(r, "order_pay_postcard") && shown(r, "order_pay_union"));
		assertFalse(shown(r, "order_pay_offline") || shown(r, "order_pay_cod") || shown(r, "use_coupon_title_confirm")
				|| shown(r, "use_mycoupon_confirm"));
	}

	@Test
	public void couponFromTheListAndByNumber() throws Exception {
		OrderToPay p = order("1001", "100101");
		Shop.view(p, "use_mycoupon_confirm").performClick();
		Wait.until("coupons", () -> c.getCurrentView() instanceof CouponWGT
				&& Shop.<ListView>view(c.getCurrentView(), "coupon_lv").getAdapter() != null);
		ListView lv = Shop.view(c.getCurrentView(), "coupon_lv");
		// The stub lists two coupons; item 0 is CP10001, as the cardsInfo below shows.
		assertEquals(2, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(0);
		// Confirms the dialog the tap opens. With payments not yet accepted, the stub answers
		// unpaid and the page shows that only as a toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until("unpaid", () -> server.last(ConstData.API_URL_uleCardPay) != null && "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
		StubServer.Req r = server.last(ConstData.API_URL_uleCardPay);
		assertEquals("86", r.get("payType"));
		// cardsInfo is the coupon number followed by a colon.
		assertEquals("CP10001:", r.get("cardsInfo"));
		assertEquals(signed(r), r.get("sign"));

		// From here the stub accepts payments, so the same tap now pays and the list page returns
		// to the pay page.
		StubServer.setPayAccepted(true);
		shadowOf(lv).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until("paid, back", () -> c.getCurrentView() == p);
		assertEquals("10.00", OrderConfirmTest.lastOrder(server).get("pay_amount").getAsString());

		// the number form: the spent coupon is refused, another one pays
		Shop.view(p, "use_coupon_title_confirm").performClick();
		Shop.<EditText>view(p, "use_coupon_account").setText("CP10001");
		Shop.<EditText>view(p, "use_coupon_pw").setText("1111");
		Shop.view(p, "use_coupon_confirm").performClick();
		// Three uleCardPay requests in all: the unpaid tap, the paid tap and this refused attempt
		// with the spent coupon.
		Wait.until("refused", () -> server.requests(ConstData.API_URL_uleCardPay).size() == 3 && ShadowToast.getTextOfLatestToast().equals("卡号或密码错误"));
		Shop.<EditText>view(p, "use_coupon_account").setText("CP10002");
		Shop.<EditText>view(p, "use_coupon_pw").setText("2222");
		Shop.view(p, "use_coupon_confirm").performClick();
		// The wait ends only when the page's paid amount updates to ￥30.00 after the second
		// coupon.
		Wait.until("re-checked", () -> "￥30.00".equals(text(p, "order_to_pay_Heav_been_paid")));
		assertEquals(signed(server.last(ConstData.API_URL_uleCardPay)), server.last(ConstData.API_URL_uleCardPay).get("sign"));
		ViewGroup used = Shop.view(p, "use_mycoupon_confirm");
		// The used-coupon area holds one row per coupon paid, CP10001 first.
		Wait.until("used coupons listed", () -> used.getChildCount() == 2);
		assertEquals("优惠券:CP10001", text(used.getChildAt(0), "order_to_pay_tv_coupon_content"));
	}

	@Test
	public void unionPayUnpaidThenPaid() throws Exception {
		OrderToPay p = order("1001", "100101");
		payByUnionPay(p);
		Wait.until("unpaid", () -> server.last(ConstData.API_URL_sendUnionPayXml) != null && "支付未完成".equals(dialogMessage()));
		// The serialNoReq sent must be the tn from getUnionPayTn, taken from its raw reply with a
		// regex.
		assertEquals(server.last(ConstData.API_URL_getUnionPayTn).reply.replaceAll(".*\"tn\":\"(\\d+)\".*", "$1"),
				server.last(ConstData.API_URL_sendUnionPayXml).get("serialNoReq"));

		// the host's path: it hands the result over and Main resumes
		AlertDialog unpaid = ShadowAlertDialog.getLatestAlertDialog();
		sdkcontext.setUnionPayResult("<upomp><respCode>0000</respCode></upomp>");
		// callActivityOnResume runs Main's onResume directly, which is where the handed-over
		// result is sent; that is the second sendUnionPayXml request.
		new Instrumentation().callActivityOnResume(main);
		// the page has the server's answer (still unpaid) before the server is switched to paid
		Wait.until("reported", () -> ShadowAlertDialog.getLatestAlertDialog() != unpaid && "支付未完成".equals(dialogMessage()));
		assertEquals(2, server.requests(ConstData.API_URL_sendUnionPayXml).size());
		assertEquals("<upomp><respCode>0000</respCode></upomp>", server.last(ConstData.API_URL_sendUnionPayXml).get("lanchPayRspXML"));

		// Now accepted, a second UnionPay run ends on PayFinish with the full ￥49.00 paid.
		StubServer.setPayAccepted(true);
		payByUnionPay(p);
		Wait.until("pay result", () -> c.getCurrentView() instanceof PayFinish);
		PayFinish f = (PayFinish) c.getCurrentView();
		assertEquals("￥49.00", text(f, "payfinished_orderamount"));
		assertEquals("￥49.00", text(f, "payfinished_payedamount"));
		assertEquals("继续购物", text(f, "payfinished_nextact"));
		assertEquals("49.00", OrderConfirmTest.lastOrder(server).get("pay_amount").getAsString());
		Shop.view(f, "payfininished_goorderdetail").performClick();
		assertTrue(c.getCurrentView() instanceof ShoppingCarMyOrderWGT);
	}

	/** UnionPay on the page: the tn, then the payment control's answer back through the host */
	private void payByUnionPay(OrderToPay p) {
		Shop.view(p, "order_pay_union").performClick();
		Intent[] started = { null };
		Wait.until("UnionPay started", () -> {
			// Drains started intents until one targets DummyActivityForResultActy; any others are
			// consumed and skipped, and the loop stops as soon as one is found.
			for (Intent i; started[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null;)
				if (i.getComponent().getClassName().equals(DummyActivityForResultActy.class.getName()))
					started[0] = i;
			return started[0] != null;
		});
		Intent i = started[0];
		// The tn extra handed to the host activity must equal the tn in getUnionPayTn's raw reply.
		assertEquals(server.last(ConstData.API_URL_getUnionPayTn).reply.replaceAll(".*\"tn\":\"(\\d+)\".*", "$1"), i.getStringExtra("tn_number"));
		// The host starts PayActivity for a result; feeding PayActivity's result code and intent
		// back to the host is what makes it pass the answer on and finish.
		DummyActivityForResultActy d = Robolectric.buildActivity(DummyActivityForResultActy.class, i).setup().get();
		ShadowActivity.IntentForResult up = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(PayActivity.class.getName(), up.intent.getComponent().getClassName());
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, up.intent).setup().get();
		shadowOf(d).receiveResult(up.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertTrue(d.isFinishing());
	}

	@Test
	public void cashOnDelivery() throws Exception {
		OrderToPay p = order("1001", "100101");
		Shop.view(p, "cod_help_img").performClick();
		// The help image opens CODHelp at once; back() waits out any loading overlay before
		// returning to the pay page.
		assertTrue(c.getCurrentView() instanceof CODHelp);
		OrderConfirmTest.back(c);
		Shop.view(p, "order_pay_cod").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until("confirmed", () -> c.getCurrentView() instanceof CODConfirmFinish);
		assertEquals("￥49.00", text(c.getCurrentView(), "payfinished_orderamount"));
		assertEquals("cash on delivery", "2", OrderConfirmTest.lastOrder(server).getAsJsonArray("delevery").get(0).getAsJsonObject().get("buy_type").getAsString());
		Shop.view(c.getCurrentView(), "cod_finish_goorderdetail").performClick();
		assertTrue(c.getCurrentView() instanceof ShoppingCarMyOrderWGT);
		Screen.await(root, "去逛逛"); // a cash-on-delivery order is not among those to pay
		// Back from my orders returns to the cash-on-delivery finish page, which stays on the
		// stack.
		OrderConfirmTest.back(c);
		assertTrue(c.getCurrentView() instanceof CODConfirmFinish);
		Shop.view(c.getCurrentView(), "cod_finish_nextact").performClick();
		assertTrue(c.getCurrentView() instanceof Index);
	}

	@Test
	public void offlinePaymentAndPostOfficesNearby() throws Exception {
		OrderToPay p = order("1001", "100101");
		Shop.view(p, "order_pay_offline").performClick();
		PayByOffLine off = (PayByOffLine) c.getCurrentView();
		assertEquals("￥49.00", text(off, "order_pay_will_pay"));
		// The offline page repeats the amount and order number from the pay page.
		assertEquals(text(p, "order_to_pay_Order_No"), text(off, "order_pay_will_payId"));
		Shop.view(off, "pay_offline_tv_precautions").performClick();
		assertTrue(shown(off, "pay_offline_content_precautions"));
		Shop.view(off, "pay_offline_tv_detailed_instructions").performClick();
		assertTrue(c.getCurrentView() instanceof ProductDetail);
		OrderConfirmTest.back(c);

		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled with a last known fix before the post office page opens, so
		// it has a location to work from.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9087);
		here.setLongitude(116.4260);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// right_button opens PostOffice from the offline page, and SelectDistance from PostOffice.
		Shop.view(root, "right_button").performClick();
		assertTrue(c.getCurrentView() instanceof PostOffice);
		PostOffice po = (PostOffice) c.getCurrentView();
		ListView list = Shop.view(po, "postoffice_lv");
		Wait.until("offices", () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// The first lookup goes out with range 1 and lists one office.
		assertEquals("1", server.last(ConstData.API_URL_getPostOffice).get("range"));

		Shop.view(root, "right_button").performClick();
		SelectDistance sd = (SelectDistance) c.getCurrentView();
		ViewGroup rows = Shop.view(sd, "select_distance_ll");
		// Row 2 sends range 5 and returns to the same PostOffice page, whose list then holds two
		// offices.
		rows.getChildAt(2).performClick();
		assertTrue(c.getCurrentView() == po);
		Wait.until("wider", () -> list.getAdapter().getCount() == 2);
		assertEquals("5", server.last(ConstData.API_URL_getPostOffice).get("range"));
	}
}
