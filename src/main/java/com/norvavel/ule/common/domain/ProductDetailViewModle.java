package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class ProductDetailViewModle extends ResultViewModle
{
	// No caller reads anything past returnCode/returnMessage.
	public ProductDetailViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
	}
}
