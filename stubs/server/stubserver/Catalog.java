// Stand-in for the shop's API server (the real one is not available): start-up, home, catalogue, search, products, comments, favourites, stores.
package stubserver;

import static stubserver.StubServer.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.norvavel.ule.api.ConstData;

/**
 * Stand-in for the shop's API server: the start-up calls, the home sections, catalogue and
 * search, product detail, comments and favourites. Products, categories, stores and sections
 * come from the data file; the rest is kept in memory.
 */
class Catalog {

	final StubServer s;
	final List<Map<String, String>> linkLogs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	final List<String> uuids = new ArrayList<String>();
	/** deviceId -> {userID, userToken} */
	final Map<String, String[]> users = new HashMap<String, String[]>();
	final Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>();
	final Map<String, JsonObject> products = new LinkedHashMap<String, JsonObject>();
	/** itemId -> item, each item also holding its listId */
	final Map<String, JsonObject> items = new HashMap<String, JsonObject>();
	final Map<String, JsonObject> stores = new LinkedHashMap<String, JsonObject>();
	final Map<String, List<JsonObject>> comments = new HashMap<String, List<JsonObject>>();
	/** user or session -> itemId -> listId */
	final Map<String, Map<String, String>> favourites = new HashMap<String, Map<String, String>>();
	final Map<String, Set<String>> storeFavs = new HashMap<String, Set<String>>();
	final Map<String, Integer> searched = new HashMap<String, Integer>();

