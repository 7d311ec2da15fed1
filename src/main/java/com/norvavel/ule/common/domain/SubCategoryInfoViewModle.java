package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class SubCategoryInfoViewModle extends ResultViewModle
{
	// No caller reads anything past returnCode/returnMessage.
	public SubCategoryInfoViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
	}
}
