/*
 * Posts an inbox message update (message id, user id, status and an inbox-delete value, plus the
 * baseservice column, market and base info) and relays the HTTP task's callbacks to an
 * UpdateMsgServiceLinstener. setconfig builds the form body, and execute launches httptask4ule
 * with this object as its handler. Error and Complete then choose between retrying, Failure and
 * Success. Listener calls here do not check myExpired, and the constructor leaves cache as the
 * superclass set it.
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

public class  ShoppingUpdateMsgService  extends baseservice {
	/**
	 * These public fields are read by initPostParams each time setconfig runs, so a change made
	 * before that call is carried into the body.
	 */
	public String msgID ;
	public String  userID ;
	public String  msgStatus ;
	public String  isInboxDel;

	protected UpdateMsgServiceLinstener serviceLinstener;
	
	public ShoppingUpdateMsgService( String Server, AppInfo app,UserInfo user,DeviceInfo device, String clm_id, String market_id, String base_info,
			 String msg_id, String user_id, String msg_status,String is_in_box_del )
 {
		super( ConstData.API_URL_updateInBoxMsg ,Server,app,user,device,clm_id,market_id,base_info);
		msgID = msg_id ;
		userID = user_id ;
		msgStatus = msg_status ;
		isInboxDel = is_in_box_del ;
	}

	
	public void setUpdateMsgServiceLinstener(UpdateMsgServiceLinstener l){
		serviceLinstener = l;
	}
	
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("msgID=").append(msgID)
		  .append("&userID=").append(userID)
		  .append("&msgStatus=").append(msgStatus)
		  .append("&isInboxDel=").append(isInboxDel)
		  .append("&clmID=").append(clmID)
		  .append("&marketID=").append(marketID)
		  .append("&baseInfo=").append(baseInfo);
		return sb.toString();
	}
	
	private String initQueryParams() {
		return "";
	}
	
	@Override
	protected Configitem setconfig(Configitem config) {
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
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
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void Start(httptaskresult result) {
		super.Start(result);
		if(serviceLinstener!=null){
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
		
		// A retry decrements _count before sleeping _delay and calling getData. Once _count
		// reaches zero, or retries are off, the listener gets Failure.
		if(_retryAble && _count>0){
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
				Error(result);
			}
		}else{
			if(serviceLinstener!=null){
				serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	public void Complete(httptaskresult result) {
		// A body that is not a String, is not valid JSON or is rejected by ResultViewModle lands
		// in the catch. Its message is copied into result.Message and the error path runs, which
		// may start a new request, and return keeps Success from also firing.
		super.Complete(result);
		ResultViewModle item;
		try {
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
			serviceLinstener.Success(result,item);
		}
	}

	public interface UpdateMsgServiceLinstener {
		void Start(httptaskresult result);
		void Success(httptaskresult result,ResultViewModle item);
		void Failure(httptaskresult result);
	}
	

}