	Catalog(StubServer s) {
		this.s = s;
		for (JsonObject p : list(s.data, "products")) {
			products.put(s(p, "listId"), p);
			for (JsonObject it : list(p, "items")) {
				it.addProperty("listId", s(p, "listId"));
				items.put(s(it, "itemId"), it);
			}
		}
		for (JsonObject st : list(s.data, "stores"))
			stores.put(s(st, "storeId"), st);
		for (JsonObject c : list(s.data, "comments"))
			commentsOf(s(c, "listId")).add(c);

		// start-up
		s.on(ConstData.API_URL_getUuid, r -> {
			String uuid = UUID.randomUUID().toString();
			uuids.add(uuid);
			return ok("uuid", uuid);
		});
		s.on(ConstData.API_URL_upLinkLog, r -> {
			linkLogs.add(r.params);
			return ok();
		});
		s.on(ConstData.API_URL_HUAQING_REGISTER, r -> {
			String dev = r.get("deviceId");
			if (dev.isEmpty() || "null".equals(dev))
				return err("0101", "设备号为空");
			String[] u = users.get(dev);
			if (u == null) {
				u = new String[] { String.valueOf(20000001 + users.size()), UUID.randomUUID().toString().replace("-", "") };
				users.put(dev, u);
			}
			return ok("userInfo", obj("userID", u[0], "userToken", u[1], "userName", "", "userEmail", "", "userMobile", ""));
		});
		s.on(ConstData.API_URL_storeDeviceInfo, r -> {
			devices.put(r.get("deviceToken"), r.params);
			return ok();
		});

		// home and catalogue
		s.on(ConstData.API_URL_getIndex, r -> {
			List<JsonObject> out = new ArrayList<JsonObject>();
			JsonObject secs = s.data.getAsJsonObject("sections");
			for (String key : r.get("sectionKeys").split(","))
				if (secs.has(key.trim()))
					for (JsonObject it : list(secs, key.trim()))
						out.add(indexItem(it));
			return out.isEmpty() ? err("0202", "栏目不存在") : ok("indexInfo", out);
		});
		s.on(ConstData.API_URL_getIndexKey, r -> ok("keys", new ArrayList<String>(s.data.getAsJsonObject("sections").keySet())));
		s.on(ConstData.API_URL_searchMultipleItem, r -> {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (String id : r.get("listIds").split(","))
				if (onShelf(id.trim()))
					l.add(listEntry(products.get(id.trim())));
			return ok("listInfos", page(l, integer(r.get("start"), 0), integer(r.get("end"), 20)));
		});
		s.on(ConstData.API_URL_ZONE_SPECIAL, r -> ok("indexInfo", zones()));
		s.on(ConstData.API_URL_getSpecialZone, r -> ok("indexInfo", zones()));
		s.on(ConstData.API_URL_listingIndex, r -> {
			for (JsonObject z : list(s.data, "zones"))
				if (s(z, "recommendId").equals(r.get("moduleKeys"))) {
					List<JsonObject> l = new ArrayList<JsonObject>();
					for (String id : strings(z, "listIds"))
						if (onShelf(id)) {
							JsonObject p = products.get(id);
							l.add(obj("listingId", id, "listingName", s(p, "listName"), "imgUrl", s.img(s(p, "img")), "minPrice",
									s(p, "salePrice"), "maxPrice", s(p, "marcketPrice")));
						}
					return ok("listingIndexInfos", l);
				}
			return err("0202", "专区不存在");
		});
		s.on(ConstData.API_URL_getCategoryById, r -> ok("categoryInfo", obj("childCategories", children(r.get("catergoryId")))));
		s.on(ConstData.API_URL_getCatergory, r -> blank(r.get("catergoryId")) || "0".equals(r.get("catergoryId"))
				|| !name("categories", "id", r.get("catergoryId"), "id").isEmpty()
						? ok("categoryInfo", obj("childCategories", children(r.get("catergoryId")))) : err("0203", "分类不存在"));
		s.on(ConstData.API_URL_searchItemsByCls, r -> search(r, p -> inCategory(s(p, "categoryId"), r.get("categoryId"))));
		s.on(ConstData.API_URL_searchItems, r -> {
			String kw = r.get("keyWords").trim();
			if (!blank(kw))
				searched.merge(kw, 1, Integer::sum);
			return search(r, p -> blank(kw) || matches(p, kw));
		});
		s.on(ConstData.API_URL_searchItemsByStore, r -> search(r, p -> true));
		s.on(ConstData.API_URL_searchItemsByBrand, r -> search(r, p -> true));
		s.on(ConstData.API_URL_searchSlcItem, r -> search(r, p -> num(s(p, "salePrice")) >= num(r.get("priceStart"))
				&& (blank(r.get("priceEnd")) || num(s(p, "salePrice")) <= num(r.get("priceEnd")))));
		s.on(ConstData.API_URL_searchItemsByNationalNum, r -> search(r, p -> !blank(r.get("nationalStandardNum")) && s(p, "barcode").equals(r.get("nationalStandardNum"))));
		s.on(ConstData.API_URL_getKeywords, r -> {
			List<String> kws = new ArrayList<String>(searched.keySet());
			kws.sort(Comparator.comparing((String k) -> -searched.get(k)));
			for (String k : strings(s.data, "keywords"))
				if (!kws.contains(k))
					kws.add(k);
			// hot words are only words that find products on shelf
			kws.removeIf(k -> products.values().stream().noneMatch(p -> onShelf(s(p, "listId")) && matches(p, k)));
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (String k : page(kws, 0, 10))
				l.add(obj("keyWord", k));
			return ok("keyWordInfo", l);
		});

		// product, comments, favourites, stores
		s.on(ConstData.API_URL_searchItemsByListId, r -> detail(r.get("listId")));
		s.on(ConstData.API_URL_searchItemDetail, r -> detail(r.get("listId")));
		s.on(ConstData.API_URL_commentQuery, r -> {
			List<JsonObject> l = commentsOf(r.get("productId"));
			if (l.isEmpty())
				return err("1902", "暂无评论");
			List<JsonObject> rev = new ArrayList<JsonObject>(l);
			Collections.reverse(rev);
			return ok("totalCount", String.valueOf(l.size()), "commentInfo",
					page(rev, integer(r.get("start"), 0), integer(r.get("end"), 10)));
		});
		s.on(ConstData.API_URL_commentAdd, r -> {
			String id = r.get("productId");
			if (!s.trade.bought(r.user(), id))
				return err("1901", "您没有购买过该商品，不能评论");
			if (r.get("content").trim().isEmpty())
				return err("1903", "评论内容不能为空");
			commentsOf(id).add(obj("listId", id, "usrName", r.get("usrName"), "commentContent", r.get("content"), "createTime",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "productQuality", r.get("productQuality"),
					"serviceQuality", r.get("serviceQuality"), "logisticsSpeed", r.get("logisticsQuality")));
			s.trade.commented.add(r.user() + "#" + id);
			return ok();
		});
		s.on(ConstData.API_URL_favoriteAdd, r -> {
			JsonObject it = items.get(r.get("itemId"));
			if (it == null || !onShelf(s(it, "listId")))
				return err("0202", "商品已下架");
			Map<String, String> f = favourites.computeIfAbsent(owner(r), k -> new LinkedHashMap<String, String>());
			if (f.containsKey(r.get("itemId")))
				return err("9999", "该商品已加入收藏");
			f.put(r.get("itemId"), s(it, "listId"));
			return ok();
		});
		s.on(ConstData.API_URL_favoriteDel, r -> {
			Map<String, String> f = favourites.get(owner(r));
			if (f == null || f.remove(r.get("itemId")) == null)
				return err("2004", "收藏不存在");
			return ok();
		});
		s.on(ConstData.API_URL_favoriteQuery, r -> {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (Map.Entry<String, String> e : favourites.getOrDefault(owner(r), new HashMap<String, String>()).entrySet()) {
				JsonObject p = products.get(e.getValue()), it = items.get(e.getKey());
				l.add(obj("listId", e.getValue(), "itemId", e.getKey(), "imgUrl", s.img(s(p, "img")), "itemName", s(p, "listName"),
						"salPrice", s(it, "salePrice")));
			}
			Collections.reverse(l);
			if (l.isEmpty())
				return err("2005", "暂无收藏");
			return ok("totalCount", String.valueOf(l.size()), "favoriteInfo",
					page(l, integer(r.get("start"), 0), integer(r.get("end"), 20)));
		});
		s.on(ConstData.API_URL_storeFavoriteAdd, r -> {
			if (!stores.containsKey(r.get("storeId")))
				return err("0202", "店铺不存在");
			if (!storeFavs.computeIfAbsent(owner(r), k -> new LinkedHashSet<String>()).add(r.get("storeId")))
				return err("9999", "该店铺已收藏");
			return ok();
		});
		s.on(ConstData.API_URL_storeFavoriteDel, r -> {
			Set<String> f = storeFavs.get(owner(r));
			return f != null && f.remove(r.get("storeId")) ? ok() : err("2004", "收藏不存在");
		});
		s.on(ConstData.API_URL_storeFavoriteQuery, r -> {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (String id : storeFavs.getOrDefault(owner(r), new LinkedHashSet<String>()))
				l.add(obj("storeId", id, "storeName", s(stores.get(id), "storeName"), "popularity", String.valueOf(popularity(id))));
			return ok("totalCount", String.valueOf(l.size()), "favoriteInfo",
					page(l, integer(r.get("start"), 0), integer(r.get("end"), 20)));
		});
		s.on(ConstData.API_URL_storeFavoritePopularity, r -> stores.containsKey(r.get("storeId"))
				? ok("popularity", String.valueOf(popularity(r.get("storeId")))) : err("0202", "店铺不存在"));
	}

