/*
 * Holds one shipping address as plain public strings, built either empty for a new entry or from a
 * reply object by copying fourteen keys of the same names; no value is checked or converted.
 */
package com.norvavel.ule.common.domain;

import java.io.Serializable;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 收货地址 (shipping address). Every field is "" on a new Address, never null.
 */
public class Address implements Serializable {
	/**
	 * Java serialization compares this value when a stored Address is read back.
	 */
	private static final long serialVersionUID = 1L;

	public String addressId = "";	// "" = not saved yet
	public String userName = "";	// 收货人 (consignee)
	public String provinceId = "";
	public String provinceName = "";
	public String cityId = "";
	public String cityName = "";
	public String areaId = "";
	public String areaName = "";
	public String postalCode = "";
	public String userAddress = "";	// street detail
	public String phoneNumber = "";	// mobile
	public String telNumber = "";
	public String telAreaCode = "";
	public String ismyprimaryaddress = "";	// "1" = default address

	public Address() {
	}

	/**
	 * Each key is read with optString, which gives "" for a missing key and the text form of any
	 * non-string value, so a numeric addressId such as 105 becomes "105".
	 */
	public Address(JSONObject jsn) throws JSONException {
		addressId = jsn.optString("addressId");
		userName = jsn.optString("userName");
		provinceId = jsn.optString("provinceId");
		provinceName = jsn.optString("provinceName");
		cityId = jsn.optString("cityId");
		cityName = jsn.optString("cityName");
		areaId = jsn.optString("areaId");
		areaName = jsn.optString("areaName");
		postalCode = jsn.optString("postalCode");
		userAddress = jsn.optString("userAddress");
		phoneNumber = jsn.optString("phoneNumber");
		telNumber = jsn.optString("telNumber");
		telAreaCode = jsn.optString("telAreaCode");
		ismyprimaryaddress = jsn.optString("ismyprimaryaddress");
	}
}
