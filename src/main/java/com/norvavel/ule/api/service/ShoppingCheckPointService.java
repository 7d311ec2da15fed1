/*
 * Queries a user's points, filtered by a query type and a date limit and paged by beginRecord and
 * pageSize. The reply is parsed into a PointInfoViewModle for a CheckPointServiceLinstener. The
 * query values are public fields that initPostParams reads when setconfig builds the POST body.
 * execute starts an httptask4ule that calls back into this object. Error retries while the
 * inherited count allows and then reports Failure, and Complete routes parse failures to Error.
 * Listener calls stop once myExpired is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.PointInfoViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingCheckPointService extends baseservice {
	
	protected CheckPointServiceLinstener serviceLinstener;
	/**
	 * These public fields are read when the body is built, not when the object is constructed, so
	 * later assignments change the next request body.
	 */
	public String userID;
	public String queryType;
	public String dateLimit;
	public String beginRecord;
	public String pageSize;
	
	public ShoppingCheckPointService(String Server,AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id, String base_info,String user_id,String query_type,String date_limit,String begin_record,String page_size) {
		super(ConstData.API_URL_checkMyPoint, Server, app, user, device, clm_id, market_id, base_info);
		
		userID = user_id;
		queryType  = query_type;
		dateLimit = date_limit;
		beginRecord = begin_record;
		pageSize = page_size;
		// setconfig passes this to the request unchanged as config.cacheParam.
		cache =  "0#-1#0";
	}

	public void setCheckPointServiceLinstener(CheckPointServiceLinstener l){
		serviceLinstener = l;
	}
	
	/**
	 * Fields are joined with & in a fixed order, with the base-class clmID, marketID and baseInfo
	 * last. A null value is written as the text null.
	 */
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();   		
		sb.append("userID=").append(userID);
		sb.append("&queryType=").append(queryType);	
		sb.append("&dateLimit=").append(dateLimit);
		sb.append("&beginRecord=").append(beginRecord);
		sb.append("&pageSize=").append(pageSize);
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
		// Runs the base class first, then creates and starts one task with this object as handler.
		// An httptaskException from the constructor is printed and no listener callback follows
		// from this path.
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
		// The count is lowered before each resend, so with _count at 2 the third consecutive error
		// reaches Failure. A throw from the sleep or from getData re-enters Error with the same
		// result.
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
		PointInfoViewModle item;
		try{
			String content = (String)result.Response;
	 		JSONObject jsn = new JSONObject(content);
	 		item = new PointInfoViewModle(jsn);
	 	}catch(Exception e){
	 		e.printStackTrace();
	 		// The parse error text replaces result.Message before Error runs, so it is what a
	 		// final Failure carries.
	 		result.Message = e.getMessage();
	 		Error(result);
	 		return;
	 	}	
	 	if(serviceLinstener != null && !myExpired){
	 		serviceLinstener.Success(result,item);
	 	}
	}
	
	public interface CheckPointServiceLinstener{
		public void Start(httptaskresult result);
		public void Success(httptaskresult result,PointInfoViewModle item);
		public void Failure(httptaskresult result);
	}
}
