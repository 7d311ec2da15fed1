/*
 * An event with an id chosen by the caller and a public View field that stays null until set.
 */
package com.norvavel.ule.android.ui.wgt;

import android.view.View;

public class UleEventHeadView  extends UleEvent{
	public UleEventHeadView(int Event_id)
	{
		super(Event_id);
	}
	
	public View mView;
}
