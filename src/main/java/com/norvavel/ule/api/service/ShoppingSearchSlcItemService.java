/*
 * Searches items within a price range and a start-to-end record window. It posts priceStart,
 * priceEnd, start, end and the shared clmID, marketID and baseInfo to the searchSlcItem endpoint.
 * execute starts an httptask4ule that calls back Start, Progress, Error and Complete on this
 * object. Complete parses the reply into a ProductListViewModle for Success, and parse failures go
 * to Error, which retries via getData while retries remain. Listener calls here check only for
 * null and ignore myExpired.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ProductListViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingSearchSlcItemService extends baseservice {

	/**
	 * The price bounds are kept as strings and are sent exactly as given.
	 */
	public String priceStart, priceEnd;
	/**
	 * The record window is written in decimal, so start 0 and end 20 appear in the body as
	 * start=0&end=20.
	 */
	public int start, end;
	protected SearchSlcItemServiceLinstener serviceLinstener;

	public ShoppingSearchSlcItemService(String Server, AppInfo app, UserInfo user, DeviceInfo device,String clm_id,String market_id,String base_info, String price_start, String price_end, int start,int end) {
		super(ConstData.API_URL_searchSlcItem, Server, app, user, device, clm_id, market_id, base_info);
		this.priceStart = price_start;
		this.priceEnd = price_end;
		this.start = start;
		this.end = end;
		
		// setconfig passes this string unchanged to the request config as cacheParam.
		this.cache = "0#-1#0";
	}

    public void setSearchSlcItemServiceLinstener(
			SearchSlcItemServiceLinstener l) {
		this.serviceLinstener = l;
	}
    
    /**
     * 初始化参数
     */
    private String initPostParams(){
    	StringBuilder sb = new StringBuilder();
    	sb.append("priceStart=").append(this.priceStart)
    		.append("&priceEnd=").append(this.priceEnd)
    		.append("&start=").append(start)
    		.append("&end=").append(end)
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
		// The listener is called whenever one is set, regardless of myExpired.
		if(serviceLinstener!=null){
			serviceLinstener.Start(result);
		}
        
    }
		
    public void Progress(httptaskresult result) {
    	super.Progress(result);
    }
        
    public void Error(httptaskresult result) {
    	super.Error(result);
    	
    	// Each retry lowers _count. A throw from the sleep or getData re-enters Error, so with
    	// _count at 2, two throws in a row reach Failure.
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
       ProductListViewModle item = null;
		try {
			// Cast, JSON or model errors are caught and the message goes into result.Message.
			// Error then decides between a retry and Failure, and the return keeps Success from
			// getting a null item.
			String content = (String)result.Response;
	        JSONObject jsn = new JSONObject(content);
	        item = new ProductListViewModle(jsn);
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
    
    public interface SearchSlcItemServiceLinstener {
		public void Start(httptaskresult result);
        public void Success(httptaskresult result,ProductListViewModle item);
        public void Failure(httptaskresult result);
    }

}
