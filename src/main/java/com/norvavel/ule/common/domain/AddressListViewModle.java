package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 收货地址列表 (address list); returnCode 411 = no address.
 */
public class AddressListViewModle extends ResultViewModle {
	/**
	 * Never null; stays empty when "addressInfo" is absent (e.g. on an error reply).
	 */
	public List<Address> addressInfo = new ArrayList<Address>();

	public AddressListViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
		JSONArray data = jsn.optJSONArray("addressInfo");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				addressInfo.add(new Address(data.getJSONObject(i)));
			}
		}
	}
}
