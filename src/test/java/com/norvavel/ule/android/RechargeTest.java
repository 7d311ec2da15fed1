/*
 * Drives the phone recharge page under Robolectric against one StubServer that the whole class
 * shares, starting the app anew in each test. The page is opened by tapping the fourth home
 * banner. openTrusted first saves a mobile number and an IMSI that match the SIM, then counts
 * changes to the amount text so that later denomination answers can be awaited. The tests cover
 * coupons and order creation, a number learnt through an outgoing SMS and the polls that follow,
 * lookup by the SIM's IMSI on later openings, and a number taken from contacts through the
 * Contacts provider.
 */
package com.norvavel.ule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvavel.ule.android.database.UleDataBaseHelper;
import com.norvavel.ule.android.ui.PhoneRechargeRules;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.component.HorizontalScrollView;
import com.norvavel.ule.android.ui.wgt.Index;
import com.norvavel.ule.android.ui.wgt.Main;
import com.norvavel.ule.android.ui.wgt.MobileRechargeContacters;
import com.norvavel.ule.android.ui.wgt.MobileRechargeEx;
import com.norvavel.ule.android.ui.wgt.OrderToPay;
import com.norvavel.ule.api.ConstData;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import stubserver.StubServer;

/** Mobile phone recharge, opened by the home banner with action code 10, and its number databases. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	/**
	 * Two IMSIs for switching SIMs; the hashCode of each one goes into the SMS text the page
	 * sends.
	 */
	private static final String SIM_A = "460001234567890", SIM_B = "460019876543210";
	/**
	 * Started once for the class, so its request log and server state carry over from one test to
	 * the next.
	 */
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void releaseDatabase() {
		UleDataBaseHelper.release(); // the singleton keeps the context of the test that made it
	}

	/**
	 * Makes the shadow TelephonyManager report a ready SIM with this IMSI, the one the page reads
	 * when it opens.
	 */
	private static void sim(Main main, String imsi) {
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(imsi);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
	}

	/** Taps the home banner with action code 10, the fourth of the stand-in's. */
	private static MobileRechargeEx openRecharge(Main main) {
		WGTContainer container = Shop.container(main);
		HorizontalScrollView head = Shop.view(container, "head_scroll");
		// Banners come from the server, so all four must be there before the fourth is selected.
		Wait.until("home banners", () -> head.getChildCount() == 4);
		head.selectView(3);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time count as a tap on the selected banner; the
		// page must be on top immediately afterwards, with no wait.
		head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(container.getCurrentView() instanceof MobileRechargeEx);
		return (MobileRechargeEx) container.getCurrentView();
	}

	/** Back until the home page (Back while a request loads only hides the loading overlay). */
	private static void home(Main main) {
		WGTContainer container = Shop.container(main);
		// Each round presses Back only while Index is not on top, so a press that merely hid the
		// loading overlay is followed by another on the next round.
		Wait.until("home page", () -> {
			if (!(container.getCurrentView() instanceof Index))
				container.Back();
			return container.getCurrentView() instanceof Index;
		});
	}

	/**
	 * Opens the page with a trusted number (saved mobile, saved IMSI the SIM's) and waits for its denominations.
	 * Each test takes a number of its own: the server refuses coupons to a number with an unpaid recharge order.
	 */
	private static MobileRechargeEx openTrusted(Main main, String mobile) {
		// The SIM's IMSI equals the saved one and a mobile number is saved, which is the case the
		// page treats as a known number.
		sim(main, SIM_A);
		sdkcontext.saveMobileNumber(mobile);
		sdkcontext.saveImsi(SIM_A);
		MobileRechargeEx page = openRecharge(main);
		// The counter is local to this opening and published through amountSets, so tests can wait
		// for later answers, for example 6 after one more.
		int[] sets = amountSets = new int[1];
		// The watcher is added after the page opens, so it counts only the amount changes that
		// happen from then on.
		Shop.<TextView>view(page, "recharge_amount").addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				sets[0]++;
			}
		});
		GridView grid = Shop.view(page, "phone_recharge_mv_money");
		// Both waits are needed: the coupon button becoming enabled and the denominations being
		// set are separate events.
		Wait.until("coupon allowed", Shop.view(page, "get_coupon")::isEnabled);
		// asked for the number shown, then again after the order check: both answers taken, so none comes late
		Wait.until("denominations", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3 && sets[0] == 4);
		return page;
	}

	/** how often the page openTrusted opened has set its amount: twice for each denominations answer it takes */
	private static int[] amountSets;

	private static String text(View root, String name) {
		return ((TextView) Shop.view(root, name)).getText().toString();
	}

	private static void charge(Main main, MobileRechargeEx page) {
		// The order is created when recharge is tapped; OrderToPay on top is the signal that the
		// createOrder request can be read.
		Shop.view(page, "phone_recharge_button_racharge").performClick();
		Wait.until("order to pay", () -> Shop.container(main).getCurrentView() instanceof OrderToPay);
	}

	@Test
	public void aTypedNumberIsChargedWithACouponAndSuggestedOnTheNextOpening() {
		Main main = Shop.start();
		MobileRechargeEx page = openTrusted(main, "13900000001");
		assertEquals("98.50元", text(page, "recharge_amount")); // 100 chosen
		// The rules link starts a separate activity rather than a page in the container, so the
		// shadow's next started activity is what gets checked.
		Shop.view(page, "rule").performClick();
		assertEquals(PhoneRechargeRules.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		((TextView) Shop.view(page, "phone_recharge_new_et_number")).setText("13900000002");
		// Typing a new number asks for its denominations; one answer sets the amount twice, taking
		// the counter from 4 to 6.
		Wait.until("denominations for the typed number", () -> amountSets[0] == 6);
		assertEquals("13900000002", server.last(ConstData.API_URL_mobileChargeGetInfo).get("mobile"));
		Shop.view(page, "get_coupon").performClick();
		Wait.until("coupon shown", () -> Shop.view(page, "coupon_info").getVisibility() == View.VISIBLE);
		// The coupon value varies, so the expected amount is derived from it: a coupon of 5 gives
		// (98.5f - 5) + "元", that is 93.5元.
		float price = Float.parseFloat(text(page, "coupon_amount"));
		assertEquals((98.5f - price) + "元", text(page, "recharge_amount"));

		charge(main, page);
		StubServer.Req create = server.last(ConstData.API_URL_mobileChargeCreateOrder);
		assertEquals("13900000002", create.get("mobile"));
		assertEquals("100", create.get("amount"));
		List<JsonObject> orders = server.orders();
		JsonObject order = orders.get(orders.size() - 1);
		assertEquals("2601", order.get("order_type").getAsString());
		// The order holds the same difference formatted to two decimals, 93.50 for that coupon;
		// Locale.ROOT keeps the decimal point a dot.
		assertEquals(String.format(java.util.Locale.ROOT, "%.2f", 98.5 - price), order.get("big_order_amount").getAsString());

		home(main);
		// Both the saved number and the one charged begin with the ten digits typed, so both are
		// offered as suggestions on reopening.
		AutoCompleteTextView number = Shop.view(openRecharge(main), "phone_recharge_new_et_number");
		number.setText("1390000000");
		Wait.until("both numbers suggested", () -> number.getAdapter().getCount() == 2);
	}

	@Test
	public void underAHundredTheCouponIsDroppedAndCannotBeDrawn() {
		Main main = Shop.start();
		MobileRechargeEx page = openTrusted(main, "13900000011");
		Shop.view(page, "get_coupon").performClick();
		Wait.until("coupon shown", () -> Shop.view(page, "coupon_info").getVisibility() == View.VISIBLE);

		GridView grid = Shop.view(page, "phone_recharge_mv_money");
		// Choosing the 30 denomination hides the drawn coupon and the amount becomes 29.80元; a
		// second draw is refused with a dialog.
		grid.performItemClick(grid.getChildAt(0), 0, 0); // 30
		assertEquals(View.INVISIBLE, Shop.view(page, "coupon_info").getVisibility());
		assertEquals("29.80元", text(page, "recharge_amount"));
		Shop.view(page, "get_coupon").performClick();
		assertEquals("充值金额不足100，无法使用优惠券！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		charge(main, page);
		// The refused draw sends nothing, so only the first getRandomCoupon request is logged, and
		// the order goes out with an empty couponCode.
		assertEquals(1, server.requests(ConstData.API_URL_getRandomCoupon).size());
		StubServer.Req create = server.last(ConstData.API_URL_mobileChargeCreateOrder);
		assertEquals("30", create.get("amount"));
		assertEquals("", create.get("couponCode"));
	}

	/** Taps "get my number", confirms, and reports the SMS sent as the radio would. */
	private static String sendSms(MobileRechargeEx page) throws Exception {
		// Confirming the dialog queues the SMS; idling the main looper sends it, and firing the
		// sent intent with RESULT_OK is what the page then acts on.
		Shop.view(page, "get_phone_number").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10657000000000", sms.getDestinationAddress());
		sms.getSentIntent().send(Activity.RESULT_OK);
		return sms.getText();
	}

	@Test
	public void theNumberComesBySmsAfterAPollOn36AndIsFoundAgainByTheSimsImsi() throws Exception {
		Main main = Shop.start();
		sim(main, SIM_A);
		sdkcontext.saveMobileNumber(""); // none saved: the other tests' stay in the process's preferences
		MobileRechargeEx page = openRecharge(main);
		// No number is known for this SIM: the notice asking for the SMS shows, and denominations
		// are requested for the default number 13800138000.
		assertEquals(View.VISIBLE, Shop.view(page, "message_notice").getVisibility());
		Wait.until("default denominations", () -> server.last(ConstData.API_URL_mobileChargeGetInfo) != null);
		assertEquals("13800138000", server.last(ConstData.API_URL_mobileChargeGetInfo).get("mobile"));

		String content = sendSms(page);
		// server.smsReceived later matches this exact text, so the second SIM's text can be built
		// the same way before its SMS is sent.
		assertEquals("sjcz" + sdkcontext.getcachedUUID() + SIM_A.hashCode(), content);
		// Exactly one poll so far, answered with returnCode 36 because the server has no number
		// for this text yet.
		Wait.until("first poll", () -> server.requests(ConstData.YYL_API_URI_GET_SMS_INFO).size() == 1
				&& server.last(ConstData.YYL_API_URI_GET_SMS_INFO).reply != null); // logged before it is answered
		assertTrue(server.last(ConstData.YYL_API_URI_GET_SMS_INFO).reply.contains("\"returnCode\":\"36\""));
		assertTrue(server.linkLogs().stream().anyMatch(l -> "smsUplink".equals(l.get("type"))));
		// Once the server holds the number, the page's next poll fills the field, and the SIM's
		// IMSI is saved along with it.
		server.smsReceived(content, "13700000001");
		AutoCompleteTextView number = Shop.view(page, "phone_recharge_new_et_number");
		Wait.until("number from the next poll", () -> "13700000001".equals(number.getText().toString())); // 12 s
		assertEquals(SIM_A, sdkcontext.getSavedImsi());

		// another SIM: none of its numbers in the table, so the SMS again
		home(main);
		// For SIM_B the server is given the number before the SMS goes out, so the first poll
		// already finds it.
		sim(main, SIM_B);
		page = openRecharge(main);
		assertEquals(View.VISIBLE, Shop.view(page, "message_notice").getVisibility());
		server.smsReceived("sjcz" + sdkcontext.getcachedUUID() + SIM_B.hashCode(), "13700000002");
		sendSms(page);
		AutoCompleteTextView numberB = Shop.view(page, "phone_recharge_new_et_number");
		Wait.until("second SIM's number", () -> "13700000002".equals(numberB.getText().toString()));

		// the first SIM again: its number from the table, this time and the next
		for (int i = 0; i < 2; i++) {
			home(main);
			sim(main, SIM_A);
			page = openRecharge(main);
			assertEquals(View.GONE, Shop.view(page, "message_notice").getVisibility());
			assertEquals("13700000001", text(page, "phone_recharge_new_et_number"));
		}
	}

	@Test
	public void aChangedSimWithNoNumberFoundYetAsksForTheSms() {
		// SIM_B is in the phone while SIM_A's IMSI was saved with the number, so the saved number
		// is not used: the notice shows and the default number is requested.
		Main main = Shop.start();
		sim(main, SIM_B);
		sdkcontext.saveMobileNumber("13955550009");
		sdkcontext.saveImsi(SIM_A);
		MobileRechargeEx page = openRecharge(main);
		assertEquals(View.VISIBLE, Shop.view(page, "message_notice").getVisibility());
		Wait.until("default denominations", () -> server.last(ConstData.API_URL_mobileChargeGetInfo) != null
				&& "13800138000".equals(server.last(ConstData.API_URL_mobileChargeGetInfo).get("mobile")));
	}

	@Test
	public void aContactsNumberFillsTheFieldWithoutItsPrefix() {
		// Registering Contacts under the contacts authority makes the page's contact queries
		// return its single row.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Main main = Shop.start();
		MobileRechargeEx page = openTrusted(main, "13900000021");
		Shop.view(page, "phone_recharge_new_button_contact").performClick();
		WGTContainer container = Shop.container(main);
		MobileRechargeContacters contacts = (MobileRechargeContacters) container.getCurrentView();
		RadioGroup names = Shop.view(contacts, "phone_recharge_contact_rg");
		// Choosing the first name and confirming returns to the same page with the number stripped
		// of the +86 prefix and the dashes, so +86-136-0000-0003 becomes 13600000003.
		names.getChildAt(0).performClick();
		Shop.view(contacts, "phone_recharge_contact_button").performClick();
		assertSame(page, container.getCurrentView());
		assertEquals("13600000003", text(page, "phone_recharge_new_et_number"));
		Wait.until("denominations for the contact",
				() -> "13600000003".equals(server.last(ConstData.API_URL_mobileChargeGetInfo).get("mobile")));
	}

	/** The phone's contacts: one name with its number. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The row has two values, name then number, so the page's projection must have two
			// columns in that order; MatrixCursor rejects a row whose length differs from its
			// columns.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "张三", "+86-136-0000-0003" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// The type and write methods return null or 0 and change nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
