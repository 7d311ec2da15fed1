/*
 * Posts a string to the ConstData.API_URL_twoDimensionCode endpoint and delivers the reply as a
 * TwoDimensionResultModle to an optional listener. setconfig builds the POST body from the url
 * field and the inherited clmID, marketID and baseInfo. execute starts an httptask4ule that calls
 * back into this object's Start, Error and Complete. Errors, including a reply that fails to
 * parse, retry through getData while _count is positive and then end in Failure. No myExpired
 * check gates the listener here.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.TwoDimensionResultModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingTwoDimensionCodeService extends baseservice {
	// 用二维码可识别的字符串
	public String url;

	public ShoppingTwoDimensionCodeService(
			String Server,
			AppInfo app,
			UserInfo user,
			DeviceInfo device,
			String clm_id,
			String market_id,
			String base_info,
			String url)
	{
		super(ConstData.API_URL_twoDimensionCode,
				Server ,
				app ,
				user,
				device,
				clm_id,
				market_id,
				base_info);
		// The cache field is not set here, so setconfig copies the inherited value.
		this.url =url;
	}

	/**
	 * Null until setTwoDimensionCodeServiceLinstener is called; all three listener calls are
	 * null-checked.
	 */
	protected TwoDimensionCodeServiceLinstaner serviceLinstener;

	public interface TwoDimensionCodeServiceLinstaner {
		public void Start(httptaskresult result);

		public void Success(httptaskresult result, TwoDimensionResultModle item);

		public void Failure(httptaskresult result);
	}

	public void setTwoDimensionCodeServiceLinstaner(TwoDimensionCodeServiceLinstaner l) {
		this.serviceLinstener = l;
	}

	private String initPostParams()
	{
		StringBuilder sb =new StringBuilder();
		// Example: url "abc" gives "url=abc&clmID=…&marketID=…&baseInfo=…"; the value is appended
		// exactly as stored.
		sb.append("url=").append(url);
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
			// Registering this object as the handler sends the task's lifecycle callbacks to the
			// overrides below.
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}
	
	public void Start(httptaskresult result)
	{
		super.Start(result);
		if (serviceLinstener != null) {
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
		// Each pass lowers _count, then sleeps _delay and re-requests. A thrown exception recurses
		// into Error, and with _count shrinking, the chain always reaches the Failure branch.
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
			if (serviceLinstener != null) {
				serviceLinstener.Failure(result);
			}
		}
	}

	public void Complete(httptaskresult result) {
		super.Complete(result);
		TwoDimensionResultModle item;
		try {
			// The cast, the JSON parse and the TwoDimensionResultModle constructor share one
			// catch. Any of them failing skips Success and reuses Error's retry and Failure path.
			String content = (String) result.Response;
			JSONObject jsn = new JSONObject(content);
			item = new TwoDimensionResultModle(jsn);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			this.Error(result);
			return;
		}
		if (serviceLinstener != null) {
			serviceLinstener.Success(result, item);
		}
	}

}
