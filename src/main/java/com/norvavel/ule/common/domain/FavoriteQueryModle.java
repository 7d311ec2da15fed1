package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 收藏列表 (favourite products, one page).
 */
public class FavoriteQueryModle extends ResultViewModle {
	public String totalCount;	// decimal int string: total favourites
	/**
	 * Never null; stays empty when "favoriteInfo" is absent (e.g. on an error reply).
	 */
	public List<FavoriteItem> favoriteInfo = new ArrayList<FavoriteItem>();

	public FavoriteQueryModle(JSONObject jsn) throws JSONException {
		super(jsn);
		totalCount = jsn.optString("totalCount");
		JSONArray data = jsn.optJSONArray("favoriteInfo");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				favoriteInfo.add(new FavoriteItem(data.getJSONObject(i)));
			}
		}
	}
}
