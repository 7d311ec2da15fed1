package com.norvavel.ule.common.domain;

import java.io.Serializable;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 用户信息 (the user). Serializable: the logged-in user is kept in the preferences as a
 * serialised string ("loginUser").
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String userID;
	public String userToken;
	public String userEmail;	// may be null: callers check it
	public String userMobile;	// may be null: callers check it
	public String userName;
	public String pwd;
	public String cpwd;
	public String gender;
	public String mobileValidateCode;

	/**
	 * An anonymous user: every field stays null until login or register fills it.
	 */
	public UserInfo() {
	}

	/**
	 * The user object of a login or register reply; missing keys give "".
	 */
	public UserInfo(JSONObject jsn) throws JSONException {
		userID = jsn.optString("userID");
		userToken = jsn.optString("userToken");
		userEmail = jsn.optString("userEmail");
		userMobile = jsn.optString("userMobile");
		userName = jsn.optString("userName");
		pwd = jsn.optString("pwd");
		cpwd = jsn.optString("cpwd");
		gender = jsn.optString("gender");
		mobileValidateCode = jsn.optString("mobileValidateCode");
	}
}
