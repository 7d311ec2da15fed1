package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class RegisterCheckModle extends ResultViewModle
{
	// No caller reads anything past returnCode/returnMessage.
	public RegisterCheckModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
	}
}
