// Stand-in for the shop's API server (the real one is not available): payments (a billing stand-in), mobile recharge, ads and the accounts (login, register, passwords).
package stubserver;

import static stubserver.StubServer.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.google.gson.JsonObject;
import com.norvavel.ule.api.ConstData;

/**
 * Stand-in for the shop's API server: payments, pay password and cards, mobile recharge, the
 * SMS number lookup, Tom ads and the accounts (the other library-only calls are in Library).
 * Payments are a billing stand-in: no money moves, and an order is paid only while a test has
 * called StubServer.setPayAccepted(true); otherwise they answer CODE_UNPAID.
 */
class Pay {

	final StubServer s;
	final Random random = new Random();
	/** user or mobile -> last SMS code sent */
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, String> payPwds = new HashMap<String, String>();
	/** tn or serial number -> order id */
	final Map<String, String> serials = new HashMap<String, String>();
	final Map<String, String> lastTn = new HashMap<String, String>();
	final Map<String, List<JsonObject>> postCards = new HashMap<String, List<JsonObject>>();
	final Map<String, JsonObject> uleCards = new LinkedHashMap<String, JsonObject>();
	final Map<String, Set<String>> bound = new HashMap<String, Set<String>>();
	final List<JsonObject> cardTrades = new ArrayList<JsonObject>();
	/** SMS content -> the mobile that sent it */
	final Map<String, String> smsFrom = new HashMap<String, String>();
	/** recharge coupon code -> price, while unused */
	final Map<String, String> rechargeCoupons = new HashMap<String, String>();
	final Map<String, JsonObject> accounts = new HashMap<String, JsonObject>();
	final List<Map<String, String>> adTracks = new ArrayList<Map<String, String>>();

