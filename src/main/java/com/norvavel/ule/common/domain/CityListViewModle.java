package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 城市列表 (cities of a province).
 */
public class CityListViewModle extends ResultViewModle {
	/**
	 * Never null; stays empty when "cityInfo" is absent (e.g. on an error reply).
	 */
	public List<City> cityInfo = new ArrayList<City>();

	public CityListViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
		JSONArray data = jsn.optJSONArray("cityInfo");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				cityInfo.add(new City(data.getJSONObject(i)));
			}
		}
	}
}
