/*
 * Requests the order's payment verification code on a background executor and delivers each task
 * event through the Handler _hd to the inherited Start, Progress, Error or Complete. On error it
 * schedules a retry message after _delay while _retryAble holds and _count remains; once retries
 * are spent, it hands the result to the listener's Failure. Responses are cached in memory and in
 * a database. Lookups try memory, then the database, and a database hit also refills memory.
 */
package com.norvavel.ule.api.service.android;

import android.os.Handler;
import android.os.Message;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.cache.DataMemoryCacheProvider;
import com.norvavel.ule.api.cache.android.CacheDatabaseObj;
import com.norvavel.ule.api.cache.android.DataDbCacheProvider;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingPostPayCodeNewService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 订单获取付款校验码 获取订单校验码（此接口获取短信验证码）
 */
public class AsyncShoppingPostPayCodeNewService extends ShoppingPostPayCodeNewService {

	private static final String TAG = "AsyncShoppingPostPayCodeNewService";

	/**
	 * 订单获取付款校验码
	 * @param Server
	 *            服务器地址
	 * @param app
	 *            AppInfo
	 * @param user
	 *            UserInfo
	 * @param device
	 *            DeviceInfo
	 * @param clm_id
	 *            客户端自定义唯一标识
	 * @param market_id
	 *            商品系统的应该标识
	 * @param base_info
	 *            客户端信息串
	 * @param user_id
	 *            会员号
	 * @param esc_order_id
	 *            ESC订单编号
	 * @param card_id
	 * 			  绑定银行卡ID
	 * @param channel
	 *            渠道
	 */
	public AsyncShoppingPostPayCodeNewService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, String user_id,
			String esc_order_id, String card_id, String channel) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id, esc_order_id, card_id,channel);
	}

	/**
	 * 执行service
	 * 
	 * @param config
	 *            Configitem
	 */
	@Override
	protected void execute(Configitem config) {
		runablehttptask4ule task;
		try {
			// Passing _hd to the task makes its events return to OnHttpTaskEvent on the Handler's
			// thread.
			task = new runablehttptask4ule(this.getExcecutor(), this.GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			// Creation or start failures are only printed, leaving the listener without a
			// callback.
			e.printStackTrace();
		}
	}

	/**
	 * http 错误
	 */
	@Override
	public void Error(httptaskresult result) {
		// One retry is spent per error: with _count 3, three errors are retried and the fourth
		// reports Failure.
		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					try {
						// 2046: retry request
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						// The message hands the retry to _hd, so getData runs on the Handler's
						// thread rather than the Timer's.
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The Timer fires once; cancelling it in finally releases its thread
						// whatever happens above.
						timer.cancel();
					}
				}
			}, _delay);
		} else {
			if (this.serviceLinstener != null) {
				this.serviceLinstener.Failure(result);
			}
		}
	}

	/**
	 * 获取指定缓存
	 */
	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if (null != temp) {
				Set<String> keys = temp.keySet();
				// Only the first key of the memory map, the expiry string, is read. An empty map
				// throws on next() and the catch below sends the lookup to the database.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					if (this.isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						// An expired memory entry is removed, and the database copy is checked on
						// its own expiry.
						return this.getFromDb(key);
					}
					UleLog.info(TAG, "GET data from memory cache");
					this.Complete(tempResult);
					return true;

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return this.getFromDb(key);
	}

	/**
	 * Rebuilds a result from the stored row. It returns false when there is no row or the row is
	 * expired (then deleted), and on a hit calls Complete and returns true.
	 */
	private boolean getFromDb(String key) {

		CacheDatabaseObj obj = DataDbCacheProvider.get(key);

		if (null != obj) {
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;

			if (this.isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info(TAG, "GET data from database cache");
			this.Complete(tempResult);
			// The parent's saveToCache is used so only memory is refilled; the row already in the
			// database is not written again.
			super.saveToCache(obj.expired, tempResult);
			return true;
		}

		return false;
	}

	/**
	 * 保存数据
	 */
	@Override
	protected void saveToCache(long expired, httptaskresult data) {

		// Both levels receive the same expiry, memory first.
		super.saveToCache(expired, data);
		this.saveToDb(expired, data);
	}

	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// The cast needs a String Response; anything else throws ClassCastException.
		obj.data = (String) data.Response;
		obj.key = this.key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;

		// When myExpired is set the stored row is updated; otherwise a new row is added.
		if(myExpired){
			DataDbCacheProvider.update(obj);
		}
		else{
			DataDbCacheProvider.put(obj);
		}
	}

	// 2046: retry request, 100: http task event
	private Handler _hd = new Handler() {
		// The no-argument Handler constructor ties _hd to the Looper of the thread that creates
		// this service. Retry messages call getData, and task events go to OnHttpTaskEvent.
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.what == TASK_RETY_MSG) {
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {
				OnHttpTaskEvent(message);
			}
		}
	};

	/**
	 * GetHttpTaskHandler
	 */
	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = (httptaskresult) message.obj;
		// Events are keyed by arg1 with the result in obj, and unknown kinds are ignored. The
		// error case goes through the overridden Error and its retries.
		switch (message.arg1) {
		case BseHttpTask.EVENT_START:
			this.Start(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:
			this.Progress(result);
			break;
		case BseHttpTask.EVENT_ERROR:
			this.Error(result);
			break;
		case BseHttpTask.EVENT_COMPLETE:
			this.Complete(result);
			break;
		default:
			break;
		}
	}
}
