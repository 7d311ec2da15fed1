/*
 * Holds one navigation action that can be parsed from JSON, either from a string or from an
 * already-parsed JSONObject, and written back with toJsonString. The string constructor also reads
 * msgid and the parameters map. The JSONObject constructor reads neither, and toJsonString writes
 * neither back. Required keys throw JSONException when absent, while wgtclass and params are
 * optional.
 */
package com.norvavel.ule.android.ui;

import android.util.Log;

import com.norvavel.ule.util.UleLog;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class Action implements Serializable {
		
		private static final long serialVersionUID = -6248767504210311030L;
		public static final int COLUMN_INDEX = 0x0200;
		public static final int COLUMN_SEARCH = 0x0400;
		public static final int COLUMN_CART = 0x0800;
		public static final int COLUMN_MORE = 0x1000;
		/**
		 * Concatenating an int uses decimal, so this is "Main_512", not a hex string.
		 */
		public static final String CLMID_MAIN = "Main_" + COLUMN_INDEX;
		public static final String CLMID_SEARCH = "Search_" + COLUMN_SEARCH;
		public static final String CLMID_CAR = "Car_" + COLUMN_CART;
		public static final String CLMID_MORE = "More_" + COLUMN_MORE;
		
		public static final String ULE_ACTION = "ULE_Action";
		
		/**
		 * ACTION类型
		 */
		public static final int ACTION_TYPE_OPENURL = 1;
		public static final int ACTION_TYPE_RUN = 2;
		public static final int ACTION_TYPE_RUNWGT = 3;
		

		public String clmid;
		@Deprecated
		public String WGTID;
		public String url;
		public String msgid;
		public String listid; 
		/** WGT类型
		 */
		public String wgtclass;
		public String params;
		
		/**
		 * Only the string constructor fills this map; otherwise it stays empty.
		 */
		public Map<String,String> parameters = new HashMap<String,String>();
		public int type;

		public Action () {
			type = 0;
			clmid = "";
			WGTID = "";
			url = "";
			msgid ="";
			listid = "";
			wgtclass = "";
			params = "";	
		}

		/**
		 * Does not chain to the no-argument constructor, so msgid stays null when its key is
		 * absent, and wgtclass or params stay null when reading them fails.
		 */
		public Action (String strdata) throws JSONException {
			JSONObject data = new JSONObject(strdata);
			this.type =data.getInt("type");
			this.clmid = data.getString("clmid");
			this.WGTID = data.getString("wgtid");
			this.url = data.getString("url");
			this.listid = data.getString("listid");
			
			if (data.has("msgid"))
				this.msgid = data.getString("msgid");
			
			// A missing wgtclass is only logged, and construction continues.
			try {
				this.wgtclass = data.getString("wgtclass");	

			} catch (Exception e) {
				Log.i(toString(), e.getMessage());
				e.printStackTrace();
			}
			try {
				this.params = data.getString("params");

			} catch (Exception e) {
				Log.i(toString(), e.getMessage());
				e.printStackTrace();

			}
			if (data.has("parameters")) {
				
				JSONObject jsn = data.optJSONObject("parameters");
				UleLog.debug(this.toString(), "parameters____________");
				// A parameters value that is not an object leaves the map empty; returning here
				// just ends the constructor, since this is its last step.
				if (jsn==null)return;
				
				Enumeration<String> keys = jsn.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					// optString gives non-string values in their text form.
					String value = jsn.optString(key);
					parameters.put(key, value);

				}
			}
		}

		public Action(JSONObject data) throws JSONException {
			this.type =data.getInt("type");
			this.clmid = data.getString("clmid");
			this.WGTID = data.getString("wgtid");
			this.url = data.getString("url");
			this.listid = data.getString("listid");
			try {
				this.wgtclass = data.getString("wgtclass");
			
		
			} catch (Exception e) {
				Log.i(toString(), e.getMessage());
				e.printStackTrace();
			}
			try {
				this.params = data.getString("params");
				
		
			} catch (Exception e) {
				Log.i(toString(), e.getMessage());
				e.printStackTrace();
			}
		}


		public String toJsonString() {
			StringBuilder sbd  = new StringBuilder();
			// Keys are written unquoted and every value is quoted, type included; e.g. type 3 with
			// an empty clmid gives {type:"3",clmid:"",...}.
			sbd.append("{")
			.append("type").append(":\"").append(type).append("\",")
			.append("clmid").append(":\"").append(escape(clmid)).append("\",")
			.append("wgtid").append(":\"").append(escape(WGTID)).append("\",")
			.append("url").append(":\"").append(escape(url)).append("\",")
			.append("listid").append(":\"").append(escape(listid)).append("\",")
			.append("wgtclass").append(":\"").append(escape(wgtclass)).append("\",")
			.append("params").append(":\"").append(escape(params)).append("\"")
			.append("}");
			return sbd.toString();
			
		}

		private static String escape(String value) {
			// String.valueOf turns a null field into the text null. Backslashes are doubled before
			// quotes are escaped, so the backslashes added for quotes are not doubled again.
			return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
		}

		
	}
