// Stand-in for the shop's API server (the real one is not available): cart, coupons, orders, addresses, regions, post offices.
package stubserver;

import static stubserver.StubServer.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;
import com.norvavel.ule.api.ConstData;

/**
 * Stand-in for the shop's API server: carts (by user, or by session before login), coupons,
 * orders made from the cart (and, once a user lists orders, the data file's delivered and done
 * orders), addresses with the region lists, and nearby post offices.
 */
class Trade {

	/** one cart line */
	static class Line {
		String listId, itemId;
		int count;
	}

	/** one order */
	static class Order {
		String id, esc, user, type = "1", created, co = "3", dlo = "3", buyType = "1", name = "", phone = "", address = "";
		double amount, paid;
		boolean couponUsed;
		final List<JsonObject> prd = new ArrayList<JsonObject>();
	}

	final StubServer s;
	/** "u:"+user or "s:"+session -> itemId -> line */
	final Map<String, Map<String, Line>> carts = new HashMap<String, Map<String, Line>>();
	final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	final Map<String, List<JsonObject>> addresses = new HashMap<String, List<JsonObject>>();
	final Map<String, List<JsonObject>> coupons = new HashMap<String, List<JsonObject>>();
	/** user#listId of the comments made */
	final Set<String> commented = new HashSet<String>();
	/** users who have the data file's orders */
	final Set<String> seeded = new HashSet<String>();
	private int nextAddress = 1;

