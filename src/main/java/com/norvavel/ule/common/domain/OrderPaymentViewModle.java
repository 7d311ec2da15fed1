/*
 * Parses a payment reply: after the base result fields, the optional "orderInfo" object yields the
 * order id and two amounts as strings.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class OrderPaymentViewModle extends ResultViewModle
{
	/**
	 * Never null; without "orderInfo" its fields are "".
	 */
	public OrderInfo orderInfo;

	public static class OrderInfo
	{
		public String order_id;
		public String big_order_amount;
		public String pay_amount;

		public OrderInfo(JSONObject jsn) throws JSONException
		{
			order_id = jsn.optString("order_id");
			big_order_amount = jsn.optString("big_order_amount");
			pay_amount = jsn.optString("pay_amount");
		}
	}

	public OrderPaymentViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONObject info = jsn.optJSONObject("orderInfo");
		// An empty object stands in for an absent "orderInfo", so the same constructor runs and
		// each optString falls back to its default.
		orderInfo = new OrderInfo(info != null ? info : new JSONObject("{}"));
	}
}
