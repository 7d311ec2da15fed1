/*
 * Carries new header data under the fixed event id 2305; Headerdata holds whatever the constructor
 * was given.
 */
package com.norvavel.ule.android.ui.wgt;

import com.norvavel.ule.android.ui.IHeaderHandler;

public class UleEventChangeHeader extends UleEvent {

	private static final long serialVersionUID = 1866058919686296476L;

	public UleEventChangeHeader(IHeaderHandler.HeaderData headerdata) {
		super(2305);
		Headerdata = headerdata;
	}

	public IHeaderHandler.HeaderData Headerdata = null;
}
