/*
 * Fetches account data for one user id and reports it as an AccountViewModle to an optional
 * listener. The constructor stores the id and a cache setting. setconfig puts the id, with the
 * inherited clmID, marketID and baseInfo, into the Configitem. execute sends it on an httptask4ule
 * that calls back into Start, Error and Complete here. A reply that fails to parse is routed to
 * Error, which retries through getData while retries remain and calls Failure after that.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AccountViewModle;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetAccountService extends baseservice {
	private String _userID;

	public ShoppingGetAccountService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String userID) {
		super(ConstData.API_URL_getAccount, Server, app, user, device, clm_id,
				market_id, base_info);
		this._userID = userID;
		// This service uses "2#2#1" where the other services here use "0#-1#0"; setconfig sends it
		// as cacheParam.
		cache = "2#2#1";
	}

	public interface GetAccountServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, AccountViewModle item);

		void Failure(httptaskresult result);
	}

	protected GetAccountServiceLinstener serviceLinstener;

	public void setGetAccountServiceLinstener(GetAccountServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		// For user 42 the body is "userID=42&clmID=…&marketID=…&baseInfo=…", with values appended
		// unencoded.
		sb.append("userID=").append(_userID).append("&clmID=").append(clmID)
				.append("&marketID=").append(marketID).append("&baseInfo=")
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
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Start(result);

		}
	}

	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	public void Error(httptaskresult result) {
		super.Error(result);
		// Retries only while _retryAble is set and _count is above zero; a count of 1 gives a
		// single resend before Failure.
		if (_retryAble && _count > 0) {
			_count--;
			try {
				Thread.sleep(_delay);
				getData();

			} catch (Exception e) {
				e.printStackTrace();
				Error(result);
			}

		} else {
			if (serviceLinstener != null && !myExpired) {

				serviceLinstener.Failure(result);
			}
		}
	}

	public void Complete(httptaskresult result) {
		super.Complete(result);
		AccountViewModle item = null;
		try {
			String content = (String) result.Response;
			JSONObject jsn = new JSONObject(content);
			// The parsed reply becomes an AccountViewModle; if this throws, Error receives the
			// exception message and Success is not called.
			item = new AccountViewModle(jsn);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			this.Error(result);

			return;
		}
		if (serviceLinstener != null && !myExpired)
			serviceLinstener.Success(result, item);

	}

}
