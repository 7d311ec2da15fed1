/*
 * Parses the favorite-stores reply: base result fields, a total count kept as text, and one
 * FavoriteStoreItem per element of "favoriteInfo", in array order.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class StoreFavoriteViewModle extends ResultViewModle
{
	public List<StoreFavoriteViewModle.FavoriteStoreItem> favoriteInfo = new ArrayList<StoreFavoriteViewModle.FavoriteStoreItem>();
	/**
	 * "0" when absent.
	 */
	public String totalCount;

	/**
	 * 收藏的店铺. Missing keys give "".
	 */
	public static class FavoriteStoreItem
	{
		public String storeId;
		public String storeName;
		public String popularity;

		public FavoriteStoreItem(JSONObject jsn) throws JSONException
		{
			storeId = jsn.optString("storeId");
			storeName = jsn.optString("storeName");
			popularity = jsn.optString("popularity");
		}
	}

	public StoreFavoriteViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		// The "0" default lets an absent count still parse as an integer; the value is not derived
		// from favoriteInfo, so it need not match that list's size.
		totalCount = jsn.optString("totalCount", "0");
		JSONArray data = jsn.optJSONArray("favoriteInfo");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			favoriteInfo.add(new FavoriteStoreItem(data.getJSONObject(i)));
		}
	}
}
