/*
 * Changes a login password by posting the fields held in a ChangePwdInfo, followed by clmID,
 * marketID and baseInfo. A ChangePwdServiceLinstener receives the reply parsed as a
 * ResultViewModle. setconfig fills a Configitem and execute starts an httptask4ule that calls back
 * into this object. Error resends while the inherited retry count allows, and Complete converts
 * unparseable replies into errors. Listener calls are skipped once myExpired is set.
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

public class ShoppingChangePwdService extends baseservice {
	
	protected ChangePwdServiceLinstener serviceLinstener;
	
	/**
	 * Read each time initPostParams runs, so a null ChangePwdInfo passed to the constructor only
	 * fails when the body is built.
	 */
	private ChangePwdInfo _changePwdInfo;
	public ShoppingChangePwdService(String Server,AppInfo app, UserInfo user, DeviceInfo device,
			String clm_id, String market_id, String base_info,ChangePwdInfo change_pwd_info) {
		super(ConstData.API_URL_changePwdForLogin, Server, app, user, device, clm_id, market_id, base_info);
		_changePwdInfo = change_pwd_info;
		
		// Passed unchanged to the request as config.cacheParam.
		cache = "0#-1#0";
	}

	public void setChangePwdServiceLinstener(ChangePwdServiceLinstener l){
		serviceLinstener = l;
	}
	
	/**
	 * Reads the package-private fields of ChangePwdInfo directly. The order is mobile number, old
	 * password, validation code, new password and confirmation. The two new-password values are
	 * sent as they are, with no comparison here.
	 */
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();   		
		sb.append("mobileNumber=").append(_changePwdInfo.mobileNumber);	
		sb.append("&oldPasswd=").append(_changePwdInfo.oldPasswd);	
		sb.append("&mobileValidateCode=").append(_changePwdInfo.mobileValidateCode);	
		sb.append("&userPasswd=").append(_changePwdInfo.userPasswd);	
		sb.append("&confirmPasswd=").append(_changePwdInfo.confirmPasswd);	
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
		// One task per call, with this object as handler. An httptaskException from the
		// constructor is printed and nothing is reported to the listener from this path.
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
		// With _count at 2, two errors each sleep _delay and resend through getData, and a third
		// goes to Failure. A throw during the sleep or the resend re-enters Error and spends
		// another count.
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
	 		JSONObject js = new JSONObject(content);
	 		item = new ResultViewModle(js);
	 	}catch(Exception e){
	 		e.printStackTrace();
	 		// Overwrites result.Message with the exception text so that a final Failure shows why
	 		// parsing failed.
	 		result.Message = e.getMessage();
	 		Error(result);
	 		return;
	 	}	
	 	if(serviceLinstener != null && !myExpired){
	 		serviceLinstener.Success(result,item);
	 	}
	}
	
	/**
	 * Every field starts as an empty string, but the constructor overwrites all five with its
	 * arguments, so a null argument still reaches the body as the text null.
	 */
	public static class ChangePwdInfo{
		String mobileNumber = "";
		String oldPasswd = "";
		String mobileValidateCode = "";
		String userPasswd = "";
		String confirmPasswd = "";
		
		public ChangePwdInfo(String mobile_number,String old_pwd,String mobile_validate_code,String user_pwd,String confirm_pwd){
			mobileNumber = mobile_number;	
			oldPasswd = old_pwd;	
			mobileValidateCode = mobile_validate_code;	
			userPasswd = user_pwd;	
			confirmPasswd = confirm_pwd;	
		}
	}
	
	public interface ChangePwdServiceLinstener{
		public void Start(httptaskresult result);
		public void Success(httptaskresult result,ResultViewModle item);
		public void Failure(httptaskresult result);
	}
}
