/*
 * Supplies the Handler that packageinfoManager.regstatehandler stores to receive package added and
 * removed messages.
 */
package com.norvavel.ule.android.packageinfo;

import android.os.Handler;

public interface IPackageStateHandler {
	public Handler GetPackageStateHandler();
}
