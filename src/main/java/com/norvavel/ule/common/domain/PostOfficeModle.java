/*
 * Parses a post-office reply: after the base result fields, each element of "postoffice" becomes a
 * PostOffice of name, address, phone and distance strings, kept in array order.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class PostOfficeModle extends ResultViewModle
{
	public List<PostOfficeModle.PostOffice> postoffice = new ArrayList<PostOfficeModle.PostOffice>();

	/**
	 * 附近的邮局网点. Missing keys give "".
	 */
	public static class PostOffice
	{
		public String name;
		public String address;
		public String phone;
		/**
		 * Stored as text, not as a number; a numeric 1.5 in the reply becomes "1.5" through
		 * optString.
		 */
		public String distance;

		public PostOffice(JSONObject jsn) throws JSONException
		{
			name = jsn.optString("name");
			address = jsn.optString("address");
			phone = jsn.optString("phone");
			distance = jsn.optString("distance");
		}
	}

	public PostOfficeModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONArray data = jsn.optJSONArray("postoffice");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			postoffice.add(new PostOffice(data.getJSONObject(i)));
		}
	}
}
