/*
 * Holds the device snapshot; deviceInfo stays null until init(context) builds an androiddevice
 * from that context.
 */
package com.norvavel.ule.android.device;

import android.content.Context;

/**
 * 设备信息管理：init 时从设备读取信息到 deviceInfo
 */
public class deviceManager {

	public androiddevice deviceInfo = null;

	public deviceManager() {
	}

	public void init(Context context) {
		deviceInfo = new androiddevice(context);
	}
}
