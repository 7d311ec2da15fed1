package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 启动动作 (launch action); no field is read.
 */
public class LaunchActionViewModle extends ResultViewModle {

	public LaunchActionViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
	}
}
