/*
 * Carries an order id with its amount and paid amount, built either from floats directly or from
 * strings.
 */
package com.norvavel.ule.android.ui.wgt;

public class UleEventOrderPay extends UleEvent {
	public String Orderid = "";
	public float Amount = 0;
	public float PaiedAmount = 0;
	private static final long serialVersionUID = 6087450194171392445L;

	// 金额无法解析时置为-1
	public UleEventOrderPay(int eventid, String orderid, String amount,
			String paiedamount) {
		super(eventid);
		Orderid = orderid;
		// Each amount has its own try block, so a null or bad string such as "abc" sets only that
		// field to -1, while "12.50" parses to 12.5.
		try {
			Amount = Float.parseFloat(amount);
		} catch (Exception e) {
			Amount = -1;
		}
		try {
			PaiedAmount = Float.parseFloat(paiedamount);
		} catch (Exception e) {
			PaiedAmount = -1;
		}
	}

	public UleEventOrderPay(int eventid, String orderid, float amount,
			float paiedamount) {
		super(eventid);
		Orderid = orderid;
		Amount = amount;
		PaiedAmount = paiedamount;
	}
}
