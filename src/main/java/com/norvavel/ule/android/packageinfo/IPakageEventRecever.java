/*
 * Callback for a package event, given as an action, a result code and a data string.
 */
package com.norvavel.ule.android.packageinfo;

public interface IPakageEventRecever {
	 void onPakageEvent(String action, int resultCode, String data);
}
