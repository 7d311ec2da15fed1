/*
 * Changes an item's count in the shopping cart by posting list, item, count, session and user ids
 * to the modify-cart endpoint; the JSON reply is parsed into a ResultViewModle. The constructor
 * stores these ids as strings, and setconfig assembles them with the inherited clmID, marketID and
 * baseInfo into the post body. execute starts an httptask4ule that calls back into this object.
 * The base class handles each callback first, and the listener is notified only if set and not
 * myExpired. Parse failures are routed into Error and share its limited retry before Failure.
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

public class ShoppingModifyCartService extends baseservice
{
	public ShoppingModifyCartService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String list_id, String item_id,
			String item_count, String session_id, String user_id)
	{
		super(ConstData.API_URL_modifyCart, Server, app, user, device, clm_id, market_id,
				base_info);

		_listId = list_id;
		_itemId = item_id;
		_itemCount = item_count;
		_sessionId = session_id;
		_userID = user_id;

		// Cache setting handed over unchanged as config.cacheParam.
		cache = "0#-1#0";
	}
	
	private String _listId;
	private String _itemId;
	private String _itemCount;
	private String _sessionId;
	private String _userID;

	protected ModifyCartServiceLinstener serviceLinstener;
	
	/**
	 * Overwrites any previous listener; without one, results reach only the base class.
	 */
	public void setModifyCartServiceLinstener(ModifyCartServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder strbld = new StringBuilder();
		// The item count is sent as the string given, with no numeric check; values are joined
		// unencoded in this order, so "3" for the count yields "&itemCount=3".
		strbld.append("listId=").append(_listId)
				.append("&itemId=").append(_itemId).append("&itemCount=")
				.append(_itemCount).append("&sessionId=").append(_sessionId)
				.append("&userID=")
				.append(_userID)
				.append("&clmID=").append(clmID).append("&marketID=")
				.append(marketID).append("&baseInfo=").append(baseInfo);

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
			task.SetIhttptaskhandler(this);
			// With this object as handler, the task's results come back to the overrides below; an
			// httptaskException is printed and not reported to the listener.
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
		if (serviceLinstener != null && !myExpired)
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
		// A retry happens only when retrying is enabled and _count is still positive. Each retry
		// lowers _count by one, so a start value of 2 allows two repeats before Failure.
		if (_retryAble && _count > 0)
		{
			_count--;
			try
			{
				// delay before retrying
				Thread.sleep(_delay);
				this.getData();
			} catch (Exception ex)
			{
				ex.printStackTrace();
				// A throw from the sleep or getData re-enters Error with the lowered count,
				// leading either to another retry or, at zero, to Failure.
				Error(result);
			}

		} else
		{
			if (serviceLinstener != null && !myExpired)
				serviceLinstener.Failure(result);
		}
	}

	@Override
	public void Complete(httptaskresult result)
	{
		super.Complete(result);
		ResultViewModle item;
		try
		{
			// If the Response is not a String or is not valid JSON, the thrown exception's message
			// is stored on the result and handled like a request error, so Success is not called.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new ResultViewModle(js);
		} catch (Exception e)
		{
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
		}

		if (serviceLinstener != null && !myExpired)
			serviceLinstener.Success(result, item);
	}
	
	public interface ModifyCartServiceLinstener
	{
		abstract void Start(httptaskresult result);

		abstract void Success(httptaskresult result, ResultViewModle item);

		abstract void Failure(httptaskresult result);
	}
}
