package com.norvavel.ule.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.norvavel.ule.android.ui.wgt.Main;

/**
 * The host's part: does what the embedding app does to start the shop. It reads the app key,
 * app secret and user id from string resources, initialises the SDK and starts the push service;
 * each time Main, the launcher activity, is created with no logged-in user it logs in, as an
 * embedding app calls startShopping each time it opens the shop.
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
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (activity instanceof Main && (sdkcontext.user.userToken == null || sdkcontext.user.userToken.isEmpty()))
					sdkcontext.startShopping();
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}
}
