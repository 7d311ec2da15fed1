package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 优惠券 (coupon) of a user.
 */
public class CouponInfo {
	public String code;	// coupon number
	public String amount;	// face value
	public String expiredDate;	// 有效期
	public String remark;	// 备注
	public String orderId;	// order where it was used
	public String usedTime;	// 使用日期

	public CouponInfo(JSONObject jsn) throws JSONException {
		code = jsn.optString("code");
		amount = jsn.optString("amount");
		expiredDate = jsn.optString("expiredDate");
		remark = jsn.optString("remark");
		orderId = jsn.optString("orderId");
		usedTime = jsn.optString("usedTime");
	}
}
