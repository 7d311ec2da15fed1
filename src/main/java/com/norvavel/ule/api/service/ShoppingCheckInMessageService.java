/*
 * Fetches a page of inbox messages for a user, filtered by a message status, and gives the parsed
 * MessageInBoxViewModle to a CheckInMessageServiceLinstener. The paging and filter values are
 * public fields that initPostParams reads when setconfig builds the POST body. execute then starts
 * an httptask4ule whose callbacks come back to this object. Error resends while the inherited
 * retry count lasts and then reports Failure. Complete sends unparseable replies through Error.
 * Listener calls here do not depend on myExpired.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.MessageInBoxViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingCheckInMessageService extends baseservice {
	
	protected CheckInMessageServiceLinstener serviceLinstener;
	
	/**
	 * Public and read only when the body is built, so values assigned after construction but
	 * before setconfig runs are the ones sent.
	 */
	public String beginRecord;
	public String pageSize;
	public String userID;
	public String msgStatus; 
	
	public ShoppingCheckInMessageService(String Server,AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id, String base_info,String begin_record,String page_size,String user_id,String msg_status) {
		// cache is not assigned in this constructor, so setconfig passes on whatever value the
		// base class holds.
		super(ConstData.API_URL_checkInMessage, Server, app, user, device, clm_id, market_id, base_info);
		
		beginRecord = begin_record;
		pageSize = page_size;
		userID = user_id;
		msgStatus = msg_status;
	}
	
	public void setCheckInMessageServiceLinstener(CheckInMessageServiceLinstener l){
		serviceLinstener = l;
	}
	
	/**
	 * Paging fields come first, then userID and msgStatus, then the base-class clmID, marketID and
	 * baseInfo. Each value is appended as given, and a null becomes the text null.
	 */
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();   		
		sb.append("beginRecord=").append(beginRecord);	
		sb.append("&pageSize=").append(pageSize);	
		sb.append("&userID=").append(userID);	
		sb.append("&msgStatus=").append(msgStatus);	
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
		// A fresh task is started per call. If the task constructor throws httptaskException, it
		// is printed and the listener hears nothing from this path.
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
		// The listener is called whenever one is set, whether or not myExpired is true.
		if(serviceLinstener != null){
			serviceLinstener.Start(result);
		}
	}
	
	public void Progress(httptaskresult result){
		super.Progress(result);
	}
	
	public void Error(httptaskresult result){
		super.Error(result);
		// Each resend first lowers _count: with _count at 1, the first error waits _delay and
		// calls getData, and the next one reports Failure.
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
			if(serviceLinstener != null){
				serviceLinstener.Failure(result);
			}
		}
	}

	@SuppressWarnings("unused")
	public void Complete(httptaskresult result){
		super.Complete(result);
		MessageInBoxViewModle item;
		try{
			String content = (String)result.Response;
	 		JSONObject jsn = new JSONObject(content);
	 		item = new MessageInBoxViewModle(jsn);
	 	}catch(Exception e){
	 		e.printStackTrace();
	 		// Copying the exception text into result.Message lets the final Failure carry the
	 		// parse error.
	 		result.Message = e.getMessage();
	 		Error(result);
	 		return;
	 	}	
	 	if(serviceLinstener != null){
	 		serviceLinstener.Success(result,item);
	 	}
	}
	
	public interface CheckInMessageServiceLinstener{
		public void Start(httptaskresult result);
		public void Success(httptaskresult result,MessageInBoxViewModle item);
		public void Failure(httptaskresult result);
	}
}
