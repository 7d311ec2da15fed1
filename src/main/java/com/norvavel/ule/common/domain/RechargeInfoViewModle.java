/*
 * Parses the recharge face-value reply: after the base result fields, each element of "prizeInfo"
 * becomes a PrizeInfo pair of face value and sale price, in array order.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class RechargeInfoViewModle extends ResultViewModle
{
	public List<RechargeInfoViewModle.PrizeInfo> prizeInfo = new ArrayList<RechargeInfoViewModle.PrizeInfo>();

	/**
	 * 充值面值: prize is the face value, salePrize the price paid for it.
	 */
	public static class PrizeInfo
	{
		public String prize;
		public String salePrize;

		public PrizeInfo(JSONObject jsn) throws JSONException
		{
			// Both values stay as text; a numeric 50 in the reply is stored as "50", and an absent
			// key as "".
			prize = jsn.optString("prize");
			salePrize = jsn.optString("salePrize");
		}
	}

	public RechargeInfoViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONArray data = jsn.optJSONArray("prizeInfo");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			prizeInfo.add(new PrizeInfo(data.getJSONObject(i)));
		}
	}
}
