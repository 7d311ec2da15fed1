/*
 * Asks the server to remove a store from a user's favorites and passes the parsed outcome to a
 * listener. The constructor records the endpoint and the user, session and store ids, which
 * setconfig writes into the POST body. execute starts an httptask4ule that reports back through
 * Start, Error and Complete. Complete builds a ResultViewModle, and a reply that will not parse is
 * sent into Error. Error retries through getData within the inherited _count before calling
 * Failure.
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

/**
 *-----------------------------------------------------------------
 * 删除店铺收藏
 *-----------------------------------------------------------------
 */		   
public class ShoppingStoreFavoriteDelService extends baseservice{

	/**
	 * The body key is "usrId", matching this field's spelling.
	 */
	public String usrId ;
	public String sessionId;
	public String storeId;

	/**
	 * 删除店铺收藏
	 * @param Server 服务器地址
	 * @param app AppInfo
	 * @param user UserInfo
	 * @param device DeviceInfo
	 * @param clm_id 市场渠道
	 * @param market_id 市场id
	 * @param base_info 公共信息
	 * @param user_id 用户ID
	 * @param session_id sessionID
	 * @param store_id 店铺ID
	 */
	public  ShoppingStoreFavoriteDelService(String Server, AppInfo app, UserInfo user, DeviceInfo device,
			String clm_id, String  market_id, String base_info,
			String user_id, String session_id, String store_id) {
		// cache is left unset here, so the base class value reaches cacheParam.
		super(ConstData.API_URL_storeFavoriteDel, Server, app, user, device, clm_id,market_id,base_info);
		usrId = user_id;
		sessionId = session_id;
		storeId = store_id;
	}
	
	/*
	 *  Callback
	 */
	protected StoreFavoriteDelServiceLinstener serviceLinstener;
	/**
	 * Optional; null is checked before each callback, and no myExpired check is applied.
	 */
	public void setStoreFavoriteDelServiceLinstener(StoreFavoriteDelServiceLinstener l) {
		serviceLinstener = l;
	}
	
	/**
	 * 初始化Post请求的参数
	 */
	private String initPostParams(){
		// Same key order as the add service: e.g. "usrId=u1&sessionId=s1&storeId=9&clmID=..."; a
		// null field appends "null".
		StringBuilder sb = new StringBuilder();

		sb.append("usrId=").append(usrId);
		sb.append("&sessionId=").append(sessionId);
		sb.append("&storeId=").append(storeId);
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
		
		// Uses the field values at the moment of the call; the query part is always empty.
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}
	
	@Override
	protected void execute(Configitem config) {
		
		super.execute(config);
		try {
			// If the task cannot be created, the exception is printed and neither a retry nor a
			// callback follows.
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
		// Each retry costs one _count and a blocking sleep of _delay ms before getData resends;
		// with _count 0, the first error goes straight to Failure.
		if (_retryAble && _count > 0){
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			}catch (Exception e) {
				e.printStackTrace();
				// A throw during retry feeds the same result back into Error, so the attempt count
				// still ends the loop.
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
		
		ResultViewModle item;
		try {
			String content = (String) result.Response;
			JSONObject jsn = new JSONObject(content);
			// Any cast or JSON exception while building the result is caught below.
			item = new ResultViewModle(jsn);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			// A bad reply is handled like a network error, so it can be retried and never reaches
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
	 *
	 */
	public interface StoreFavoriteDelServiceLinstener {
		public void Start(httptaskresult result);
		public void Success(httptaskresult result,ResultViewModle item);
		public void Failure(httptaskresult result);
	}

}
