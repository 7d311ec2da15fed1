/*
 * Parses a cart's promotions as a three-level tree: each element of "events" holds times, a name
 * and a "largess" array, and each largess holds a benefit type, a price cut and a "giftSent" array
 * of gift names.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 购物车的促销活动. Missing keys give "" and empty lists.
 */
public class PromotionInfo
{
	public List<PromotionInfo.PromEvent> events = new ArrayList<PromotionInfo.PromEvent>();

	public static class PromEvent
	{
		/** "yyyy-MM-dd HH:mm:ss" */
		public String eventStartTime;
		/**
		 * Same text form as eventStartTime; it is not parsed into a date here.
		 */
		public String eventEndTime;
		public String eventName;
		public List<PromotionInfo.PromEvent.Largess> largess = new ArrayList<PromotionInfo.PromEvent.Largess>();

		public static class Largess
		{
			/** ends with "1": price deduction (lowprice); ends with "2": gifts (giftSent) */
			public String benefitType;
			public String lowprice;
			public List<PromotionInfo.PromEvent.Largess.GiftSent> giftSent = new ArrayList<PromotionInfo.PromEvent.Largess.GiftSent>();

			public static class GiftSent
			{
				public String giftName;

				public GiftSent(JSONObject jsn) throws JSONException
				{
					giftName = jsn.optString("giftName");
				}
			}

			public Largess(JSONObject jsn) throws JSONException
			{
				benefitType = jsn.optString("benefitType");
				lowprice = jsn.optString("lowprice");
				// Constructors run depth-first: a Largess finishes its gifts before PromEvent adds
				// it, so an exception at any level aborts the whole PromotionInfo.
				JSONArray data = jsn.optJSONArray("giftSent");
				for (int i = 0; data != null && i < data.length(); i++)
				{
					giftSent.add(new GiftSent(data.getJSONObject(i)));
				}
			}
		}

		public PromEvent(JSONObject jsn) throws JSONException
		{
			eventStartTime = jsn.optString("eventStartTime");
			eventEndTime = jsn.optString("eventEndTime");
			eventName = jsn.optString("eventName");
			JSONArray data = jsn.optJSONArray("largess");
			for (int i = 0; data != null && i < data.length(); i++)
			{
				largess.add(new Largess(data.getJSONObject(i)));
			}
		}
	}

	public PromotionInfo(JSONObject jsn) throws JSONException
	{
		JSONArray data = jsn.optJSONArray("events");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			events.add(new PromEvent(data.getJSONObject(i)));
		}
	}
}
