/*
 * Sends a request that binds a card number and card password to a user ID and reports the outcome
 * to an optional BindUleCardServiceLinstener. setconfig fills a Configitem with a POST body built
 * from the constructor arguments and the base-class fields. execute then starts an httptask4ule,
 * which calls Start, Progress, Error and Complete back on this object. Complete turns the reply
 * into a ResultViewModle. Bad replies and transport errors both go through Error, which resends
 * while the inherited retry count allows and only then reports Failure. No listener call is made
 * once myExpired is set.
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

public class ShoppingBindUleCardService extends baseservice {
	
	protected BindUleCardServiceLinstener serviceLinstener;
	private String _userID;
	private String _cardNo;
	private String _cardPwd;
	
	public ShoppingBindUleCardService(String Server,AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id, String base_info,String user_id,String card_no,String card_pwd) {
		super(ConstData.API_URL_bindUleCard, Server, app, user, device, clm_id, market_id, base_info);
		
		_userID = user_id;
		_cardNo = card_no;
		_cardPwd = card_pwd;
		// This value is not read here; setconfig passes it to the request unchanged as
		// config.cacheParam.
		cache = "0#-1#0";
	}

	public void setBindUleCardServiceLinstener(BindUleCardServiceLinstener l){
		serviceLinstener = l;
	}
	
	/**
	 * Builds the form-style body in a fixed order: the three card fields, then clmID, marketID and
	 * baseInfo from the base class, joined with &. Values are appended as given, so a null field
	 * becomes the text null.
	 */
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();   		
		sb.append("userID=").append(_userID);	
		sb.append("&cardNo=").append(_cardNo);	
		sb.append("&cardPwd=").append(_cardPwd);	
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
		// The base class runs first, and then a new task is created on every call. If the task
		// constructor throws httptaskException, the trace is printed and no listener callback
		// comes from this path.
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
		// Each pass spends one retry: with _count at 2, the first two errors wait _delay and
		// resend through getData, and the third error reaches Failure.
		if(_retryAble && _count > 0){
			_count--;
			try{
				Thread.sleep(_delay);
				getData();
			}catch(Exception e){
				e.printStackTrace();
				// If the sleep or the resend throws, Error runs again with the same result, which
				// spends another retry or ends in Failure.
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
			// A failed cast, JSON parse or view-model build sends the result to Error instead of
			// Success, so a malformed body can also cause a resend. In this class result.Message
			// is left unchanged.
			String content = (String)result.Response;
	 		JSONObject js = new JSONObject(content);
	 		item = new ResultViewModle(js);
	 	}catch(Exception e){
	 		e.printStackTrace();
	 		Error(result);
	 		return;
	 	}	
	 	if(serviceLinstener != null && !myExpired){
	 		serviceLinstener.Success(result,item);
	 	}
	}
	
	public interface BindUleCardServiceLinstener{
		public void Start(httptaskresult result);
		public void Success(httptaskresult result,ResultViewModle item);
		public void Failure(httptaskresult result);
	}
}