	Trade(StubServer s) {
		this.s = s;

		// cart
		s.on(ConstData.API_URL_viewCart, r -> {
			Map<String, Line> c = cart(r);
			return c.isEmpty() ? err("0321", "购物车为空") : cartReply(c);
		});
		s.on(ConstData.API_URL_addCart, r -> {
			JsonObject it = s.catalog.items.get(r.get("itemId"));
			if (it == null || !s(it, "listId").equals(r.get("listId")) || !s.catalog.onShelf(r.get("listId")))
				return err("9999", "该商品已下架");
			Map<String, Line> c = cart(r);
			Line l = c.get(r.get("itemId"));
			int n = (l == null ? 0 : l.count) + integer(r.get("itemCount"), 1);
			if (n > integer(s(it, "storage"), 0))
				return err("0504", "库存不足，此商品最多能购买" + s(it, "storage") + "件");
			String over = overLimit(s.catalog.products.get(r.get("listId")), n);
			if (over != null)
				return err("0504", over);
			if (l == null) {
				l = new Line();
				l.listId = r.get("listId");
				l.itemId = r.get("itemId");
				c.put(l.itemId, l);
			}
			l.count = n;
			return ok();
		});
		s.on(ConstData.API_URL_modifyCart, r -> {
			Map<String, Line> c = cart(r);
			Line l = c.get(r.get("itemId"));
			if (l == null)
				return err("0322", "购物车中没有该商品");
			int n = integer(r.get("itemCount"), 0);
			if (n > integer(s(s.catalog.items.get(l.itemId), "storage"), 0))
				return err("0504", "库存不足");
			if (n > 0 && overLimit(s.catalog.products.get(l.listId), n) != null)
				return err("0504", overLimit(s.catalog.products.get(l.listId), n));
			if (n <= 0)
				c.remove(l.itemId);
			else
				l.count = n;
			return ok();
		});
		s.on(ConstData.API_URL_delCart, r -> cart(r).remove(r.get("itemId")) == null ? err("0322", "购物车中没有该商品") : ok());

		// coupons
		s.on(ConstData.API_URL_getCouponInfo, r -> {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject c : couponsOf(r.user()))
				if (Catalog.blank(r.get("status")) || s(c, "status").equals(r.get("status")))
					l.add(coupon(c));
			return ok("couponInfo", l);
		});
		s.on(ConstData.API_URL_getCouponInfoByOrder, r -> {
			Order o = find(r.get("orderId"));
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject c : couponsOf(r.user()))
				if (o != null && s(c, "orderId").equals(o.id))
					l.add(coupon(c));
			return ok("couponInfo", l);
		});

		// orders
		s.on(ConstData.API_URL_HUAQING_CREATE_ORDER, this::createOrder);
		s.on(ConstData.API_URL_createOrder, this::createOrder);
		s.on(ConstData.API_URL_createSlcOrder, r -> s.pay.cardsOk(r.get("cardsInfo")) ? createOrder(r) : err("0601", "卡号或密码错误"));
		s.on(ConstData.API_URL_preOrder, r -> {
			double sum = 0;
			for (String[] e : itemInfo(r.get("itemInfo"))) {
				JsonObject it = s.catalog.items.get(e[1]);
				if (it == null)
					return err("0503", "商品不存在");
				sum += num(s(it, "salePrice")) * integer(e[2], 1);
			}
			return ok("orderAmount", money(sum + freight(sum)));
		});
		s.on(ConstData.API_URL_getOrderInfo, r -> {
			Order o = find(r.get("orderId").isEmpty() ? r.get("escOrderid") : r.get("orderId"));
			return o == null || !o.user.equals(r.user()) ? err("0701", "订单不存在") : ok("orderInfo", orderInfo(o));
		});
		s.on(ConstData.API_URL_getOrderDetail, r -> {
			Order o = find(r.get("orderId").isEmpty() ? r.get("escOrderid") : r.get("orderId"));
			return o == null || !o.user.equals(r.user()) ? err("0701", "订单不存在") : ok("orderInfo", orderInfo(o));
		});
		s.on(ConstData.API_URL_orderDetail, r -> {
			Order o = find(r.get("deleveryOrderId").replaceAll("^P", ""));
			return o == null || !o.user.equals(r.user()) ? err("0701", "订单不存在") : ok("orderInfo", orderInfo(o));
		});
		s.on(ConstData.API_URL_getLogisticsByPkg, r -> {
			Order o = find(r.get("packageNum").replaceAll("^P", ""));
			if (o == null || !o.user.equals(r.user()))
				return err("0701", "包裹不存在");
			return ok("packageNum", r.get("packageNum"), "logisticType", "快递", "logistics",
					Arrays.asList(obj("processTime", o.created, "processAddress", "仓库", "packageStatus", statusText(o))));
		});
		s.on(ConstData.API_URL_listOrders, r -> {
			seed(r.user());
			List<Order> l = new ArrayList<Order>();
			String co = r.get("coOrderStatus"), dlo = r.get("dloOrderStatus");
			for (Order o : orders.values())
				if (o.user.equals(r.user()) && (Catalog.blank(co) || o.co.equals(co))
						&& (Catalog.blank(dlo) || Arrays.asList(dlo.split(",")).contains(o.dlo)))
					l.add(0, o);
			int size = integer(r.get("pageSize"), 10), idx = Math.max(1, integer(r.get("startIndex"), 1));
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (Order o : page(l, (idx - 1) * size, idx * size))
				out.add(order(o));
			return ok("orderInfo", obj("order_count", l.size(), "orders", out));
		});

		// addresses and regions
		s.on(ConstData.API_URL_addressDef, r -> {
			List<JsonObject> l = addressesOf(r.user());
			for (JsonObject a : l)
				if ("1".equals(s(a, "ismyprimaryaddress")))
					return ok("addressInfo", a);
			return l.isEmpty() ? err("0411", "没有收货地址") : ok("addressInfo", l.get(0));
		});
		s.on(ConstData.API_URL_addressDetail, r -> {
			JsonObject a = address(r);
			return a == null ? err("0410", "地址不存在") : ok("addressInfo", a);
		});
		s.on(ConstData.API_URL_listAddresses, r -> {
			List<JsonObject> l = addressesOf(r.user());
			return l.isEmpty() ? err("0411", "没有收货地址") : ok("addressInfo", l);
		});
		s.on(ConstData.API_URL_setAddress, r -> {
			JsonObject a = address(r);
			if (a == null)
				return err("0410", "地址不存在");
			for (JsonObject b : addressesOf(r.user()))
				b.addProperty("ismyprimaryaddress", b == a ? "1" : "0");
			return ok();
		});
		s.on(ConstData.API_URL_delAddress, r -> {
			JsonObject a = address(r);
			List<JsonObject> l = addressesOf(r.user());
			if (a == null)
				return err("0410", "地址不存在");
			l.remove(a);
			if ("1".equals(s(a, "ismyprimaryaddress")) && !l.isEmpty())
				l.get(0).addProperty("ismyprimaryaddress", "1");
			return ok();
		});
		s.on(ConstData.API_URL_addAddress, r -> {
			JsonObject a = obj("addressId", String.valueOf(nextAddress++), "ismyprimaryaddress", "0");
			String bad = fill(a, r);
			if (bad != null)
				return err("0412", bad);
			List<JsonObject> l = addressesOf(r.user());
			l.add(a);
			if (l.size() == 1 || "1".equals(r.get("ismyprimaryaddress")))
				for (JsonObject b : l)
					b.addProperty("ismyprimaryaddress", b == a ? "1" : "0");
			return ok("addressId", s(a, "addressId"));
		});
		s.on(ConstData.API_URL_modifyAddress, r -> {
			JsonObject a = address(r);
			if (a == null)
				return err("0410", "地址不存在");
			JsonObject b = a.deepCopy();
			String bad = fill(b, r);
			if (bad != null)
				return err("0412", bad);
			for (String k : b.keySet())
				a.add(k, b.get(k));
			return ok();
		});
		s.on(ConstData.API_URL_getProvince, r -> {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject p : list(s.data, "provinces"))
				l.add(obj("provinceId", s(p, "provinceId"), "provinceName", s(p, "provinceName")));
			return ok("provinceInfo", l);
		});
		s.on(ConstData.API_URL_getCity, r -> {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject c : cities(r.get("provinceId")))
				l.add(obj("cityId", s(c, "cityId"), "cityName", s(c, "cityName")));
			return ok("cityInfo", l);
		});
		s.on(ConstData.API_URL_getArea, r -> {
			for (JsonObject p : list(s.data, "provinces"))
				for (JsonObject c : list(p, "cities"))
					if (s(c, "cityId").equals(r.get("cityId")))
						return ok("areaInfo", list(c, "areas"));
			return ok("areaInfo", new ArrayList<Object>());
		});
		s.on(ConstData.API_URL_getPostOffice, r -> {
			double lat = num(r.get("lat")), lon = num(r.get("lon")), range = num(r.get("range"));
			List<Object[]> l = new ArrayList<Object[]>();
			for (JsonObject p : list(s.data, "postOffices")) {
				double dy = (num(s(p, "lat")) - lat) * 111.2;
				double dx = (num(s(p, "lon")) - lon) * 111.2 * Math.cos(Math.toRadians(lat));
				double d = Math.sqrt(dx * dx + dy * dy);
				if (d <= range)
					l.add(new Object[] { d, obj("name", s(p, "name"), "address", s(p, "address"), "phone", s(p, "phone"), "distance",
							String.format(java.util.Locale.ROOT, "%.1fkm", d)) });
			}
			l.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
			List<Object> out = new ArrayList<Object>();
			for (Object[] e : l)
				out.add(e[1]);
			return ok("postoffice", out);
		});
	}

	/**
	 * the cart of the request's user (taking over its session cart), or of its session when no
	 * user is known or the body names none (userID "", as the cart's pricing cart sends)
	 */
	Map<String, Line> cart(StubServer.Req r) {
		String sess = "s:" + r.get("sessionId");
		if (r.user().isEmpty() || (r.params.containsKey("userID") && r.get("userID").isEmpty()))
			return carts.computeIfAbsent(sess, k -> new LinkedHashMap<String, Line>());
		Map<String, Line> c = carts.computeIfAbsent("u:" + r.user(), k -> new LinkedHashMap<String, Line>());
		Map<String, Line> old = carts.remove(sess);
		if (old != null)
			for (Line l : old.values())
				if (c.putIfAbsent(l.itemId, l) != null)
					c.get(l.itemId).count += l.count;
		return c;
	}

	/** the complaint when n of product p break its purchase limit (limitWay 0 none, 4 a minimum, else a maximum), or null */
	static String overLimit(JsonObject p, int n) {
		int way = integer(s(p, "limitWay"), 0), lim = integer(s(p, "limitNum"), 0);
		if (way == 0 || (way == 4 ? n >= lim : n <= lim))
			return null;
		return (way == 4 ? "最少购买" : "限购") + lim + "件";
	}

	double freight(double sum) {
		JsonObject f = s.data.getAsJsonObject("freight");
		return sum >= num(s(f, "freightRule")) ? 0 : num(s(f, "freight"));
	}

	/** the cart events' deduction for a total of sum */
	double deduction(double sum) {
		double off = 0;
		for (JsonObject e : list(s.data, "cartEvents"))
			if (sum >= num(s(e, "minTotal")))
				off += num(s(e, "lowprice"));
		return off;
	}

	private JsonObject cartReply(Map<String, Line> c) {
		List<JsonObject> lines = new ArrayList<JsonObject>();
		int total = 0;
		double sum = 0;
		for (Line l : c.values()) {
			JsonObject it = s.catalog.items.get(l.itemId), p = s.catalog.products.get(l.listId);
			double price = num(s(it, "salePrice"));
			total += l.count;
			sum += price * l.count;
			lines.add(obj("listId", integer(l.listId, 0), "itemId", integer(l.itemId, 0), "itemCount", l.count, "itemsType", "1",
					"dcCode", s(p, "dcCode"), "storageNum", integer(s(it, "storage"), 0), "limitWay", s(p, "limitWay"), "limitNum",
					s(p, "limitNum"), "imgUrl", s.img(s(p, "img")), "itemName", s(p, "listName"), "colorName", s(it, "colorName"),
					"specificationName", s(it, "specificationName"), "price", s(it, "salePrice"), "salePrice", s(it, "salePrice"),
					"itemTotalPrice", money(price * l.count)));
		}
		List<JsonObject> events = new ArrayList<JsonObject>();
		double off = deduction(sum);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;
		for (JsonObject e : list(s.data, "cartEvents"))
			if (sum >= num(s(e, "minTotal"))) {
				events.add(obj("eventName", s(e, "eventName"), "eventStartTime", f.format(new Date(now - day)), "eventEndTime",
						f.format(new Date(now + 30 * day)), "largess", Arrays.asList(obj("benefitType", "1", "lowprice", s(e, "lowprice")))));
			}
		JsonObject fr = s.data.getAsJsonObject("freight");
		double freight = freight(sum);
		return ok("cartInfo", obj("itemInfos", lines, "total", total, "totalPrice", money(sum), "freight", s(fr, "freight"),
				"freightRule", s(fr, "freightRule"), "isfreeMail", freight == 0 ? "1" : "0", "transAmount", String.valueOf((int) freight),
				"dedutible_Price", money(off), "pointBanlance", "0", "prePrice", money(sum), "subPrice", money(off)),
				"promotionInfo", obj("events", events));
	}

	List<JsonObject> couponsOf(String user) {
		return coupons.computeIfAbsent(user, k -> {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject c : list(s.data, "coupons"))
				l.add(c.deepCopy());
			return l;
		});
	}

	private static JsonObject coupon(JsonObject c) {
		return obj("code", s(c, "code"), "amount", s(c, "amount"), "expiredDate", s(c, "expiredDate"), "remark", s(c, "remark"), "orderId",
				s(c, "orderId"), "usedTime", s(c, "usedTime"));
	}

	/** "listId:itemId:count,..." */
	static List<String[]> itemInfo(String v) {
		List<String[]> l = new ArrayList<String[]>();
		for (String e : v.split(","))
			if (e.split(":").length == 3)
				l.add(e.trim().split(":"));
		return l;
	}

	/** an order from the posted items and address; the items leave the user's cart */
	private JsonObject createOrder(StubServer.Req r) {
		List<String[]> lines = itemInfo(r.get("itemInfo"));
		if (lines.isEmpty())
			return err("0501", "订单中没有商品");
		String[] need = { "userName", "province", "city", "area", "userAddress", "phoneNumber" };
		for (int i = 0; i < need.length; i++)
			if (Catalog.blank(r.get(need[i])))
				return err("04" + (11 + i), "收货地址信息填写不完整");
		if (regionNames(r.get("province"), r.get("city"), r.get("area")) == null)
			return err("0417", "收货地址信息填写不完整");
		if (!Catalog.blank(r.get("addressid")) && address(r) == null)
			return err("0410", "收货地址不存在");
		Order o = new Order();
		for (String[] e : lines) {
			JsonObject it = s.catalog.items.get(e[1]);
			if (it == null || !s.catalog.onShelf(s(it, "listId")))
				return err("0503", "商品已下架");
			if (integer(e[2], 1) > integer(s(it, "storage"), 0))
				return err("0504", "库存不足");
		}
		Map<String, Line> c = carts.getOrDefault("u:" + r.user(), new HashMap<String, Line>());
		for (String[] e : lines) {
			JsonObject it = s.catalog.items.get(e[1]), p = s.catalog.products.get(s(it, "listId"));
			int n = integer(e[2], 1);
			it.addProperty("storage", String.valueOf(integer(s(it, "storage"), 0) - n));
			o.amount += num(s(it, "salePrice")) * n;
			o.prd.add(line(it, p, n));
			c.remove(e[1]);
		}
		o.amount += freight(o.amount) - deduction(o.amount);
		o.name = r.get("userName");
		o.phone = r.get("phoneNumber");
		o.address = region(r.get("province"), r.get("city"), r.get("area")) + r.get("userAddress");
		add(o, r.user());
		return ok("order", order(o));
	}

	/** one product of an order */
	private JsonObject line(JsonObject it, JsonObject p, int n) {
		return obj("product_name", s(p, "listName"), "product_num", String.valueOf(n), "sal_price", s(it, "salePrice"), "product_pic",
				s.img(s(p, "img")), "attributes", attributes(it), "listing_id", s(p, "listId"), "dcCode", s(p, "dcCode"));
	}

	/** gives user, once, the data file's orders: paid, delivered or done */
	void seed(String user) {
		if (user.isEmpty() || !seeded.add(user))
			return;
		for (JsonObject d : list(s.data, "orders")) {
			Order o = new Order();
			for (JsonObject e : list(d, "items")) {
				JsonObject it = s.catalog.items.get(s(e, "itemId"));
				int n = integer(s(e, "count"), 1);
				o.amount += num(s(it, "salePrice")) * n;
				o.prd.add(line(it, s.catalog.products.get(s(it, "listId")), n));
			}
			o.amount += freight(o.amount);
			o.paid = o.amount;
			o.co = "4";
			o.dlo = s(d, "dloOrderStatus");
			o.name = s(d, "name");
			o.phone = s(d, "phone");
			o.address = s(d, "address");
			add(o, user);
			o.created = s(d, "createTime");
		}
	}

	/** "颜色:A|.|规格:B", leaving out what the item has not */
	private static String attributes(JsonObject it) {
		String c = s(it, "colorName"), sp = s(it, "specificationName");
		return (c.isEmpty() ? "" : "颜色:" + c) + (c.isEmpty() || sp.isEmpty() ? "" : "|.|") + (sp.isEmpty() ? "" : "规格:" + sp);
	}

	/** registers a new order of user */
	void add(Order o, String user) {
		int n = orders.size() + 1;
		o.id = String.valueOf(30000000 + n);
		o.esc = "SO" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format(java.util.Locale.ROOT, "%04d", n);
		o.user = user;
		o.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		orders.put(o.id, o);
	}

	/** by order_id or esc_orderid */
	Order find(String id) {
		for (Order o : orders.values())
			if (o.id.equals(id) || o.esc.equals(id))
				return o;
		return null;
	}

	/** the money went in: the order counts as paid once it is covered */
	void pay(Order o, double amount) {
		o.paid = Math.min(o.amount, o.paid + amount);
		if (o.paid >= o.amount - 0.001) {
			o.co = "4";
			o.dlo = "4";
		}
	}

	boolean bought(String user, String listId) {
		seed(user);
		for (Order o : orders.values())
			if (o.user.equals(user))
				for (JsonObject p : o.prd)
					if (s(p, "listing_id").equals(listId) && !listId.isEmpty())
						return true;
		return false;
	}

	private static String status(Order o) {
		return "3".equals(o.co) ? "3" : o.dlo;
	}

	private static String statusText(Order o) {
		return "3".equals(o.co) ? "待支付" : "2".equals(o.buyType) ? "货到付款，待收货" : "待收货";
	}

	/** the order as OrderViewModle and the order list read it */
	JsonObject order(Order o) {
		List<JsonObject> prd = new ArrayList<JsonObject>();
		for (JsonObject p : o.prd)
			prd.add(obj("product_num", s(p, "product_num")));
		return obj("order_id", o.id, "esc_orderid", o.esc, "order_amount", money(o.amount - o.paid), "pay_amount", money(o.paid),
				"create_time", o.created, "order_status", status(o), "orderType", o.type, "delevery",
				Arrays.asList(obj("package_id", "P" + o.id, "package_status", statusText(o), "prd", prd)));
	}

	/** the order as BigOrderDetail reads it */
	JsonObject orderInfo(Order o) {
		List<JsonObject> prd = new ArrayList<JsonObject>();
		boolean cod = !"2601".equals(o.type);
		for (JsonObject p : o.prd) {
			JsonObject q = p.deepCopy();
			cod &= "1000".equals(s(p, "dcCode"));
			q.remove("dcCode");
			q.addProperty("is_comment", String.valueOf(commented.contains(o.user + "#" + s(p, "listing_id"))));
			prd.add(q);
		}
		return obj("order_id", o.id, "esc_orderid", o.esc, "order_type", o.type, "big_order_amount",
				money(o.amount), "pay_amount", money(o.paid), "isUsedCoupon", o.couponUsed ? "1" : "0", "supportedCod", cod ? "1" : "0",
				"create_time", o.created, "order_status", status(o), "delevery",
				Arrays.asList(obj("buy_type", o.buyType, "package_id", "P" + o.id, "trans_address", o.address, "trans_name", o.name,
						"trans_phone", o.phone, "prd", prd)));
	}

	List<JsonObject> addressesOf(String user) {
		return addresses.computeIfAbsent(user, k -> new ArrayList<JsonObject>());
	}

	private JsonObject address(StubServer.Req r) {
		for (JsonObject a : addressesOf(r.user()))
			if (s(a, "addressId").equals(r.get("addressid")))
				return a;
		return null;
	}

	private List<JsonObject> cities(String provinceId) {
		for (JsonObject p : list(s.data, "provinces"))
			if (s(p, "provinceId").equals(provinceId))
				return list(p, "cities");
		return new ArrayList<JsonObject>();
	}

	/** fills address a from the form; the complaint, or null when complete */
	private String fill(JsonObject a, StubServer.Req r) {
		for (String k : new String[] { "userName", "userAddress", "phoneNumber" })
			if (Catalog.blank(r.get(k)))
				return "收货地址信息填写不完整";
		String[] names = regionNames(r.get("province"), r.get("city"), r.get("area"));
		if (names == null)
			return "请选择省市区";
		for (String k : new String[] { "userName", "userAddress", "postalCode", "phoneNumber", "telNumber", "telAreaCode" })
			a.addProperty(k, Catalog.blank(r.get(k)) ? "" : r.get(k));
		a.addProperty("provinceId", r.get("province"));
		a.addProperty("provinceName", names[0]);
		a.addProperty("cityId", r.get("city"));
		a.addProperty("cityName", names[1]);
		a.addProperty("areaId", r.get("area"));
		a.addProperty("areaName", names[2]);
		return null;
	}

	/** {province, city, area} names, or null when the ids do not fit together */
	private String[] regionNames(String province, String city, String area) {
		for (JsonObject p : list(s.data, "provinces"))
			if (s(p, "provinceId").equals(province))
				for (JsonObject c : list(p, "cities"))
					if (s(c, "cityId").equals(city))
						for (JsonObject a : list(c, "areas"))
							if (s(a, "areaId").equals(area))
								return new String[] { s(p, "provinceName"), s(c, "cityName"), s(a, "areaName") };
		return null;
	}

	private String region(String province, String city, String area) {
		String[] n = regionNames(province, city, area);
		return n == null ? "" : n[0] + n[1] + n[2];
	}
}
