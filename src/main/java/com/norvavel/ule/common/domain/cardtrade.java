/*
 * Holds one card trade as four strings read from a JSON object; any missing key throws
 * JSONException to the caller.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class cardtrade
{

	public String cardNo;
	public String tradeTime;
	public String tradeType;
	public String tradeAmount;

	public cardtrade(JSONObject jsn) throws JSONException
	{
	cardNo = jsn.getString("cardNo");
	tradeType = jsn.getString("tradeType");
	tradeTime = jsn.getString("tradeTime");
	tradeAmount = jsn.getString("tradeAmount");
	}

}
