/*
 * Runs the pay-password check request on a background executor and routes every task event back
 * through one Handler, _hd, which calls the inherited Start, Progress, Error or Complete. Error
 * retries through that same Handler after _delay while _retryAble holds and _count lasts.
 * Otherwise it reports Failure to the listener, unless myExpired is set. Results are cached at two
 * levels: getCache looks in memory, then in the database, and a database hit is copied back into
 * memory, while saveToCache writes both. The cache rule and key come from a bundled properties
 * file or from this class's entry in UleApiForAndroidConfig.cacheConfigs.
 */
package com.norvavel.ule.api.service.android;

import android.os.Handler;
import android.os.Message;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.android.CacheConfig;
import com.norvavel.ule.api.android.UleApiForAndroidConfig;
import com.norvavel.ule.api.cache.DataMemoryCacheProvider;
import com.norvavel.ule.api.cache.android.CacheDatabaseObj;
import com.norvavel.ule.api.cache.android.DataDbCacheProvider;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingPayPwdExistService;
import com.norvavel.ule.api.task.BseHttpTask;
import com.norvavel.ule.api.task.android.runablehttptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.util.UleLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 支付密码判断
 */
public class AsyncShoppingPayPwdExistService extends ShoppingPayPwdExistService {

	private static final String TAG = "AsyncShoppingPayPwdExistService";

	/**
	 * 支付密码判断
	 * 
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
	 * @param session_id
	 *            系统传入，语音填写
	 */
	public AsyncShoppingPayPwdExistService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, String user_id, String session_id) {
		super(Server, app, user, device, clm_id, market_id, base_info, user_id, session_id);
	}

	/**
	 * 获取默认缓存规则
	 */
	@Override
	protected void setCacheByProperties() {

		Properties p = new Properties();
		// Rules are looked up by the runtime class's fully qualified name, so each subclass reads
		// its own entry.
		InputStream is = getClass().getResourceAsStream("/assets/uleapi.properties");

		try {
			p.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// An IOException while loading is only printed, so a missing entry falls through to
			// the default rule below.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Without an entry named after this class, the fixed default rule string is stored in
		// cache.
		cache = p.getProperty(this.getClass().getName(), "0#-1#0");
	}

	/**
	 * 获取缓存规则
	 */
	@Override
	protected void getCacheConfig() {
		CacheConfig cacheConfig = UleApiForAndroidConfig.cacheConfigs.get(this.getClass().getName());
		// A per-class CacheConfig replaces the parent's key rule; its params list names the fields
		// whose values go into the key, in list order.
		if (null != cacheConfig) {
			// getFields returns public fields only, inherited ones included, so a param naming a
			// non-public or absent field adds nothing to the key.
			Field[] fields = getClass().getFields();
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < cacheConfig.params.size(); i++) {
				String parameter = cacheConfig.params.get(i);
				for (int j = 0; j < fields.length; j++) {
					if (parameter.equals(fields[j].getName())) {
						try {
							// Each match adds name#value$. For params [user_id] with user_id = 42,
							// the key becomes URL&user_id#42$, and a null value is appended as the
							// text null.
							buffer.append(fields[j].getName()).append("#").append(fields[j].get(this)).append("$");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						// Stops at the first field of that name, so each param adds at most one
						// segment.
						break;
					}
				}
			}
			this.key = this.config.URL + "&" + buffer.toString();
		} else {
			super.getCacheConfig();
		}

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
			// The task gets this service's Handler, so its events come back through
			// OnHttpTaskEvent.
			task = new runablehttptask4ule(this.getExcecutor(), this.GetHttpTaskHandler(), config);
			task.start();
		} catch (httptaskException e) {
			// If the task can't be created or started, the exception is only printed and the
			// listener hears nothing.
			e.printStackTrace();
		}
	}

	/**
	 * http 错误
	 */
	@Override
	public void Error(httptaskresult result) {
		// Each retried error uses one unit of _count: with _count 2, the first two errors schedule
		// retries and the third reaches Failure.
		if (_retryAble && _count > 0) {
			_count--;
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// Cancelling the one-shot Timer inside run lets its thread end after the
					// single firing.
					timer.cancel();
					try {
						// 2046: retry request
						Message msg = _hd.obtainMessage(TASK_RETY_MSG);
						_hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, _delay);
		} else {
			if (this.serviceLinstener != null) {
				if(!this.myExpired){
					this.serviceLinstener.Failure(result);
				}
			}
		}
	}

	/**
	 * 获取指定缓存
	 */
	@Override
	protected boolean getCache(String key) {
		try {
			// A memory entry maps an expiry string to its result. Only the first key is read, and
			// an empty map makes next() throw, which is caught below and leads to the database.
			HashMap<String, httptaskresult> temp = DataMemoryCacheProvider.get(key);
			if (null != temp) {
				Set<String> keys = temp.keySet();
				String expired = keys.iterator().next();
				httptaskresult tempResult = temp.get(expired);
				if (tempResult != null) {
					// Expired memory data is removed before the database copy is tried.
					if (this.isExpired(expired)) {
						DataMemoryCacheProvider.remove(key);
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
	 * Rebuilds a result from the stored row and returns true only when the row exists and is not
	 * expired. An expired row is deleted and yields false without calling Complete.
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
			// The parent's saveToCache refills memory only; this.saveToCache would write the same
			// row back to the database.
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

		super.saveToCache(expired, data);
		this.saveToDb(expired, data);
	}

	private void saveToDb(long expired, httptaskresult data) {
		CacheDatabaseObj obj = new CacheDatabaseObj();
		obj.name = this.getClass().getName();
		// A Response that is not a String fails this cast with ClassCastException.
		obj.data = (String) data.Response;
		obj.key = this.key;
		obj.expired = expired;
		obj.ret_code = data.responseCode;
		obj.msg = data.Message;
		obj.length = data.contentLength;
		obj.type = data.contentType;
		obj.encode = data.contentEncode;

		// With myExpired set, the existing row is updated in place; otherwise a new row is put.
		if(myExpired){
			DataDbCacheProvider.update(obj);
		}
		else{
			DataDbCacheProvider.put(obj);
		}
	}

	// 2046: retry request, 100: http task event
	private Handler _hd = new Handler() {
		// The no-argument Handler constructor binds this Handler to the Looper of the thread that
		// creates the service, so that thread needs a Looper, and all retries and task events run
		// on it.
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
		// obj carries the result and arg1 the event kind, and unknown kinds are ignored. Errors
		// pass through the overridden Error and its retry count.
		httptaskresult result = (httptaskresult) message.obj;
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