	interface Filter {
		boolean test(JsonObject p);
	}

	static boolean blank(String v) {
		return v == null || v.trim().isEmpty() || "null".equals(v);
	}

	/** favourites belong to the user, or to the session before there is one */
	static String owner(StubServer.Req r) {
		return r.user().isEmpty() ? "s:" + r.get("sessionId") : r.user();
	}

	boolean onShelf(String listId) {
		JsonObject p = products.get(listId);
		return p != null && !"off".equals(s(p, "status"));
	}

	List<JsonObject> commentsOf(String listId) {
		return comments.computeIfAbsent(listId, k -> new ArrayList<JsonObject>());
	}

	static List<String> strings(JsonObject o, String key) {
		List<String> l = new ArrayList<String>();
		if (o.has(key))
			o.getAsJsonArray(key).forEach(e -> l.add(e.getAsString()));
		return l;
	}

	String name(String table, String idKey, String id, String nameKey) {
		for (JsonObject o : list(s.data, table))
			if (s(o, idKey).equals(id))
				return s(o, nameKey);
		return "";
	}

	int popularity(String storeId) {
		int n = stores.containsKey(storeId) ? stores.get(storeId).get("popularity").getAsInt() : 0;
		for (Set<String> f : storeFavs.values())
			if (f.contains(storeId))
				n++;
		return n;
	}

