/*
 * Parses the province-list reply: base result fields, then one Province per element of
 * "provinceInfo", kept in reply order, or an empty list when the array is absent.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class ProvinceListViewModle extends ResultViewModle
{
	public List<Province> provinceInfo = new ArrayList<Province>();

	public ProvinceListViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONArray data = jsn.optJSONArray("provinceInfo");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			provinceInfo.add(new Province(data.getJSONObject(i)));
		}
	}
}
