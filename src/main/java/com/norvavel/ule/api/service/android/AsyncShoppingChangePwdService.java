/*
 * Runs the password-change request on a worker task and brings its events back through one
 * Handler. It also keeps a memory cache and a database cache, and retries after a delay. execute
 * starts the task with _hd as its target, and _hd sends each event to Start, Progress, Error or
 * Complete. getCache tries memory first, then the database, and hands any hit to Complete. Error
 * schedules a retry through _hd until _count runs out.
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
import com.norvavel.ule.api.service.ShoppingChangePwdService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 异步线程改密码接口
 */
public class AsyncShoppingChangePwdService extends ShoppingChangePwdService {

	private final static String TAG = "AsyncShoppingChangePwdService";

	public AsyncShoppingChangePwdService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, ShoppingChangePwdService.ChangePwdInfo change_pwd_info) {
		super(Server, app, user, device, clm_id, market_id, base_info, change_pwd_info);
	}

	@Override
	protected void setCacheByProperties() {
		Properties p = new Properties();
		// The properties file is read from the classpath. The entry whose name is this class's
		// full name selects the cache setting.
		InputStream is = getClass().getResourceAsStream("/assets/uleapi.properties");
		try {
			p.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If the file has no entry for this class, the default "0#-1#0" is used.
		cache = p.getProperty(this.getClass().getName(), "0#-1#0");
	}

	@Override
	protected void execute(Configitem config) {
		try {
			// The task is given _hd, so its events come back as MSG_HTTPTASK_EVENT messages on the
			// handler's thread. If building the task throws, the exception is only printed and no
			// event follows.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// Each error spends one unit of _count while retries are allowed. With _count at 2, the
		// first two errors schedule retries and the third goes to Failure.
		if (_retryAble && _count > 0) {
			_count -= 1;
			// A one-shot Timer waits _delay milliseconds, then posts TASK_RETY_MSG so that getData
			// runs again on the handler's thread. Cancelling the timer inside run ends its thread
			// after the single task.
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
				// Failure is held back while myExpired is set.
				if (!this.myExpired)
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
				// The memory entry maps an expiry string to the result. Only the first key is
				// read, so the entry is expected to hold one pair.
				String expired = keys.iterator().next();

				httptaskresult tempResult = temp.get(expired);

				if (tempResult != null) {
					// A stale memory entry is removed and the lookup falls through to the database
					// copy.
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

			// An expired row is deleted, and false tells the caller that nothing was served.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			}
			UleLog.info(TAG, "GET data from database cache");
			Complete(tempResult);
			// This calls the base saveToCache rather than the override, so the database hit
			// refills only the memory cache and the same row is not written back.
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
		// Response must be a String, or this cast throws ClassCastException. The row key comes
		// from the service's key field.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;
		if (myExpired) {
			DataDbCacheProvider.update(obj);
		} else {
			DataDbCacheProvider.put(obj);
		}
	}

	/**
	 * 消息使用Handler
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

	/**
	 * 设置任务监听hander
	 * @return
	 */
	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	/**
	 * 处理监听事件
	 * @param message
	 */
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
