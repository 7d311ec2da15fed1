/*
 * Logs a user in with an email address and password: it posts a form-style parameter string to the
 * login endpoint and turns the JSON reply into a UserViewModle. setconfig fills the request
 * configuration from the constructor arguments and the inherited clmID, marketID and baseInfo.
 * execute then starts an httptask4ule with this object as its handler, so the task's callbacks
 * come back to the methods below. Each callback runs the base behaviour first and forwards to the
 * listener only when one is set and myExpired is false. Both failed requests and unreadable
 * replies go through Error, which retries while the inherited retry budget lasts and then reports
 * Failure.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.domain.UserViewModle;

import org.json.me.JSONObject;

public class ShoppingLoginByMailService extends baseservice
{
	public ShoppingLoginByMailService(String Server,
			AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String user_mail,String user_pwd)
	{
		super(ConstData.API_URL_login, Server, app, user, device, clm_id, market_id,
				base_info);
		_userEmail = user_mail;
		_userPasswd = user_pwd;
		
		// Fixed cache setting for this request; setconfig copies it into config.cacheParam
		// unchanged.
		cache = "0#-1#0";
	}
	
	private String _userEmail;
	private String _userPasswd;
	
	protected LoginByMailServiceLinstener serviceLinstener;
	
	private String initPostParams()
	{
		StringBuilder strbld = new StringBuilder();
		// Builds key=value pairs joined by & in a fixed order; values are appended exactly as
		// given, so a null field becomes the text "null".
		strbld.append("userEmail=").append(_userEmail).append("&userPasswd=").append(_userPasswd).append("&clmID=").append(clmID)
		.append("&marketID=").append(marketID).append("&baseInfo=").append(baseInfo);
		
		return strbld.toString();
	}
	
	private String initQueryParams()
	{
		return "";
	}
	
	protected Configitem setconfig(Configitem config)
	{
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}
	
	protected void execute(Configitem config)
	{
		super.execute(config);
		try
		{
			httptask4ule task = new httptask4ule(config);
			// Registering this object as the handler sends the task's callbacks to Start, Error
			// and Complete below. An httptaskException from building or starting the task is only
			// printed and never reaches the listener.
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void Start(httptaskresult result)
	{
		super.Start(result);
		if(serviceLinstener != null && !myExpired)
			serviceLinstener.Start(result);
	}
	
	@Override
	public void Progress(httptaskresult result)
	{
		super.Progress(result);
	}
	
	@Override
	public void Error(httptaskresult result)
	{
		super.Error(result);
		// Each retry uses up one unit of _count; with _count at 2 and every attempt failing, two
		// retries happen and the third Error reports Failure.
		if(_retryAble && _count>0)
		{
			_count--;
			try
			{
				// delay before retrying
				Thread.sleep(_delay);
				this.getData();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// If the sleep or getData throws, Error runs again with the already lowered
				// _count, so it either retries once more or, once _count is 0, reports Failure.
				Error(result);
			}
			
		}else
		{
			if(serviceLinstener != null && !myExpired)
				serviceLinstener.Failure(result);
		}
	}
	
	@Override
	public void Complete(httptaskresult result)
	{
		super.Complete(result);
		UserViewModle item;
		try
		{
			// A Response that is not a String, or malformed JSON, throws here; the exception
			// message replaces result.Message and the result is handled as an error, which may
			// start a retry.
			String content = (String)result.Response;	
			JSONObject js = new JSONObject(content);
			item = new UserViewModle(js);
		} catch (Exception e)
		{
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
		}
		
		if(serviceLinstener != null && !myExpired)
			serviceLinstener.Success(result,item);
	}
	
	public interface LoginByMailServiceLinstener
	{
			abstract void Start(httptaskresult result);
			abstract void Success(httptaskresult result, UserViewModle item);
			abstract void Failure(httptaskresult result);
	}
	
	/**
	 * Only the latest listener is kept; events that arrive before one is set reach only the base
	 * handlers.
	 */
	public void setLoginByMailServiceLinstener(LoginByMailServiceLinstener l)
	{
		serviceLinstener = l;
	}
}
