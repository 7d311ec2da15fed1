/*
 * Parses the reply carrying a payment transaction number, adding the "tn" string to the base
 * result fields.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class UnionPayTnViewModle extends ResultViewModle
{
	/**
	 * 银联交易流水号; "" when absent.
	 */
	public String tn;

	public UnionPayTnViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		tn = jsn.optString("tn");
	}
}
