/*
 * Parses a product-detail reply: after the base result fields, the constructor copies the listing
 * strings and then fills three lists, colors, product-level specifications and per-SKU item infos,
 * each from its own array.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 商品详情. listId, listName and listDescUrl stay null when absent (callers test for null);
 * limitWay and limitNum give "0" (no limit); the other strings give "".
 */
public class ProductViewModle extends ResultViewModle
{
	public String listId;
	public String brandName;
	public String storeId;
	public String storeName;
	public String defItemId;
	public String limitWay;
	public String limitNum;
	public String listName;
	public String listDescUrl;
	public String dcCode;
	public List<PrdColor> colors = new ArrayList<PrdColor>();
	public List<PrdSpecification> specifications = new ArrayList<PrdSpecification>();
	public List<PrdIteminfo> itemInfos = new ArrayList<PrdIteminfo>();

	public ProductViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		listId = jsn.optString("listId", null);
		brandName = jsn.optString("brandName");
		storeId = jsn.optString("storeId");
		storeName = jsn.optString("storeName");
		defItemId = jsn.optString("defItemId");
		// limitWay and limitNum default to "0" rather than "", so parsing them as integers gives 0
		// for a reply without them.
		limitWay = jsn.optString("limitWay", "0");
		limitNum = jsn.optString("limitNum", "0");
		listName = jsn.optString("listName", null);
		listDescUrl = jsn.optString("listDescUrl", null);
		dcCode = jsn.optString("dcCode");
		JSONArray data = jsn.optJSONArray("colors");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			colors.add(new PrdColor(data.getJSONObject(i)));
		}
		// Specifications are read here at product level and also inside each PrdColor; the two
		// lists are filled independently of each other.
		data = jsn.optJSONArray("specifications");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			specifications.add(new PrdSpecification(data.getJSONObject(i)));
		}
		// Each item info ties a colorId and specificationId to a price, stock and images.
		data = jsn.optJSONArray("itemInfos");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			itemInfos.add(new PrdIteminfo(data.getJSONObject(i)));
		}
	}
}
