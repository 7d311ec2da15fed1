/*
 * Holds one district's id, name and postal code, copied as strings from a reply object.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 区县 (district) of a city.
 */
public class Area {
	public String areaId;
	public String areaName;
	public String postCode;

	public Area(JSONObject jsn) throws JSONException {
		areaId = jsn.optString("areaId");
		areaName = jsn.optString("areaName");
		postCode = jsn.optString("postCode");
	}
}
