/*
 * Fetches special-zone data and passes the parsed SpecialZoneViewModle to a registered listener.
 * setconfig builds a post body from the three shared fields, sets an empty query and passes on the
 * inherited cache value, which this class leaves unchanged. execute starts an httptask4ule with
 * this service as its handler. Start, Error and Complete are marked as overrides and forward to
 * the listener without checking myExpired.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.SpecialZoneViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingHQGetSpecialZoneService extends baseservice
{
	public interface HQGetSpecialZoneServiceLinstener
	{
		void Start(httptaskresult taskresult);
		void Success(httptaskresult taskresult, SpecialZoneViewModle item);
		void Failure(httptaskresult taskresult);
	}
	protected HQGetSpecialZoneServiceLinstener serviceLinstener;
	
	
	
	public ShoppingHQGetSpecialZoneService(String Server,AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info)
	{
		// No cache override here, unlike the version and UUID services, so setconfig forwards
		// whatever cache value the base class set.
		super(ConstData.API_URL_ZONE_SPECIAL,Server,app,user,device,clm_id,market_id,base_info);
	}
	public void setHQGetSpecialZoneServiceLinstener(HQGetSpecialZoneServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// The market value is sent under the key marketId, with a lowercase d, while the sibling
		// services use marketID; values are appended unencoded.
		sb.append("clmID=").append(clmID)
		.append("&marketId=").append(marketID)
		.append("&baseInfo=").append(baseInfo);
		
		return sb.toString();
	}
	
	private String initQueryParams()
	{
		// Always empty; nothing goes in the query string.
		StringBuilder sb = new StringBuilder();		
		return sb.toString();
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
	@Override
	public void Start(httptaskresult result)
	{
		super.Start(result);		
		if (serviceLinstener != null)
		{
			serviceLinstener.Start(result);
		}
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
		// Retries consume _count, one per attempt, each after sleeping _delay milliseconds; once
		// it is 0, or retrying is off, Failure is sent. If a retry throws, Error is called again
		// with the reduced count, which bounds the recursion.
		if (_retryAble && _count > 0) 
		{
			_count--;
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
		else if (serviceLinstener != null) 
		{
			serviceLinstener.Failure(result);
		}
	}
	@Override
	public void Complete(httptaskresult result)
	{
		super.Complete(result);
		SpecialZoneViewModle item;
		try 
		{
			// Non-String responses, malformed JSON and model constructor failures all fall into
			// the catch.
			String content = (String) result.Response;
			
			JSONObject jsn = new JSONObject(content);
			item = new SpecialZoneViewModle(jsn);
		}
		catch (Exception e) 
		{
			e.printStackTrace();			
			result.Message = e.getMessage();
			// The parse error goes through Error, so it can be retried, and the listener finally
			// sees Failure with the exception message.
			Error(result);
			return;
		}
		if (serviceLinstener != null) 
		{
			serviceLinstener.Success(result, item);
		}
	}
}
