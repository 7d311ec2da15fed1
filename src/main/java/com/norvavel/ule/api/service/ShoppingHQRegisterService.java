/*
 * Posts a device ID and the inherited clmID, marketID and baseInfo values to the register
 * endpoint, then reports the outcome to an optional listener. setconfig copies these fields into
 * the request config. execute starts an httptask4ule that calls back into this object, and the
 * Start, Error and Complete handlers pass results on. Nothing reaches the listener once the
 * inherited myExpired flag is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.HQUserViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingHQRegisterService extends baseservice {
	/**
	 * 事件委托,实现类似观察者模式
	 * 回调接口,实现数据加载的各种操作
	 * 
	 */
	public interface HQRegisterServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, HQUserViewModle item);

		void Failure(httptaskresult result);
	}

	/**
	 * Stays null until setHQRegisterServiceLinstener is called; every handler checks for null, so
	 * results are dropped when no listener is set.
	 */
	protected HQRegisterServiceLinstener serviceLinstener;

	/**
	 * 构造函数
	 * 
	 * @param Server
	 * @param app
	 * @param user
	 * @param device
	 * @param clm_id
	 * @param market_id
	 * 
	 *******************
	 *         POST
	 * @param base_info
	 * @param device_id
	 */
	public ShoppingHQRegisterService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String device_id) {
		super(ConstData.API_URL_HUAQING_REGISTER, Server, app, user, device, clm_id,
				market_id, base_info);		
		this._deviceId = device_id;
		cache = "0#-1#0";
	}

	private String _deviceId;

	public void setHQRegisterServiceLinstener(HQRegisterServiceLinstener l) {
		serviceLinstener = l;
	}

	/**
	 * Builds the POST body as key=value pairs joined by & in a fixed order, with values appended
	 * as given. For example, device id d1, clmID c, marketID m and baseInfo b give
	 * deviceId=d1&clmID=c&marketID=m&baseInfo=b; a null value is written as the text null.
	 */
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("deviceId").append("=").append(_deviceId)
				.append("&").append("clmID").append("=")
				.append(clmID).append("&").append("marketID")
				.append("=").append(marketID).append("&")
				.append("baseInfo").append("=").append(baseInfo);
		return sb.toString();
	}

	private String initQueryParams() {
		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		config.PostParams = this.initPostParams();
		config.QueryParams = this.initQueryParams();
		config.cacheParam  = this.cache;
		return config;
	}

	/**
	 * If httptask4ule rejects the config with httptaskException, only the stack trace is printed,
	 * so none of the handlers runs and the listener hears nothing.
	 */
	@Override
	protected void execute(Configitem config) {
		super.execute(config);
		try {
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	public void Start(httptaskresult result) {
		super.Start(result);
		if (serviceLinstener != null && !this.myExpired) {
			serviceLinstener.Start(result);
		}
	}

	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	/**
	 * While _retryAble is set and _count is above zero, each error spends one retry: it sleeps
	 * _delay on the calling thread, calls getData again and returns without telling the listener.
	 * With _count at 2, the first two errors retry and the third reaches Failure.
	 */
	public void Error(httptaskresult result) {
		super.Error(result);
		if (this._retryAble) {
			if (_count > 0) {
				_count--;
				try {
					Thread.sleep(_delay);
					getData();
				} catch (Exception e) {
					e.printStackTrace();
					// A throw from the sleep or from getData re-enters Error with the same result,
					// so it spends another retry or ends in Failure.
					Error(result);
				}
				return;
			}

		}
		if (serviceLinstener != null && !this.myExpired) {
			serviceLinstener.Failure(result);
		}
	}

	/**
	 * Any exception from the String cast, the JSON parse or the model constructor is stored in
	 * result.Message and sent through Error, so a bad body takes the same retry path as a network
	 * error.
	 */
	public void Complete(httptaskresult result) {
		super.Complete(result);

		HQUserViewModle item;
		try {
			String content = (String) result.Response;
			JSONObject jsn = new JSONObject(content);
			item = new HQUserViewModle(jsn);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
		}
		if (serviceLinstener != null && !this.myExpired) {
			serviceLinstener.Success(result, item);
		}
	}
}
