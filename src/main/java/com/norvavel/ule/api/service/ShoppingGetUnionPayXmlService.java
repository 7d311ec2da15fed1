/*
 * Requests a UnionPay XML payload for an order and passes the parsed UnionPayXmlViewModle to a
 * registered listener. Order, user, result URL and channel are kept in public fields, which
 * initPostParams reads when setconfig builds the request config. execute starts an httptask4ule
 * with this service as its handler. Start, Error and Complete pass task events to the listener,
 * and they do so without checking myExpired. Retries and parse failures share one path in Error,
 * which is bounded by the inherited _count.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UnionPayXmlViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetUnionPayXmlService extends baseservice
{
	/**
	 * Argument order differs from ShoppingGetUinonPayTnService: esc_order_id comes before user_id
	 * and pay_result_url before channel, so callers moving between the two must reorder their
	 * arguments.
	 */
	public ShoppingGetUnionPayXmlService(String Server,AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, String esc_order_id, String user_id, String pay_result_url, String channel)
	{
		super(ConstData.API_URL_getUnionPayXml, Server,app,user,device, clm_id, market_id, base_info);
		escOrderId = esc_order_id;
		userID = user_id;
		payResultURL = pay_result_url;
		this.channel = channel;
	}
	
	public interface GetUnionPayXmlServiceLinstener
	{
		void Start(httptaskresult taskresult);
		void Success(httptaskresult taskresult, UnionPayXmlViewModle item);
		void Failure(httptaskresult taskresult);
	}
	protected GetUnionPayXmlServiceLinstener serviceLinstener;
	public String escOrderId;
	public String userID;
	public String payResultURL;
	public String channel;
	public void setGetUnionPayXmlServiceLinstener(GetUnionPayXmlServiceLinstener l)
	{
		serviceLinstener = l;
	}
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// Parameters appear as escOrderId, userID, payResultURL, channel, then clmID, marketID and
		// baseInfo, each value appended unencoded.
		sb.append("escOrderId=").append(escOrderId)
		.append("&userID=").append(userID)
		.append("&payResultURL=").append(payResultURL)
		.append("&channel=").append(channel)
		.append("&clmID=").append(clmID)
		.append("&marketID=").append(marketID)
		.append("&baseInfo=").append(baseInfo);	
		
		return sb.toString();
	}
	
	private String initQueryParams()
	{
		// Yields an empty string; nothing is sent in the query.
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
		// With _count at 1, one retry follows after _delay milliseconds, and a second error then
		// falls through to Failure. If sleeping or getData throws, Error recurses with the
		// decremented count.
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
		UnionPayXmlViewModle item;
		try 
		{
			// Any exception from the cast, JSON parsing or the model constructor is caught below.
			String content = (String) result.Response;
			
			JSONObject jsn = new JSONObject(content);
			item = new UnionPayXmlViewModle(jsn);
		}
		catch (Exception e) 
		{
			e.printStackTrace();			
			result.Message = e.getMessage();
			// The failure re-enters Error with the exception message, so it can trigger a retry
			// before the listener sees Failure.
			Error(result);
			return;
		}
		if (serviceLinstener != null) 
		{
			serviceLinstener.Success(result, item);
		}
	}
}
