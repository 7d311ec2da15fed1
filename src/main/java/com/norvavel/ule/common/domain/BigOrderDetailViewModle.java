package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 大单详情 (big-order detail).
 */
public class BigOrderDetailViewModle extends ResultViewModle {
	/**
	 * Null when the reply carries no "orderInfo" object (error replies).
	 */
	public BigOrderDetail orderInfo;

	public BigOrderDetailViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
		JSONObject data = jsn.optJSONObject("orderInfo");
		if (data != null) {
			orderInfo = new BigOrderDetail(data);
		}
	}
}
