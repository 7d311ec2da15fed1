/*
 * Fetches the details of one delivery order for a user and delivers them to a listener as an
 * OrderDetailViewModle. The constructor records the endpoint, user id and order id, and sets this
 * call's cache string. setconfig writes these into the POST body, and execute starts an
 * httptask4ule whose callbacks come back to Start, Error and Complete here. A reply that cannot be
 * parsed is sent through Error, which retries while _retryAble and _count allow and then reports
 * Failure. No listener is notified after myExpired is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.OrderDetailViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/**
 *-----------------------------------------------------------------
 * 订单详情
 *-----------------------------------------------------------------
 */
public class ShoppingSmallOrderService extends baseservice{
	
	/***********请求参数***********/
	public String userID;				//用户ID（必传）
	/**
	 * Public, like userID, so it can be changed after construction; setconfig reads whatever value
	 * it holds then.
	 */
	public String deleveryOrderId;				// 订单ID（必传）
	
	/**
	 * 订单详情
	 * @param Server 服务器地址
	 * @param app AppInfo
	 * @param user UserInfo
	 * @param device DeviceInfo
	 * @param clm_id 市场渠道
	 * @param market_id 市场id
	 * @param base_info 公共信息
	 * @param user_id 用户ID（必传）
	 * @param delevery_order_id 订单ID（必传）
	 */
	public ShoppingSmallOrderService(String Server,AppInfo app,UserInfo user,DeviceInfo device,
			String clm_id,String  market_id,String base_info,
			String user_id,String delevery_order_id){
		
		super(ConstData.API_URL_orderDetail,Server,app, user, device, clm_id,market_id,base_info);
		userID = user_id;
		deleveryOrderId=delevery_order_id;	
		// Given to config.cacheParam unchanged; the base and task code decide what it means.
		cache = "2#1#6";
	}

	/**
	 * May stay null; every notify step checks for that before calling.
	 */
	protected SmallOrderServiceLinstaner serviceLinstener;
	public void setSmallOrderServiceLinstaner(SmallOrderServiceLinstaner l) {
		serviceLinstener = l;
	}
	
	/**
	 * 初始化Post请求的参数
	 */
	private String initPostParams(){
		// With user "u1" and order "o5" the body starts "userID=u1&deleveryOrderId=o5", followed
		// by the three shared fields.
		StringBuilder sb = new StringBuilder();
		
		sb.append("userID=").append(userID);
		sb.append("&deleveryOrderId=").append(deleveryOrderId);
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
		
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}
	
	@Override
	protected void execute(Configitem config) {
		
		super.execute(config);
		try {
			// A failed task build is only printed: the listener gets neither Start nor Failure.
			httptask4ule task = new httptask4ule(config);			
			// Makes this service the handler, so the task's results reach the overrides below.
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void Start(httptaskresult result) {
		super.Start(result);
		if (serviceLinstener!=null&&!myExpired)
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
		// _count drops by one per retry, and getData repeats the request after a blocking _delay
		// ms sleep; Failure is sent only once _count is 0 or retrying is off.
		if (_retryAble && _count > 0){
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			}catch (Exception e) {
				e.printStackTrace();
				// A throw during sleep or resend feeds the same result back into Error, so the
				// count still limits the attempts.
				Error(result);
			}
		}
		else{
			if (serviceLinstener!=null&&!myExpired)
			{
				serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	public void Complete(httptaskresult result) {
		
		super.Complete(result);
		
		OrderDetailViewModle item;
		try {
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			// The whole reply text is parsed as one JSON object before the view model is built
			// from it; any exception here is handled below.
			item = new OrderDetailViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			// Handled as an error, which means a parse failure can cause a new request rather than
			// an immediate Failure.
			Error(result);
			return;
		}
		if (serviceLinstener!= null&&!myExpired)
		{
			serviceLinstener.Success(result,item);
		}
	}
	
	/**
	 * service回调函数
	 *
	 */
	public interface SmallOrderServiceLinstaner {
		public void Start(httptaskresult result);
		public void Success(httptaskresult result,OrderDetailViewModle item);
		public void Failure(httptaskresult result);
	}
}
