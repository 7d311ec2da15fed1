/*
 * Fetches details for several items at once: it posts a list-id string and a start/end range to
 * the multiple-item search endpoint and parses the JSON reply into a ProductDetailListViewModle.
 * The request fields are public, and setconfig reads them when it builds the post body, so changes
 * made before that point take effect. execute starts an httptask4ule that reports back to this
 * object. Each callback calls the base class first and then the listener, provided one is set and
 * myExpired is false. Errors retry while _count lasts, and a reply that cannot be parsed is
 * treated as an error.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ProductDetailListViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingMutipleItemService extends baseservice
{
	public ShoppingMutipleItemService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String list_ids, int start, int end)
	{
		super(ConstData.API_URL_searchMultipleItem, Server, app, user, device, clm_id,
				market_id, base_info);
		listIds=list_ids;
		this.start=start;
		this.end=end;
		
		// This cache setting differs from the other services in this document and is passed
		// through unchanged as config.cacheParam.
		cache = "2#2#1";
	}
	
	protected MutipleItemServiceLinstener serviceLinstener;
	public String listIds;
	public int start;
	public int end;
	
	/**
	 * Keeps only the latest listener; without one, callbacks stop at the base class.
	 */
	public void setMutipleItemServiceLinstener(MutipleItemServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder strbld = new StringBuilder();
		// start and end are written as decimal text, e.g. start 0 and end 9 give "&start=0&end=9";
		// listIds is appended exactly as given.
		strbld.append("listIds=").append(listIds).append("&start=")
				.append(start).append("&end=").append(end)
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
			// The task's callbacks return to the overrides below; an httptaskException is only
			// printed and the listener is not told.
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
		// Retries while enabled and while _count is positive, taking one unit per attempt; once
		// _count is 0, the next error reports Failure.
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
				// An exception from the sleep or getData ends the retries here and reports Failure
				// directly, whatever _count still holds.
				if (serviceLinstener != null && !myExpired)
					serviceLinstener.Failure(result);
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
		ProductDetailListViewModle item;
		try
		{
			// A failed cast or JSON parse becomes an error: its message replaces result.Message
			// and Error may retry or report Failure instead of Success.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new ProductDetailListViewModle(js);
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
	
	public interface MutipleItemServiceLinstener
	{
		abstract void Start(httptaskresult result);

		abstract void Success(httptaskresult result,
				ProductDetailListViewModle item);

		abstract void Failure(httptaskresult result);
	}
}
