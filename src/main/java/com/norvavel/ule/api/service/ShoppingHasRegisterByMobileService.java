/*
 * Asks the endpoint behind API_URL_hasRegistered about a mobile number by posting it with the
 * inherited clmID, marketID and baseInfo values. The response is turned into a RegisterCheckModle
 * for an optional listener. setconfig fills the request config from the fields, and execute starts
 * an httptask4ule that calls back into the Start, Error and Complete handlers. These handlers
 * forward to the listener only while the inherited myExpired flag is clear.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.RegisterCheckModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingHasRegisterByMobileService extends baseservice{

	/**
	 * 事件委托,实现类似观察者模式
	 * 回调接口,实现数据加载的各种操作
	 * 
	 */
	public interface hasRegisterByMobileServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, RegisterCheckModle item);

		void Failure(httptaskresult result);
	}
	/**
	 * Stays null until sethasRegisterByMobileServiceLinstener is called; each handler checks for
	 * null first.
	 */
	protected hasRegisterByMobileServiceLinstener serviceLinstener;
	
	/**
	 * 构造函数
	 * @param Server
	 * @param app
	 * @param user
	 * @param device
	 * @param clm_id
	 * @param market_id
	 *
	 *******************
	 * POST
	 * @param base_info;
	 * mobileNumber;
	 */
	public ShoppingHasRegisterByMobileService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String mobile_number) {
		super(ConstData.API_URL_hasRegistered, Server, app, user, device,
				clm_id, market_id, base_info);
		this.mobileNumber =mobile_number;
		cache ="0#-1#0";
	}
	
	/**
	 * Public and read by initPostParams only when the body is built, so a value set before the
	 * request is configured is the one sent.
	 */
	public String mobileNumber;
	
	public void sethasRegisterByMobileServiceLinstener(hasRegisterByMobileServiceLinstener l) {
		serviceLinstener = l;
	}

	
	/**
	 * Produces mobileNumber=...&clmID=...&marketID=...&baseInfo=... with values appended as given.
	 * For example, number n, clmID c, marketID m and baseInfo b give
	 * mobileNumber=n&clmID=c&marketID=m&baseInfo=b; a null value appears as null.
	 */
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("mobileNumber").append("=").append(this.mobileNumber).append("&").append("clmID")
				.append("=").append(clmID).append("&")
				.append("marketID").append("=")
				.append(marketID).append("&")
				.append("baseInfo").append("=")
				.append(baseInfo);
		return sb.toString();
	}

	private String initQueryParams() {
		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		config.PostParams = this.initPostParams();
		config.QueryParams = this.initQueryParams();
		config.cacheParam = this.cache;
		return config;
	}
	
	@Override
	protected void execute(Configitem config) {
		// When the httptask4ule constructor throws httptaskException, only the stack trace is
		// printed and no listener callback follows.
		super.execute(config);
		try {
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Start(httptaskresult result) {
		super.Start(result);
		if(serviceLinstener != null && !this.myExpired){
			serviceLinstener.Start(result);
		}
	}

	@Override
	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	/**
	 * Retries before reporting: while _retryAble is set and _count is above zero, it decrements
	 * _count, sleeps _delay on the current thread, calls getData and returns silently. With _count
	 * at 1, one retry happens and the next error reaches Failure.
	 */
	@Override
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
					// A failure of the sleep or of getData re-enters Error with the same result,
					// consuming another retry or ending in Failure.
					Error(result);
				}
				return;
			}

		}
		if (serviceLinstener != null && !this.myExpired) {
			serviceLinstener.Failure(result);
		}
	}

	@Override
	public void Complete(httptaskresult result) {
		super.Complete(result);
		RegisterCheckModle item = null;
		try {
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new RegisterCheckModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
		}
		if (serviceLinstener != null  && !this.myExpired) {
			serviceLinstener.Success(result, item);
		}
	}
}