	private JsonObject indexItem(JsonObject it) {
		JsonObject o = it.deepCopy();
		String img = s(it, "img");
		if (img.isEmpty() && products.containsKey(s(it, "attribute3")))
			img = s(products.get(s(it, "attribute3")), "img");
		o.remove("img");
		o.addProperty("imgUrl", s.img(img));
		for (String k : new String[] { "title", "attribute1", "attribute2", "attribute3", "attribute4", "attribute5", "checkPrice" })
			if (!o.has(k))
				o.addProperty(k, "");
		return o;
	}

	private List<JsonObject> zones() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject z : list(s.data, "zones"))
			l.add(obj("recommendId", s(z, "recommendId"), "logo", s.img(s(z, "img") + "_logo"), "title", s(z, "title"), "description",
					s(z, "description"), "discount", s(z, "discount"), "startTime", f.format(new Date(now - day)), "endTime",
					f.format(new Date(now + z.get("days").getAsInt() * day)), "imgUrl", s.img(s(z, "img"))));
		return l;
	}

	private List<JsonObject> children(String parent) {
		if (blank(parent))
			parent = "0";
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject c : list(s.data, "categories"))
			if (s(c, "parent").equals(parent)) {
				int n = 0;
				for (String id : products.keySet())
					if (onShelf(id) && inCategory(s(products.get(id), "categoryId"), s(c, "id")))
						n++;
				l.add(obj("childCategoryId", s(c, "id"), "childCategoryName", s(c, "name"), "itemCount", String.valueOf(n)));
			}
		return l;
	}

	/** whether category cat is root or below it */
	boolean inCategory(String cat, String root) {
		for (int guard = 0; !cat.isEmpty() && guard < 10; guard++) {
			if (cat.equals(root))
				return true;
			cat = name("categories", "id", cat, "parent");
		}
		return false;
	}

	private boolean matches(JsonObject p, String kw) {
		String k = kw.toLowerCase();
		return s(p, "listName").toLowerCase().contains(k) || brand(p).toLowerCase().contains(k)
				|| s(stores.get(s(p, "storeId")), "storeName").toLowerCase().contains(k);
	}

	private String brand(JsonObject p) {
		return name("brands", "brandId", s(p, "brandId"), "brandName");
	}

	/** a product list filtered by f and the request's storeId, brandId and promotionId, sorted, one page */
	private JsonObject search(StubServer.Req r, Filter f) {
		List<JsonObject> hits = new ArrayList<JsonObject>();
		for (String id : products.keySet()) {
			JsonObject p = products.get(id);
			if (onShelf(id) && f.test(p) && (blank(r.get("storeId")) || s(p, "storeId").equals(r.get("storeId"))))
				hits.add(p);
		}
		Set<String> brands = new LinkedHashSet<String>(), proms = new LinkedHashSet<String>();
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject p : hits) {
			brands.add(s(p, "brandId"));
			if (!s(p, "promotionId").isEmpty())
				proms.add(s(p, "promotionId"));
			if ((blank(r.get("brandId")) || s(p, "brandId").equals(r.get("brandId")))
					&& (blank(r.get("promotionId")) || s(p, "promotionId").equals(r.get("promotionId"))))
				found.add(p);
		}
		if (found.isEmpty())
			return err("0202", "没有找到相关商品");
		switch (integer(r.get("sort"), 0)) {
		case 1:
			found.sort(Comparator.comparing((JsonObject p) -> -p.get("sales").getAsInt()));
			break;
		case 2:
			found.sort(Comparator.comparing((JsonObject p) -> p.get("sales").getAsInt()));
			break;
		case 7:
			found.sort(Comparator.comparing((JsonObject p) -> num(s(p, "salePrice"))));
			break;
		case 8:
			found.sort(Comparator.comparing((JsonObject p) -> -num(s(p, "salePrice"))));
			break;
		case 9:
			found.sort(Comparator.comparing((JsonObject p) -> -integer(s(p, "listId"), 0)));
			break;
		}
		List<JsonObject> out = new ArrayList<JsonObject>(), bl = new ArrayList<JsonObject>(), pl = new ArrayList<JsonObject>();
		for (JsonObject p : page(found, integer(r.get("start"), 0), integer(r.get("end"), 20)))
			out.add(listEntry(p));
		for (String b : brands)
			bl.add(obj("brandId", b, "brandName", name("brands", "brandId", b, "brandName")));
		for (String pr : proms)
			pl.add(obj("promotionId", pr, "promotionName", name("promotions", "promotionId", pr, "promotionName")));
		return ok("listinfo", obj("totalCount", found.size(), "listInfos", out, "brandInfos", bl, "promotionInfos", pl));
	}

	/** a product as the lists show it */
	JsonObject listEntry(JsonObject p) {
		return obj("listId", s(p, "listId"), "imgUrl", s.img(s(p, "img")), "listName", s(p, "listName"), "brandName", brand(p),
				"salePrice", s(p, "salePrice"), "marcketPrice", s(p, "marcketPrice"), "checkPrice", "", "dcCode", s(p, "dcCode"),
				"storeName", s(stores.get(s(p, "storeId")), "storeName"));
	}

	/** one product with its colours, specifications and items */
	private JsonObject detail(String listId) {
		if (!products.containsKey(listId))
			return err("0201", "商品不存在");
		if (!onShelf(listId))
			return err("0202", "商品已下架");
		JsonObject p = products.get(listId);
		Map<String, JsonObject> colors = new LinkedHashMap<String, JsonObject>();
		Map<String, JsonObject> specs = new LinkedHashMap<String, JsonObject>();
		List<JsonObject> its = new ArrayList<JsonObject>();
		for (JsonObject it : list(p, "items")) {
			JsonObject spec = obj("specificationName", s(it, "specificationName"), "specificationId", s(it, "specificationId"));
			// items without a colour sit under one blank-named colour: the page hides it and still matches its id
			colors.computeIfAbsent(s(it, "colorId"),
					k -> obj("colorName", s(it, "colorName"), "colorId", k, "specifications", new ArrayList<Object>()))
					.getAsJsonArray("specifications").add(spec);
			if (s(it, "colorId").isEmpty() && !s(it, "specificationId").isEmpty())
				specs.put(s(it, "specificationId"), spec);
			List<JsonObject> imgs = new ArrayList<JsonObject>();
			for (int i = 1; i <= 3; i++)
				imgs.add(obj("imgUrl", s.img(s(p, "img") + "_" + s(it, "itemId") + "_" + i)));
			its.add(obj("itemId", s(it, "itemId"), "colorId", s(it, "colorId"), "specificationId", s(it, "specificationId"), "salePrice",
					s(it, "salePrice"), "storage", s(it, "storage"), "image", imgs));
		}
		JsonObject st = stores.get(s(p, "storeId"));
		return ok("listId", listId, "listName", s(p, "listName"), "defItemId", s(its.get(0), "itemId"), "storeId", s(p, "storeId"),
				"storeName", s(st, "storeName"), "brandName", brand(p), "limitWay", s(p, "limitWay"), "limitNum", s(p, "limitNum"),
				"listDescUrl", s.img(s(p, "img") + "_desc"), "dcCode", s(p, "dcCode"), "colors", new ArrayList<JsonObject>(colors.values()),
				"specifications", new ArrayList<JsonObject>(specs.values()), "itemInfos", its);
	}
}