	Pay(StubServer s) {
		this.s = s;
		for (JsonObject c : list(s.data, "uleCards"))
			uleCards.put(s(c, "cardNum"), c.deepCopy());

		// payments
		s.on(ConstData.API_URL_codPay, r -> {
			Trade.Order o = order(r, r.get("escOrderId"));
			if (o == null)
				return err("0701", "订单不存在");
			if (!"1".equals(s(s.trade.orderInfo(o), "supportedCod")))
				return err("0703", "该订单不支持货到付款");
			o.buyType = "2";
			o.co = "4";
			o.dlo = "4";
			return ok();
		});
		s.on(ConstData.API_URL_getUnionPayTn, r -> {
			Trade.Order o = order(r, r.get("escOrderId"));
			if (o == null || "4".equals(o.co))
				return err("0701", "订单不存在或已支付");
			return ok("tn", serial(o, r.user()));
		});
		s.on(ConstData.API_URL_getUnionPayXml, r -> {
			Trade.Order o = order(r, r.get("escOrderId"));
			return o == null ? err("0701", "订单不存在") : ok("content", "<upomp><tn>" + serial(o, r.user()) + "</tn></upomp>");
		});
		s.on(ConstData.API_URL_sendUnionPayXml, r -> {
			String tn = Catalog.blank(r.get("serialNoReq")) ? lastTn.get(r.user()) : r.get("serialNoReq");
			Trade.Order o = tn == null ? null : s.trade.find(serials.get(tn));
			return o == null ? err("0701", "交易不存在") : pay(o, o.amount - o.paid, null);
		});
		s.on(ConstData.API_URL_uleCardPay, r -> {
			Trade.Order o = order(r, r.get("orderId"));
			if (o == null)
				return err("0701", "订单不存在");
			String[] c = r.get("cardsInfo").split(":", -1);
			for (JsonObject cp : s.trade.couponsOf(r.user()))
				if (s(cp, "code").equals(c[0]) && "0".equals(s(cp, "status")) && (c.length < 2 || c[1].isEmpty() || c[1].equals(s(cp, "pwd"))))
					return pay(o, num(s(cp, "amount")), () -> {
						cp.addProperty("status", "1");
						cp.addProperty("orderId", o.id);
						cp.addProperty("usedTime", now());
						o.couponUsed = true;
					});
			JsonObject card = uleCards.get(c[0]);
			if (card == null || c.length < 2 || !c[1].equals(s(card, "pwd")))
				return err("0601", "卡号或密码错误");
			double amount = Math.min(num(s(card, "balance")), o.amount - o.paid);
			return pay(o, amount, () -> {
				spend(card, amount);
				if ("1".equals(r.get("bindUleCard")))
					bound.computeIfAbsent(r.user(), k -> new LinkedHashSet<String>()).add(c[0]);
			});
		});
		s.on(ConstData.API_URL_cardBalancePay, r -> {
			Trade.Order o = order(r, r.get("orderId"));
			if (o == null)
				return err("0701", "订单不存在");
			if (!r.get("payPwd").equals(payPwds.get(r.user())))
				return err("0603", "支付密码错误");
			List<JsonObject> cards = new ArrayList<JsonObject>();
			double amount = 0;
			for (String e : r.get("cardsInfo").split(",")) {
				JsonObject card = uleCards.get(e.split(":")[0]);
				if (card == null || !bound.getOrDefault(r.user(), new HashSet<String>()).contains(s(card, "cardNum")))
					return err("0601", "卡号错误");
				cards.add(card);
				amount += num(s(card, "balance"));
			}
			double due = Math.min(amount, o.amount - o.paid);
			return pay(o, due, () -> {
				double left = due;
				for (JsonObject card : cards) {
					double d = Math.min(left, num(s(card, "balance")));
					spend(card, d);
					left -= d;
				}
			});
		});
		s.on(ConstData.API_URL_accountPay, r -> {
			Trade.Order o = order(r, r.get("orderId"));
			if (o == null)
				return err("0701", "订单不存在");
			return r.get("payPwd").equals(payPwds.get(r.user())) ? pay(o, o.amount - o.paid, null) : err("0603", "支付密码错误");
		});
		s.on(ConstData.API_URL_getPayUrl, r -> {
			Trade.Order o = order(r, r.get("orderId"));
			return o == null ? err("0701", "订单不存在") : ok("payUrl", s.base() + "/pay/" + o.esc);
		});
		s.on(ConstData.API_URL_getCards, r -> {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (String n : bound.getOrDefault(r.user(), new HashSet<String>()))
				l.add(card(uleCards.get(n)));
			return ok("cardsInfo", l);
		});
		s.on(ConstData.API_URL_getCardInfo, r -> {
			String[] c = r.get("cardsInfo").split(":", -1);
			JsonObject card = uleCards.get(c[0]);
			if (card == null || c.length < 2 || !c[1].equals(s(card, "pwd")))
				return err("0601", "卡号或密码错误");
			List<JsonObject> l = new ArrayList<JsonObject>();
			l.add(card(card));
			return ok("cardsInfo", l);
		});
		s.on(ConstData.API_URL_bindUleCard, r -> {
			JsonObject card = uleCards.get(r.get("cardNo"));
			if (card == null || !r.get("cardPwd").equals(s(card, "pwd")))
				return err("0601", "卡号或密码错误");
			return bound.computeIfAbsent(r.user(), k -> new LinkedHashSet<String>()).add(r.get("cardNo")) ? ok() : err("0602", "该卡已绑定");
		});
		s.on(ConstData.API_URL_ulecardSearchTrade, r -> {
			JsonObject card = uleCards.get(r.get("cardNo"));
			if (card == null || !r.get("cardPwd").equals(s(card, "pwd")))
				return err("0601", "卡号或密码错误");
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject t : cardTrades)
				if (s(t, "cardNo").equals(r.get("cardNo")))
					l.add(t);
			return ok("tradeDetailList", l);
		});
		s.on(ConstData.API_URL_validateSlcCard, r -> {
			return cardsOk(r.get("cardInfo")) ? ok() : err("0601", "卡号或密码错误");
		});
		s.on(ConstData.API_URL_hasPayPwd, r -> ok("isSetPaymentPwd", payPwds.containsKey(r.user())));
		s.on(ConstData.API_URL_setPayPwd, r -> {
			if (Catalog.blank(r.get("payPwd")))
				return err("0604", "支付密码不能为空");
			if (payPwds.containsKey(r.user()))
				return err("0605", "支付密码已设置");
			payPwds.put(r.user(), r.get("payPwd"));
			return ok();
		});
		s.on(ConstData.API_URL_getCodeForSetPwd, r -> {
			sendCode(r.user());
			return ok();
		});
		s.on(ConstData.API_URL_changePayPwd, r -> {
			if (!checkCode(r.user(), r.get("mobileValidateCode")))
				return err("0606", "验证码错误");
			if (Catalog.blank(r.get("payPwd")))
				return err("0604", "支付密码不能为空");
			payPwds.put(r.user(), r.get("payPwd"));
			return ok();
		});
		s.on(ConstData.API_URL_getBankCards, r -> ok("cardsInfo", postCards.getOrDefault(r.user(), new ArrayList<JsonObject>())));
		s.on(ConstData.API_URL_getCodePayByBankCard, r -> {
			JsonObject card = postCard(r.user(), r.get("cardId"));
			if (card == null)
				return err("0611", "银行卡不存在");
			sendCode(r.user());
			String serial = "PS" + System.nanoTime();
			serials.put(serial, r.get("cardId"));
			return ok("payApySerNo", serial);
		});
		s.on(ConstData.API_URL_payByBankCard, r -> {
			Trade.Order o = order(r, r.get("orderId"));
			if (o == null)
				return err("0701", "订单不存在");
			if (postCard(r.user(), r.get("cardId")) == null || !r.get("cardId").equals(serials.get(r.get("serialNoReq").trim())))
				return err("0611", "银行卡或流水号错误");
			if (!checkCode(r.user(), r.get("mobileValidateCode")))
				return err("0606", "验证码错误");
			if (!r.get("payPwd").equals(payPwds.get(r.user())))
				return err("0603", "支付密码错误");
			return pay(o, o.amount - o.paid, null);
		});
		s.on(ConstData.API_URL_getCodeBindBankCard, r -> {
			if (r.get("cardNo").length() < 10 || Catalog.blank(r.get("certNo")) || Catalog.blank(r.get("userMobile")))
				return err("0612", "银行卡信息不完整");
			sendCode(r.user());
			return ok();
		});
		s.on(ConstData.API_URL_BindAndPay, r -> {
			if (!checkCode(r.user(), r.get("mobileValidateCode")))
				return err("0606", "验证码错误");
			List<JsonObject> l = postCards.computeIfAbsent(r.user(), k -> new ArrayList<JsonObject>());
			for (JsonObject c : l)
				if (s(c, "cardNo").equals(r.get("cardNo")))
					return err("0613", "该卡已绑定");
			JsonObject card = obj("cardId", "C" + (l.size() + 1), "cardNo", r.get("cardNo"), "certNo", r.get("certNo"), "mobileNumber",
					r.get("userMobile"));
			if ("Y".equals(r.get("needPay"))) {
				Trade.Order o = order(r, r.get("orderId"));
				if (o == null)
					return err("0701", "订单不存在");
				return pay(o, o.amount - o.paid, () -> l.add(card));
			}
			l.add(card);
			return ok();
		});
		s.on(ConstData.API_URL_getCodePostPayNew, r -> newSerial(r, r.get("escOrderId")));
		s.on(ConstData.API_URL_getCodePostBindPayNew, r -> newSerial(r, r.get("escOrderId")));
		s.on(ConstData.API_URL_postPayNew, this::postPay);
		s.on(ConstData.API_URL_postBindPayNew, this::postPay);

