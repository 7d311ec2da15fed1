/*
 * Carries an Address under an event id chosen by the caller, stored in the public field add.
 */
package com.norvavel.ule.android.ui.wgt;

import com.norvavel.ule.common.domain.Address;

public class UleEventAddress extends UleEvent {
	public UleEventAddress(int Event_id,Address address) {
		super(Event_id);
		add = address;
	}
	
	public Address add;
}
