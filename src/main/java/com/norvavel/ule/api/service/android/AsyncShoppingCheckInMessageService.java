/*
 * Runs the message query on a worker task and brings its events back through one Handler. It also
 * keeps a memory cache and a database cache, and retries after a delay. execute starts the task
 * with _hd as its target, and _hd passes each event to Start, Progress, Error or Complete.
 * getCache tries memory first, then the database, and delivers any hit through Complete. Each
 * saveToCache call writes both cache levels.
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
import com.norvavel.ule.api.service.ShoppingCheckInMessageService;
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
 * 异步线程消息查询
 */
public class AsyncShoppingCheckInMessageService extends ShoppingCheckInMessageService {

	private final static String TAG = "AsyncShoppingCheckInMessageService";

	/**
	 * 构造方法
	 * @param Server
	 * @param app
	 * @param user
	 * @param device
	 * @param clm_id
	 * @param market_id
	 * @param base_info
	 * @param begin_record
	 * @param page_size
	 * @param user_id
	 * @param msg_status
	 */
	public AsyncShoppingCheckInMessageService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, String begin_record, String page_size, String user_id, String msg_status) {
		super(Server, app, user, device, clm_id, market_id, base_info, begin_record, page_size, user_id, msg_status);
	}

	/**
	 * 执行具体HTTP任务方法
	 */
	@Override
	protected void execute(Configitem config) {
		try {
			// Passing _hd means the task's events come back as MSG_HTTPTASK_EVENT messages. If
			// building the task throws, the exception is only printed and no event follows.
			runablehttptask4ule task = new runablehttptask4ule(this.getExcecutor(), this.GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// Each error while retries are allowed uses up one unit of _count. With _count at 1, the
		// first error schedules one retry and the next error goes to Failure.
		if (_retryAble && _count > 0) {
			_count -= 1;
			// A one-shot Timer posts TASK_RETY_MSG after _delay milliseconds, and the handler then
			// calls getData. Cancelling the timer inside run stops its thread after the single
			// task.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					try {
						// 2046: 重新请求数据
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, _delay);
		} else {
			if (this.serviceLinstener != null) {
				// Here Failure is reported whenever a listener is set, whatever the value of
				// myExpired.
				this.serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);

			if (temp != null) {
				Set<String> keys = temp.keySet();
				// Only the first expiry key of the memory entry is read, so the entry is expected
				// to hold one pair.
				String expired = keys.iterator().next();

				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					// A stale memory entry is removed and the lookup falls through to the
					// database.
					if (isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					}
					UleLog.info(TAG, "GET data from memory cache");
					Complete(tempResult);
					return true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return getFromDb(key);
	}

	private boolean getFromDb(String key) {
		CacheDatabaseObj obj = DataDbCacheProvider.get(key);
		if (obj != null) {
			httptaskresult tempResult = new httptaskresult(config, obj.data);
			tempResult.contentEncode = obj.encode;
			tempResult.contentLength = obj.length;
			tempResult.contentType = obj.type;
			tempResult.responseCode = obj.ret_code;
			tempResult.Message = obj.msg;

			// An expired row is deleted and false is returned, so the caller gets no cached
			// result.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// The base saveToCache refills only memory, so the row just read is not written to the
			// database again.
			super.saveToCache(obj.expired, tempResult);

			return true;
		}

		return false;
	}

	@Override
	protected void saveToCache(long expired, httptaskresult data) {
		super.saveToCache(expired, data);
		saveToDb(expired, data);
	}

	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		// Response must be a String for this cast to succeed.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		// When myExpired is set the existing row is updated; otherwise a new row is put.
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * Created without a Looper argument, this handler is bound to the thread that constructs the
	 * service, so retries and task events run there.
	 */
	private Handler _hd = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);

			// 2046: 重新请求数据；100: HTTP任务事件
			if (message.what == TASK_RETY_MSG) {
				try {
					getData();
				} catch (Exception e) {
					e
							.printStackTrace();
				}
			} else if (message.what == BseHttpTask.MSG_HTTPTASK_EVENT) {

				OnHttpTaskEvent(message);
			}
		}
	};

	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	private void OnHttpTaskEvent(Message message) {
		// message.obj must hold an httptaskresult. Any arg1 outside the four event codes is
		// ignored.
		httptaskresult result = (httptaskresult) (message.obj);
		// 2: 开始，3: 进度，4: 出错，5: 完成
		switch (message.arg1) {
		case BseHttpTask.EVENT_START:
			Start(result);
			break;
		case BseHttpTask.EVENT_PROGRESS:
			Progress(result);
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
