/*
 * Posts a user id and order id to the ConstData.API_URL_codPay endpoint and reports the outcome
 * through a CodPayServiceLinstener. setconfig builds the post body, and execute starts an
 * httptask4ule with this service as its handler. The Start, Error and Complete overrides pass
 * events to the listener unless myExpired is set. Complete parses the reply into a
 * ResultViewModle. A parse failure goes through Error, which retries while retries are allowed and
 * otherwise reports Failure.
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
import com.norvavel.ule.util.UleLog;

import org.json.me.JSONObject;

public class ShoppingCodPayService extends baseservice{
	public interface CodPayServiceLinstener {
		public void Start(httptaskresult state);
		public void Success(httptaskresult state,ResultViewModle item);
		public void Failure(httptaskresult state);
	}
	
	protected CodPayServiceLinstener serviceLinstener;
	
	public String userID;
	public String escOrderId;
	public ShoppingCodPayService(String Server,AppInfo app,UserInfo user,DeviceInfo device,
			String clm_id, String market_id, String base_info,
			String user_id,String esc_order_id) {
		super(ConstData.API_URL_codPay,Server,app,user,device,clm_id,market_id, base_info);
		userID = user_id;
		escOrderId = esc_order_id;
		cache = "0#-1#0";
	}
	
	public void setCodPayServiceLinstener(CodPayServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// Fields are read when the body is built, not at construction, so any later change to the
		// public userID or escOrderId is what gets sent. A null value is appended as the text
		// null.
		sb.append("userID=").append(userID)
		.append("&escOrderId=").append(escOrderId)
		.append("&clmID=").append(clmID)
		.append("&marketID=").append(marketID)
		.append("&baseInfo=").append(baseInfo);
		
		return sb.toString();
	}
	private String initQueryParams()
	{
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
		try
		{
			// If the task cannot be created, the exception is only logged, and no listener method
			// is called from here.
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		}
		catch(httptaskException e)
		{
			e.printStackTrace();
			UleLog.error(this.getClass().getSimpleName()+"_"+"execute", e.getMessage());
		}
		
	}
	
	

	@Override
	public void Start(httptaskresult result) {
		super.Start(result);
		if(serviceLinstener!=null)
		{
			if(!myExpired)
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
		// Each retry takes one from _count and waits _delay before getData reissues the request.
		// With _count at 2, the first two errors retry and the third reaches Failure.
		if(_retryAble && _count > 0)
		{
			_count--;
			try
			{
				Thread.sleep(_delay);
				getData();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				UleLog.error(this.getClass().getSimpleName()+"_"+"Error", e.getMessage());
				this.Error(result);
			}
			
		}
		else
		{
			if(serviceLinstener!=null)
			{
				if(!myExpired)
					serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	public void Complete(httptaskresult result) {
		super.Complete(result);
		JSONObject jsn ;
		ResultViewModle item ;
		try
		{
			// A Response that is not a String, or is not valid JSON, throws here. The catch stores
			// the message in result.Message and hands over to Error, so a bad body can be retried
			// instead of reaching Success.
			String content = (String) result.Response;
			jsn = new JSONObject(content);
			
			item = new ResultViewModle(jsn);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			UleLog.error(this.getClass().getSimpleName()+"_"+"Complete", e.getMessage());
			result.Message = e.getMessage();
			Error(result);
			return;
		}

		if(serviceLinstener!=null)
		{
			if(!myExpired)
				serviceLinstener.Success(result, item);
		}
	}
	
	
}
