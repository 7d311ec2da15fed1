package com.norvavel.ule.android;

import android.app.Application;

/**
 * The host's part: does what the embedding app does to start the shop. It reads the app key,
 * app secret and user id from string resources, initialises the SDK, starts the push service
 * and logs in; Main, the launcher activity, then shows the shop.
 */
public class ShopApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		String pkg = getPackageName();
		sdkcontext.init(this, getString(RLoader.string(pkg, "com_norvavel_ule_android_lib_appkey")),
				getString(RLoader.string(pkg, "com_norvavel_ule_android_lib_appsec")),
				getString(RLoader.string(pkg, "com_norvavel_ule_android_lib_hq_user_id")));
		sdkcontext.startPushMsgService(this);
		sdkcontext.startShopping();
	}
}
