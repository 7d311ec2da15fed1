/*
 * Builds a result model that also reads an addCount integer; on failure the trace is printed and
 * addCount stays 0.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class YYLStoreInviteModle extends ResultViewModle {
	public int addCount;

	public YYLStoreInviteModle(JSONObject json) throws JSONException {
		super(json);
		try {

			addCount = json.getInt("addCount");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
