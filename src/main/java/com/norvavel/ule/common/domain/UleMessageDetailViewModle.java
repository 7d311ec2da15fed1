package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class UleMessageDetailViewModle extends ResultViewModle
{
	// No caller reads anything past returnCode/returnMessage.
	public UleMessageDetailViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
	}
}
