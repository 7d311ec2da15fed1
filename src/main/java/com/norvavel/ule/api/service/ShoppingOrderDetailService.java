/*
 * Requests one order's details by posting a user id, order id and escOrderid to the order-detail
 * endpoint, and parses the JSON reply into an OrderDetailViewModle_hide. The ids sit in public
 * fields that setconfig reads when it builds the post body, along with the inherited clmID,
 * marketID and baseInfo. execute runs an httptask4ule that reports back to this object's
 * callbacks. Each callback runs the base class first and notifies the listener only when one is
 * set and myExpired is false. Reply parsing errors and request errors share Error's
 * retry-then-Failure handling.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.OrderDetailViewModle_hide;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingOrderDetailService extends baseservice
{
	public ShoppingOrderDetailService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, String order_id,
			String esc_order_id)
	{
		super(ConstData.API_URL_getOrderDetail, Server, app, user, device, clm_id,
				market_id, base_info);

		userID = user_id;
		orderId = order_id;
		escOrderid = esc_order_id;

		// Cache setting copied unchanged into config.cacheParam by setconfig.
		cache = "0#-1#0";
	}
	
	protected OrderDetailServiceLinstener serviceLinstener;
	public String userID;
	public String orderId;
	public String escOrderid;
	
	/**
	 * Replaces any earlier listener; events before one is set reach only the base class.
	 */
	public void setOrderDetailServiceLinstener(OrderDetailServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder strbld = new StringBuilder();
		// Fields are joined in this fixed order and appended unencoded; a null id appears as the
		// text "null" in the body.
		strbld.append("userID=").append(userID).append("&orderId=")
				.append(orderId).append("&escOrderid=").append(escOrderid)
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
			// Results come back to Start, Error and Complete below; an httptaskException is
			// printed and the listener is not notified.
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
		// Retrying needs _retryAble and a positive _count, which drops by one per retry; once
		// _count reaches 0, Failure goes to the listener.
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
				// After a throw from the sleep or getData, Error runs again with the lowered count
				// and so either retries or reports Failure.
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
		OrderDetailViewModle_hide item;
		try
		{
			// A reply that is not a String or not valid JSON throws; the exception message becomes
			// result.Message and Error decides between a retry and Failure.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new OrderDetailViewModle_hide(js);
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
	
	public interface OrderDetailServiceLinstener
	{
		abstract void Start(httptaskresult result);

		abstract void Success(httptaskresult result,
				OrderDetailViewModle_hide item);

		abstract void Failure(httptaskresult result);
	}
}
