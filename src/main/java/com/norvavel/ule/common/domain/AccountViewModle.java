package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 账户信息 (account data of a user); no field is read.
 */
public class AccountViewModle extends ResultViewModle {

	public AccountViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
	}
}
