package com.norvavel.ule.common.domain;

/**
 * 应用信息 (the host app's identity), handed to every service.
 */
public class AppInfo {
	public String versionCode;
	public String versionName;
	public String sessionID;
	public String UUID;
	public String Appkey;
	/**
	 * The app secret: a signing key only, never sent.
	 */
	public String Appsec;
	/**
	 * 渠道号 (market id), e.g. "01".
	 */
	public String android_market;

	public AppInfo(String versionCode, String versionName, String sessionID, String uuid,
			String appkey, String appsec, String marketId) {
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.sessionID = sessionID;
		this.UUID = uuid;
		this.Appkey = appkey;
		this.Appsec = appsec;
		this.android_market = marketId;
	}
}
