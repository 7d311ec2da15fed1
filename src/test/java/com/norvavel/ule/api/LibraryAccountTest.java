/*
 * Runs account, inbox, YYL lottery and feedback services as an embedding app would, through
 * Caller, which starts a stub server before each test and drives one service until its listener
 * reports. call returns whatever code came back, while ok also asserts 0, so refusals are checked
 * with call and the returnCode it yields. SMS codes are not received anywhere; the tests read them
 * from the server's smsCodes map by mobile. Each test builds its state step by step on its server,
 * so the order of calls within a test matters: a code is requested before registering, a user
 * created before drawing.
 */
package com.norvavel.ule.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvavel.ule.api.service.ShoppingChangePwdService.ChangePwdInfo;
import com.norvavel.ule.api.service.ShoppingRegisterByMobileService.MobileRegisterInfo;
import com.norvavel.ule.api.service.android.AsyncGetUuid;
import com.norvavel.ule.api.service.android.AsyncShoppingAdviceSubmitService;
import com.norvavel.ule.api.service.android.AsyncShoppingChangePwdService;
import com.norvavel.ule.api.service.android.AsyncShoppingCheckInMessageService;
import com.norvavel.ule.api.service.android.AsyncShoppingCheckPointService;
import com.norvavel.ule.api.service.android.AsyncShoppingFindPwdCodeService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetAccountService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetSuggestProjectService;
import com.norvavel.ule.api.service.android.AsyncShoppingHasRegisterByMobileService;
import com.norvavel.ule.api.service.android.AsyncShoppingInMessageDetailService;
import com.norvavel.ule.api.service.android.AsyncShoppingLoginByMailService;
import com.norvavel.ule.api.service.android.AsyncShoppingLoginByMobileService;
import com.norvavel.ule.api.service.android.AsyncShoppingRegisterByMobileService;
import com.norvavel.ule.api.service.android.AsyncShoppingRegisterCodeService;
import com.norvavel.ule.api.service.android.AsyncShoppingUpdateMsgService;
import com.norvavel.ule.api.service.android.AsyncYYLCreateUserService;
import com.norvavel.ule.api.service.android.AsyncYYLDrawLotteryService;
import com.norvavel.ule.api.service.android.AsyncYYLGetUserInfoService;
import com.norvavel.ule.api.service.android.AsyncYYLStoreInviteService;
import com.norvavel.ule.common.domain.UserViewModle;
import com.norvavel.ule.common.domain.YYLStoreInviteModle;
import com.norvavel.ule.common.domain.YYLUserViewModle;
import com.norvavel.ule.common.domain.uleUUIDView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Account, inbox, YYL and feedback: the library's services as an embedding app calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryAccountTest extends Caller {
	/**
	 * Two tests expect this number unregistered at their start, so each relies on the server
	 * Caller starts for it.
	 */
	private static final String MOBILE = "13912345678";

	/**
	 * Goes through call, not ok, so a refused login gives its code instead of failing the test.
	 */
	private Answer login(String mobile, String pwd) throws Exception {
		return call(new AsyncShoppingLoginByMobileService(base(), app, anon, device, "", "1", "", mobile, pwd));
	}

	/**
	 * The reply carries registered as the text true or false, compared as strings.
	 */
	private String registered(String mobile) throws Exception {
		return ok(new AsyncShoppingHasRegisterByMobileService(base(), app, anon, device, "", "1", "", mobile)).json()
				.getString("registered");
	}

	@Test
	public void registerLogInChangePasswordAndReadTheAccount() throws Exception {
		// Unlike the other services, AsyncGetUuid also takes the Application.
		uleUUIDView uuid = call(new AsyncGetUuid(RuntimeEnvironment.getApplication(), base(), app, anon, device, "", "1", ""))
				.item();
		assertFalse(uuid.UUID.isEmpty());

		assertEquals("false", registered(MOBILE));
		ok(new AsyncShoppingRegisterCodeService(base(), app, anon, device, "", "1", "", MOBILE));
		// Read right after the code request, from the server's record of the code sent to that
		// mobile.
		String code = server.smsCodes().get(MOBILE);
		UserViewModle user = ok(new AsyncShoppingRegisterByMobileService(base(), app, anon, device, "", "1", "",
				new MobileRegisterInfo(MOBILE, "pw1111", "pw1111", code, "小李", "1", "", "", ""))).item();
		assertEquals("true", registered(MOBILE));
		// Logging in returns the same user id that registering created.
		assertEquals(user.UserInfo.userID, ((UserViewModle) login(MOBILE, "pw1111").item).UserInfo.userID);

		ok(new AsyncShoppingFindPwdCodeService(base(), app, anon, device, "", "1", "", MOBILE));
		ok(new AsyncShoppingChangePwdService(base(), app, anon, device, "", "1", "",
				new ChangePwdInfo(MOBILE, "", server.smsCodes().get(MOBILE), "pw2222", "pw2222")));
		// After the change the old password gets 106 and the new one 0.
		assertEquals(106, login(MOBILE, "pw1111").code());
		assertEquals(0, login(MOBILE, "pw2222").code());

		// Reading the account uses the registered user's UserInfo, not the anonymous one.
		JSONObject account = ok(new AsyncShoppingGetAccountService(base(), app, user.UserInfo, device, "", "1", "",
				user.UserInfo.userID)).json();
		assertEquals(MOBILE, account.getString("userMobile"));
		// A user just registered has no point entries.
		assertEquals(0, ok(new AsyncShoppingCheckPointService(base(), app, user.UserInfo, device, "", "1", "",
				user.UserInfo.userID, "", "", "0", "10")).json().getInt("totalCount"));
	}

	@Test
	public void wrongCodesPasswordsAndUnknownUsersAreRefused() throws Exception {
		ok(new AsyncShoppingRegisterCodeService(base(), app, anon, device, "", "1", "", MOBILE));
		// A code other than the one sent is refused with 606 and leaves the mobile unregistered.
		assertEquals(606, call(new AsyncShoppingRegisterByMobileService(base(), app, anon, device, "", "1", "",
				new MobileRegisterInfo(MOBILE, "pw1111", "pw1111", "000000", "", "", "", "", ""))).code());
		assertEquals("false", registered(MOBILE));
		// A password-reset code for an unregistered mobile gets 102.
		assertEquals(102, call(new AsyncShoppingFindPwdCodeService(base(), app, anon, device, "", "1", "", MOBILE)).code());

		// the data file's account: by mail and by mobile, right and wrong password; its points page by page
		assertEquals(106, call(new AsyncShoppingLoginByMailService(base(), app, anon, device, "", "1", "",
				"demo@shop.example", "abc124")).code());
		UserViewModle demo = ok(new AsyncShoppingLoginByMailService(base(), app, anon, device, "", "1", "",
				"demo@shop.example", "abc123")).item();
		// A wrong old password given with a mobile gets 606 too.
		assertEquals(606, call(new AsyncShoppingChangePwdService(base(), app, anon, device, "", "1", "",
				new ChangePwdInfo("13800000000", "wrong", "", "x1", "x1"))).code());
		JSONObject points = ok(new AsyncShoppingCheckPointService(base(), app, demo.UserInfo, device, "", "1", "",
				demo.UserInfo.userID, "2", "", "0", "10")).json();
		// The data file's account totals 150 points and lists -50 first.
		assertEquals(150, points.getInt("totalPoint"));
		assertEquals("-50", points.getJSONArray("pointInfo").getJSONObject(0).getString("point"));

		// An unknown user id gets 107.
		assertEquals(107, call(new AsyncShoppingGetAccountService(base(), app, anon, device, "", "1", "", "999")).code());
	}

	/**
	 * status filters user u1's list: 0 gives the unread, 1 the read, and the empty string all of
	 * them.
	 */
	private JSONArray inbox(String status) throws Exception {
		return ok(new AsyncShoppingCheckInMessageService(base(), app, anon, device, "", "1", "", "0", "10", "u1", status))
				.json().getJSONArray("msgInfo");
	}

	/**
	 * del 1 deletes the message, while del 0 with status 1 marks it read.
	 */
	private Answer update(String id, String status, String del) throws Exception {
		return call(new AsyncShoppingUpdateMsgService(base(), app, anon, device, "", "1", "", id, "u1", status, del));
	}

	@Test
	public void messagesAreReadMarkedAndDeleted() throws Exception {
		JSONArray unread = inbox("0");
		assertEquals(3, unread.length());
		String id = unread.getJSONObject(0).getString("msgID");
		JSONObject msg = ok(new AsyncShoppingInMessageDetailService(base(), app, anon, device, "", "1", "", id, "u1"))
				.json().getJSONObject("msgInfo");
		assertTrue(msg.getString("msgContent").length() > 0);

		// Marking read moves the message from the unread list to the read one, so 3 unread become
		// 2.
		assertEquals(0, update(id, "1", "0").code());
		assertEquals(2, inbox("0").length());
		assertEquals(id, inbox("1").getJSONObject(0).getString("msgID"));
		// Deleting leaves 2 of the 3 in the full list.
		assertEquals(0, update(id, "", "1").code());
		assertEquals(2, inbox("").length());

		// A deleted id and an id the inbox never had both get 901.
		assertEquals(901, update(id, "1", "0").code());
		assertEquals(901, call(new AsyncShoppingInMessageDetailService(base(), app, anon, device, "", "1", "", "77", "u1")).code());
	}

	private Answer draw(String userId) throws Exception {
		return call(new AsyncYYLDrawLotteryService(base(), app, anon, device, "", "1", "", userId, MOBILE));
	}

	@Test
	public void yylUserDrawsOnceAndOnceMorePerFriendInvited() throws Exception {
		// Before the user is created, looking them up gets 1201, as does drawing for an unknown id
		// below.
		assertEquals(1201, call(new AsyncYYLGetUserInfoService(base(), app, anon, device, "", "1", "", MOBILE, "u")).code());
		String id = ((YYLUserViewModle) ok(new AsyncYYLCreateUserService(base(), app, anon, device, "", "1", "", "u", "d",
				"android", MOBILE)).item).userId;
		assertEquals(1201, draw("1").code());
		// The first draw gives one of four prizes; a second one gets 1202.
		String prize = draw(id).json().getString("prizeName");
		assertTrue(prize, java.util.Arrays.asList("1元话费", "5元话费", "10元优惠券", "谢谢参与").contains(prize));
		assertEquals(1202, draw(id).code());

		// A newly invited number adds one chance; inviting the same number again adds none.
		YYLStoreInviteModle invite = call(new AsyncYYLStoreInviteService(base(), app, anon, device, "", "1", "", MOBILE,
				"13700000001", id)).item();
		assertEquals(1, invite.addCount);
		invite = call(new AsyncYYLStoreInviteService(base(), app, anon, device, "", "1", "", MOBILE, "13700000001", id)).item();
		assertEquals(0, invite.addCount);
		// The one added chance allows one more draw, which leaves two rewards and no chances.
		assertEquals(0, draw(id).code());
		JSONObject info = ok(new AsyncYYLGetUserInfoService(base(), app, anon, device, "", "1", "", MOBILE, "u")).json();
		assertEquals(2, info.getJSONArray("rewards").length());
		assertEquals(0, info.getInt("chances"));
	}

	/**
	 * Feedback from user u1 with a project id and question text; the other arguments stay fixed.
	 */
	private Answer advise(String project, String text) throws Exception {
		return call(new AsyncShoppingAdviceSubmitService(base(), app, anon, device, "", "1", "", "u1", "小李", "", MOBILE,
				project, "11", text));
	}

	@Test
	public void feedbackGoesToAKnownProject() throws Exception {
		// This service takes its path as its first argument, before the base URL.
		JSONArray projects = ok(new AsyncShoppingGetSuggestProjectService("/getSuggestProject", base(), app, anon, device, "",
				"1", "")).json().getJSONArray("projects");
		// The first listed project accepts the text, and the recorded request carries it in
		// questionInfo.
		assertEquals(0, advise(projects.getJSONObject(0).getString("projectId"), "下单太慢").code());
		assertEquals("下单太慢", server.last(ConstData.API_URL_suggestSend).get("questionInfo"));
		// An unknown project gets 108 and an empty text 105.
		assertEquals(108, advise("9", "下单太慢").code());
		assertEquals(105, advise("1", "").code());
	}
}
