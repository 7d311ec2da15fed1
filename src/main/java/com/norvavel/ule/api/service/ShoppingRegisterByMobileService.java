/*
 * Registers a user by mobile number. A MobileRegisterInfo carries the form fields, and setconfig
 * serializes them with the shared clmID, marketID and baseInfo into a form-style body for the
 * register endpoint. execute starts an httptask4ule that calls back into this object. Complete
 * turns the reply into a UserViewModle for the listener's Success and sends parse failures through
 * Error. Error retries via getData while _retryAble holds and _count is above zero, then calls
 * Failure. Listener calls are skipped while myExpired is set.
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

public class ShoppingRegisterByMobileService extends baseservice {

	/**
	 * Holds the registration form values. The fields default to empty strings, but the constructor
	 * overwrites all nine, so null arguments stay null and are later sent as the text null.
	 */
	public static class MobileRegisterInfo{
		String mobileNumber="";
		String userPasswd="";
		String confirmPasswd="";
		String mobileValidateCode="";
		String userName="";
		String gender="";
		String userNameEn="";
		String groupId="";
		String userFlag="";
		
		public MobileRegisterInfo(String mobile_number,String user_pwd,String confirm_pwd,String mobile_validate_code,String user_name,String gender,String user_name_en,String group_id,String user_flag){
			this.mobileNumber = mobile_number;
			this.userPasswd = user_pwd;
			this.confirmPasswd = confirm_pwd;
			this.mobileValidateCode = mobile_validate_code;
			this.userName = user_name;
			this.gender = gender;
			this.userNameEn = user_name_en;
			this.groupId = group_id;
			this.userFlag = user_flag;
		}
	}
	/**
	 * 调用手机号注册服务的参数 
	 */
	private MobileRegisterInfo _regsterInfo;
    /**
     * This listener is optional; when it is null the request still runs, but no one is told of
     * start, success or failure.
     */
    protected RegisterByMobileServiceLinstener serviceLinstener;
	
    /**
     * 初始化参数
     */
    private String initPostParams(){
    	StringBuilder sb = new StringBuilder();
    	// Reads _regsterInfo directly, so a service built with a null info object throws here when
    	// setconfig prepares the config.
    	sb.append("mobileNumber=").append(_regsterInfo.mobileNumber)
    		.append("&userPasswd=").append(_regsterInfo.userPasswd)
    		.append("&confirmPasswd=").append(_regsterInfo.confirmPasswd)
    		.append("&mobileValidateCode=").append(_regsterInfo.mobileValidateCode)
    		.append("&userName=").append(_regsterInfo.userName)
    		.append("&gender=").append(_regsterInfo.gender)
    		.append("&userNameEn=").append(_regsterInfo.userNameEn)
    		.append("&groupId=").append(_regsterInfo.groupId)
    		.append("&userFlag=").append(_regsterInfo.userFlag)
    		.append("&clmID=").append(clmID)
    		.append("&marketID=").append(marketID)
    		.append("&baseInfo=").append(baseInfo);
    	return sb.toString();
    }
    
    private String initQueryParams(){
    	return "";
    }
	
    public void setRegisterByMobileServiceLinstener(
			RegisterByMobileServiceLinstener l) {
		this.serviceLinstener = l;
	}
    
    
    
    /**
     * 
     * @param app 本地app信息对象
     * @param user 本地用户信息对象
     * @param device 本地设备信息对象
     * @param clm_id 联盟ＩＤ
     * @param market_id 商户ＩＤ
     * @param base_info 基础数据
     * @param regster_info 注册基础信息
     */
	public ShoppingRegisterByMobileService(String Server, AppInfo app, UserInfo user, DeviceInfo device,String clm_id,
			String market_id, String base_info,MobileRegisterInfo regster_info)
	{
		super(ConstData.API_URL_REGISTER, Server, app, user, device,
				clm_id, market_id, base_info);
		this._regsterInfo = regster_info;
		// setconfig passes this string unchanged to the request config as cacheParam.
		this.cache = "0#-1#0";
	}
	
	@Override
	protected Configitem setconfig(Configitem config)
	{
		config.PostParams = this.initPostParams();
		config.QueryParams = this.initQueryParams();
		config.cacheParam = cache;
		return config;
	}
	
	@Override
    protected void execute(Configitem config) {
	
	    // The base execute runs first, then the task is created with this object as its handler.
	    // If the task constructor throws httptaskException, the error is only printed, so no
	    // callback or listener call follows.
	    super.execute(config);
	
	    try {
	        httptask4ule task = new httptask4ule(config);
	        task.SetIhttptaskhandler(this);
	        task.start();
	    }
	    catch (httptaskException e) {
	        e.printStackTrace();
	    }
	}

	
    public void Start(httptaskresult result) {
		super.Start(result);
		if(serviceLinstener!=null && !myExpired){
			serviceLinstener.Start(result);
		}
        
    }
		
    public void Progress(httptaskresult result) {
    	super.Progress(result);
    }
        
    public void Error(httptaskresult result) {
    	super.Error(result);
    	
    	// Retries consume _count. With _count at 1, a single throw from the sleep or getData
    	// re-enters Error with _count now 0 and goes straight to Failure.
    	if(_retryAble && _count>0){
    		_count--;
    		try{
    			Thread.sleep(_delay);
    			this.getData();
            }catch(Exception e){
            	e.printStackTrace();
            	this.Error(result);
            }
    		
    	}else{
	    	if(serviceLinstener!=null && !myExpired){
	            serviceLinstener.Failure(result);
	    	}
    	}
    }
        
    public void Complete(httptaskresult result) {
    	super.Complete(result);
        UserViewModle item = null;
		try {
			String content = (String)result.Response;
	        JSONObject js = new JSONObject(content);
	        // Any cast, JSON or model error is caught, and its message replaces result.Message.
	        // The early return keeps Success from seeing a null item.
	        item = new UserViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
		}
        
        if(serviceLinstener!=null && !myExpired){
			serviceLinstener.Success(result, item);
		}
    }


    
    
    public interface RegisterByMobileServiceLinstener {
		public void Start(httptaskresult result);
        public void Success(httptaskresult result,UserViewModle item);
        public void Failure(httptaskresult result);
    }
	
}
