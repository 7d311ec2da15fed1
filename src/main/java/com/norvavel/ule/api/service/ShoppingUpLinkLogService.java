/*
 * Posts a type and an active value to the ConstData.API_URL_upLinkLog endpoint and returns the
 * reply as a ResultViewModle. setconfig builds the POST body from those two values plus the
 * inherited clmID, marketID and baseInfo, and passes this instance's cache string as cacheParam.
 * execute starts an httptask4ule with this object as handler, so callbacks arrive in Start, Error
 * and Complete. A reply that fails to parse is routed through Error, which retries while _count is
 * positive and then reports Failure. Listener calls are suppressed once myExpired is set.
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

public class ShoppingUpLinkLogService extends baseservice {

	private String _type;
    private String _active;
	public ShoppingUpLinkLogService(
			String Server,
			AppInfo app,
			UserInfo user,
			DeviceInfo device,
			String clm_id,
			String market_id,
			String base_info,
			String type ,
			String active
	) {
		super(ConstData.API_URL_upLinkLog,
				Server ,
				app ,
				user,
				device,
				clm_id,
				market_id,
				base_info);
		_type =type;
        _active =active;
		// This cache string is copied into config.cacheParam when setconfig runs.
		this.cache="0#-1#0";
	}

	/**
	 * Null until setUpLinkLogServiceLinstener is called; the request still runs without a
	 * listener, but results go nowhere.
	 */
	protected UpLinkLogServiceLinstener serviceLinstener;

	public interface UpLinkLogServiceLinstener {
		public void Start(httptaskresult result);

		public void Success(httptaskresult result, ResultViewModle item);

		public void Failure(httptaskresult result);
	}

	public void setUpLinkLogServiceLinstener(UpLinkLogServiceLinstener l) {
		this.serviceLinstener = l;
	}

	private String initPostParams()
	{
		// Example: type "t" and active "1" give "type=t&active=1&clmID=…&marketID=…&baseInfo=…".
		StringBuilder sb =new StringBuilder();
		sb.append("type=").append(_type);
        sb.append("&active=").append(_active);
		sb.append("&clmID=").append(clmID);
		sb.append("&marketID=").append(marketID);
		sb.append("&baseInfo=").append(baseInfo);
		return sb.toString();
	}
	private String initQueryParams()
	{
		return "";
	}

	protected Configitem setconfig(Configitem config)
	{
		config.PostParams =initPostParams();
		config.QueryParams =initQueryParams();
		config.cacheParam =this.cache;
		return config;
	}
	
	protected void execute(Configitem config)
	{
		super.execute(config);
		httptask4ule task;
		try {
			task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			// A construction failure is only printed; neither Success nor Failure follows.
			e.printStackTrace();
		}
	}
	
	public void Start(httptaskresult result)
	{
		super.Start(result);
		if (serviceLinstener != null && !myExpired) {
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
		// Each retry lowers _count before waiting _delay ms and re-requesting. An exception
		// recurses into Error, so repeated failures walk _count down to 0 and end in Failure.
		if(this._retryAble&&this._count>0)
		{
			this._count--;
			try {
				Thread.sleep(this._delay);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
				this.Error(result);
			}
		}
		else
		{
			if (serviceLinstener != null && !myExpired) {
				serviceLinstener.Failure(result);
			}
		}
	}

	public void Complete(httptaskresult result) {
		super.Complete(result);
		ResultViewModle item;
		try {
			// Any exception from the cast, the JSON parse or ResultViewModle stores its message
			// and goes to Error, so Success is only called with a fully built item.
			String content = (String) result.Response;
			JSONObject jsn = new JSONObject(content);
			item = new ResultViewModle(jsn);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			this.Error(result);
			return;
		}
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Success(result, item);
		}
	}

}
