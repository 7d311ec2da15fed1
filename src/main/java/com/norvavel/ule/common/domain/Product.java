/*
 * Copies the listing fields of one product from a JSON object into strings; prices stay as text,
 * so no rounding or number format is applied here.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * A product of a list page. Missing keys give "".
 */
public class Product
{
	public String listId;
	public String imgUrl;
	public String listName;
	public String brandName;
	public String salePrice;
	public String marcketPrice;
	public String checkPrice;
	public String dcCode;
	public String storeName;

	public Product(JSONObject jsn) throws JSONException
	{
		listId = jsn.optString("listId");
		imgUrl = jsn.optString("imgUrl");
		listName = jsn.optString("listName");
		brandName = jsn.optString("brandName");
		// The three prices are kept apart; a numeric 9.9 in the reply becomes "9.9".
		salePrice = jsn.optString("salePrice");
		marcketPrice = jsn.optString("marcketPrice");
		checkPrice = jsn.optString("checkPrice");
		dcCode = jsn.optString("dcCode");
		storeName = jsn.optString("storeName");
	}
}
