// Stand-in for the shop's API server (the real one is not available): the calls only the library offers (account data and points, inbox, app store, version and launch, YYL, feedback, QR codes).
package stubserver;

import static stubserver.StubServer.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.norvavel.ule.api.ConstData;

/**
 * Stand-in for the shop's API server: the library-only calls. The seed accounts, inbox
 * messages, app store, lottery prizes, feedback projects, version and launch action come from
 * the data file; what users do is kept in memory.
 */
class Library {

	/** the path a caller gives ShoppingGetSuggestProjectService (it has no ConstData name) */
	static final String SUGGEST_PROJECT = "/getSuggestProject";

	/** one YYL user */
	static class Yyl {
		String id, mobile;
		int chances = 1;
		final List<String> invited = new ArrayList<String>();
		final List<JsonObject> rewards = new ArrayList<JsonObject>();
	}

	final StubServer s;
	/** user id -> inbox, newest first */
	final Map<String, List<JsonObject>> inboxes = new HashMap<String, List<JsonObject>>();
	/** mobile -> YYL user */
	final Map<String, Yyl> yyl = new LinkedHashMap<String, Yyl>();
	/** productId -> downloads logged */
	final Map<String, Integer> downloads = new HashMap<String, Integer>();
	final List<Map<String, String>> advices = new ArrayList<Map<String, String>>();
	private int nextMsg = 1;

	Library(StubServer s) {
		this.s = s;
		for (JsonObject a : list(s.data, "accounts"))
			s.pay.accounts.put(s(a, "userMobile"), a.deepCopy());

		// account data and points
		s.on(ConstData.API_URL_getAccount, r -> {
			JsonObject u = account(r.user());
			return u == null ? err("0107", "用户不存在")
					: ok("userID", s(u, "userID"), "userName", s(u, "userName"), "userMobile", s(u, "userMobile"), "userEmail",
							s(u, "userEmail"), "balance", s(u, "balance").isEmpty() ? "0.00" : s(u, "balance"), "totalPoint", String.valueOf(points(u)));
		});
		s.on(ConstData.API_URL_checkMyPoint, r -> {
			JsonObject u = account(r.user());
			if (u == null)
				return err("0107", "用户不存在");
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject p : ledger(u))
				if (kind(p, r.get("queryType")))
					l.add(p);
			int begin = integer(r.get("beginRecord"), 0), size = integer(r.get("pageSize"), 10);
			return ok("totalPoint", String.valueOf(points(u)), "totalCount", String.valueOf(l.size()), "pointInfo",
					page(l, begin, begin + size));
		});

