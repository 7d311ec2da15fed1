/*
 * Starts downloads through DownloadTask and passes completions from the Android system
 * DownloadManager on to the handler waiting for each download. Init must run first to set the
 * device info, the thread pool and the system service. createDownloadReceiver must be called
 * before regDownloadReceiver, which does nothing while no receiver exists. Static maps and fields
 * hold this state for the whole process.
 */
package com.norvavel.ule.android.net.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvavel.ule.android.device.androiddevice;
import com.norvavel.ule.android.file.FilePermanentCacheProvider;
import com.norvavel.ule.common.thread.threadspool;

import java.util.HashMap;
import java.util.Map;

public class UleDownloadManager {
	/**
	 * Set by trying to load the DownloadManager class; when the class is missing the register and
	 * unregister calls do nothing.
	 */
	private static boolean isSupportDownloadManager = true;
	static {
		try {
			Class.forName("android.app.DownloadManager");
		} catch (Exception ex) {
			isSupportDownloadManager = false;
			Log.w(UleDownloadManager.class.toString(),
					"unSupportDownloadManager!!");
		}
	}

	public static boolean isSupportDownloadManager() {
		return isSupportDownloadManager;
	}

	private static androiddevice dev = null;
	private static threadspool executor = null;

	public static void Init(threadspool pool, androiddevice deviceinfo,
			Context context) {
		dev = deviceinfo;
		executor = pool;
		// dm is fetched only on the first call; later calls only replace the device info and pool.
		if (dm == null) {
			try {
				dm = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
			} catch (Throwable e) {
				Log.w(UleDownloadManager.class.toString(),
						e.getMessage() + ","
								+ "your's android don't support DownloadManagerService!!");
			}
		}
	}

	public static void release() {
		tasks.clear();
	}

	private static DownloadManager dm;
	/**
	 * System download ids mapped to the handler waiting for each one; remove takes an entry out so
	 * that each completion is delivered at most once.
	 */
	private static Map<Long, IDownloadHandler> tasks = new HashMap<Long, IDownloadHandler>();
	private static DownloadEventBroadcastReceiver myinstanse = null;

	public static synchronized IDownloadHandler remove(long downloadid) {
		return tasks.remove(downloadid);
	}

	/**
	 * Each task gets its own cache provider, because the DownloadTask constructor installs itself
	 * as that provider's progress listener. Constructor failures (bad URL, duplicate, two tasks
	 * already running) are only printed, but the task has already sent the matching state to the
	 * handler.
	 */
	private void adddownloadTask(final String url, IDownloadHandler handler) {
		final Handler hd = handler.GetDownloadHandler();
		DownloadTask t = null;
		try {
			FilePermanentCacheProvider cacher = new FilePermanentCacheProvider(
					dev);
			t = new DownloadTask(cacher, url, hd);
			final DownloadTask task = t;
			if (executor != null) {
				// The push onto the pool happens on the handler's thread; without a pool the task
				// runs on a new thread of its own.
				hd.post(new Runnable() {
					@Override
					public void run() {
						try {
							executor.push(task);
						} catch (Exception e) {
							e.printStackTrace();
							Log.w(UleDownloadManager.class.toString(), e.getMessage());
						}
					}
				});
			} else {
				new Thread(task).start();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void download(String url, final IDownloadHandler handler) {
		adddownloadTask(url, handler);
	}

	 /**
	  * Replaces any earlier receiver and binds it to dm, so Init should have run first. Its
	  * listener answers each completion event by sending a COMPLETE state with the remote URL and
	  * local path to the handler registered for that id.
	  */
	 public static final BroadcastReceiver createDownloadReceiver() {
	 myinstanse = new DownloadEventBroadcastReceiver(dm);
	 myinstanse.setOnDownloadEventListener(myinstanse.new
	 DownloadEventListener() {
	
	 @Override
	 public void OnDownloadEvent(String event,long downloadid,String RemotUrl,String localUrl) {
		IDownloadHandler task= UleDownloadManager.remove(downloadid);
		if (task!=null)
		{
			DownloadState state =new DownloadState();
			// state 3: completed
			state.setState(DownloadState.TASK_STATE_COMPLETE);
			state.setOrgURL(RemotUrl);
			state.setPath(localUrl);
			Handler hd = task.GetDownloadHandler() ;
			Message m=hd.obtainMessage(0,state);
			hd.sendMessage(m);
		}
	 }
	 });
	 return myinstanse;
	 }
	
	 /**
	  * Listens only for the system's download-complete broadcast; errors during registration are
	  * logged, not thrown.
	  */
	 public static void regDownloadReceiver(Context context)
	 {
	 try
	 {
	 if (isSupportDownloadManager() && myinstanse!=null)
	 {
	 IntentFilter intentf = new
	 IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	 context.registerReceiver(myinstanse, intentf);
	 }
	 }
	 catch (Exception ex)
	 {
	 Log.i(DownloadManager.class.toString(), "createDownloadReceiver error:"+
	 ex.getMessage());
	 }
	 }
	 
	 /**
	  * Unregistering uses the same instance that was registered, so createDownloadReceiver must
	  * not be called in between.
	  */
	 public static void unRegDownloadReceiver(Context context)
	 {
	 try
	 {
	 if (isSupportDownloadManager() && myinstanse!=null)
	 { context.unregisterReceiver(myinstanse); }
	 }
	 catch (Exception ex)
	 {
	 Log.i(DownloadManager.class.toString(), "unRegDownloadReceiver error:"+
	 ex.getMessage());
	 }
	 }
}
