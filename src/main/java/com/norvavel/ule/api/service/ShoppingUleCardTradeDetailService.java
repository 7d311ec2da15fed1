/*
 * Posts a card number, card password, query type and time range to the
 * ConstData.API_URL_ulecardSearchTrade endpoint and returns the reply as a cardtradeViewModle. The
 * constructor fixes those five values and a cache string; setconfig writes them with the inherited
 * clmID, marketID and baseInfo into the POST body and cacheParam. execute starts an httptask4ule
 * whose callbacks return to Start, Error and Complete here. Parse failures flow into Error, which
 * retries while _count is positive and then reports Failure. Listener calls are skipped when
 * myExpired is set.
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
import com.norvavel.ule.common.domain.cardtradeViewModle;

import org.json.me.JSONObject;

public class ShoppingUleCardTradeDetailService extends baseservice {

	private String _cardNo;
	private String _cardPwd;
	private String _queryType;
	private String _startTime;
	private String _endTime;
	/**
	 * The start and end times are passed through as given strings; no date parsing or range check
	 * happens in this class.
	 */
	public ShoppingUleCardTradeDetailService(
			String Server,
			AppInfo app,
			UserInfo user,
			DeviceInfo device,
			String clm_id,
			String market_id,
			String base_info,
			String card_no ,
			String card_pwd ,
			String query_type ,
			String start_time ,
			String end_time
	) {
		super(ConstData.API_URL_ulecardSearchTrade,
				Server ,
				app ,
				user,
				device,
				clm_id,
				market_id,
				base_info);
		_cardNo =card_no;
		_cardPwd =card_pwd;
        _queryType =query_type;
        _startTime =start_time;
        _endTime =end_time;
		// Unlike the other services in this package that set a cache string, this one uses
		// "2#2#1"; setconfig forwards it unchanged as config.cacheParam.
		this.cache="2#2#1";
	}

	/**
	 * Null until setUleCardTradeDetailServiceLinstener is called; every callback null-checks it.
	 */
	protected UleCardTradeDetailServiceLinstener serviceLinstener;

	public interface UleCardTradeDetailServiceLinstener {
		public void Start(httptaskresult result);

		public void Success(httptaskresult result, cardtradeViewModle item);

		public void Failure(httptaskresult result);
	}

	public void setUleCardTradeDetailServiceLinstener(UleCardTradeDetailServiceLinstener l) {
		this.serviceLinstener = l;
	}

	private String initPostParams()
	{
		// Example: card "c1", password "p", type "1", times "a" and "b" give
		// "cardNo=c1&cardPwd=p&queryType=1&startTime=a&endTime=b&clmID=…&marketID=…&baseInfo=…".
		StringBuilder sb =new StringBuilder();
		sb.append("cardNo=").append(_cardNo);
		sb.append("&cardPwd=").append(_cardPwd);
        sb.append("&queryType=").append(_queryType);
        sb.append("&startTime=").append(_startTime);
        sb.append("&endTime=").append(_endTime);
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
			// If the task cannot be built, the exception is printed and the listener is never
			// told.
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
		// A retry lowers _count, sleeps _delay and calls getData again. Exceptions recurse into
		// Error, and the falling _count guarantees the chain ends in the Failure branch. The
		// exception message is not written to result here.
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
		cardtradeViewModle item;
		try {
			// The cast, the JSON parse and the cardtradeViewModle constructor share one catch,
			// which records the message and turns the failure into an Error.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new cardtradeViewModle(js);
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
