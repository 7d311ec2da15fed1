/*
 * Parses one SKU object: ids, price, stock and item id as strings, then its "image" array into
 * PrdImage objects.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * One SKU of a product. colorId and specificationId stay null when absent; the other strings
 * give "".
 */
public class PrdIteminfo
{
	public String colorId;
	public String specificationId;
	public List<PrdImage> image = new ArrayList<PrdImage>();
	public String salePrice;
	public String itemId;
	public String storage;

	public PrdIteminfo(JSONObject jsn) throws JSONException
	{
		// Passing null as the default keeps an absent key distinguishable from a present empty
		// string.
		colorId = jsn.optString("colorId", null);
		specificationId = jsn.optString("specificationId", null);
		salePrice = jsn.optString("salePrice");
		itemId = jsn.optString("itemId");
		storage = jsn.optString("storage");
		JSONArray data = jsn.optJSONArray("image");
		// An absent "image" array leaves the list empty; elements are added in array order.
		for (int i = 0; data != null && i < data.length(); i++)
		{
			image.add(new PrdImage(data.getJSONObject(i)));
		}
	}
}
