/*
 * Parses the user-coupon reply: base result fields, then one CouponInfo per element of
 * "couponInfo", in array order, or an empty list when the array is absent.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class UserCouponInfoViewModle extends ResultViewModle
{
	public List<CouponInfo> couponInfo = new ArrayList<CouponInfo>();

	public UserCouponInfoViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONArray data = jsn.optJSONArray("couponInfo");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			couponInfo.add(new CouponInfo(data.getJSONObject(i)));
		}
	}
}
