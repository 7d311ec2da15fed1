/*
 * Posts a user ID, pay password and session ID to the ConstData.API_URL_setPayPwd endpoint and
 * hands the parsed reply to one registered listener. setconfig builds a form-style POST body from
 * the constructor values plus the inherited clmID, marketID and baseInfo, with an empty query
 * string. execute starts an httptask4ule with this object as its handler, so the task's Start,
 * Progress, Error and Complete callbacks return here. Complete parses the response into a
 * ResultViewModle, and any failure goes through Error, which retries while _count allows and
 * otherwise reports Failure; listener calls are skipped once myExpired is set.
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

public class ShoppingStorePayPwdService extends baseservice {

	private String _userID;
	private String _payPwd;
	private String _sessionId;

	public ShoppingStorePayPwdService(
			String Server,
			AppInfo app,
			UserInfo user,
			DeviceInfo device,
			String clm_id,
			String market_id,
			String base_info,
			String user_id,
			String pay_pwd,
			String session_id
	) {
		super(ConstData.API_URL_setPayPwd,
				Server ,
				app ,
				user,
				device,
				clm_id,
				market_id,
				base_info);
		_userID =user_id;
		_payPwd =pay_pwd;
		_sessionId =session_id;
		// This cache string is stored on the instance and copied into config.cacheParam by
		// setconfig.
		this.cache="0#-1#0";
	}

	/**
	 * Null until setStorePayPwdServiceLinstener is called; every callback checks for null, so with
	 * no listener the request still runs but its outcome is dropped.
	 */
	protected StorePayPwdServiceLinstener serviceLinstener;

	public interface StorePayPwdServiceLinstener {
		public void Start(httptaskresult result);

		public void Success(httptaskresult result, ResultViewModle item);

		public void Failure(httptaskresult result);
	}

	public void setStorePayPwdServiceLinstener(StorePayPwdServiceLinstener l) {
		this.serviceLinstener = l;
	}

	/**
	 * Example: user "u1", password "p" and session "s" give
	 * "userID=u1&payPwd=p&sessionId=s&clmID=…&marketID=…&baseInfo=…"; a null value is appended as
	 * the text "null" by StringBuilder.
	 */
	private String initPostParams()
	{
		StringBuilder sb =new StringBuilder();
		sb.append("userID=").append(_userID);
		sb.append("&payPwd=").append(_payPwd);
		sb.append("&sessionId=").append(_sessionId);
		sb.append("&clmID=").append(clmID);
		sb.append("&marketID=").append(marketID);
		sb.append("&baseInfo=").append(baseInfo);
		return sb.toString();
	}
	private String initQueryParams()
	{
		return "";
	}

	protected Configitem setconfig(Configitem config)
	{
		config.PostParams =initPostParams();
		config.QueryParams =initQueryParams();
		config.cacheParam =this.cache;
		return config;
	}
	
	protected void execute(Configitem config)
	{
		super.execute(config);
		httptask4ule task;
		try {
			task = new httptask4ule(config);
			// Registering this object as the handler is what routes the task's callbacks into
			// Start, Error and Complete below.
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}
	
	public void Start(httptaskresult result)
	{
		super.Start(result);
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Start(result);
		}
	}
	
	public void Progress(httptaskresult result)
	{
		super.Progress(result);
	}
	
	public void Error(httptaskresult result)
	{
		super.Error(result);
		// Each retry lowers _count before sleeping _delay and calling getData again. If that
		// throws, Error recurses with the same result, and because _count keeps falling, the chain
		// ends in the Failure branch.
		if(this._retryAble&&this._count>0)
		{
			this._count--;
			try {
				Thread.sleep(this._delay);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
				// The exception text replaces result.Message, so a listener that gets Failure sees
				// the last local error rather than the network one.
				result.Message = e.getMessage();
				this.Error(result);
			}
		}
		else
		{
			if (serviceLinstener != null && !myExpired) {
				serviceLinstener.Failure(result);
			}
		}
	}

	public void Complete(httptaskresult result) {
		super.Complete(result);
		ResultViewModle item;
		try {
			// A Response that is not a String, is not valid JSON, or is rejected by
			// ResultViewModle lands in the catch. The catch stores the message and reuses the
			// retry path in Error instead of calling Success.
			String content = (String) result.Response;
			JSONObject jso = new JSONObject(content);
			item = new ResultViewModle(jso);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			this.Error(result);
			return;
		}
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Success(result, item);
		}
	}

}
