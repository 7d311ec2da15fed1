/*
 * An event with the fixed id 257; total starts at 0 and is set after construction.
 */
package com.norvavel.ule.android.ui.wgt;

public class UleEventShoppingCart extends UleEvent {
	public int total = 0;
	private static final long serialVersionUID = 2479589950393979367L;

	public UleEventShoppingCart() {
		super(257);
	}
}
