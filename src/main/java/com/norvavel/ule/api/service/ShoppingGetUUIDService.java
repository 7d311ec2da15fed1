/*
 * Fetches a UUID record from the getUuid endpoint and passes the parsed uleUUIDView to a
 * registered listener. setconfig fills the request config with a form-style post body, an empty
 * query and the cache string set in the constructor. execute then starts an httptask4ule with this
 * service as its handler. Start, Error and Complete run the inherited handling first, then notify
 * the listener only while myExpired is false. A response that cannot be parsed takes the same
 * retry path in Error as a failed request.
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
import com.norvavel.ule.common.domain.uleUUIDView;

import org.json.me.JSONObject;

public class ShoppingGetUUIDService extends baseservice
{	
	public interface GetUUIDLinstener
	{
		void Start(httptaskresult taskresult);
		void Success(httptaskresult taskresult, uleUUIDView item);
		void Failure(httptaskresult taskresult);
	}
	
	protected GetUUIDLinstener _getUUIDLinstener;
	private String _name;	

	
	public ShoppingGetUUIDService(String Server,AppInfo app, UserInfo user, DeviceInfo device, 
			 String base_info, String name, String clm_id, String market_id)
	{
		super(ConstData.API_URL_getUuid, Server,app,user,device,clm_id,market_id,base_info);
		
		_name = name;
		
		// Replaces the inherited cache string; setconfig copies this value into config.cacheParam
		// on each request.
		cache = "0#-1#0";
	}
	
	public void setGetUUIDLinstener(GetUUIDLinstener l)
	{
		_getUUIDLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// Values are appended as they are, in the order name, clmID, marketID, baseInfo; a null
		// field is written as the text null.
		sb.append("name=").append(_name)
		.append("&clmID=").append(clmID)
		.append("&marketID=").append(marketID)
		.append("&baseInfo=").append(baseInfo);	
		
		return sb.toString();
	}
	@Override
	protected Configitem setconfig(Configitem config)
	{
		config.PostParams = initPostParams();
		config.QueryParams = "";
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
		if (_getUUIDLinstener != null && !myExpired)
		{
			_getUUIDLinstener.Start(result);
		}
	}
	public void Progress(httptaskresult result)
	{
		super.Progress(result);
		if (_getUUIDLinstener != null)
		{
		}
	}
	public void Error(httptaskresult result)
	{
		super.Error(result);
		// Retries while retrying is enabled and _count is positive, sleeping _delay milliseconds
		// before each retry; with _count at 2, two retries run before Failure is reported. If
		// sleep or getData throws, Error calls itself with _count already lowered, so the
		// recursion ends.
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
				Error(result);
			}
		} 
		else if (_getUUIDLinstener != null && !myExpired) 
		{
			_getUUIDLinstener.Failure(result);
		}
	}
	public void Complete(httptaskresult result)
	{
		super.Complete(result);
		uleUUIDView item;
		try 
		{
			String content = (String) result.Response;
			
			JSONObject jsn = new JSONObject(content);
			item = new uleUUIDView(jsn);
		}
		catch (Exception e) 
		{
			e.printStackTrace();			
			result.Message = e.getMessage();
			// A parse failure is sent through Error with the exception message in result.Message,
			// so it gets the same retries and final Failure as a transport error; the return keeps
			// Success from running without an item.
			Error(result);
			return;
		}
		if (_getUUIDLinstener != null && !myExpired) 
		{
			_getUUIDLinstener.Success(result, item);
		}
	}
	public void realse()
	{
		super.realse();
	}
}
