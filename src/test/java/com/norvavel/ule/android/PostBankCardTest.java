/*
 * Robolectric tests pay an order from my orders by post bank card, going through binding a card,
 * setting the pay password and entering SMS codes. They also check that wrong codes, a second
 * binding of the same card and mismatched passwords are refused. The order is reached through
 * MyOrdersTest.order and the my-orders list. payByPostCard first sets the set-password button to
 * the visibility it must not end with, so its wait sees the page's own update. SMS codes come from
 * the stub server, keyed by the user's ID.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.BindPostBankCardEx;
import com.norvavel.ule.android.ui.wgt.FindPayPwd;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.OrderToPay;
import com.norvavel.ule.android.ui.wgt.PayByPostBankCard;
import com.norvavel.ule.android.ui.wgt.SetUlePayPassword;
import com.norvavel.ule.api.ConstData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Pay by post bank card, bind a card, set the pay password. */
@RunWith(RobolectricTestRunner.class)
public class PostBankCardTest {
	private StubServer server;
	private View root;
	private WGTContainer container;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		Main main = Shop.start();
		root = main.getWindow().getDecorView();
		container = Shop.container(main);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void type(String id, String text) {
		Shop.<EditText>view(container.getCurrentView(), id).setText(text);
	}

	/**
	 * n is a running total of requests on that path, not a count per call; bindCard passes the
	 * count before its tap plus one.
	 */
	private void answered(String path, int n) {
		Screen.answered(server, path, n);
	}

	private String sms() {
		return server.smsCodes().get(sdkcontext.user.userID);
	}

	private static String dialogMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** the order to pay, from my orders' "去付款", then its post card method */
	private String toPayByPostCard() {
		// The order number shown for the order with itemInfo 1001:100101:2,; the order is found by
		// that text in the list and on the pay page.
		String esc = MyOrdersTest.order("1001:100101:2,");
		Shop.view(root, "bt_car").performClick();
		Screen.tap(root, "我的订单");
		Screen.await(root, esc);
		Screen.tap(root, "去付款");
		Wait.until("order to pay", () -> container.getCurrentView() instanceof OrderToPay);
		Screen.await(container.getCurrentView(), esc);
		return esc;
	}

	/**
	 * taps the post card method and waits until the page shows both answers it asks for at once:
	 * the pay-password check's (the set-password button shown only when none is set) and the
	 * cards' (the card's row, or for none the bind page)
	 */
	private View payByPostCard(boolean passwordSet, String card) {
		Shop.view(root, "order_pay_postcard").performClick();
		View page = container.getCurrentView(), set = Shop.view(page, "post_pay_set_ulepwd");
		set.setVisibility(passwordSet ? View.VISIBLE : View.GONE); // the other way round first: "set" leaves it as laid out
		// With a password set the button must turn GONE, otherwise VISIBLE. With no card expected
		// the wait is for the bind page; otherwise it is for the card's row text.
		Wait.until("password checked, cards shown", () -> set.getVisibility() == (passwordSet ? View.GONE : View.VISIBLE)
				&& (card == null ? container.getCurrentView() instanceof BindPostBankCardEx : Screen.find(page, card) != null));
		// The password field is enabled only when a pay password exists.
		assertEquals(passwordSet, Shop.view(page, "post_pay_password").isEnabled());
		return page;
	}

	private void bindCard(String cardNo) {
		type("post_pay_cardno", cardNo);
		type("post_pay_name", "张三");
		type("post_pay_code", "110101199001011234");
		type("post_pay_phone", "13800000000");
		// The count is taken before the tap, so the wait covers exactly this one request.
		int n = server.requests(ConstData.API_URL_getCodeBindBankCard).size();
		Shop.view(container.getCurrentView(), "post_pay_getcheck").performClick();
		answered(ConstData.API_URL_getCodeBindBankCard, n + 1);
		// The code typed is the one the stub sent for this binding.
		type("post_check_code", sms());
		Shop.view(container.getCurrentView(), "post_pay_button").performClick();
	}

