/*
 * Posts a user id and session id to the ConstData.API_URL_getCodeForSetPwd endpoint and reports
 * the result through a CodeForFindPayPwdServiceLinstener. It follows the same sequence as the
 * other shopping services here. setconfig builds the body, and execute starts an httptask4ule with
 * this object as handler. Start, Error and Complete forward to the listener while myExpired is
 * false, and Complete parses the reply into a ResultViewModle.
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

public class ShoppingCodeForFindPayPwdService extends baseservice{
	public interface CodeForFindPayPwdServiceLinstener {
		public void Start(httptaskresult state);
		public void Success(httptaskresult state,ResultViewModle item);
		public void Failure(httptaskresult state);
	}
	protected CodeForFindPayPwdServiceLinstener serviceLinstener;
	
	/**
	 * These ids are private, unlike the public ids in the other services, so they can only be set
	 * through the constructor.
	 */
	private String _userID;
	private String _sessionId;
	
	public ShoppingCodeForFindPayPwdService(String Server,AppInfo app,UserInfo user,DeviceInfo device,
			String clm_id,String market_id,String base_info,
			String user_id,String session_id) {
		super(ConstData.API_URL_getCodeForSetPwd,Server,app,user,device,clm_id,market_id, base_info);
		_userID = user_id;
		_sessionId = session_id;
		cache = "0#-1#0";
	}
	public void setCodeForFindPayPwdServiceLinstener(CodeForFindPayPwdServiceLinstener l)
	{
		serviceLinstener = l;
	}
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("userID=").append(_userID)
		.append("&sessionId=").append(_sessionId)
		.append("&clmID=").append(clmID)
		.append("&marketID=").append(marketID)
		.append("&baseInfo=").append(baseInfo);
		
		return sb.toString();
	}
	private String initQueryParams()
	{
		return "";
	}
	@Override
	protected Configitem setconfig(Configitem config) {
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}
	@Override
	protected void execute(Configitem config) {
		super.execute(config);
		try
		{
			// A creation failure is only printed, with no listener call, and task.start is never
			// reached.
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		}
		catch(httptaskException e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public void Start(httptaskresult result) {
		super.Start(result);
		if(serviceLinstener!=null)
		{
			if(!myExpired)
				serviceLinstener.Start(result);
		}
		
	}

	@Override
	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	@Override
	public void Error(httptaskresult result) {
		super.Error(result);
		// Retries spend _count one at a time after sleeping _delay. Once _retryAble is false or
		// _count reaches zero, the listener gets Failure instead.
		if(_retryAble && _count > 0)
		{
			_count--;
			try
			{
				Thread.sleep(_delay);
				getData();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// The retry's own exception message replaces result.Message before the recursive
				// Error call, which then retries again or reports Failure.
				result.Message = e.getMessage();
				this.Error(result);
			}
			
		}
		else
		{
			if(serviceLinstener!=null)
			{
				if(!myExpired)
					serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	public void Complete(httptaskresult result) {
		super.Complete(result);
		JSONObject jsn ;
		ResultViewModle item ;
		try
		{
			// Any parse failure, including a Response that is not a String, becomes an Error call
			// carrying the exception message. The listener therefore never gets Success with a
			// missing item.
			String content = (String) result.Response;
			jsn = new JSONObject(content);
			
			item = new ResultViewModle(jsn);
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result.Message = e.getMessage();
			this.Error(result);
			return;
		}

		if(serviceLinstener!=null)
		{
			if(!myExpired)
				serviceLinstener.Success(result, item);
		}
	}
	
	
}