		// inbox
		s.on(ConstData.API_URL_checkInMessage, r -> {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject m : inbox(r.user()))
				if (Catalog.blank(r.get("msgStatus")) || s(m, "msgStatus").equals(r.get("msgStatus")))
					l.add(brief(m));
			int begin = integer(r.get("beginRecord"), 0), size = integer(r.get("pageSize"), 10);
			return ok("totalCount", String.valueOf(l.size()), "msgInfo", page(l, begin, begin + size));
		});
		s.on(ConstData.API_URL_checkInMessageDetail, r -> {
			JsonObject m = message(r.user(), r.get("msgID"));
			return m == null ? err("0901", "消息不存在") : ok("msgInfo", m);
		});
		s.on(ConstData.API_URL_updateInBoxMsg, r -> {
			JsonObject m = message(r.user(), r.get("msgID"));
			if (m == null)
				return err("0901", "消息不存在");
			if ("1".equals(r.get("isInboxDel")))
				inbox(r.user()).remove(m);
			else if (!Catalog.blank(r.get("msgStatus")))
				m.addProperty("msgStatus", r.get("msgStatus"));
			return ok();
		});

		// app store
		JsonObject store = s.data.getAsJsonObject("appStore");
		s.on(ConstData.API_URL_appStore, r -> dir(store, r.get("directoryId")));
		s.on(ConstData.API_URL_appStoreGetDir, r -> dir(store, r.get("dirId")));
		s.on(ConstData.API_URL_appStoreGetPrdList, r -> {
			if (!dirKnown(store, r.get("dirId")))
				return err("1101", "目录不存在");
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject p : list(store, "products"))
				if (s(p, "dirId").equals(r.get("dirId")))
					l.add(app(p));
			return ok("prdList", l);
		});
		s.on(ConstData.API_URL_appStoreGetPrdDetail, r -> {
			JsonObject p = product(store, r.get("productId"), r.get("productType"));
			return p == null ? err("1102", "应用不存在") : ok("prdInfo", app(p));
		});
		s.on(ConstData.API_URL_appStoreDownLog, r -> {
			JsonObject p = product(store, r.get("productId"), r.get("productType"));
			if (p == null)
				return err("1102", "应用不存在");
			downloads.merge(s(p, "productId"), 1, Integer::sum);
			return ok("downloadCount", String.valueOf(downloadCount(p)));
		});

		// version and launch
		s.on(ConstData.API_URL_getClientVersion, r -> {
			JsonObject v = s.data.getAsJsonObject("version");
			return ok("versionCode", s(v, "versionCode"), "versionName", s(v, "versionName"), "desc", s(v, "desc"), "downloadUrl",
					s.base() + s(v, "downloadPath"));
		});
		s.on(ConstData.API_URL_androidLaunch, r -> {
			JsonObject l = s.data.getAsJsonObject("launch");
			boolean newer = integer(r.get("rec_versionNo"), 0) < integer(s(s.data.getAsJsonObject("version"), "versionCode"), 0);
			return ok("action", newer ? "update" : s(l, "action"), "imgUrl", s.img(s(l, "img")), "linkUrl", s(l, "linkUrl"));
		});

		// QR codes: a product link opens the product, anything else stays a web link
		s.on(ConstData.API_URL_twoDimensionCode, r -> {
			for (String id : s.catalog.products.keySet())
				if (r.get("url").matches(".*\\D" + id + "(\\D.*)?") && s.catalog.onShelf(id))
					return ok("type", "1", "listId", id, "listName", s(s.catalog.products.get(id), "listName"));
			return Catalog.blank(r.get("url")) ? err("0301", "无法识别的二维码") : ok("type", "0", "url", r.get("url"));
		});

		// YYL: a user draws once, and once more for each new friend invited
		s.on(ConstData.YYL_API_URI_CREATE_USER, r -> {
			if (!r.get("mobile").matches("1\\d{10}"))
				return err("0801", "手机号码不正确");
			return ok("userId", yyl.computeIfAbsent(r.get("mobile"), this::newYyl).id);
		});
		s.on(ConstData.YYL_API_URI_GET_INFO, r -> {
			Yyl u = yyl.get(r.get("mobile"));
			return u == null ? err("1201", "用户不存在")
					: ok("userId", u.id, "mobile", u.mobile, "inviteCount", u.invited.size(), "chances", u.chances, "rewards", u.rewards);
		});
		s.on(ConstData.YYL_API_URI_DRAW_LOTTERY, r -> {
			Yyl u = yyl.get(r.get("mobile"));
			if (u == null || !u.id.equals(r.get("userId")))
				return err("1201", "用户不存在");
			if (u.chances <= 0)
				return err("1202", "抽奖机会已用完");
			List<JsonObject> prizes = list(s.data.getAsJsonObject("yyl"), "prizes");
			JsonObject p = prizes.get(s.pay.random.nextInt(prizes.size())).deepCopy();
			u.chances--;
			u.rewards.add(p);
			return ok("prize", s(p, "prizeId"), "prizeName", s(p, "prizeName"), "chances", u.chances);
		});
		s.on(ConstData.YYL_API_URI_STORE_INVITE, r -> {
			Yyl u = yyl.get(r.get("fromMobile"));
			if (u == null || !u.id.equals(r.get("userId")))
				return err("1201", "用户不存在");
			String to = r.get("toMobile");
			if (!to.matches("1\\d{10}") || to.equals(u.mobile))
				return err("0801", "手机号码不正确");
			if (u.invited.contains(to))
				return ok("addCount", 0);
			u.invited.add(to);
			u.chances++;
			return ok("addCount", 1);
		});

		// feedback
		s.on(SUGGEST_PROJECT, r -> ok("projects", list(s.data, "suggestProjects")));
		s.on(ConstData.API_URL_suggestSend, r -> {
			if (Catalog.blank(r.get("questionInfo")))
				return err("0105", "内容不能为空");
			for (JsonObject p : list(s.data, "suggestProjects"))
				if (s(p, "projectId").equals(r.get("projectId"))) {
					advices.add(r.params);
					return ok();
				}
			return err("0108", "反馈项目不存在");
		});
	}

	/** the account with user id, or null */
	JsonObject account(String userID) {
		for (JsonObject a : s.pay.accounts.values())
			if (s(a, "userID").equals(userID) && !userID.isEmpty())
				return a;
		return null;
	}

	/** the points of the data file, then those of the user's paid orders (one a yuan) */
	private List<JsonObject> ledger(JsonObject u) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		if (u.has("points"))
			for (JsonObject p : list(u, "points"))
				l.add(p);
		for (Trade.Order o : s.trade.orders.values())
			if (o.user.equals(s(u, "userID")) && "4".equals(o.co))
				l.add(obj("point", String.valueOf((int) o.amount), "pointTime", o.created, "remark", "订单" + o.esc));
		return l;
	}

	/** queryType "1": points earned, "2": points spent, else all */
	private static boolean kind(JsonObject p, String type) {
		int n = integer(s(p, "point"), 0);
		return "1".equals(type) ? n > 0 : "2".equals(type) ? n < 0 : true;
	}

	private int points(JsonObject u) {
		int n = 0;
		for (JsonObject p : ledger(u))
			n += integer(s(p, "point"), 0);
		return n;
	}

	/** the user's inbox; a new user finds the data file's messages in it, unread */
	List<JsonObject> inbox(String user) {
		return inboxes.computeIfAbsent(user, k -> {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject m : list(s.data, "messages")) {
				JsonObject c = m.deepCopy();
				c.addProperty("msgID", String.valueOf(nextMsg++));
				c.addProperty("msgStatus", "0");
				l.add(c);
			}
			return l;
		});
	}

	private JsonObject message(String user, String id) {
		for (JsonObject m : inbox(user))
			if (s(m, "msgID").equals(id))
				return m;
		return null;
	}

	/** a message as the list shows it (without its text) */
	private static JsonObject brief(JsonObject m) {
		JsonObject o = m.deepCopy();
		o.remove("msgContent");
		return o;
	}

	private static boolean dirKnown(JsonObject store, String id) {
		for (JsonObject d : list(store, "dirs"))
			if (s(d, "dirId").equals(id))
				return true;
		return Catalog.blank(id) || "0".equals(id);
	}

	/** the sub-directories of a directory ("" or "0": the top) */
	private static JsonObject dir(JsonObject store, String id) {
		if (!dirKnown(store, id))
			return err("1101", "目录不存在");
		String parent = Catalog.blank(id) ? "0" : id;
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject d : list(store, "dirs"))
			if (s(d, "parent").equals(parent))
				l.add(d);
		return ok("dirList", l);
	}

	private static JsonObject product(JsonObject store, String id, String type) {
		for (JsonObject p : list(store, "products"))
			if (s(p, "productId").equals(id) && (Catalog.blank(type) || s(p, "productType").equals(type)))
				return p;
		return null;
	}

	private int downloadCount(JsonObject p) {
		return p.get("downloads").getAsInt() + downloads.getOrDefault(s(p, "productId"), 0);
	}

	private JsonObject app(JsonObject p) {
		JsonObject o = p.deepCopy();
		o.addProperty("downloads", String.valueOf(downloadCount(p)));
		o.addProperty("iconUrl", s.img(s(p, "icon")));
		o.remove("icon");
		o.addProperty("downloadUrl", s.base() + s(p, "downloadPath"));
		o.remove("downloadPath");
		return o;
	}

	private Yyl newYyl(String mobile) {
		Yyl u = new Yyl();
		u.id = String.valueOf(500001 + yyl.size());
		u.mobile = mobile;
		return u;
	}
}
