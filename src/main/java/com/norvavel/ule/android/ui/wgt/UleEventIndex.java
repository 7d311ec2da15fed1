/*
 * An event with an id chosen by the caller and two string fields that start empty.
 */
package com.norvavel.ule.android.ui.wgt;

public class UleEventIndex extends UleEvent {
	public UleEventIndex(int Event_id) {
		super(Event_id);
	}

	public String DES = "";
	public String listId = "";

}
