/*
 * Parses a single-order reply: base result fields first, then an Order built from the "order"
 * object when the reply has one.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class OrderViewModle extends ResultViewModle
{
	/**
	 * null when the reply has no "order".
	 */
	public Order order;

	public OrderViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONObject o = jsn.optJSONObject("order");
		if (o != null)
		{
			order = new Order(o);
		}
	}
}
