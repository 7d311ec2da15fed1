package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class RechargeEnable extends ResultViewModle
{
	/**
	 * "true" when an order may be created for the number; "" when absent.
	 */
	public String canCreateOrder;

	public RechargeEnable(JSONObject jsn) throws JSONException
	{
		super(jsn);
		canCreateOrder = jsn.optString("canCreateOrder");
	}
}
