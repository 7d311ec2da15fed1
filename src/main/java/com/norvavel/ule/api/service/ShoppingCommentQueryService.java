/*
 * Requests the comments for one product, within a start-to-end range, from
 * ConstData.API_URL_commentQuery and delivers them as a CommentsViewModle. Building the request,
 * starting the task, passing events to the listener (gated by myExpired), JSON parsing and retry
 * on error follow the same sequence as the other shopping services. Unlike them, it sets a
 * different cache string, which setconfig copies into the task config.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.CommentsViewModle;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingCommentQueryService extends baseservice{
	public interface CommentQueryServiceLinstener {
		public void Start(httptaskresult state);
		public void Success(httptaskresult state,CommentsViewModle item);
		public void Failure(httptaskresult state);
	}
	
	protected CommentQueryServiceLinstener serviceLinstener;
	
	/**
	 * These fields are public and read only when the post body is built, so they can be changed
	 * after construction to ask for another product or range.
	 */
	public String productId;
	public int start;
	public int end;
	public ShoppingCommentQueryService(String Server,AppInfo app,UserInfo user,DeviceInfo device,
			String clm_id, String market_id, String base_info,String product_id,int start,int end) {
		super(ConstData.API_URL_commentQuery,Server,app,user,device,clm_id,market_id, base_info);
		productId = product_id;
		this.start = start;
		this.end = end;
		cache = "2#2#1";
	}
	public void setCommentQueryServiceLinstener(CommentQueryServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// Example: productId P1, start 0 and end 9 give a body that begins
		// productId=P1&start=0&end=9, followed by clmID, marketID and baseInfo. The ints are
		// written in decimal.
		sb.append("productId=").append(productId)
		.append("&start=").append(start)
		.append("&end=").append(end)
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
			// Only a stack trace is printed if the task cannot be built, and the listener hears
			// nothing.
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		}
		catch(httptaskException e)
		{
			e.printStackTrace();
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
				// Unlike Complete, this path leaves result.Message as it was, so a later Failure
				// carries the earlier message.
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
		JSONObject js ;
		CommentsViewModle item ;
		try
		{
			// A Response that is not a String, or malformed JSON, is routed to Error with the
			// exception message, which may trigger a retry.
			String content = (String) result.Response;
			js = new JSONObject(content);
			
			item = new CommentsViewModle(js);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result.Message = e.getMessage();
			this.Error(result);
			return;
		}

		if(serviceLinstener!=null)
		{
			if(!myExpired)
				serviceLinstener.Success(result, item);
		}
	}
	
}
