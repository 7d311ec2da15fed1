/*
 * Requests the details of one order, identified by user, orderId and escOrderid, and hands the
 * parsed BigOrderDetailViewModle to a registered listener. setconfig builds the POST body from the
 * stored fields, and execute starts an httptask4ule that calls back into this object. Complete
 * parses the reply or falls back to Error, which retries while the inherited _retryAble and _count
 * allow. Each listener call is skipped once myExpired is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.BigOrderDetailViewModle;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/**
 * 获取大单的详情
 */
public class ShoppingBigOrderService extends baseservice
{
	public String userID;
	public String orderId;
	public String escOrderid;
	
	public ShoppingBigOrderService(String Server,AppInfo app,UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,
			String user_id,String order_id,String esc_order_id)
	{
		super(ConstData.API_URL_getOrderInfo,Server,app,user,device,clm_id,market_id,base_info);
		userID=user_id;
		orderId=order_id;
		escOrderid=esc_order_id;
		// This is set in the constructor so that setconfig can copy it into config.cacheParam.
		cache="0#-1#0";
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected BigOrderServiceLinstener serviceLinstener; // 完成回调
	public void setBigOrderServiceLinstener(BigOrderServiceLinstener l) {
		serviceLinstener = l;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//初始化服务消息体参数
	//根据业务自定义修改
	private String initPostParams(){
		StringBuilder sb = new StringBuilder();
		// For user u1, order 100 and escOrderid e7, the body begins
		// userID=u1&orderId=100&escOrderid=e7, followed by the shared parameters.
		sb.append("userID=").append(userID)
		  .append("&orderId=").append(orderId)
		  .append("&escOrderid=").append(escOrderid);		
		//公共参数
		//clmID=*&marketID=*&baseInfo=*
		sb.append("&clmID=").append(clmID).append("&marketID=").append(marketID).append("&baseInfo=").append(baseInfo);
		return sb.toString();
	}	
	private String initQueryParams()
	{
		return "";
	}	
	@Override
	protected Configitem setconfig(Configitem config) 
	{
		config.PostParams=initPostParams();
		// Query parameters stay empty, so this service's values travel only in the POST body.
		config.QueryParams=initQueryParams();
		config.cacheParam=cache;
		return config;
	} 
	@Override
	protected void execute(Configitem config) 
	{
		super.execute(config);		
		//初始化httptask并开始执行		
		try
		{
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		} 
		catch (httptaskException e)
		{
			// The exception is only printed, so no Failure reaches the listener if the task cannot
			// be created.
			e.printStackTrace();
		} 
	}
	@Override
	public void Start(httptaskresult result)
	{	
		super.Start(result);
		if(serviceLinstener!=null && !myExpired)
			serviceLinstener.Start(result);
	}
	@Override
	public void Progress(httptaskresult result)
	{	
		// Progress is only forwarded to the base class, because the listener interface has no
		// progress callback.
		super.Progress(result);
	}
	@Override
	public void Error(httptaskresult result)
	{
		super.Error(result);
		// A retry happens only while retries are allowed and budget remains. Once _count is 0 or
		// retries are off, the failure goes to the listener instead.
		if(_retryAble && _count>0)
		{
			_count--;
			try 
			{
				Thread.sleep(_delay);
				getData();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Error(result);
			}
		}
		else
		{
			if(serviceLinstener!=null && !myExpired)
				serviceLinstener.Failure(result);
		}
	}
	@Override
	public void Complete(httptaskresult result)
	{		
		super.Complete(result);
		BigOrderDetailViewModle item=null;		
		try
		{			
			//原始返回结果
			String content = (String)result.Response;
			JSONObject js=new JSONObject(content);			
			//数据实体
			item=new BigOrderDetailViewModle(js);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result.Message=ex.getMessage();
			// The exception message replaces result.Message, so the listener's Failure sees why
			// parsing failed unless a retry succeeds first.
			Error(result);
			return;
		}
		if(serviceLinstener!=null && !myExpired)
			serviceLinstener.Success(result,item);
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//请求事件接口
	public interface BigOrderServiceLinstener
	{
		// 开始
		public void Start(httptaskresult result);
		// 完成
		public void Success(httptaskresult result,BigOrderDetailViewModle item); 
		// 错误处理
		public void Failure(httptaskresult result); 
	}
}