		// mobile recharge and the SMS number lookup
		s.on(ConstData.API_URL_getRandomCoupon, r -> {
			List<JsonObject> l = list(s.data.getAsJsonObject("recharge"), "coupons");
			String price = s(l.get(random.nextInt(l.size())), "price"), code = "MC" + (10000000 + random.nextInt(90000000));
			rechargeCoupons.put(code, price);
			return ok("coupon", code, "price", price);
		});
		s.on(ConstData.API_URL_mobileChargeCheckCoupon, r -> rechargeCoupons.containsKey(r.get("couponCode"))
				? ok("price", rechargeCoupons.get(r.get("couponCode"))) : err("0802", "优惠券无效"));
		s.on(ConstData.API_URL_mobileChargeHaveOrder, r -> {
			if (!r.get("mobile").matches("1\\d{10}"))
				return err("0801", "手机号码不正确");
			for (Trade.Order o : s.trade.orders.values())
				if ("2601".equals(o.type) && o.phone.equals(r.get("mobile")) && "3".equals(o.co))
					return ok("canCreateOrder", "false");
			return ok("canCreateOrder", "true");
		});
		s.on(ConstData.API_URL_mobileChargeGetInfo, r -> r.get("mobile").matches("1\\d{10}")
				? ok("prizeInfo", list(s.data.getAsJsonObject("recharge"), "prizes")) : err("0801", "手机号码不正确"));
		s.on(ConstData.API_URL_mobileChargeCreateOrder, r -> {
			if (!r.get("mobile").matches("1\\d{10}"))
				return err("0801", "手机号码不正确");
			for (JsonObject p : list(s.data.getAsJsonObject("recharge"), "prizes"))
				if (s(p, "prize").equals(r.get("amount"))) {
					Trade.Order o = new Trade.Order();
					o.type = "2601";
					o.amount = num(s(p, "salePrize")) - num(rechargeCoupons.getOrDefault(r.get("couponCode"), "0"));
					o.couponUsed = rechargeCoupons.remove(r.get("couponCode")) != null;
					o.name = o.phone = r.get("mobile");
					o.prd.add(obj("product_name", "手机充值" + s(p, "prize") + "元 " + o.phone, "product_num", "1", "sal_price", s(p, "salePrize"),
							"product_pic", s.img("recharge"), "attributes", "", "listing_id", ""));
					s.trade.add(o, r.user());
					return ok("order", s.trade.order(o));
				}
			return err("0803", "充值面额不正确");
		});
		s.on(ConstData.YYL_API_URI_GET_SMS_INFO, r -> smsFrom.containsKey(r.get("content"))
				? ok("mobile", smsFrom.get(r.get("content"))) : err("36", "尚未收到短信"));

