/*
 * Requests one range of a user's favorite stores and hands the parsed list to a listener as a
 * StoreFavoriteViewModle. The constructor stores the endpoint, user id, session id and the start
 * and end bounds. setconfig writes them into the POST body, and execute launches an httptask4ule
 * whose callbacks return to Start, Error and Complete. An unparseable reply goes through Error,
 * which retries within _count before reporting Failure.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.StoreFavoriteViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingStoreFavoriteQueryService extends baseservice {
	
	public String usrId ;
	public String sessionId;
	
	/**
	 * Range bounds, sent as decimal text; the code does not check that start is not above end.
	 */
	public int start ; 	
	public int end ;

	/**
	 * 店铺收藏查询接口
	 * @param Server
	 * @param app
	 * @param user
	 * @param device
	 * @param clm_id
	 * @param market_id
	 * @param base_info
	 * @param user_id
	 * @param session_id
	 * @param start
	 * @param end
	 */
	public  ShoppingStoreFavoriteQueryService(String Server, AppInfo app, UserInfo user, DeviceInfo device,
			String clm_id, String  market_id, String base_info, 
			String user_id, String session_id, int start, int end){
		// No cache string is set here, so setconfig forwards the inherited value.
		super(ConstData.API_URL_storeFavoriteQuery, Server, app, user, device, clm_id,market_id,base_info);
		
		usrId = user_id;
		sessionId = session_id;
		
		this.start = start;
		this.end = end;
	}

	/**
	 * Notified only when non-null; no myExpired check is made.
	 */
	protected StoreFavoriteQueryServiceLinstener serviceLinstener;
	public void setStoreFavoriteQueryServiceLinstener(StoreFavoriteQueryServiceLinstener l) {
		serviceLinstener = l;
	}
	
	/**
	 * 初始化Post请求的参数
	 */
	private String initPostParams(){
		// With start 0 and end 9 the body holds "...&sessionId=s1&start=0&end=9&clmID=...".
		StringBuilder sb = new StringBuilder();
		
		sb.append("usrId=").append(usrId);
		sb.append("&sessionId=").append(sessionId);
		sb.append("&start=").append(start);
		sb.append("&end=").append(end);
		
		sb.append("&clmID=").append(clmID);
		sb.append("&marketID=").append(marketID);
		sb.append("&baseInfo=").append(baseInfo);

		return sb.toString();
	}
	
	/**
	 * 初始化Query Url请求的参数
	 */
	private String initQueryParams(){
		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		// Reads start and end when it runs, so another range needs the fields changed before this
		// call.
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}
	
	@Override
	protected void execute(Configitem config) {
		super.execute(config);
		try {
			// A failed task build is only printed and no callback follows.
			httptask4ule task = new httptask4ule(config);			
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void Start(httptaskresult result) {
		super.Start(result);
		if (serviceLinstener!=null)
		{
			serviceLinstener.Start(result);
		}
	}

	@Override
	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	@Override
	public void Error(httptaskresult result) {
		super.Error(result);
		// Retries spend one _count each after a blocking _delay ms sleep; with _count 1, the
		// second error reports Failure.
		if (_retryAble && _count > 0){
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			}catch (Exception e) {
				e.printStackTrace();
				// If retrying throws, the same result re-enters Error and the count check repeats.
				Error(result);
			}
		}
		else{
			if (serviceLinstener!=null)
			{
				serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	public void Complete(httptaskresult result) {
		super.Complete(result);
		
		StoreFavoriteViewModle item;
		try {
			String content = (String) result.Response;
			JSONObject jsn = new JSONObject(content);
			// The view model is built from the whole reply object; any cast or parse exception is
			// caught below.
			item = new StoreFavoriteViewModle(jsn);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			// A parse failure is routed like a request error, so it may cause a resend instead of
			// Success.
			Error(result);
			return;
		}
		
		if (serviceLinstener!= null)
		{
			serviceLinstener.Success(result,item);
		}
	}
	
	/**
	 * service回调函数
	 *
	 */
	public interface StoreFavoriteQueryServiceLinstener {
		public void Start(httptaskresult result);
		public void Success(httptaskresult result,StoreFavoriteViewModle item);
		public void Failure(httptaskresult result);
	}
	
	
}
