package com.norvavel.ule.android.ui.wgt;

/**
 * Carries a WGT name under an event id chosen by the caller; gameState starts at -3 and the
 * constructor does not set it.
 */
public class UleEventWGT extends UleEvent {
	private static final long serialVersionUID = -6650696566540414295L;

	public int gameState = -3;

	public String WGTName = "";

	public UleEventWGT(int Event, String WgtName) {
		super(Event);
		WGTName = WgtName;
	}
}
