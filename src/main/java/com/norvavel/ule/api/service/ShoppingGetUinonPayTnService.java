/*
 * Requests a UnionPay TN record for an order and passes the parsed UnionPayTnViewModle to a
 * registered listener. The constructor stores the user, order, channel and result URL in public
 * fields. initPostParams reads those fields when setconfig runs, so their values at that moment
 * are the ones sent. execute starts an httptask4ule with this service as its handler, and the
 * results come back through Start, Error and Complete. Listener calls here do not check myExpired,
 * so they still fire after that flag is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UnionPayTnViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetUinonPayTnService extends baseservice
{
	public ShoppingGetUinonPayTnService(String Server,AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, String user_id, String esc_order_id, String channel, String pay_result_url)
	{
		super(ConstData.API_URL_getUnionPayTn, Server,app,user,device, clm_id, market_id, base_info);
		userID = user_id;
		escOrderId = esc_order_id;
		this.channel = channel;
		payResultURL = pay_result_url;
	}
	
	public interface GetUnionPayTnServiceLinstener
	{
		void Start(httptaskresult taskresult);
		void Success(httptaskresult taskresult, UnionPayTnViewModle item);
		void Failure(httptaskresult taskresult);
	}
	protected GetUnionPayTnServiceLinstener serviceLinstener;
	/**
	 * Public and mutable; initPostParams reads these four fields at config time rather than copies
	 * taken at construction.
	 */
	public String userID;
	public String escOrderId;
	public String channel;
	public String payResultURL;
	
	public void setGetUnionPayTnServiceLinstener(GetUnionPayTnServiceLinstener l)
	{
		serviceLinstener = l;
	}
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// Order is userID, escOrderId, channel, payResultURL, then the shared clmID, marketID and
		// baseInfo; values are appended as they are and a null is written as null.
		sb.append("userID=").append(userID)
		.append("&escOrderId=").append(escOrderId)
		.append("&channel=").append(channel)
		.append("&payResultURL=").append(payResultURL)
		.append("&clmID=").append(clmID)
		.append("&marketID=").append(marketID)
		.append("&baseInfo=").append(baseInfo);	
		
		return sb.toString();
	}
	
	private String initQueryParams()
	{
		// Always returns an empty string, so every parameter travels in the post body.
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
	
	public void Start(httptaskresult result)
	{
		super.Start(result);		
		if (serviceLinstener != null)
		{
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
		// Each retry lowers _count and waits _delay milliseconds; once _count reaches 0, or
		// retrying is off, the listener gets Failure. An exception from sleep or getData re-enters
		// Error with the lowered count.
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
	public void Complete(httptaskresult result)
	{
		super.Complete(result);
		UnionPayTnViewModle item;
		try 
		{
			// The cast expects the task to deliver the body as a String; a failed cast, bad JSON
			// or a throwing model constructor all end in the catch.
			String content = (String) result.Response;
			
			JSONObject jsn = new JSONObject(content);
			item = new UnionPayTnViewModle(jsn);
		}
		catch (Exception e) 
		{
			e.printStackTrace();			
			result.Message = e.getMessage();
			// Routing through Error gives parse failures the same retry budget as network
			// failures, with the exception text in result.Message.
			Error(result);
			return;
		}
		if (serviceLinstener != null) 
		{
			serviceLinstener.Success(result, item);
		}
	}
}
