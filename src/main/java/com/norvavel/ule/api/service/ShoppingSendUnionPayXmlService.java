/*
 * Posts a user ID and a payment response XML string, with an optional serial number, to the
 * sendUnionPayXml endpoint. It reports the ResultViewModle parsed from the reply to an optional
 * listener. setconfig builds the form-style body, and execute starts an httptask4ule that calls
 * back into this object. Complete routes parse failures into Error, which retries via getData
 * while _retryAble holds and _count is above zero, then calls Failure. Listener calls check only
 * for null and ignore myExpired.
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

public class ShoppingSendUnionPayXmlService extends baseservice {
	
	/**
	 * serialNoReq starts empty, so the shorter constructor still sends serialNoReq= with no value.
	 */
	public String userID,lanchPayRspXML,serialNoReq="";
	
	protected SendUnionPayXmlServiceLinstener serviceLinstener;

	public ShoppingSendUnionPayXmlService(String Server, AppInfo app, UserInfo user, DeviceInfo device,String clm_id,String market_id,String base_info, String user_id, String lanch_pay_rsp_xml) {
		super(ConstData.API_URL_sendUnionPayXml, Server, app, user, device, clm_id, market_id, base_info);
		this.userID = user_id;
		// Neither constructor sets a cache value, so setconfig passes whatever cache holds from
		// the base class.
		this.lanchPayRspXML = lanch_pay_rsp_xml;
	}

	public ShoppingSendUnionPayXmlService(String Server, AppInfo app, UserInfo user, DeviceInfo device,String clm_id,String market_id,String base_info, String user_id, String lanch_pay_rsp_xml,String serial_no_req) {
		super(ConstData.API_URL_sendUnionPayXml, Server, app, user, device, clm_id, market_id, base_info);
		this.userID = user_id;
		this.lanchPayRspXML = lanch_pay_rsp_xml;
		this.serialNoReq = serial_no_req;
	}
	
	public void setSendUnionPayXmlServiceLinstener(
			SendUnionPayXmlServiceLinstener l) {
		this.serviceLinstener = l;
	}
    
    /**
     * 初始化参数
     */
    private String initPostParams(){
    	StringBuilder sb = new StringBuilder();
    	// Fields are appended in a fixed order as key=value pairs, and a null field becomes the
    	// text null.
    	sb.append("userID=").append(this.userID)
    		.append("&lanchPayRspXML=").append(this.lanchPayRspXML)
    		.append("&serialNoReq=").append(this.serialNoReq)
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
	        // If building the task throws httptaskException, it is only printed, so neither the
	        // callbacks nor the listener hear of it.
	        task.start();
	    }
	    catch (httptaskException e) {
	        e.printStackTrace();
	    }
	}

	
    public void Start(httptaskresult result) {
		super.Start(result);
		if(serviceLinstener!=null){
			serviceLinstener.Start(result);
		}
        
    }
		
    public void Progress(httptaskresult result) {
    	super.Progress(result);
    }
        
    public void Error(httptaskresult result) {
    	super.Error(result);
    	
    	// A throw from the sleep or getData re-enters Error with _count already lowered. With
    	// _count at 1, a single throw leads straight to Failure.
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
	    	if(serviceLinstener!=null){
	            serviceLinstener.Failure(result);
	    	}
    	}
    }
        
    public void Complete(httptaskresult result) {
    	super.Complete(result);
        ResultViewModle item = null;
		try {
			// Cast, JSON or model errors are caught, their message is moved into result.Message,
			// and the result is passed to Error. The return keeps Success from firing with a null
			// item.
			String content = (String)result.Response;
	        JSONObject jsn = new JSONObject(content);
	        item = new ResultViewModle(jsn);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
        }
        
        if(serviceLinstener!=null){
			serviceLinstener.Success(result, item);
		}
    }
    
    public interface SendUnionPayXmlServiceLinstener {
		public void Start(httptaskresult result);
        public void Success(httptaskresult result,ResultViewModle item);
        public void Failure(httptaskresult result);
    }
}
