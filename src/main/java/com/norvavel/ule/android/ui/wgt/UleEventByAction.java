/*
 * Wraps an Action under an event id chosen by the caller, exposed through the public field action.
 */
package com.norvavel.ule.android.ui.wgt;

import com.norvavel.ule.android.ui.Action;

public class UleEventByAction extends UleEvent {
	private static final long serialVersionUID = 1L;
	public Action action;
	
	public UleEventByAction(int Event_id,Action a) {
		super(Event_id);
		action = a;
	}

}
