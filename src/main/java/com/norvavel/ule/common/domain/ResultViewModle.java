package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 返回结果 (result of every request). Every reply carries "returnCode" (text such as "0000",
 * read as the decimal number 0) and "returnMessage".
 */
public class ResultViewModle {
	/**
	 * 0 = success. A reply without "returnCode" (or with a non-numeric one) throws, so the
	 * service takes its error path.
	 */
	public int returnCode;
	/**
	 * Never null; "" when the reply has no message.
	 */
	public String returnMessage;

	public ResultViewModle(JSONObject jsn) throws JSONException {
		returnCode = Integer.parseInt(jsn.getString("returnCode").trim());
		returnMessage = jsn.optString("returnMessage");
	}

	/**
	 * 去掉html标签 (drops html tags and turns the common entities into text), for names shown
	 * in a TextView. null gives "".
	 */
	public static String filterhtml(String html) {
		if (html == null) {
			return "";
		}
		return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}
}
