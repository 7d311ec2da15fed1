/*
 * Asks the server to send a code to a mobile number. The number is posted with clmID, marketID and
 * baseInfo to the SMS endpoint through an httptask4ule that calls back into this object. Complete
 * parses the reply into a ResultViewModle for the listener's Success. Parse failures go to Error,
 * which retries via getData while _retryAble holds and _count is above zero, and otherwise calls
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
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingRegisterCodeService extends baseservice {

	/**
	 * The number is stored as given, and setconfig later sends it verbatim, so a null becomes the
	 * text null.
	 */
	public ShoppingRegisterCodeService(String Server, AppInfo app, UserInfo user, DeviceInfo device,String clm_id,String market_id,String base_info,String mobile_umber) {
		super(ConstData.API_URL_SENDMMS, Server, app, user, device, clm_id, market_id, base_info);
		this._mobileNumber = mobile_umber;
		this.cache = "0#-1#0";
	}
	
    private String _mobileNumber;

    protected RegisterCodeServiceLinstener serviceLinstener;
    
    /**
     * 初始化参数
     */
    private String initPostParams(){
    	StringBuilder sb = new StringBuilder();
    	sb.append("mobileNumber=").append(this._mobileNumber)
    		.append("&clmID=").append(clmID)
    		.append("&marketID=").append(marketID)
    		.append("&baseInfo=").append(baseInfo);
    	return sb.toString();
    }
    
    private String initQueryParams(){
    	return "";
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
    	
    	// Here a throw from the sleep or getData reports Failure at once, even if _count would
    	// allow more retries. With _count at 3 and a throw on the first retry, the listener gets
    	// Failure and _count is left at 2.
    	if(_retryAble && _count>0){
    		_count--;
    		try{
    			Thread.sleep(_delay);
    			this.getData();
            }catch(Exception e){
            	e.printStackTrace();
            	if (serviceLinstener != null && !myExpired)
            		serviceLinstener.Failure(result);
            }
    		
    	}else{
	    	if(serviceLinstener!=null && !myExpired){
	            serviceLinstener.Failure(result);
	    	}
    	}
    }
        
    public void Complete(httptaskresult result) {
    	super.Complete(result);
        ResultViewModle item = null;
		try {
			String content = (String)result.Response;
	        JSONObject js = new JSONObject(content);
	        // Cast, JSON or model errors are caught and their message is put in result.Message.
	        // Error then decides between a retry and Failure, and the return stops Success from
	        // firing.
	        item = new ResultViewModle(js);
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

    
	public void setRegisterCodeServiceLinstener(
			RegisterCodeServiceLinstener l) {
		this.serviceLinstener = l;
	}

    
    public interface RegisterCodeServiceLinstener {
		public void Start(httptaskresult result);
        public void Success(httptaskresult result,ResultViewModle item);
        public void Failure(httptaskresult result);
    }
	
}
