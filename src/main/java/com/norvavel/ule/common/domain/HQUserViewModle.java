package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 注册并登录 (register and login); userInfo carries userID and userToken.
 */
public class HQUserViewModle extends ResultViewModle {
	/**
	 * Null when the reply carries no "userInfo" object (error replies).
	 */
	public UserInfo userInfo;

	public HQUserViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
		JSONObject data = jsn.optJSONObject("userInfo");
		if (data != null) {
			userInfo = new UserInfo(data);
		}
	}
}
