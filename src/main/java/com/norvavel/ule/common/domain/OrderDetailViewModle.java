package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class OrderDetailViewModle extends ResultViewModle
{
	// No caller reads anything past returnCode/returnMessage.
	public OrderDetailViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
	}
}
