/*
 * Parses a product-search reply: the base class reads the result fields, then an optional
 * "listinfo" object is split into a total count and three lists of products, brands and
 * promotions.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class ProductListViewModle extends ResultViewModle
{
	/**
	 * null when the reply has no "listinfo".
	 */
	public ListInfo listinfo;

	public static class ListInfo
	{
		public int totalCount;
		public List<Product> listInfos = new ArrayList<Product>();
		public List<BrandInfo> brandInfos = new ArrayList<BrandInfo>();
		public List<ListPromotionInfo> promotionInfos = new ArrayList<ListPromotionInfo>();

		public ListInfo(JSONObject jsn) throws JSONException
		{
			// optInt gives 0 when the key is absent; the count is read separately from listInfos,
			// so it need not equal that list's size.
			totalCount = jsn.optInt("totalCount");
			JSONArray data = jsn.optJSONArray("listInfos");
			for (int i = 0; data != null && i < data.length(); i++)
			{
				listInfos.add(new Product(data.getJSONObject(i)));
			}
			// The same local is reused for each array, and every loop rechecks it for null, so an
			// absent key empties just that one list.
			data = jsn.optJSONArray("brandInfos");
			for (int i = 0; data != null && i < data.length(); i++)
			{
				brandInfos.add(new BrandInfo(data.getJSONObject(i)));
			}
			data = jsn.optJSONArray("promotionInfos");
			for (int i = 0; data != null && i < data.length(); i++)
			{
				promotionInfos.add(new ListPromotionInfo(data.getJSONObject(i)));
			}
		}
	}

	public ProductListViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONObject info = jsn.optJSONObject("listinfo");
		if (info != null)
		{
			listinfo = new ListInfo(info);
		}
	}
}
