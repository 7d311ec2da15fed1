/*
 * Holds a city's id and name, copied as strings from one element of a city list.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 城市 (city) of a province.
 */
public class City {
	public String cityId;
	public String cityName;

	public City(JSONObject jsn) throws JSONException {
		cityId = jsn.optString("cityId");
		cityName = jsn.optString("cityName");
	}
}
