/*
 * Loads the user's default address as an AddressViewModle. Only the user ID is added to the
 * inherited clmID, marketID and baseInfo in the POST body built by setconfig. execute hands the
 * config to an httptask4ule whose callbacks land in Start, Error and Complete here. Parsed results
 * go to the listener through Success and exhausted retries through Failure; both are suppressed
 * when myExpired is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AddressViewModle;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetDefAddService extends baseservice {
	private String _userID;
	protected GetDefAddServiceLinstener serviceLinstener;

	public interface GetDefAddServiceLinstener {
		void Start(httptaskresult e);

		void Success(httptaskresult e, AddressViewModle item);

		void Failure(httptaskresult e);
	}

	public ShoppingGetDefAddService(String Server, AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id
	) {
		super(ConstData.API_URL_addressDef, Server, app, user, device, clm_id,
				market_id, base_info);
		_userID = user_id;
		this.cache="0#-1#0";
	}

	public void setGetDefAddServiceLinstener(GetDefAddServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder s = new StringBuilder();
		// For user u1 this yields userID=u1&clmID=...&marketID=...&baseInfo=..., with the
		// inherited values appended as they stand.
		s.append("userID=").append(_userID).append("&").append("clmID=")
				.append(clmID).append("&").append("marketID=").append(marketID)
				.append("&").append("baseInfo=").append(baseInfo);
		return s.toString();
	}

	private String initQueryParams() {
		// Empty because every parameter is sent in the POST body.
		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}

	/**
	 * 启动任务
	 */
	@Override
	protected void execute(Configitem config) {
		super.execute(config);
		httptask4ule task;
		try {
			task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始后
	 */
	public void Start(httptaskresult e) {
		super.Start(e);
		// Start is forwarded only while the service is not expired, matching Error and Complete.
		if (serviceLinstener != null && !this.myExpired)
			serviceLinstener.Start(e);
	}

	public void Progress(httptaskresult e) {
		super.Progress(e);
	}

	/**
	 * 失败时候
	 */
	public void Error(httptaskresult e) {
		super.Error(e);
		if (_retryAble && _count > 0) {
			_count--;
			try {
				Thread.sleep(_delay);
				this.getData();
			} catch (Exception e1) {
				e1.printStackTrace();
				// Recursing with the same result either spends another retry or reaches Failure
				// once _count is 0.
				this.Error(e);
			}
		} else if(serviceLinstener != null && !this.myExpired){
			serviceLinstener.Failure(e);
		}
	}

	/**
	 * 成功后返回
	 */
	public void Complete(httptaskresult e) {
		super.Complete(e);
		AddressViewModle item = null;
		try {
			String content = (String) e.Response;
			JSONObject js = new JSONObject(content);
			item = new AddressViewModle(js);
		} catch (Exception e1) {
			e1.printStackTrace();
			// Keeping the exception message on the result lets the Failure handler show the parse
			// error.
			e.Message = e1.getMessage();
			this.Error(e);
			return;
		}
		if (serviceLinstener != null && !this.myExpired)
			serviceLinstener.Success(e, item);
	}
}
