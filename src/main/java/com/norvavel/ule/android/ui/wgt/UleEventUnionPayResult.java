/*
 * Carries a result string under the fixed event id 4097, in a package-private field.
 */
package com.norvavel.ule.android.ui.wgt;

public class UleEventUnionPayResult extends UleEvent {
	String result;

	public UleEventUnionPayResult(String r) {
		super(4097);
		result = r;
	}
}
