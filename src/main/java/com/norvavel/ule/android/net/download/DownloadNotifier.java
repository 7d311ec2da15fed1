/*
 * Turns download state messages into system notifications and forwards each state to an optional
 * listener. GetDownloadHandler gives the download side a Handler; every DownloadState posted to it
 * is dispatched by state code to onready, onstart, onprogress, oncomplete or onerror. Start
 * creates a progress notification under progress_id, progress updates it, and completion or error
 * cancel it. Completion then posts a separate notification that opens the file as an APK. The
 * progress methods share pnotification and progress_id, so one progress bar is tracked at a time.
 */
package com.norvavel.ule.android.net.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.util.UtilTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadNotifier implements IDownloadHandler {
	private Context _context = null;
	public Notification nnotification;
	public NotificationManager notificationManager;
	public PendingIntent intent;
	/**
	 * Both ids are taken from the clock, cast to int, each time a notification is built.
	 */
	private int notice_id = 1;
	private int progress_id = 1;
	public Notification pnotification;

	public DownloadNotifier(Context context) {
		_context = context;
	}

	public void showNotifyProgressbar(String filename) {
		notificationManager = (NotificationManager) _context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Overwrites the stored id, so an earlier progress bar is no longer updated or cancelled
		// once a new download starts.
		progress_id = (int) System.currentTimeMillis();
		pnotification = new Notification(RLoader.drawable(_context.getPackageName(), "icon"), "开始下载...", System.currentTimeMillis());
		pnotification.contentView = new RemoteViews(_context.getPackageName(), RLoader.layout(_context.getPackageName(), "notification"));
		pnotification.contentView.setProgressBar(RLoader.id(_context.getPackageName(), "pb"), 100, 0, false);
		pnotification.contentView.setTextViewText(RLoader.id(_context.getPackageName(), "down_tv"), "0%");
		pnotification.contentView.setTextViewText(RLoader.id(_context.getPackageName(), "download_name"), filename);
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, notificationIntent, 0);
		pnotification.contentIntent = contentIntent;
		// Cancelling the id first makes notify show a fresh notification rather than update one.
		notificationManager.cancel(progress_id);
		notificationManager.notify(progress_id, pnotification);
	}

	public void showNotify(String url, String path) {
		// The path is normalised before the file name after the last slash is taken;
		// "/a/b/app.apk" gives "app.apk".
		path = UtilTools.filepathformat(path);
		String fileName = path.substring(path.lastIndexOf("/") + 1);
		notificationManager = (NotificationManager) _context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notice_id = (int) System.currentTimeMillis();
		nnotification = new Notification(RLoader.drawable(_context.getPackageName(), "icon"), "", 0);
		Context mContext = _context.getApplicationContext();
		Intent appIntent = new Intent(Intent.ACTION_VIEW);
		// A path with no URI scheme is treated as a local file and wrapped with Uri.fromFile; one
		// with a scheme is used as it is.
		appIntent.setDataAndType(Uri.parse(path).getScheme() == null ? Uri.fromFile(new File(path)) : Uri.parse(path), "application/vnd.android.package-archive");
		intent = PendingIntent.getActivity(mContext, 0, appIntent, 0);
		nnotification.flags = Notification.FLAG_AUTO_CANCEL;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String dateText = formatter.format(curDate);

		nnotification.setLatestEventInfo(_context.getApplicationContext(), _context.getString(
				RLoader.string(_context.getPackageName(), "app_name"))
				+ "      " + fileName, "下载完成" + "           " + dateText, intent);
		notificationManager.cancel(notice_id);
		notificationManager.notify(notice_id, nnotification);
	}

	/**
	 * Unlike the two-argument showNotify, this passes the path straight to Uri.parse, so a plain
	 * path becomes a URI with no scheme.
	 */
	public void showNotifyandtragerOncompleteEvent(String url, String path) {
		path = UtilTools.filepathformat(path);
		String fileName = path.substring(path.lastIndexOf("/") + 1);
		notificationManager = (NotificationManager) _context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notice_id = (int) System.currentTimeMillis();
		nnotification = new Notification(RLoader.drawable(_context.getPackageName(), "icon"), "", notice_id);
		Context mContext = _context.getApplicationContext();
		Intent appIntent = new Intent(Intent.ACTION_VIEW);
		appIntent.setDataAndType(Uri.parse(path), "application/vnd.android.package-archive");
		intent = PendingIntent.getActivity(mContext, 0, appIntent, 0);
		nnotification.flags = Notification.FLAG_AUTO_CANCEL;
		nnotification.setLatestEventInfo(_context.getApplicationContext(),
				_context.getString(RLoader.string(_context.getPackageName(), "app_name")), fileName + "下载完成", intent);
		notificationManager.cancel(notice_id);
		notificationManager.notify(notice_id, nnotification);
	}

	/**
	 * Same as above except the caller supplies the notification text instead of the file name.
	 */
	public void showNotify(String url, String path, String message) {
		path = UtilTools.filepathformat(path);
		String fileName = path.substring(path.lastIndexOf("/") + 1);
		notificationManager = (NotificationManager) _context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notice_id = (int) System.currentTimeMillis();
		nnotification = new Notification(RLoader.drawable(_context.getPackageName(), "icon"), "", notice_id);
		Context mContext = _context.getApplicationContext();
		Intent appIntent = new Intent(Intent.ACTION_VIEW);
		appIntent.setDataAndType(Uri.parse(path), "application/vnd.android.package-archive");
		intent = PendingIntent.getActivity(mContext, 0, appIntent, 0);
		nnotification.flags = Notification.FLAG_AUTO_CANCEL;
		nnotification.setLatestEventInfo(_context.getApplicationContext(),
				_context.getString(RLoader.string(_context.getPackageName(), "app_name")), message, intent);
		notificationManager.cancel(notice_id);
		notificationManager.notify(notice_id, nnotification);

	}

	/**
	 * Requires a non-zero total, since the percentage divides by it.
	 */
	private void updateNotifyProgressbar(DownloadState state) {
		if (pnotification != null) {
			// The long division is done before Math.ceil, so the result is truncated: current 333,
			// total 1000 gives 33.
			int percent = (int) Math.ceil(state.getCurrent() * 100 / state.getTotal());

			pnotification.contentView.setProgressBar(RLoader.id(_context.getPackageName(), "pb"), 100, percent, false);
			pnotification.contentView.setTextViewText(RLoader.id(_context.getPackageName(), "down_tv"), percent + "%");
			notificationManager.notify(progress_id, pnotification);
		}
	}

	/**
	 * Does nothing if no progress notification was ever shown.
	 */
	private void cancelNotifyProgressar() {
		if (pnotification != null) {
			notificationManager.cancel(progress_id);
		}
	}

	public void onready(DownloadState state) {
		Log.d(toString(), "onready");
		if (_listener != null) {
			_listener.OnReady(state);
		}
	}

	public void onstart(DownloadState state) {
		Log.d(toString(), "onstart");
		showNotifyProgressbar(state.getFilename());
		if (_listener != null) {
			_listener.OnStart(state);
		}
	}

	public void onprogress(DownloadState state) {
		Log.d(toString(), "onprogress");
		updateNotifyProgressbar(state);
		if (_listener != null) {
			_listener.OnProgress(state);
		}
	}

	/**
	 * The progress bar is cancelled before the completion notice, so both never appear together.
	 */
	public void oncomplete(DownloadState state) {
		Log.d(toString(), "complete");

		cancelNotifyProgressar();
		showNotify(state.getOrgURL(), state.getPath());
		if (_listener != null) {
			_listener.OnComplete(state);
		}

	}

	public void onerror(DownloadState state) {
		Log.d(toString(), "error");
		cancelNotifyProgressar();
		if (_listener != null) {
			_listener.OnError(state);
		}
	}

	private void onState(DownloadState task) {
		// Any code other than ready, start, in-process or complete, including the negative queue
		// codes, is handled as an error.
		switch (task.getState()) {
		case DownloadState.TASK_STATE_READY:
			onready(task);
			break;
		case DownloadState.TASK_STATE_START:
			onstart(task);
			break;
		case DownloadState.TASK_STATE_INPROCESS:
			onprogress(task);
			break;

		case DownloadState.TASK_STATE_COMPLETE:
			oncomplete(task);
			break;
		default:
			onerror(task);

		}

	}

	@Override
	public Handler GetDownloadHandler() {

		// A new Handler on each call, tied to the Looper of the calling thread; all of them
		// dispatch to this notifier.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				DownloadState task = (DownloadState) msg.obj;
				// Messages whose obj is null are ignored.
				if (task != null) {
					Log.i(toString(), task.toString());
					onState(task);
				}
			}
		};
	}

	public interface OnDownLoadEventListener {
		public void OnReady(DownloadState task);

		public void OnStart(DownloadState task);

		public void OnProgress(DownloadState task);

		public void OnComplete(DownloadState task);

		public void OnError(DownloadState task);
	}

	/**
	 * Optional; every state callback checks it for null, and setting it again replaces the
	 * previous listener.
	 */
	private OnDownLoadEventListener _listener = null;

	public void setOnDownLoadEventListener(OnDownLoadEventListener listener) {
		_listener = listener;
	}

}
