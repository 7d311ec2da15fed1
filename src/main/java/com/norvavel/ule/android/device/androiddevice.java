/*
 * Fills the shared DeviceInfo fields from the device once, in the constructor, and adds four
 * storage directories. deviceManager.init is the only shown place that creates it, since the
 * constructor is package-private. The values are a snapshot: network type and connection state are
 * read at construction and not refreshed. The directory getters create their folder, if it is
 * missing, each time they are called.
 */
package com.norvavel.ule.android.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norvavel.ule.android.Config;
import com.norvavel.ule.common.domain.DeviceInfo;

import java.io.File;

/**
 * Android设备信息：在 DeviceInfo 之上加 SD 卡和缓存/下载目录
 */
public class androiddevice extends DeviceInfo {

	private File externalcachepath;
	private File internalcachepath;
	private File externaldownloadpath;
	private File internaldownload;

	/**
	 * 从设备读取：IMEI/IMSI/本机号码、ANDROID_ID、MAC、型号、系统版本、屏幕密度、网络类型和连接状态、存储目录
	 */
	androiddevice(Context context) {
		// Reading telephony state can throw when the phone-state permission is missing; the fields
		// then stay as DeviceInfo left them and the rest of the constructor still runs.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			imsi = tm.getSubscriberId();
			line1num = tm.getLine1Number();
		} catch (Exception e) {
			Log.w("androiddevice", "read phone state error: " + e);
		}
		androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			macAddress = wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			Log.w("androiddevice", "read mac error: " + e);
		}
		// A null or empty IMEI, as on devices without telephony, falls back to ANDROID_ID.
		deviceId = imei != null && imei.length() > 0 ? imei : androidID;
		model = Build.MODEL;
		osVersion = Build.VERSION.RELEASE;
		density = context.getResources().getDisplayMetrics().density;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// -1 marks that there is no active network.
		networktype = info != null ? info.getType() : -1;
		netconnected = info != null && info.isConnected();

		// The external paths are built whether or not external storage is mounted; isSdPresent
		// reports that separately.
		File sd = Environment.getExternalStorageDirectory();
		externalcachepath = new File(sd, Config.ULE_CACHE_PATH);
		externaldownloadpath = new File(sd, Config.ULE_DOWNLOAD_PATH);
		internalcachepath = context.getCacheDir();
		internaldownload = new File(context.getFilesDir(), "download");
	}

	public boolean isSdPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public File getExternalcachepath() {
		return mkdirs(externalcachepath);
	}

	public File getInternalcachepath() {
		return mkdirs(internalcachepath);
	}

	public File getExternaldownloadpath() {
		return mkdirs(externaldownloadpath);
	}

	public File getInternaldownload() {
		return mkdirs(internaldownload);
	}

	/**
	 * 应用内部存储剩余块数
	 */
	public int getAvailableBlocksInApp() {
		// Returns a block count, not bytes, for the file system that holds the cache directory.
		return new StatFs(internalcachepath.getPath()).getAvailableBlocks();
	}

	/**
	 * The result of mkdirs is ignored, so the returned File may still not exist if creation
	 * failed.
	 */
	private static File mkdirs(File f) {
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}
}
