/*
 * Gives a per-install identifier kept in the SDK's shared preferences: the first getDId call
 * stores a new random UUID, and later calls return the stored value.
 */
package com.norvavel.ule.android.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvavel.ule.android.sdkcontext;

import java.util.UUID;

/**
 * 设备标识：第一次生成一个随机UUID存到 ulePreferences，以后一直使用同一个值
 */
public class DIdUtil {
	private static final String DID = "DID";
	private static DIdUtil instance = null;

	private Context context;

	private DIdUtil(Context context) {
		// The application context is kept so the singleton doesn't hold on to an activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized DIdUtil getInstance(Context context) {
		if (instance == null) {
			instance = new DIdUtil(context);
		}
		return instance;
	}

	public String getDId() {
		SharedPreferences sp = context.getSharedPreferences(sdkcontext.ULE_PREFERENCES, Context.MODE_PRIVATE);
		String did = sp.getString(DID, "");
		if ("".equals(did)) {
			// Dashes are stripped, leaving 32 hex characters.
			did = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(DID, did).commit();
		}
		return did;
	}
}
