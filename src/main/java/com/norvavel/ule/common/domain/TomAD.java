package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 广告位数据. type "1" = image ad, "2" = text ad. Missing keys give "" and an empty list.
 */
public class TomAD
{
	public String pID;
	public String type;
	public List<TomAD.Project> project = new ArrayList<TomAD.Project>();

	/**
	 * One ad. url stays null when absent (the click is then not tracked).
	 */
	public static class Project
	{
		public String adID;
		public String url;
		public String creative;
		public String text;

		public Project(JSONObject jsn) throws JSONException
		{
			adID = jsn.optString("adID");
			url = jsn.optString("url", null);
			creative = jsn.optString("creative");
			text = jsn.optString("text");
		}
	}

	public TomAD(JSONObject jsn) throws JSONException
	{
		pID = jsn.optString("pID");
		type = jsn.optString("type");
		JSONArray data = jsn.optJSONArray("project");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			project.add(new Project(data.getJSONObject(i)));
		}
	}
}
