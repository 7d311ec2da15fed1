package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class PointInfoViewModle extends ResultViewModle
{
	// No caller reads anything past returnCode/returnMessage.
	public PointInfoViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
	}
}