		// Tom ads: JSONP for the ad, plain text for the trackers
		s.on(ConstData.Tom_AD_API, r -> {
			JsonObject ad = s.data.getAsJsonObject("ad").deepCopy();
			ad.addProperty("pID", r.get("pid"));
			for (JsonObject p : list(ad, "project"))
				p.addProperty("creative", s.img(s(p, "creative")));
			return "jsonp(" + ad + ")";
		});
		s.on(ConstData.Tom_AD_API_TRACK, r -> {
			adTracks.add(r.params);
			return "ok";
		});

		// accounts (library only; their data, the inbox and the rest are in Library)
		s.on(ConstData.API_URL_SENDMMS, r -> ok("mobileNumber", sendCode(r.get("mobileNumber"))));
		s.on(ConstData.API_URL_getCodeForFindLoginPwd, r -> accounts.containsKey(r.get("mobileNumber"))
				? ok("mobileNumber", sendCode(r.get("mobileNumber"))) : err("0102", "该手机号未注册"));
		s.on(ConstData.API_URL_hasRegistered, r -> ok("registered", String.valueOf(accounts.containsKey(r.get("mobileNumber")))));
		s.on(ConstData.API_URL_REGISTER, r -> {
			String m = r.get("mobileNumber");
			if (accounts.containsKey(m))
				return err("0103", "该手机号已注册");
			if (!checkCode(m, r.get("mobileValidateCode")))
				return err("0606", "验证码错误");
			if (Catalog.blank(r.get("userPasswd")) || !r.get("userPasswd").equals(r.get("confirmPasswd")))
				return err("0104", "两次密码不一致");
			JsonObject u = obj("userID", String.valueOf(21000001 + accounts.size()), "userToken", Long.toHexString(random.nextLong()), "userName",
					r.get("userName"), "userMobile", m, "userEmail", "", "pwd", r.get("userPasswd"));
			accounts.put(m, u);
			return ok("userInfo", user(u));
		});
		s.on(ConstData.API_URL_LOGINBYMOBILE, r -> login(r.get("mobileNumber"), r.get("userPasswd")));
		s.on(ConstData.API_URL_login, r -> login(r.get("userEmail"), r.get("userPasswd")));
		s.on(ConstData.API_URL_changePwdForLogin, r -> {
			JsonObject u = accounts.get(r.get("mobileNumber"));
			if (u == null)
				return err("0102", "该手机号未注册");
			if (!checkCode(r.get("mobileNumber"), r.get("mobileValidateCode")) && !r.get("oldPasswd").equals(s(u, "pwd")))
				return err("0606", "验证码或原密码错误");
			if (Catalog.blank(r.get("userPasswd")) || !r.get("userPasswd").equals(r.get("confirmPasswd")))
				return err("0104", "两次密码不一致");
			u.addProperty("pwd", r.get("userPasswd"));
			return ok();
		});
	}

	interface Effect {
		void run();
	}

	/** the order of the request's user, by order_id or esc_orderid */
	private Trade.Order order(StubServer.Req r, String id) {
		Trade.Order o = s.trade.find(id.trim());
		return o != null && o.user.equals(r.user()) ? o : null;
	}

	/**
	 * The billing stand-in: with payments accepted the effect runs and amount is paid into the
	 * order; otherwise nothing changes and the answer is CODE_UNPAID.
	 */
	private JsonObject pay(Trade.Order o, double amount, Effect effect) {
		if ("4".equals(o.co))
			return err("0702", "订单已支付");
		if (amount <= 0)
			return err("0607", "余额不足");
		if (!payAccepted())
			return err(CODE_UNPAID, "支付未完成");
		if (effect != null)
			effect.run();
		s.trade.pay(o, amount);
		return ok("orderInfo", obj("order_id", o.id, "big_order_amount", money(o.amount), "pay_amount", money(o.paid)));
	}

	private String serial(Trade.Order o, String user) {
		String tn = String.valueOf(System.currentTimeMillis()) + (100 + random.nextInt(900));
		serials.put(tn, o.id);
		lastTn.put(user, tn);
		return tn;
	}

	private JsonObject newSerial(StubServer.Req r, String orderId) {
		Trade.Order o = order(r, orderId);
		if (o == null)
			return err("0701", "订单不存在");
		sendCode(r.user());
		return ok("serialNoReq", serial(o, r.user()));
	}

	private JsonObject postPay(StubServer.Req r) {
		Trade.Order o = s.trade.find(serials.get(r.get("serialNoReq")));
		if (o == null || !o.user.equals(r.user()))
			return err("0611", "流水号错误");
		if (!checkCode(r.user(), r.get("mobileValidateCode")))
			return err("0606", "验证码错误");
		return pay(o, o.amount - o.paid, null);
	}

	private void spend(JsonObject card, double amount) {
		card.addProperty("balance", money(num(s(card, "balance")) - amount));
		cardTrades.add(obj("cardNo", s(card, "cardNum"), "tradeType", "消费", "tradeTime", now(), "tradeAmount", money(amount)));
	}

	/** whether every "cardNo:pwd" of the comma list names a Ule card with its password */
	boolean cardsOk(String cardsInfo) {
		for (String e : cardsInfo.split(",")) {
			String[] c = e.split(":", -1);
			JsonObject card = uleCards.get(c[0]);
			if (card == null || c.length < 2 || !c[1].equals(s(card, "pwd")))
				return false;
		}
		return true;
	}

	private static JsonObject card(JsonObject c) {
		return obj("cardNum", s(c, "cardNum"), "cardBalance", s(c, "balance"), "cardtype", "1");
	}

	private JsonObject postCard(String user, String cardId) {
		for (JsonObject c : postCards.getOrDefault(user, new ArrayList<JsonObject>()))
			if (s(c, "cardId").equals(cardId))
				return c;
		return null;
	}

	/** a new 6-digit code for who (user id or mobile), kept and logged as the SMS it stands for; answers who */
	private String sendCode(String who) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(who, code);
		System.out.println("stub server: SMS code " + code + " for " + who);
		return who;
	}

	private boolean checkCode(String who, String code) {
		return code.trim().length() > 0 && code.trim().equals(codes.get(who));
	}

	private JsonObject login(String name, String pwd) {
		JsonObject u = accounts.get(name);
		if (u == null)
			for (JsonObject a : accounts.values())
				if (s(a, "userEmail").equals(name) && !name.isEmpty())
					u = a;
		return u == null || !pwd.equals(s(u, "pwd")) ? err("0106", "用户名或密码错误") : ok("userInfo", user(u));
	}

	private static JsonObject user(JsonObject u) {
		JsonObject o = u.deepCopy();
		o.remove("pwd");
		o.remove("points");
		return o;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
