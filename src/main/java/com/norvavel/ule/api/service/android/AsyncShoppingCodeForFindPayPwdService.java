/*
 * Sends the pay-password code request on a background HTTP task and caches results in memory and
 * in a database. Lookups check memory first, then the database, completing from whichever holds a
 * live entry; new results are saved to both. The task and the retry timer report back through the
 * Handler _hd, which turns each message into a retry or into a Start, Progress, Error or Complete
 * call.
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
import com.norvavel.ule.api.service.ShoppingCodeForFindPayPwdService;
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

public class AsyncShoppingCodeForFindPayPwdService extends
                                                  ShoppingCodeForFindPayPwdService {
	private static final String TAG = "AsyncShoppingCodeForFindPayPwdService";

	public AsyncShoppingCodeForFindPayPwdService(String Server, AppInfo app, UserInfo user,
	                                             DeviceInfo device, String clm_id,
	                                             String market_id, String base_info, String user_id,
	                                             String session_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id,session_id);
	}
	protected void setCacheByProperties() {
		Properties p = new Properties();
		// An IOException from load leaves the Properties empty, so the class name falls back to
		// the default cache string.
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
		cache = p.getProperty(this.getClass().getName(),"0#-1#0");
	}

	@Override
	protected void execute(Configitem config) {
		try {
			// The task reports through _hd, so its events reach OnHttpTaskEvent on the Handler's
			// thread.
			runablehttptask4ule task = new runablehttptask4ule(getExcecutor(), GetHttpTaskHandler(),
			                                                   config);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Error(httptaskresult result) {
		// 如果需要重试
		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			// The task cancels its own timer so the thread stops, then posts the retry to _hd so
			// getData runs on the Handler's thread, not the timer's.
			timer.schedule(new TimerTask() {
				public void run() {
					timer.cancel();
					try {
						// 发送对象，启动重试机制
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}, _delay);
		} else {
			if (serviceLinstener != null && !myExpired)
				serviceLinstener.Failure(result);
		}
	}

	@Override
	protected boolean getCache(String key) {
		try {
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if (temp != null) {
				Set<String> keys = temp.keySet();
				// Only the first key of the memory entry is read; it is the expiry string for the
				// stored result.
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					if (this.isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
						return getFromDb(key);
					} else {
						UleLog.info(TAG, "GET data from memory cache");
						Complete(tempResult);
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Misses, null results and exceptions all end in the database lookup.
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
			// An expired row is deleted and the lookup reports a miss.
			if (isExpired(String.valueOf(obj.expired))) {
				DataDbCacheProvider.remove(key);
				return false;
			} else {
				UleLog.info(TAG, "GET data from database cache");
				Complete(tempResult);
				// Inherited saveToCache only, so a database hit refills memory without writing the
				// row again.
				super.saveToCache(obj.expired,tempResult);
				return true;
			}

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
		// The cast requires Response to be a String or null.
		obj.data = (String) data.Response;
		obj.key = key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;

		// With myExpired set the row is updated; otherwise a new row is put.
		if (myExpired)
			DataDbCacheProvider.update(obj);
		else
			DataDbCacheProvider.put(obj);
	}

	/**
	 * No-argument Handler: it uses the Looper of the thread that constructs the service, so that
	 * thread needs one.
	 */
	private Handler _hd = new Handler() {

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);

			// 重试机制和普通的消息处理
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

	public Handler GetHttpTaskHandler() {
		return _hd;
	}

	// 每一个消息就是一个事件
	private void OnHttpTaskEvent(Message message) {
		httptaskresult result = ((httptaskresult) message.obj);

		// arg1 picks the event; any other value leaves the result unhandled.
		switch (message.arg1) {
			// 开始
			case BseHttpTask.EVENT_START:
				Start(result);
				break;
			// 处理中
			case BseHttpTask.EVENT_PROGRESS:
				Progress(result);
				break;
			// 错误
			case BseHttpTask.EVENT_ERROR:
				Error(result);
				break;
			// 完成
			case BseHttpTask.EVENT_COMPLETE:
				Complete(result);
				break;
		}
	}
}
