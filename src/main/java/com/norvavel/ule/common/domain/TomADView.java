/*
 * Parses an ad-slot reply: base result fields, then a TomAD built from the "ad" object when one is
 * present.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class TomADView extends ResultViewModle
{
	/**
	 * Read from "ad"; null when absent.
	 */
	public TomAD TomAd;

	public TomADView(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONObject ad = jsn.optJSONObject("ad");
		if (ad != null)
		{
			TomAd = new TomAD(ad);
		}
	}
}
