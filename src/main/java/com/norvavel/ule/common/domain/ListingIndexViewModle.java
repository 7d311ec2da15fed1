package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 按模块获取商品列表索引 (listings of the modules named by moduleKeys).
 */
public class ListingIndexViewModle extends ResultViewModle {
	/**
	 * The module keys the listings were asked for.
	 */
	public String moduleKeys;
	/**
	 * Never null; empty when "listingIndexInfos" is absent.
	 */
	public List<ListingIndexViewModle.ListingIndexItem> listingIndexInfos = new ArrayList<ListingIndexViewModle.ListingIndexItem>();

	public static class ListingIndexItem {
		public String listingId;
		public String listingName;
		public String imgUrl;
		public String minPrice;	// numeric string: sale price
		public String maxPrice;	// numeric string: market price

		public ListingIndexItem(JSONObject jsn) throws JSONException {
			listingId = jsn.optString("listingId");
			listingName = jsn.optString("listingName");
			imgUrl = jsn.optString("imgUrl");
			minPrice = jsn.optString("minPrice");
			maxPrice = jsn.optString("maxPrice");
		}
	}

	public ListingIndexViewModle(JSONObject jsn, String moduleKeys) throws JSONException {
		super(jsn);
		this.moduleKeys = moduleKeys;
		JSONArray data = jsn.optJSONArray("listingIndexInfos");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				listingIndexInfos.add(new ListingIndexItem(data.getJSONObject(i)));
			}
		}
	}
}
