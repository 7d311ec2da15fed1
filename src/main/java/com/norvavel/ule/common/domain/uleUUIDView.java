/*
 * Builds a result model that also reads the uuid string; on failure the trace is printed and UUID
 * stays null.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class uleUUIDView extends ResultViewModle {
	public String UUID;

	public uleUUIDView(JSONObject jsn) throws JSONException {
		super(jsn);
		try {
			UUID = jsn.getString("uuid");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
