/*
 * Parses a package's number, logistic type and ordered tracking steps from a JSON object, turning
 * each array entry into an inner logistic with time, address and status.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class packageinfo
{

	public String packageNum;
	public String logisticType;
	public List<logistic> logistics = new ArrayList<packageinfo.logistic>();

	/**
	 * Non-static inner class, so each instance belongs to the packageinfo that creates it.
	 */
	public class logistic
	{
		public String processTime;
		public String processAddress;
		public String packageStatus;

		public logistic(JSONObject jsn) throws JSONException
		{
			processTime = jsn.getString("processTime");
			processAddress = jsn.getString("processAddress");
			packageStatus = jsn.getString("packageStatus");
		}
	}

	public packageinfo(JSONObject jsn) throws JSONException
	{

		packageNum = jsn.getString("packageNum");
		logisticType = jsn.getString("logisticType");
		// Nothing is caught here: a missing key or array throws JSONException and no packageinfo
		// is returned.
		JSONArray data = jsn.getJSONArray("logistics");
		for (int i = 0; i < data.length(); i++)
		{
			logistics.add(new logistic(data.getJSONObject(i)));
		}
	}
}
