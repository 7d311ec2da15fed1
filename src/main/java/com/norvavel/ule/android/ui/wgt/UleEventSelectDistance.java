/*
 * Carries the selected range string under the fixed event id 3841.
 */
package com.norvavel.ule.android.ui.wgt;

public class UleEventSelectDistance extends UleEvent {
	private static final long serialVersionUID = 1L;

	public UleEventSelectDistance(String range) {
		super(3841);
		mRange = range;
	}

	public String mRange = "";
}
