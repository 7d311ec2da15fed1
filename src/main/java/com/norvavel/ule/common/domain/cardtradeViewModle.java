/*
 * Builds a result model plus the card trades parsed from its tradeDetailList array.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class cardtradeViewModle extends ResultViewModle
{
	public List<cardtrade> tradeDetailList = new ArrayList<cardtrade>();

	public cardtradeViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		try
		{
			JSONArray data = jsn.getJSONArray("tradeDetailList");
			for (int i = 0; i < data.length(); i++)
			{
				tradeDetailList.add(new cardtrade(data.getJSONObject(i)));
			}
		} catch (Exception e)
		{
			// A missing array or bad entry lands here, so the list keeps only the trades added
			// before the failure, possibly none.
			e.printStackTrace();
		}
	}

}
