/*
 * When a DownloadManager broadcast carrying a download id arrives, looks up that download's source
 * URI and local URI. It then passes them, with the intent action, to the single registered
 * listener. Without a listener or an id the broadcast is ignored.
 */
package com.norvavel.ule.android.net.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * 接收 DownloadManager 的下载完成广播，查出远程地址和本地文件地址后通知监听者
 */
public class DownloadEventBroadcastReceiver extends BroadcastReceiver {

	private DownloadManager _dm;
	private DownloadEventListener _listener = null;

	public DownloadEventBroadcastReceiver(DownloadManager dm) {
		_dm = dm;
	}

	public void setOnDownloadEventListener(DownloadEventListener l) {
		_listener = l;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		if (_listener == null || id == -1) {
			return;
		}
		String remote = null;
		String local = null;
		Cursor c = _dm.query(new DownloadManager.Query().setFilterById(id));
		// If the id is unknown or the cursor is empty, remote and local stay null but the listener
		// is still called.
		if (c != null) {
			if (c.moveToFirst()) {
				remote = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
				local = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			}
			c.close();
		}
		_listener.OnDownloadEvent(intent.getAction(), id, remote, local);
	}

	public abstract class DownloadEventListener {
		public abstract void OnDownloadEvent(String event, long downloadid, String RemotUrl, String localUrl);
	}
}
