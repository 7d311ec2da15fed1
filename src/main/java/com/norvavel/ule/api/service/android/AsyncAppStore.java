/*
 * Runs the store request for AppStore on Android as a runablehttptask4ule and turns the task's
 * Handler messages into Start, Error and Complete calls on the thread that built the object. The
 * request itself goes through the inherited getData path, and execute starts the task. hd is a
 * network-state listener that re-runs getData once the connection comes back. realse, which
 * baseservice.Complete calls, also removes hd from ConnectionChangeReceiver's factory.
 */
package com.norvavel.ule.api.service.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norvavel.ule.android.net.ConnectionChangeReceiver;
import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.AppStore;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

/**
 *  用于android下商店服务<br>
 *  执行异步任务<br>
 *  服务基于{@link service.AppStore}
 * <br> 
 */
public class AsyncAppStore extends AppStore {

	/**
	 * 构造方法
	 * 
	 * @param context
	 *        activity
	 * @param Server
	 *        请求方式
	 * @param directoryid
	 * @param app
	 *        用户应用信息
	 * @param user
	 *        用户信息
	 * @param device
	 *        设备信息
	 * @param clm_id
	 *        频道ID
	 * @param market_id
	 *        市场ID
	 * @param base_info
	 *        连同访问的路径
	 */
	public AsyncAppStore(Context context, String Server, String directoryid, AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id, String base_info) {
		super(Server, directoryid, app, user, device, clm_id, market_id, base_info);
	}

	/**
	 * 远程请求参数信息
	 */
	@Override
	protected void execute(Configitem config) {
		try {
			// The task gets _hd, so its events come back as Handler messages. This constructor
			// takes no thread pool, unlike the two services below.
			runablehttptask4ule task = new runablehttptask4ule(GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			// If the task can't be built or started, the trace is only printed, and none of Start,
			// Error or Complete is called.
			e.printStackTrace();
		}
	}


	public void realse() {
		super.realse();
		// Runs after the base class marks the state finshed, so once a request completes the
		// reconnect listener no longer fires.
		ConnectionChangeReceiver.ConnectionChangeReceiverFactory.removeOnStateChangeHandler(hd);
	}

	/**
	 * 网络恢复连接时重新请求
	 */
	ConnectionChangeReceiver.INetStateChangeHandler hd = new ConnectionChangeReceiver.INetStateChangeHandler() {

		@Override
		public void OnStateChanged(boolean connected) {
			// Only a change to connected starts a request. getData checks the cache again, so a
			// still-valid cached result can be delivered instead of making a network call.
			if (connected) {
				try {
					getData();
				} catch (Exception e) {
					// getData throws when the Appkey is empty. That error is printed here and
					// never reaches the caller.
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 发送消息Handler<br>
	 * 用于和服务端请求
	 */
	private Handler _hd = new Handler() {

		@Override
		public void handleMessage(Message message) {
			// _hd was built with Handler's no-argument constructor, so this runs on the Looper of
			// the thread that created the service.
			super.handleMessage(message);
			OnHttpTaskEvent(message);
		}

	};

	/**
	 * 返回发送消息Handler<br>
	 * 用于和服务端请求
	 */
	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	private void OnHttpTaskEvent(Message message) {
		// arg1 2 is Start, 4 Error and 5 Complete, as the task sends them.
		httptaskresult result = (httptaskresult) message.obj;
		// message.what is not checked, and there is no progress case, so progress events and
		// unknown codes are dropped.
		switch (message.arg1) {
		case BseHttpTask.EVENT_START:
			Start(result);
			break;
		case BseHttpTask.EVENT_ERROR:
			Error(result);
			break;
		case BseHttpTask.EVENT_COMPLETE:
			Complete(result);
			break;
		}
	}
}
