/*
 * Fetches the shopping cart by posting the session id and user id with the baseservice column,
 * market and base info, and hands the parsed cart to a ViewCartServiceLinstener. setconfig builds
 * the form body, and execute starts httptask4ule with this object as its callback handler.
 * Complete turns the JSON reply into a ViewCarViewModle. While myExpired is set, none of the
 * listener methods is called from any callback.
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
import com.norvavel.ule.common.domain.ViewCarViewModle;

import org.json.me.JSONObject;

public class ShoppingViewCartService extends baseservice {
	protected ViewCartServiceLinstener serviceLinstener;
	
	private String _sessionId;
	private String _userId;
	
	public ShoppingViewCartService(String Server, AppInfo app,UserInfo user,DeviceInfo device, String clm_id, String market_id, String base_info, String session_id, String user_id) {
		super(ConstData.API_URL_viewCart,Server,app,user,device,clm_id,market_id,base_info);
		_sessionId = session_id;
		_userId = user_id;
		// Overrides the superclass cache value; setconfig copies it into config.cacheParam.
		cache = "0#-1#0";
	}
	
	public void setViewCartServiceLinstener(ViewCartServiceLinstener l){
		serviceLinstener = l;
	}
	
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		// The session and user values go first, followed by clmID, marketID and baseInfo. A null
		// value is written as "null".
		sb.append("sessionId=").append(_sessionId)
		  .append("&userID=").append(_userId)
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
		if(serviceLinstener!=null && !myExpired){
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
		
		// With _count at 1, the first error spends it on a new request and the next error reports
		// Failure. If the sleep or getData throws, Failure is reported at once instead of
		// re-entering Error, so any remaining retries go unused.
		if(_retryAble && _count>0){
			_count--;
			//内部重试逻辑
			try {
				Thread.sleep(_delay);
				getData();
			} catch (Exception e) {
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

	@Override
	public void Complete(httptaskresult result) {
		super.Complete(result);
		ViewCarViewModle item;
		try {
			String content = (String)result.Response;
							
            JSONObject js = new JSONObject(content);          
            // Any exception from the cast, the JSON parse or ViewCarViewModle sets result.Message
            // and goes through Error. The return keeps Success from running as well.
            item = new ViewCarViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
		}
		if(serviceLinstener!=null && !myExpired){
			serviceLinstener.Success(result,item);
		}
	}

	public interface ViewCartServiceLinstener {
		void Start(httptaskresult result);
		void Success(httptaskresult result,ViewCarViewModle item);
		void Failure(httptaskresult result);
	}
}
