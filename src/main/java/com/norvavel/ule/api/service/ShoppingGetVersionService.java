/*
 * Asks the client-version endpoint for version data and passes the parsed VersionViewModle to a
 * registered listener. The post body carries only clmID, marketID and baseInfo, and the query is
 * empty. The constructor overrides the cache string that setconfig puts into the config. Listener
 * callbacks fire only while myExpired is false. Error retries up to _count times, and unlike its
 * siblings it does not recurse when a retry attempt throws.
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
import com.norvavel.ule.common.domain.VersionViewModle;

import org.json.me.JSONObject;

public class ShoppingGetVersionService extends baseservice
{
	public interface GetVersionServiceLinstener
	{
		void Start(httptaskresult taskresult);
		void Success(httptaskresult taskresult, VersionViewModle item);
		void Failure(httptaskresult taskresult);
	}
	protected GetVersionServiceLinstener _getVersionServiceLinstener;	
	public ShoppingGetVersionService(String Server,AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info)
	{
		super(ConstData.API_URL_getClientVersion ,Server,app,user,device,clm_id,market_id,base_info);		
		// Overrides the inherited cache string; setconfig passes it on as config.cacheParam.
		cache = "0#-1#0";
		
	}
	
	public void setGetVersionServiceLinstener(GetVersionServiceLinstener l)
	{
		_getVersionServiceLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// Only the three shared fields are sent, appended unencoded; a null field is written as
		// null.
		sb.append("clmID=").append(clmID)
		.append("&marketID=").append(marketID)
		.append("&baseInfo=").append(baseInfo);	
		
		return sb.toString();
	}
	
	private String initQueryParams()
	{		
		// Returns the empty string directly; all parameters go in the post body.
		return "";
	}	
	@Override
	protected Configitem setconfig(Configitem config)
	{
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}	
	@Override
	protected void execute(Configitem config)
	{
		super.execute(config);		
		try
		{
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		}
		catch (httptaskException e)
		{
			// 启动失败
			e.printStackTrace();
		}
	}
	
	public void Start(httptaskresult result)
	{
		super.Start(result);		
		if (_getVersionServiceLinstener != null && !myExpired)
		{
			_getVersionServiceLinstener.Start(result);
		}
	}
	public void Progress(httptaskresult result)
	{
		super.Progress(result);
	}
	public void Error(httptaskresult result)
	{
		super.Error(result);
		// Each retry lowers _count and sleeps _delay milliseconds before calling getData; when
		// retrying is off or _count is 0, Failure is reported.
		if (_retryAble && _count > 0) 
		{
			_count --;
			try
			{
				Thread.sleep(_delay);	
				getData();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// An exception during the retry is reported straight to the listener as Failure
				// instead of calling Error again, so the remaining retries are not used.
				if (_getVersionServiceLinstener != null && !myExpired)
					_getVersionServiceLinstener.Failure(result);
			}
		} 
		else if (_getVersionServiceLinstener != null && !myExpired) 
		{
			_getVersionServiceLinstener.Failure(result);
		}
	}
	public void Complete(httptaskresult result)
	{
		super.Complete(result);	
		VersionViewModle item;
		try 
		{
			// A non-String response, invalid JSON or a throwing model constructor lands in the
			// catch.
			String content = (String) result.Response;
			
			JSONObject jsn = new JSONObject(content);
			item = new VersionViewModle(jsn);
		}
		catch (Exception e) 
		{
			e.printStackTrace();			
			result.Message = e.getMessage();
			// Sending the parse error through Error lets it use a retry or end in Failure with the
			// exception message in result.Message.
			Error(result);
			return;
		}
		if (_getVersionServiceLinstener != null && !myExpired) 
		{
			_getVersionServiceLinstener.Success(result, item);
		}
	}
	
}
