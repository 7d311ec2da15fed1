/*
 * Sends a pre-order request for a phone number, item and user, then reports the outcome to an
 * optional listener. setconfig packs the fields into a form-style body, and execute hands the
 * config to an httptask4ule that calls back Start, Progress, Error and Complete on this object.
 * Complete parses the reply into a PreOrederModle. Parse failures go through Error, which retries
 * via getData while _retryAble holds and _count is above zero. Listener calls are skipped while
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
import com.norvavel.ule.common.domain.PreOrederModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingPreOrderService extends baseservice {

    public String phoneNumber,itemInfo,userID;
    
    public ShoppingPreOrderService(String Server, AppInfo app, UserInfo user, DeviceInfo device,String clm_id,String market_id,String base_info, String phone_number, String item_info,String user_id) {
		super(ConstData.API_URL_preOrder, Server, app, user, device, clm_id, market_id, base_info);
		phoneNumber = phone_number;
		itemInfo = item_info;
		userID = user_id;
		// setconfig passes this string unchanged to the request config as cacheParam.
		this.cache = "0#-1#0";
	}

    protected PreOrderServiceLinstener serviceLinstener;

    
    public void setPreOrderServiceLinstener(
			PreOrderServiceLinstener l) {
		this.serviceLinstener = l;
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
    	
    	// Each retry lowers _count. If the sleep or getData throws, Error re-enters with the
    	// lowered count, so with _count at 2, two throws in a row end in the listener's Failure.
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
        PreOrederModle item = null;
		try {
			String content = (String)result.Response;
	        // A non-String response, unparseable JSON or a model constructor error all fall into
	        // the catch. The catch copies the message into result.Message and returns, so Success
	        // never receives a null item.
	        JSONObject js = new JSONObject(content);
	        item = new PreOrederModle(js);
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
    
    /**
     * 初始化参数
     */
    private String initPostParams(){
    	StringBuilder sb = new StringBuilder();
    	// Values are appended without change, so a null field becomes the text null.
    	sb.append("phoneNumber=").append(phoneNumber)
			.append("&itemInfo=").append(itemInfo)
			.append("&userID=").append(userID)
			.append("&clmID=").append(clmID)
			.append("&marketID=").append(marketID)
			.append("&baseInfo=").append(baseInfo);
    	return sb.toString();
    }
    
    private String initQueryParams(){
    	return "";
    }
    
    
    public interface PreOrderServiceLinstener {
		public void Start(httptaskresult result);
        public void Success(httptaskresult result,PreOrederModle item);
        public void Failure(httptaskresult result);
    }
    
}
