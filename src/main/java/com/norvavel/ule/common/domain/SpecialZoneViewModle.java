/*
 * Parses the special-zone reply: after the base result fields, each element of "indexInfo" becomes
 * a SpecialZoneItem of eight strings, kept in the reply's order.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class SpecialZoneViewModle extends ResultViewModle
{
	public List<SpecialZoneViewModle.SpecialZoneItem> indexInfo = new ArrayList<SpecialZoneViewModle.SpecialZoneItem>();

	/**
	 * 专场. Times are "yyyy年MM月dd日 HH:mm". Missing keys give "".
	 */
	public static class SpecialZoneItem
	{
		public String recommendId;
		public String logo;
		public String title;
		public String description;
		/**
		 * discount is text, so a value such as 8.5 is stored as "8.5" and any number handling is
		 * left to the reader.
		 */
		public String discount;
		/**
		 * Times stay as formatted text; comparing them with a clock needs parsing with that
		 * pattern first.
		 */
		public String startTime;
		public String endTime;
		public String imgUrl;

		public SpecialZoneItem(JSONObject jsn) throws JSONException
		{
			recommendId = jsn.optString("recommendId");
			logo = jsn.optString("logo");
			title = jsn.optString("title");
			description = jsn.optString("description");
			discount = jsn.optString("discount");
			startTime = jsn.optString("startTime");
			endTime = jsn.optString("endTime");
			imgUrl = jsn.optString("imgUrl");
		}
	}

	public SpecialZoneViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONArray data = jsn.optJSONArray("indexInfo");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			indexInfo.add(new SpecialZoneItem(data.getJSONObject(i)));
		}
	}
}
