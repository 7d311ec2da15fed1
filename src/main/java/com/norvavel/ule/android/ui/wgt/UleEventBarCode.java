/*
 * Carries a scanned barcode and its source value under the fixed event id 1793, which
 * ULECardBind.onBarCodeResult matches.
 */
package com.norvavel.ule.android.ui.wgt;

public class UleEventBarCode extends UleEvent {

	public static final int FROM_SEARCH = 1;
	public static final int FROM_ULECARD = 2;

	public UleEventBarCode(int from, String bar_code) {
		super(1793);
		this.from = from;
		this.barCode = bar_code;
	}

	public int from;
	public String barCode = "";
	private static final long serialVersionUID = 2777648431533897853L;
}
