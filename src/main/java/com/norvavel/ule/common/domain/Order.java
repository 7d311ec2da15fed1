/*
 * Turns one order object into nested objects: the order's own fields, then its packages from
 * "delevery", each package with its products from "prd". The Order constructor builds each
 * Delevery and each Delevery builds each Prd, so one reply object yields the whole tree in a
 * single pass.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * One order of the order list (OrderListViewModle) or a newly created order (OrderViewModle).
 * Missing keys give "" and empty lists.
 */
public class Order
{
	public String order_id;
	public String esc_orderid;
	public String order_amount;
	public String pay_amount;
	public String create_time;
	public String order_status;
	public String orderType;
	public List<Order.Delevery> delevery = new ArrayList<Order.Delevery>();

	/**
	 * 包裹
	 */
	public static class Delevery
	{
		public String package_id;
		public String package_status;
		public List<Order.Prd> prd = new ArrayList<Order.Prd>();

		public Delevery(JSONObject jsn) throws JSONException
		{
			package_id = jsn.optString("package_id");
			package_status = jsn.optString("package_status");
			JSONArray data = jsn.optJSONArray("prd");
			// The null test sits in the loop condition, so a missing or non-array "prd" skips the
			// loop instead of throwing.
			for (int i = 0; data != null && i < data.length(); i++)
			{
				prd.add(new Prd(data.getJSONObject(i)));
			}
		}
	}

	/**
	 * 包裹中的商品
	 */
	public static class Prd
	{
		public String product_num;

		public Prd(JSONObject jsn) throws JSONException
		{
			product_num = jsn.optString("product_num");
		}
	}

	public Order(JSONObject jsn) throws JSONException
	{
		order_id = jsn.optString("order_id");
		esc_orderid = jsn.optString("esc_orderid");
		order_amount = jsn.optString("order_amount");
		pay_amount = jsn.optString("pay_amount");
		create_time = jsn.optString("create_time");
		order_status = jsn.optString("order_status");
		orderType = jsn.optString("orderType");
		JSONArray data = jsn.optJSONArray("delevery");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			// getJSONObject throws JSONException for a non-object element, which aborts the whole
			// Order.
			delevery.add(new Delevery(data.getJSONObject(i)));
		}
	}
}
