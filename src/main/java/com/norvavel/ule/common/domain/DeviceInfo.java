package com.norvavel.ule.common.domain;

/**
 * 设备信息 (the device), handed to every service. The platform subclass fills the fields; the
 * services send deviceinfojson() as "baseInfo".
 */
public class DeviceInfo {
	protected String imei;
	protected String imsi;
	protected String line1num;
	protected String androidID;
	protected String macAddress;
	protected String deviceId;
	protected String model;
	protected String osVersion;
	protected String sessionID;
	protected String UUID;
	/**
	 * Network type: 0 = mobile, 1 = wifi, -1 = none.
	 */
	protected int networktype = -1;
	protected boolean netconnected;
	protected float density = 1f;

	public DeviceInfo() {
	}

	public String getImei() {
		return imei;
	}

	public String getImsi() {
		return imsi;
	}

	public String getLine1num() {
		return line1num;
	}

	public void setLine1num(String line1num) {
		this.line1num = line1num;
	}

	public String getAndroidID() {
		return androidID;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uuid) {
		this.UUID = uuid;
	}

	public int getNetworktype() {
		return networktype;
	}

	public boolean isNetconnected() {
		return netconnected;
	}

	public void setNetconnected(boolean netconnected) {
		this.netconnected = netconnected;
	}

	public float getDensity() {
		return density;
	}

	/**
	 * 设备信息json: the device description sent as "baseInfo". Unknown values are "". Built with
	 * the platform's org.json, as org.json.me only reads.
	 */
	public String deviceinfojson() {
		org.json.JSONObject json = new org.json.JSONObject();
		try {
			json.put("deviceId", text(getDeviceId()));
			json.put("imei", text(getImei()));
			json.put("imsi", text(getImsi()));
			json.put("androidID", text(getAndroidID()));
			json.put("macAddress", text(getMacAddress()));
			json.put("model", text(model));
			json.put("osVersion", text(osVersion));
			json.put("networkType", String.valueOf(getNetworktype()));
			json.put("density", String.valueOf(getDensity()));
			json.put("sessionID", text(getSessionID()));
			json.put("uuid", text(getUUID()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	/**
	 * The same text as deviceinfojson(); AsyncGetUuid posts it as "baseInfo".
	 */
	@Override
	public String toString() {
		return deviceinfojson();
	}
}
