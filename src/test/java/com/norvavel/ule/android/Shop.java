/*
 * Test helper that opens Main as the host does and finds views by their short library resource
 * names.
 */
package com.norvavel.ule.android;

import android.view.View;

import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.wgt.Main;

import org.robolectric.Robolectric;

/** Starts the shop as the host does (ShopApplication, then Main) and waits for its login. */
public final class Shop {
	private Shop() {
	}

	/**
	 * Takes Main through setup to resumed and visible, then blocks until the user token is
	 * non-empty.
	 */
	public static Main start() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Wait.until("logged in", () -> sdkcontext.user.userToken != null && !sdkcontext.user.userToken.isEmpty());
		return main;
	}

	public static <T extends View> T view(View root, String name) {
		// The caller picks T, and nothing checks it here.
		return root.findViewById(RLoader.id(root.getContext().getPackageName(), "com_norvavel_ule_android_lib_" + name));
	}

	public static WGTContainer container(Main main) {
		return view(main.getWindow().getDecorView(), "main_body");
	}
}
