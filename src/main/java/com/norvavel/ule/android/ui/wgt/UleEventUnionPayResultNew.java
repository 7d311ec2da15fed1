/*
 * Stores the given string in the public field payResult under the fixed event id 4098.
 */
package com.norvavel.ule.android.ui.wgt;

/**
 * 支付结果回调事件
 *
 */
public class UleEventUnionPayResultNew extends UleEvent {
	public String payResult;

	public UleEventUnionPayResultNew(String result) {
		super(4098);
		payResult = result;
	}
}