	@Test
	public void aBoundCardPaysWithPasswordAndCode() {
		String esc = toPayByPostCard();
		// The card row as the page renders it: masked number and phone on two lines.
		String card = "卡  号：622188* **** **** 0001\n手机号：13800000000";
		// No card is bound yet, so the tap lands on the bind page and a toast says so.
		payByPostCard(false, null);
		assertEquals("你还没有绑定邮政储蓄卡,绑定一个吧", ShadowToast.getTextOfLatestToast());
		bindCard("6221880000000001");
		Wait.until("bound and back", () -> container.getCurrentView() instanceof OrderToPay);

		View page = payByPostCard(false, card);
		Shop.view(page, "post_pay_set_ulepwd").performClick();
		assertTrue(container.getCurrentView() instanceof SetUlePayPassword);
		type("post_password_password", "246810");
		type("post_password_password_confirm", "246810");
		Shop.view(container.getCurrentView(), "post_password_button").performClick();
		Wait.until("password set and back", () -> container.getCurrentView() instanceof OrderToPay);

		// With a password set and a card bound, the tap opens PayByPostBankCard showing the
		// order's ￥88.0.
		page = payByPostCard(true, card);
		assertTrue(page instanceof PayByPostBankCard);
		assertNotNull(Screen.find(page, "￥88.0"));
		Shop.<RadioGroup>view(page, "post_pay_password_rg").check(0);
		Shop.view(page, "post_pay_password_getcheck_button").performClick();
		answered(ConstData.API_URL_getCodePayByBankCard, 1);
		assertEquals("88.0", server.last(ConstData.API_URL_getCodePayByBankCard).get("amount"));
		type("post_pay_password", "246810");
		type("post_pay_password_getcheck", sms());
		Shop.view(page, "post_pay_password_button").performClick();
		answered(ConstData.API_URL_payByBankCard, 1);
		StubServer.Req r = server.last(ConstData.API_URL_payByBankCard);
		assertEquals(esc, r.get("orderId"));
		assertEquals("C1", r.get("cardId"));
		assertEquals("246810", r.get("payPwd"));
		// The reply carries the stub's unpaid code, which the page shows as the unpaid dialog.
		assertTrue(r.reply.contains(StubServer.CODE_UNPAID));
		assertEquals("支付未完成", dialogMessage());
		Shop.view(page, "post_pay_findpassword").performClick();
		assertTrue(container.getCurrentView() instanceof FindPayPwd);
	}

	@Test
	public void wrongCodesDifferentPasswordsAndASecondBindingAreRefused() {
		toPayByPostCard();
		payByPostCard(false, null);
		type("post_pay_cardno", "6221880000000002");
		type("post_pay_name", "张三");
		type("post_pay_code", "110101199001011234");
		type("post_pay_phone", "13800000000");
		Shop.view(container.getCurrentView(), "post_pay_getcheck").performClick();
		answered(ConstData.API_URL_getCodeBindBankCard, 1);
		// Types any code but the one sent: 000000, or 111111 if 000000 happens to be the sent
		// code.
		type("post_check_code", "000000".equals(sms()) ? "111111" : "000000");
		Shop.view(container.getCurrentView(), "post_pay_button").performClick();
		// The wrong code is refused through BindAndPay, and the page stays on the bind form.
		answered(ConstData.API_URL_BindAndPay, 1);
		assertEquals("验证码错误", dialogMessage());
		assertTrue(container.getCurrentView() instanceof BindPostBankCardEx);

		bindCard("6221880000000002");
		Wait.until("bound and back", () -> container.getCurrentView() instanceof OrderToPay);
		String card = "卡  号：622188* **** **** 0002\n手机号：13800000000";
		Shop.view(payByPostCard(false, card), "post_pay_bind").performClick();
		bindCard("6221880000000002");
		// Three BindAndPay requests so far: the wrong code, the first binding and this second
		// binding of the same card.
		answered(ConstData.API_URL_BindAndPay, 3);
		assertEquals("该卡已绑定", dialogMessage());

		// bt_back leaves the bind page for the pay page before the method is tapped again.
		Shop.view(root, "bt_back").performClick();
		Shop.view(payByPostCard(false, card), "post_pay_set_ulepwd").performClick();
		type("post_password_password", "246810");
		type("post_password_password_confirm", "135790");
		Shop.view(container.getCurrentView(), "post_password_button").performClick();
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		// Mismatched passwords are refused on the device, so no setPayPwd request is sent.
		assertTrue(server.requests(ConstData.API_URL_setPayPwd).isEmpty());
	}
}
