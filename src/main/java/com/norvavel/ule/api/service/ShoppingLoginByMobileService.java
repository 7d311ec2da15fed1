/*
 * Logs a user in with a mobile number and password against the mobile-login endpoint and parses
 * the JSON reply into a UserViewModle for the listener. The constructor stores the credentials;
 * setconfig turns them, together with the inherited clmID, marketID and baseInfo, into the post
 * body. execute runs an httptask4ule that calls back into this object. Start, Error and Complete
 * each call the base class first and then notify the listener only while it is set and myExpired
 * is false. A parse failure in Complete is sent into Error, so it shares the retry-then-Failure
 * path with transport errors.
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

public class ShoppingLoginByMobileService extends baseservice
{
	public ShoppingLoginByMobileService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String mobile_number, String user_passwd)
	{
		super(ConstData.API_URL_LOGINBYMOBILE, Server, app, user, device, clm_id,
				market_id, base_info);

		_mobileNumber = mobile_number;
		_userPasswd = user_passwd;

		// Cache setting passed through unchanged as config.cacheParam in setconfig.
		cache = "0#-1#0";
	}
	
	private String _mobileNumber;
	private String _userPasswd;

	protected LoginByMobileServiceLinstener serviceLinstener;
	
	/**
	 * Replaces any earlier listener; callbacks that fire while it is null are handled only by the
	 * base class.
	 */
	public void setLoginByMobileServiceLinstener(LoginByMobileServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder strbld = new StringBuilder();
		// Parameters are joined in a fixed order without encoding, e.g. mobile 123 and password
		// abc give "mobileNumber=123&userPasswd=abc&clmID=..." followed by the market and base
		// info values.
		strbld.append("mobileNumber=").append(_mobileNumber)
				.append("&userPasswd=").append(_userPasswd).append("&clmID=")
				.append(clmID).append("&marketID=").append(marketID)
				.append("&baseInfo=").append(baseInfo);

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
			// The task reports back through the handler set above; an httptaskException is printed
			// and the listener hears nothing about it.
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
		// Retries only while retrying is enabled and attempts remain; _count drops before each
		// retry, so it reaches 0 after as many retries as it started with.
		if (_retryAble && _count > 0)
		{
			_count--;
			try
			{
				// delay before retrying
				Thread.sleep(_delay);
				// Unlike the other retry paths here, an exception from the sleep or getData ends
				// the retries at once, even if _count is still above 0.
				this.getData();
			} catch (Exception ex)
			{
				// Like the outer else branch, this path reports the failure to the listener.
				ex.printStackTrace();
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
		UserViewModle item;
		try
		{
			// The cast or the JSON parse throws on an unexpected reply; that exception's message
			// becomes result.Message and Error decides between a retry and Failure, so Success is
			// skipped.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new UserViewModle(js);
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
	
	public interface LoginByMobileServiceLinstener
	{
		abstract void Start(httptaskresult result);

		abstract void Success(httptaskresult result, UserViewModle item);

		abstract void Failure(httptaskresult result);
	}
}
