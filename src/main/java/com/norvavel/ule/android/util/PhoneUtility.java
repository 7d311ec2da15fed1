/*
 * Reads SIM state, carrier and phone contacts through one lazily created instance that holds the
 * application context. getSimReady and getSimOperatorType query TelephonyManager on each call.
 * getAllContacters reads every phone row from the contacts provider into a list.
 */
package com.norvavel.ule.android.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SIM卡状态、运营商和通讯录
 */
public class PhoneUtility {

	private static PhoneUtility instance = null;

	private Context context;

	private PhoneUtility(Context context) {
		// Keeping the application context rather than the caller's lets the singleton outlive an
		// Activity without holding onto it.
		this.context = context.getApplicationContext();
	}

	public static synchronized PhoneUtility getInstance(Context context) {
		// The first caller's context wins. Later calls ignore their argument and return the same
		// instance.
		if (instance == null) {
			instance = new PhoneUtility(context);
		}
		return instance;
	}

	/**
	 * SIM卡是否可用
	 */
	public boolean getSimReady() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Any other state, such as absent, PIN-locked or unknown, yields false.
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * 运营商：10086 移动，10010 联通，10000 电信，-1 未知
	 */
	public int getSimOperatorType() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String op = tm.getSimOperator();
		// A null operator string matches none of these, because equals is called on the literals,
		// so it falls through to -1.
		if ("46000".equals(op) || "46002".equals(op) || "46004".equals(op) || "46007".equals(op) || "46008".equals(op)) {
			return 10086;
		} else if ("46001".equals(op) || "46006".equals(op) || "46009".equals(op)) {
			return 10010;
		} else if ("46003".equals(op) || "46005".equals(op) || "46011".equals(op)) {
			return 10000;
		}
		return -1;
	}

	/**
	 * 通讯录里的电话，每条一个Map：key 姓名，value 号码
	 */
	public List<Map<String, String>> getAllContacters() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		if (cursor == null) {
			// A null cursor gives an empty list rather than null.
			return list;
		}
		while (cursor.moveToNext()) {
			// Each row becomes its own one-entry map. A name with two numbers therefore gives two
			// maps, and a duplicate key never overwrites.
			Map<String, String> map = new HashMap<String, String>();
			map.put(cursor.getString(0), cursor.getString(1));
			list.add(map);
		}
		cursor.close();
		return list;
	}
}
