/*
 * Parses an order-list reply: the base class reads the result fields, then an optional "orderInfo"
 * object yields a count and one Order per element of its "orders" array.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class OrderListViewModle extends ResultViewModle
{
	/**
	 * null when the reply has no "orderInfo".
	 */
	public OrderInfo orderInfo;

	public static class OrderInfo
	{
		public int order_count;
		public List<Order> orders = new ArrayList<Order>();

		public OrderInfo(JSONObject jsn) throws JSONException
		{
			order_count = jsn.optInt("order_count");
			JSONArray data = jsn.optJSONArray("orders");
			// The null test in the loop condition leaves orders empty when the array is absent; an
			// element that is not an object makes getJSONObject throw.
			for (int i = 0; data != null && i < data.length(); i++)
			{
				orders.add(new Order(data.getJSONObject(i)));
			}
		}
	}

	public OrderListViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONObject info = jsn.optJSONObject("orderInfo");
		if (info != null)
		{
			orderInfo = new OrderInfo(info);
		}
	}
}
