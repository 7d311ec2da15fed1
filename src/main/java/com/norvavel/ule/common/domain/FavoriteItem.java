/*
 * Holds one favourite product from a favourites page; ids and price stay strings, so a price of
 * 12.5 stays "12.5" until a caller parses it.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 收藏的商品 (favourite product).
 */
public class FavoriteItem {
	public String listId;
	public String itemId;
	public String imgUrl;
	public String itemName;
	public String salPrice;	// numeric string

	public FavoriteItem(JSONObject jsn) throws JSONException {
		listId = jsn.optString("listId");
		itemId = jsn.optString("itemId");
		imgUrl = jsn.optString("imgUrl");
		itemName = jsn.optString("itemName");
		salPrice = jsn.optString("salPrice");
	}
}
