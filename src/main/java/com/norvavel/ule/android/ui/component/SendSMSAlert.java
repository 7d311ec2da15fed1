/*
 * Asks the user before sending one text message and reports the outcome through a listener.
 * sendMessage shows a three-button dialog: send calls send(), while back and cancel only report
 * OnBack or OnCancel. send registers a one-shot receiver for the sent-status broadcast, reports
 * the start, then hands the message to SmsManager. The receiver or the exception path reports
 * success or failure. Target and content are read when the dialog is shown and when the message is
 * sent.
 */
package com.norvavel.ule.android.ui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

/**
 * 发短信前先弹框确认，确认后用 SmsManager 发送，并通过回调告知开始、成功或失败。
 * 需要 SEND_SMS 权限。
 */
public class SendSMSAlert {
	private static final String SENT_SMS_ACTION = "com.norvavel.ule.android.SENT_SMS_ACTION";

	private Context mContext;
	private String mSmsTarget;
	private String mContent;
	private SendSMSAlertLisenner mListener;

	public SendSMSAlert(Context context) {
		mContext = context;
	}

	public void setSmsTarget(String number) {
		mSmsTarget = number;
	}

	public void setContent(String text) {
		mContent = text;
	}

	public void setSendSMSAlertLinstener(SendSMSAlertLisenner l) {
		mListener = l;
	}

	/**
	 * 弹出确认框，选择发送后才发短信
	 */
	public void sendMessage() {
		new AlertDialog.Builder(mContext)
				.setTitle("发送短信")
				.setMessage("将向 " + mSmsTarget + " 发送一条短信以获取本机号码，是否发送？")
				.setCancelable(false)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						send();
					}
				})
				.setNeutralButton("返回", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mListener != null)
							mListener.OnBack(mContent, mSmsTarget);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mListener != null)
							mListener.OnCancel(mContent, mSmsTarget);
					}
				}).show();
	}

	private void send() {
		// The receiver is registered on the application context so it outlives the activity that
		// showed the dialog.
		final Context appContext = mContext.getApplicationContext();
		BroadcastReceiver sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregisters itself on the first result, so each send gets at most one status
				// callback from the receiver.
				appContext.unregisterReceiver(this);
				if (mListener == null)
					return;
				// RESULT_OK is the only success code; any other result counts as failure.
				if (getResultCode() == Activity.RESULT_OK) {
					mListener.OnSentSMSSucess(mContent, mSmsTarget);
				} else {
					mListener.OnSentSMSFail(mContent, mSmsTarget);
				}
			}
		};
		appContext.registerReceiver(sentReceiver, new IntentFilter(SENT_SMS_ACTION));
		PendingIntent sentIntent = PendingIntent.getBroadcast(appContext, 0,
				new Intent(SENT_SMS_ACTION), 0);

		// Reported before sending, so OnStartSentSMSSucess comes even when sending then fails.
		if (mListener != null)
			mListener.OnStartSentSMSSucess(mContent, mSmsTarget);
		try {
			SmsManager.getDefault().sendTextMessage(mSmsTarget, null, mContent, sentIntent, null);
		} catch (Exception e) {
			// 没有权限或号码无效时发送不出去
			appContext.unregisterReceiver(sentReceiver);
			if (mListener != null)
				mListener.OnSentSMSFail(mContent, mSmsTarget);
		}
	}

	public static interface SendSMSAlertLisenner {
		public void OnStartSentSMSSucess(String SMS, String to_number);

		public void OnSentSMSSucess(String SMS, String to_number);

		public void OnSentSMSFail(String SMS, String to_number);

		public void OnBack(String SMS, String to_number);

		public void OnCancel(String SMS, String to_number);
	}
}
