/*
 * Changes a user's pay password by posting the mobile validation code, the old and new pay
 * passwords and a session ID. A ChangePayPwdServiceLinstener receives the reply parsed as a
 * ResultViewModle. setconfig fills a Configitem with that body and the cache setting, and execute
 * starts an httptask4ule whose callbacks land in Start, Progress, Error and Complete. Failed
 * replies and unparseable bodies both pass through Error, which resends until the inherited retry
 * count is used up and then reports Failure. No listener is notified once myExpired is set.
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

public class ShoppingChangePayPwdService extends baseservice {
	
	protected ChangePayPwdServiceLinstener serviceLinstener;
	private String _mobileValidateCode;
	private String _oldPayPwd;
	private String _payPwd;
	private String _sessionId;
	
	public ShoppingChangePayPwdService(String Server,AppInfo app, UserInfo user, DeviceInfo device,
			String clm_id, String market_id, String base_info,String mobile_validate_code,String old_pwd,String new_pwd,String session_id) {
		super(ConstData.API_URL_changePayPwd, Server, app, user, device, clm_id, market_id, base_info);
		_mobileValidateCode = mobile_validate_code;
		_oldPayPwd = old_pwd;		
		_payPwd = new_pwd;
		_sessionId = session_id;
		// setconfig hands this value to the request unchanged as config.cacheParam.
		cache =  "0#-1#0";
	}
	
	public void setChangePayPwdServiceLinstener(ChangePayPwdServiceLinstener l){
		serviceLinstener = l;
	}
	
	/**
	 * The user ID comes from the base-class User object at build time. The other fields are
	 * appended in a fixed order as given, so a null becomes the text null.
	 */
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();   		
		sb.append("userID=").append(User.userID);
		sb.append("&mobileValidateCode=").append(_mobileValidateCode);	
		sb.append("&oldPayPwd=").append(_oldPayPwd);
		sb.append("&payPwd=").append(_payPwd);
		sb.append("&sessionId=").append(_sessionId);
		sb.append("&clmID=").append(clmID);						
		sb.append("&marketID=").append(marketID);						
		sb.append("&baseInfo=").append(baseInfo);						
		return sb.toString();
	}
	
	private String initQueryParams()
	{
		return "";
	}
	
	/**
	 * 设置Config参数
	 * @param config
	 */
	protected Configitem setconfig(Configitem config){
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}
	/**
	 * 执行
	 * @param config
	 */
	protected void execute(Configitem config) {
		// The base class runs before the task is built. If httptask4ule cannot be constructed, the
		// exception is printed and neither Start nor Failure reaches the listener from here.
		super.execute(config);
		try{
			httptask4ule task = new httptask4ule(config);
	    	task.SetIhttptaskhandler(this);
	    	task.start();  
	    }catch(httptaskException e){
	    	e.printStackTrace();
	    }	
	}
	
	public void Start(httptaskresult result){
		super.Start(result);
		if(serviceLinstener != null && !myExpired){
			serviceLinstener.Start(result);
		}
	}
	
	public void Progress(httptaskresult result){
		super.Progress(result);
	}
	
	public void Error(httptaskresult result){
		super.Error(result);
		// Each retry lowers _count before sleeping _delay and resending through getData. With
		// _count at 0, or retries disabled, the listener gets Failure straight away.
		if(_retryAble && _count > 0){
			_count--;
			try{
				Thread.sleep(_delay);
				getData();
			}catch(Exception e){
				e.printStackTrace();
				Error(result);
			}
		}else{
			if(serviceLinstener != null && !myExpired){
				serviceLinstener.Failure(result);
			}
		}
	}

	@SuppressWarnings("unused")
	public void Complete(httptaskresult result){
		super.Complete(result);
		ResultViewModle item;
		try{
			String content = (String)result.Response;
	 		JSONObject jsn = new JSONObject(content);
	 		item = new ResultViewModle(jsn);
	 	}catch(Exception e){
	 		e.printStackTrace();
	 		// The exception message is copied into result.Message, so the Failure callback carries
	 		// the parse error text when no retries remain.
	 		result.Message = e.getMessage();
	 		Error(result);
	 		return;
	 	}	
	 	if(serviceLinstener != null && !myExpired){
	 		serviceLinstener.Success(result,item);
	 	}
	}
	
	public interface ChangePayPwdServiceLinstener{
		public void Start(httptaskresult result);
		public void Success(httptaskresult result,ResultViewModle item);
		public void Failure(httptaskresult result);
	}
}
