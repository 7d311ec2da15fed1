/*
 * Drives the shop's Ule-card pages under Robolectric against a stub server that is started before
 * each test and stopped after it. setUp starts the shop, asks AsyncShoppingBigOrderService for an
 * order and waits until its Success listener stores the detail, which each pay page is later given
 * through getData. The tests type into fields and tap views by resource id on the container's
 * current page. They wait for a given number of server answers on an API path, then check the
 * screen together with the last request the server recorded.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.FindPayPwd;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.PayByUleCard;
import com.norvavel.ule.android.ui.wgt.SetUlePayPassword;
import com.norvavel.ule.android.ui.wgt.ULECardBind;
import com.norvavel.ule.android.ui.wgt.UleCardBindSuccess;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingBigOrderService;
import com.norvavel.ule.api.service.android.AsyncShoppingBigOrderService;
import com.norvavel.ule.common.domain.BigOrderDetail;
import com.norvavel.ule.common.domain.BigOrderDetailViewModle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Pay by Ule card (opened by the embedding code), bind a Ule card, find the pay password. */
@RunWith(RobolectricTestRunner.class)
public class UleCardTest {
	private StubServer server;
	private WGTContainer container;
	/**
	 * Set only by the order service's Success callback; setUp waits until it is non-null, so every
	 * test starts with an order.
	 */
	private BigOrderDetail order;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		Main main = Shop.start();
		container = Shop.container(main);
		String esc = MyOrdersTest.order("1001:100101:2,");
		AsyncShoppingBigOrderService s = new AsyncShoppingBigOrderService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user,
				sdkcontext.device.deviceInfo, "", sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID, "", esc);
		s.setBigOrderServiceLinstener(new ShoppingBigOrderService.BigOrderServiceLinstener() {
			public void Start(httptaskresult r) {
			}

			public void Success(httptaskresult r, BigOrderDetailViewModle item) {
				order = item.orderInfo;
			}

			public void Failure(httptaskresult r) {
			}
		});
		s.getData();
		// Idles the main looper for up to the default 15 s; if Success never comes, for instance
		// on Failure, the wait's assertion fails setUp.
		Wait.until("order", () -> order != null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * opens the Ule card page as the embedding code does (README), the one already on top again,
	 * and waits until it shows both answers it asks for at once: the pay-password check's (its
	 * link) and the cards' (the bound card's row drawn anew, or for none the card entry)
	 */
	private View openPayByUleCard(String link, String card) {
		PayByUleCard page = (PayByUleCard) container.Add(PayByUleCard.class);
		ViewGroup rows = Shop.view(page, "paybyulecard_bindedulecardlist");
		// The first row is taken before getData so the wait can tell a row drawn from the new
		// answer from one left by an earlier opening; checking only for the card number would pass
		// at once when the page is reopened with the card already shown.
		View row = rows.getChildAt(0);
		// One call starts both requests that the wait below looks for.
		page.getData(order);
		Wait.until("password checked, cards shown", () -> link.equals(text(page, "paybyulecard_retrieveulepaypwd"))
				&& (card == null ? Shop.view(page, "paybyulecard_standalone").isShown() : rows.getChildAt(0) != row && Screen.find(rows, card) != null));
		return page;
	}

	private void answered(String path, int n) {
		Screen.answered(server, path, n);
	}

	private void type(String id, String text) {
		Shop.<EditText>view(container.getCurrentView(), id).setText(text);
	}

	/**
	 * performClick fires even on a hidden view, so the visibility check keeps a test from pressing
	 * a control a user could not reach.
	 */
	private void tap(String id) {
		View v = Shop.view(container.getCurrentView(), id);
		assertTrue(id + " shown", v.isShown());
		v.performClick();
	}

	private String text(View page, String id) {
		return Shop.<TextView>view(page, id).getText().toString();
	}

	private static String dialogMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Expects the pay page on top with its password link; the same password goes in both fields,
	 * and the wait returns only once the container is back on PayByUleCard.
	 */
	private void setPayPassword(String pwd) {
		tap("paybyulecard_retrieveulepaypwd");
		assertTrue(container.getCurrentView() instanceof SetUlePayPassword);
		type("post_password_password", pwd);
		type("post_password_password_confirm", pwd);
		tap("post_password_button");
		Wait.until("back", () -> container.getCurrentView() instanceof PayByUleCard);
	}

	@Test
	public void cardsAreCheckedBoundAndUsedToPay() {
		// With null for the card, the wait looks for the standalone card entry, as no card is
		// bound yet.
		View page = openPayByUleCard("设置支付密码", null);
		assertEquals("￥88.00", text(page, "paybyulecard_payamount"));

		type("paybyulecard_standaloneulecardnumber", "8800000000000001");
		type("paybyulecard_standaloneulecardpwd", "111111");
		// The first balance check uses a wrong password, so its answer brings the error toast and
		// no balance.
		tap("paybyulecard_retrieveulecarbanlace");
		answered(ConstData.API_URL_getCardInfo, 1);
		assertEquals("卡号或密码错误", ShadowToast.getTextOfLatestToast());
		type("paybyulecard_standaloneulecardpwd", "123456");
		tap("paybyulecard_retrieveulecarbanlace");
		// The count given to answered is the running total for that path in this test, so the
		// second balance check waits for 2.
		answered(ConstData.API_URL_getCardInfo, 2);
		assertEquals("￥100.00", text(page, "paybyulecard_standalonebanlance"));
		tap("paybyulecard_confirm");
		answered(ConstData.API_URL_uleCardPay, 1);
		StubServer.Req r = server.last(ConstData.API_URL_uleCardPay);
		// A standalone card is sent as number:password with payType 1, against the order fetched
		// in setUp.
		assertEquals("8800000000000001:123456", r.get("cardsInfo"));
		assertEquals("1", r.get("payType"));
		assertEquals(order.order_id, r.get("orderId"));
		assertTrue(r.reply.contains(StubServer.CODE_UNPAID));

		tap("paybyulecard_bindnewulecard");
		assertTrue(container.getCurrentView() instanceof ULECardBind);
		type("ule_cardbind_no", "8800000000000002");
		type("ule_cardbind_pw", "654321");
		tap("ule_cardbind_button");
		Wait.until("bound", () -> container.getCurrentView() instanceof UleCardBindSuccess);
		// The success page's button leads back to the bind form, where the same card is entered
		// again to get the already-bound dialog.
		tap("ulecardbindsucess_button_bind");
		type("ule_cardbind_no", "8800000000000002");
		type("ule_cardbind_pw", "654321");
		tap("ule_cardbind_button"); // while the page below asks for its cards again (the first binding told it)
		Wait.until("told", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("该卡已绑定", dialogMessage());
		// Back closes the bind form, and the page below must be the same view object as before,
		// not a new one.
		Shop.view(container.getRootView(), "bt_back").performClick();
		assertTrue(container.getCurrentView() == page);
		Screen.await(page, "8800000000000002");
		assertNotNull(Screen.find(page, "￥500.00"));

		setPayPassword("246810");
		// Once a password is set the link text switches, and the bound card must appear in a
		// redrawn row.
		page = openPayByUleCard("找回支付密码", "8800000000000002");
		// Ticking the card's box shows the bound-card section, which is checked before the pay
		// password is typed.
		Shop.<CheckBox>view(page, "bd_card_state").setChecked(true);
		assertEquals(View.VISIBLE, Shop.view(page, "paybyulecard_bindedulecard").getVisibility());
		type("paybyulecard_ulepaypwd", "246810");
		tap("paybyulecard_confirm");
		answered(ConstData.API_URL_cardBalancePay, 1);
		r = server.last(ConstData.API_URL_cardBalancePay);
		// A bound card is sent as number:balance, with the pay password in its own field and
		// payType 4.
		assertEquals("8800000000000002:500.00", r.get("cardsInfo"));
		assertEquals("246810", r.get("payPwd"));
		assertEquals("4", r.get("payType"));
		assertTrue(r.reply.contains(StubServer.CODE_UNPAID));
	}

	@Test
	public void thePayPasswordIsFoundAgainWithTheCodeSent() {
		openPayByUleCard("设置支付密码", null);
		setPayPassword("246810");
		openPayByUleCard("找回支付密码", null);
		tap("paybyulecard_retrieveulepaypwd");
		assertTrue(container.getCurrentView() instanceof FindPayPwd);
		tap("find_pay_getcode");
		answered(ConstData.API_URL_getCodeForSetPwd, 1);
		String code = server.smsCodes().get(sdkcontext.user.userID);
		type("find_pay_pwd", "135790");
		type("find_pay_pwd_conf", "135790");
		// Picks a code sure to differ from the one sent: if the server's code is 000000 the test
		// types 111111, otherwise 000000.
		type("find_pay_code", code.equals("000000") ? "111111" : "000000");
		tap("find_pay_ok");
		answered(ConstData.API_URL_changePayPwd, 1);
		assertEquals("该页无内容显示！", dialogMessage());
		// A wrong code leaves the find-password page on top behind the dialog, and only the code
		// is retyped below, so both password fields keep their values.
		assertTrue(container.getCurrentView() instanceof FindPayPwd);

		type("find_pay_code", code);
		tap("find_pay_ok");
		Wait.until("back", () -> container.getCurrentView() instanceof PayByUleCard);
		assertEquals("135790", server.last(ConstData.API_URL_changePayPwd).get("payPwd"));
		assertTrue(server.last(ConstData.API_URL_changePayPwd).reply.contains("\"0000\""));
	}
}
