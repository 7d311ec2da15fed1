package com.norvavel.ule.android;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test host: Android accepts an implicit service intent from an app that targets SDK 20 or lower
 * (the manifest targets 20); Robolectric refuses it whatever the target.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class Target20ContextImplShadow extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent intent) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 20)
			super.validateServiceIntent(intent);
	}
}
