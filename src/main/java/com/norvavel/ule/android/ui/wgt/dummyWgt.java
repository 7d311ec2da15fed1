/*
 * A plain View whose annotations mark it as needing authentication and, with flag word 1, as a
 * cached single-instance view.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.view.View;

import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.authenticate;

@authenticate(aut=true)
@Lifestyle(life=1,refresh=0,trace=0)
public class dummyWgt extends View{
	public dummyWgt(Context context) {
		super(context);
	}
}
