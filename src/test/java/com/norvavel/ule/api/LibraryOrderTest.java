/*
 * Runs the library's order, address, payment, card and coupon services as user 20000007. It checks
 * the replies and, in places, what the server recorded, through the inherited server field and
 * StubServer. Most tests first place an order through order(...). Its order_id, esc_orderid,
 * package id and amount then feed the later calls, so the create-order reply shapes everything
 * downstream. The payment flows keep the server's order of steps: a serial is requested first, and
 * the pay call then quotes that serial together with the SMS code the server recorded for the
 * user.
 */
package com.norvavel.ule.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvavel.ule.api.service.ShoppingAccountPayService;
import com.norvavel.ule.api.service.ShoppingBindBankCodeService.BindBanckCardInfo;
import com.norvavel.ule.api.service.ShoppingCreateOrderService.NewOrderInfo;
import com.norvavel.ule.api.service.ShoppingCreateSlcOrderService.SlcOrderMaker;
import com.norvavel.ule.api.service.ShoppingGetPayUrlService;
import com.norvavel.ule.api.service.android.AsyncMobileChargeCheckCouponService;
import com.norvavel.ule.api.service.android.AsyncShoppingAddAddressService;
import com.norvavel.ule.api.service.android.AsyncShoppingAddressDetailService;
import com.norvavel.ule.api.service.android.AsyncShoppingBindBankCodeService;
import com.norvavel.ule.api.service.android.AsyncShoppingBindBankPayService;
import com.norvavel.ule.api.service.android.AsyncShoppingBindPayCodeNewService;
import com.norvavel.ule.api.service.android.AsyncShoppingCreateOrderService;
import com.norvavel.ule.api.service.android.AsyncShoppingCreateSlcOrderService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetLogisticsService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetRandomCouponService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetUnionPayXmlService;
import com.norvavel.ule.api.service.android.AsyncShoppingListOrdersService;
import com.norvavel.ule.api.service.android.AsyncShoppingOrderDetailService;
import com.norvavel.ule.api.service.android.AsyncShoppingPostBindPayNewService;
import com.norvavel.ule.api.service.android.AsyncShoppingPostPayCodeNewService;
import com.norvavel.ule.api.service.android.AsyncShoppingPostPayNewService;
import com.norvavel.ule.api.service.android.AsyncShoppingPreOrderService;
import com.norvavel.ule.api.service.android.AsyncShoppingSmallOrderService;
import com.norvavel.ule.api.service.android.AsyncShoppingStorePayPwdService;
import com.norvavel.ule.api.service.android.AsyncShoppingUleCardPayService;
import com.norvavel.ule.api.service.android.AsyncShoppingUleCardTradeDetailService;
import com.norvavel.ule.api.service.android.AsyncShoppingValidateSlcCardService;
import com.norvavel.ule.common.domain.Address;
import com.norvavel.ule.common.domain.AddressViewModle;
import com.norvavel.ule.common.domain.MobileCouponInfo;
import com.norvavel.ule.common.domain.Order;
import com.norvavel.ule.common.domain.OrderViewModle;
import com.norvavel.ule.common.domain.UnionPayXmlViewModle;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.domain.cardtradeViewModle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** Orders, address detail, payments, recharge coupon: the library's services as an embedding app calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryOrderTest extends Caller {
	/**
	 * Calls pass this card as CARD plus ":" plus a password. ":123456" is accepted, while
	 * ":000000" and ":654321" are answered with 601.
	 */
	private static final String CARD = "8800000000000001";

	/**
	 * The token is "t" followed by the id, so "20000007" gives "t20000007".
	 */
	private UserInfo user(String id) {
		UserInfo u = new UserInfo();
		u.userID = id;
		u.userToken = "t" + id;
		return u;
	}

	/**
	 * me is the user for every call except the foreign-user check, which uses 20000008.
	 */
	private final UserInfo me = user("20000007");

	/**
	 * Places an ordinary order for me at a fixed receiver and returns the Order from the reply.
	 * itemInfo is a colon-separated string; for "1001:100101:2" the amount is 88.00.
	 */
	private Order order(String itemInfo) throws Exception {
		return ((OrderViewModle) ok(new AsyncShoppingCreateOrderService(base(), app, me, device, "", "1", "",
				new NewOrderInfo("", me.userID, "小李", "33", "3301", "330106", "310013", "曙光路1号", "13912345678", "", "", "1",
						false, "", "", "", itemInfo, "", ""), "k")).item).order;
	}

	@Test
	public void orderIsMadeThenFoundByItsDetailPackageAndLogistics() throws Exception {
		// The pre-order quote for the same item string must equal the amount of the order placed
		// next.
		assertEquals("88.00", ok(new AsyncShoppingPreOrderService(base(), app, me, device, "", "1", "", "13912345678",
				"1001:100101:2", me.userID)).json().getString("orderAmount"));
		Order o = order("1001:100101:2");
		assertEquals("88.00", o.order_amount);
		// The detail's delevery array must name the item. The name is matched as a substring of
		// the array's JSON text.
		assertTrue(ok(new AsyncShoppingOrderDetailService(base(), app, me, device, "", "1", "", me.userID, o.order_id, ""))
				.json().getJSONObject("orderInfo").getJSONArray("delevery").toString().contains("纯棉男士T恤"));
		// The first package id ties the small-order and logistics calls to this order. The small
		// order must carry the same esc_orderid, and the fresh package's status is still 待支付.
		String pkg = o.delevery.get(0).package_id;
		assertEquals(o.esc_orderid, ok(new AsyncShoppingSmallOrderService(base(), app, me, device, "", "1", "", me.userID, pkg))
				.json().getJSONObject("orderInfo").getString("esc_orderid"));
		assertEquals("待支付", ok(new AsyncShoppingGetLogisticsService(base(), app, me, device, "", "1", "", me.userID, pkg))
				.json().getJSONArray("logistics").getJSONObject(0).getString("packageStatus"));

		Address a = new Address();
		a.userName = "小李";
		a.provinceId = "11";
		a.cityId = "1101";
		a.areaId = "110105";
		a.userAddress = "朝阳门外大街2号";
		a.phoneNumber = "13912345678";
		// The id from the add reply is reused below for the detail lookup and as the receiver of
		// the card order.
		String id = ok(new AsyncShoppingAddAddressService(base(), app, me, device, "", "1", "", a)).json().getString("addressId");
		AddressViewModle detail = ok(new AsyncShoppingAddressDetailService(base(), app, me, device, "", "1", "", me.userID, id))
				.item();
		// areaName was never set on the address that was sent, so the name checked here comes from
		// the server's side, for areaId 110105.
		assertEquals("朝阳区", detail.addressInfo.areaName);

		SlcOrderMaker.ReceiverInfo to = new SlcOrderMaker.ReceiverInfo(id, "小李", "11", "1101", "110105", "", "朝阳门外大街2号",
				"13912345678", "", "", "1");
		// The card order is paid with CARD and its right password, and goes to the saved address.
		// Its amount for "1008:100801:1" is 78.00.
		Order slc = ((OrderViewModle) ok(new AsyncShoppingCreateSlcOrderService(base(), app, me, device, "", "1", "",
				new SlcOrderMaker(me.userID, "", "1008:100801:1", "", "k", CARD + ":123456", to,
						new SlcOrderMaker.InvoiceInfo("0", "", "", ""), new SlcOrderMaker.PartnerInfo("0", "", "", "")))).item).order;
		assertEquals("78.00", slc.order_amount);
		// The ordinary order's esc_orderid must show up in the user's order listing.
		assertTrue(ok(new AsyncShoppingListOrdersService(base(), app, me, device, "", "1", "", me.userID, 1, 10, "", ""))
				.json().getJSONObject("orderInfo").getJSONArray("orders").toString().contains(o.esc_orderid));
	}

	@Test
	public void unknownOrForeignOrdersAndAddressesAreRefused() throws Exception {
		Order o = order("1006:100601:1");
		UserInfo other = user("20000008");
		// Another user asking for a real order gets the same 701 as an order id that does not
		// exist, so foreign orders are not told apart from missing ones.
		assertEquals(701, call(new AsyncShoppingOrderDetailService(base(), app, other, device, "", "1", "", other.userID,
				o.order_id, "")).code());
		assertEquals(701, call(new AsyncShoppingOrderDetailService(base(), app, me, device, "", "1", "", me.userID, "1", ""))
				.code());
		assertEquals(701, call(new AsyncShoppingGetLogisticsService(base(), app, me, device, "", "1", "", me.userID, "P9"))
				.code());
		// An unknown address id "5" is answered with 410.
		assertEquals(410, call(new AsyncShoppingAddressDetailService(base(), app, me, device, "", "1", "", me.userID, "5"))
				.code());
		SlcOrderMaker.ReceiverInfo to = new SlcOrderMaker.ReceiverInfo("", "小李", "11", "1101", "110105", "", "朝阳门外大街2号",
				"13912345678", "", "", "1");
		// The card order is refused with 601 when the card password is wrong.
		assertEquals(601, call(new AsyncShoppingCreateSlcOrderService(base(), app, me, device, "", "1", "",
				new SlcOrderMaker(me.userID, "", "1008:100801:1", "", "k", CARD + ":000000", to,
						new SlcOrderMaker.InvoiceInfo("0", "", "", ""), new SlcOrderMaker.PartnerInfo("0", "", "", "")))).code());
		// Compared with order(...), this call leaves the postcode field empty and uses item 1012,
		// which the detail service answers with 202. The server refuses it with 503.
		assertEquals(503, call(new AsyncShoppingCreateOrderService(base(), app, me, device, "", "1", "",
				new NewOrderInfo("", me.userID, "小李", "33", "3301", "330106", "", "曙光路1号", "13912345678", "", "", "1", false,
						"", "", "", "1012:101201:1", "", ""), "k")).code());
	}

	@Test
	public void paymentsStayUnpaidAndCheckTheirCodesAndPasswords() throws Exception {
		Order o = order("1005:100501:1");
		UnionPayXmlViewModle xml = ok(new AsyncShoppingGetUnionPayXmlService(base(), app, me, device, "", "1", "",
				o.esc_orderid, me.userID, "", "k")).item();
		// The UnionPay XML must carry a <tn> element; on failure the content is shown.
		assertTrue(xml.content, xml.content.contains("<tn>"));
		// Only order_id is sent, yet the pay URL must end with the order's esc_orderid.
		assertTrue(ok(new ShoppingGetPayUrlService(base(), app, me, device, "", "1", "", me.userID, "13912345678", o.order_id,
				o.order_amount)).json().getString("payUrl").endsWith(o.esc_orderid));

		// The pay password 246810 is stored first. A wrong password is then answered with 603, and
		// the right one reaches code 9100 instead.
		ok(new AsyncShoppingStorePayPwdService(base(), app, me, device, "", "1", "", me.userID, "246810", ""));
		assertEquals(603, call(new ShoppingAccountPayService(base(), app, me, device, "", "1", "", me.userID, o.order_id,
				"111111", "1", "", "")).code());
		assertEquals(9100, call(new ShoppingAccountPayService(base(), app, me, device, "", "1", "", me.userID, o.order_id,
				"246810", "1", "", "")).code());

		// The serial returned here must be quoted by the pay call. A made-up SMS code "000000" is
		// refused with 606.
		String serial = ok(new AsyncShoppingPostPayCodeNewService(base(), app, me, device, "", "1", "", me.userID,
				o.esc_orderid, "C1", "k")).json().getString("serialNoReq");
		assertEquals(606, call(new AsyncShoppingPostPayNewService(base(), app, me, device, "", "1", "", me.userID,
				o.order_amount, "000000", serial, "C1", "246810")).code());
		// The server's own record of the SMS code sent to me, read through server.smsCodes(), is
		// what gets past the code check.
		assertEquals(9100, call(new AsyncShoppingPostPayNewService(base(), app, me, device, "", "1", "", me.userID,
				o.order_amount, server.smsCodes().get(me.userID), serial, "C1", "246810")).code());
		serial = ok(new AsyncShoppingBindPayCodeNewService(base(), app, me, device, "", "1", "", me.userID, o.esc_orderid, "小李",
				"S1", "13912345678", "330106199001010011", "k")).json().getString("serialNoReq");
		assertEquals(9100, call(new AsyncShoppingPostBindPayNewService(base(), app, me, device, "", "1", "", me.userID,
				o.order_amount, server.smsCodes().get(me.userID), serial, "小李", "S1", "13912345678", "330106199001010011"))
				.code());
		// The same card object is passed to both the code request and the bind-and-pay call, so
		// both carry the same details and the same amount.
		BindBanckCardInfo card = new BindBanckCardInfo(me.userID, "小李", "13912345678", "1", "330106199001010011",
				"6221880000000009", true, o.order_amount, o.esc_orderid);
		ok(new AsyncShoppingBindBankCodeService(base(), app, me, device, "", "1", "", card));
		assertEquals(9100, call(new AsyncShoppingBindBankPayService(base(), app, me, device, "", "1", "", card,
				server.smsCodes().get(me.userID))).code()); // binding with needPay pays too
		// After the bind-and-pay step, the first order the server holds must show status "3".
		assertEquals("3", server.orders().get(0).get("order_status").getAsString());

		// Validating the card for the item returns 0 with the right password and 601 with a wrong
		// one.
		assertEquals(0, call(new AsyncShoppingValidateSlcCardService(base(), app, me, device, "", "1", "", CARD + ":123456",
				"1005:100501:1", me.userID, "")).code());
		assertEquals(601, call(new AsyncShoppingValidateSlcCardService(base(), app, me, device, "", "1", "", CARD + ":000000",
				"1005:100501:1", me.userID, "")).code());
	}

	/** the card's trades; the service keeps them until the next day unless forced to the net */
	private cardtradeViewModle trades(String pwd) throws Exception {
		AsyncShoppingUleCardTradeDetailService s = new AsyncShoppingUleCardTradeDetailService(base(), app, me, device, "", "1",
				"", CARD, pwd, "", "", "");
		// Without forcing, the second lookup in ulecardTradesAreTheRecordedOnes could return the
		// trade list cached before the payment.
		s.setForceFromNet(true);
		return call(s).item();
	}

	@Test
	public void ulecardTradesAreTheRecordedOnes() throws Exception {
		Order o = order("1001:100101:1");
		assertEquals(0, trades("123456").tradeDetailList.size());
		// The accept flag is reset in finally, so a failed pay call cannot leave it switched on
		// for later tests.
		StubServer.setPayAccepted(true);
		try {
			ok(new AsyncShoppingUleCardPayService(base(), app, me, device, "", "1", "", me.userID, o.order_id, CARD + ":123456",
					"1", "0", "", ""));
		} finally {
			StubServer.setPayAccepted(false);
		}
		cardtradeViewModle t = trades("123456");
		// After one payment the card shows exactly one trade, for 49.00.
		assertEquals(1, t.tradeDetailList.size());
		assertEquals("49.00", t.tradeDetailList.get(0).tradeAmount);
		// The wrong password still yields an item, and 601 is read from its returnCode.
		assertEquals(601, trades("654321").returnCode);
	}

	/**
	 * Uses call(...) rather than ok(...), so a refused coupon still returns an item whose
	 * returnCode can be read.
	 */
	private MobileCouponInfo check(String code) throws Exception {
		return call(new AsyncMobileChargeCheckCouponService(base(), app, me, device, "", "1", "", code, "13912345678")).item();
	}

	@Test
	public void rechargeCouponIsCheckedAgainstTheOnesGivenOut() throws Exception {
		MobileCouponInfo given = ok(new AsyncShoppingGetRandomCouponService(base(), app, me, device, "", "1", "")).item();
		// A coupon handed out by the random-coupon service checks back at the same price. A code
		// that was never given out is answered with 802.
		assertEquals(given.price, check(given.coupon).price);
		assertEquals(802, check("MC00000000").returnCode);
	}
}
