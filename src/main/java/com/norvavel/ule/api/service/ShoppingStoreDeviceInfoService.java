/*
 * Sends a device's push token, push flag, user id, uuid, device type and version to the server,
 * then reports the parsed result. Two constructors fill the same fields; the shorter one leaves
 * version as an empty string. setconfig builds the POST body from the fields, and execute starts
 * an httptask4ule that calls back into Start, Error and Complete. Complete builds a
 * ResultViewModle or sends a bad reply into Error, which retries within the inherited limit before
 * calling Failure. Unlike some sibling services, it notifies its listener without a myExpired
 * check.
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

public class ShoppingStoreDeviceInfoService extends baseservice{
	
	public String deviceToken;
	public String pushFlag;
	public String userId;
	public String uuid;
	public String deviceType;
	/**
	 * Starts as "" so the shorter constructor still sends "version=" with an empty value rather
	 * than "null".
	 */
	public String version = "";

    /**
     * Leaves version at its default of "".
     */
    public ShoppingStoreDeviceInfoService(String Server,AppInfo app,UserInfo user,DeviceInfo device,
			String clm_id,String  market_id,String base_info,
			String device_token,String push_flag,String user_id,String uuid,String device_type) {
		// cache is not assigned in this class, so setconfig passes on whatever value the base
		// class holds.
		super(ConstData.API_URL_storeDeviceInfo,Server,app, user, device, clm_id,market_id,base_info);
		
		deviceToken = device_token;
		pushFlag = push_flag;
		userId = user_id;
		this.uuid = uuid;
		deviceType=device_type;
	}

    public ShoppingStoreDeviceInfoService(String Server,AppInfo app,UserInfo user,DeviceInfo device,
			String clm_id,String  market_id,String base_info,
			String device_token,String push_flag,String user_id,String uuid,String device_type, String version) {
		super(ConstData.API_URL_storeDeviceInfo,Server,app, user, device, clm_id,market_id,base_info);

		deviceToken = device_token;
		pushFlag = push_flag;
		userId = user_id;
		this.uuid = uuid;
		deviceType=device_type;
		this.version = version;
	}
	
	
	/**
	 * Optional; every notification is guarded by a null check only.
	 */
	protected StoreDeviceInfoServiceLinstener serviceLinstener;
	public void setStoreDeviceInfoServiceLinstener(StoreDeviceInfoServiceLinstener l) {
		serviceLinstener = l;
	}
	
	/**
	 * 初始化Post请求的参数
	 */
	private String initPostParams(){
		// Nine fields are appended in fixed order; e.g. version "" yields
		// "...&deviceType=x&version=&clmID=...", and a null field appends "null".
		StringBuilder sb = new StringBuilder();
		
		sb.append("deviceToken=").append(deviceToken);
		sb.append("&pushFlag=").append(pushFlag);
        sb.append("&userId=").append(userId);
		sb.append("&uuid=").append(uuid);
		sb.append("&deviceType=").append(deviceType);
		sb.append("&version=").append(version);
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
		
		// Reads the public fields at call time, so changes made after construction but before this
		// runs are sent.
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}
	
	@Override
	protected void execute(Configitem config) {
		
		super.execute(config);
		try {
			// If construction fails, the exception is only printed and no callback fires.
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
		// Each retry spends one _count and sleeps _delay ms on the calling thread before getData;
		// with _count 1, one retry is tried and the second error reports Failure.
		if (_retryAble && _count > 0){
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			}catch (Exception e) {
				e.printStackTrace();
				// A throw while retrying re-enters Error with the same result, so the remaining
				// _count still bounds the attempts.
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
			// A non-String Response fails the cast and is caught below like malformed JSON.
			String content = (String) result.Response;
			JSONObject jsn = new JSONObject(content);
			item = new ResultViewModle(jsn);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			// Parse failures go through Error, so they can be retried instead of reported at once.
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
	public interface StoreDeviceInfoServiceLinstener {
		public void Start(httptaskresult result);
		public void Success(httptaskresult result,ResultViewModle item);
		public void Failure(httptaskresult result);
	}
}
