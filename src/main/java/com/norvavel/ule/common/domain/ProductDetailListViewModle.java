/*
 * Parses a product-list reply whose products sit directly under "listInfos": base result fields,
 * then one Product per array element, in order, or an empty list when the array is absent.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class ProductDetailListViewModle extends ResultViewModle
{
	public List<Product> listInfos = new ArrayList<Product>();

	public ProductDetailListViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONArray data = jsn.optJSONArray("listInfos");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			listInfos.add(new Product(data.getJSONObject(i)));
		}
	}
}
