package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 收货地址 (one address: default or detail).
 */
public class AddressViewModle extends ResultViewModle {
	/**
	 * Null when the reply carries no "addressInfo" object (error replies).
	 */
	public Address addressInfo;

	public AddressViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
		JSONObject data = jsn.optJSONObject("addressInfo");
		if (data != null) {
			addressInfo = new Address(data);
		}
	}
}
