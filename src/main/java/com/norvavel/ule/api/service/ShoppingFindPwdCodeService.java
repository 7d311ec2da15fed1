/*
 * Posts one mobile number, with the inherited clmID, marketID and baseInfo, to the endpoint named
 * for a find-login-password code. The reply is reported as a ResultViewModle to an optional
 * listener. setconfig fills the Configitem with the body and the cache setting, and execute starts
 * an httptask4ule that calls back into this object. A reply that cannot be parsed is turned into
 * an Error. Error retries after a delay while the inherited count lasts and then calls Failure.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingFindPwdCodeService extends baseservice {
	private String _mobileNumber;

	public ShoppingFindPwdCodeService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String mobile_number) {
		super(ConstData.API_URL_getCodeForFindLoginPwd, Server, app, user, device, clm_id,
				market_id, base_info);
		this._mobileNumber = mobile_number;
		// Sent with the request as the config's cacheParam.
		cache = "0#-1#0";
	}

	public interface FindPwdCodeServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, ResultViewModle item);

		void Failure(httptaskresult result);
	}

	protected FindPwdCodeServiceLinstener serviceLinstener;

	public void setFindPwdCodeServiceLinstener(FindPwdCodeServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		// The number is appended as given, with no checks or encoding; "123" gives a body that
		// starts "mobileNumber=123&clmID=".
		sb.append("mobileNumber=").append(_mobileNumber).append("&clmID=")
				.append(clmID).append("&marketID=").append(marketID)
				.append("&baseInfo=").append(baseInfo);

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
		// Passes the start event on only while a listener is set and myExpired is false.
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Start(result);

		}
	}

	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	public void Error(httptaskresult result) {
		super.Error(result);
		// Each retry lowers _count by one and waits _delay milliseconds on the current thread
		// before getData sends the request again.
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
		ResultViewModle item = null;
		try {
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			// Any exception here, from the cast, the JSON parse or the model, skips Success and
			// goes through Error with its message stored in result.Message.
			item = new ResultViewModle(js);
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
