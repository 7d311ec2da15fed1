package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 随机优惠券 (random coupon for a mobile recharge).
 */
public class MobileCouponInfo extends ResultViewModle {
	public String coupon;	// coupon code
	public String price;	// coupon value

	public MobileCouponInfo(JSONObject jsn) throws JSONException {
		super(jsn);
		coupon = jsn.optString("coupon");
		price = jsn.optString("price");
	}
}
