/*
 * Builds one color option of a product: its name and id, plus the specifications listed under it,
 * each parsed into a PrdSpecification in array order.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 商品颜色, with the specifications offered in that color.
 */
public class PrdColor
{
	public String colorName;
	public String colorId;
	public List<PrdSpecification> specifications = new ArrayList<PrdSpecification>();

	public PrdColor(JSONObject jsn) throws JSONException
	{
		colorName = jsn.optString("colorName");
		colorId = jsn.optString("colorId");
		JSONArray data = jsn.optJSONArray("specifications");
		// Without a "specifications" array the color keeps an empty list rather than null.
		for (int i = 0; data != null && i < data.length(); i++)
		{
			specifications.add(new PrdSpecification(data.getJSONObject(i)));
		}
	}
}
