/*
 * Runs on its own thread to ask the pool.ntp.org time service for the current time, and reports
 * back through a Handler: MSG_SUCCESS with the time in milliseconds as msg.obj, or MSG_FAILURE
 * with no payload.
 */
package com.norvavel.ule.android.net;

import android.os.Handler;
import android.os.Message;

import java.util.Date;

public class GetCurrentNetworkTimeTask extends Thread {
	public static final int MSG_FAILURE = 0;
	public static final int MSG_SUCCESS = 1;

	private Handler _h;

	public GetCurrentNetworkTimeTask(Handler h) {
		super();
		_h = h;
	}

	@Override
	public void run() {
		SntpClient client = new SntpClient();
		boolean success = client.requestTime("pool.ntp.org", 30000);
		if (success) {
			// Adds the milliseconds from System.nanoTime, minus the client's reference value, to
			// the NTP time; e.g. NTP 1000000, nanoTime/1e6 5000, reference 4200 gives 1000800.
			long now = client.getNtpTime() + System.nanoTime() / 1000000 - client.getNtpTimeReference();
			sendSuccessMessage(now);
			Date current = new Date(now);
			System.out.println("Time from net: " + current.toString());
		} else {
			sendFailureMessage();
		}
		return;
	}

	/**
	 * The long is boxed into msg.obj, so the receiver must cast it to Long.
	 */
	private void sendSuccessMessage(long time) {
		Message msg = _h.obtainMessage(MSG_SUCCESS);
		msg.obj = time;
		msg.sendToTarget();
	}

	private void sendFailureMessage() {
		_h.obtainMessage(MSG_FAILURE).sendToTarget();
	}
}
