/*
 * Fetches one saved delivery address by user and address id and passes the parsed AddressViewModle
 * to a registered listener. setconfig builds the request from the stored ids, and execute starts
 * an httptask4ule that calls back into Start, Error and Complete here. Complete either delivers
 * the model or reroutes a parse failure into Error and its retry loop. Listener calls are skipped
 * once the inherited myExpired flag is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AddressViewModle;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/**
 * 收货地址详情
 */
public class ShoppingAddressDetailService extends baseservice
{
	private String _userID;
	private String _addressid;
	
	public ShoppingAddressDetailService(String Server,AppInfo app,UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,
			String user_id,String address_id)
	{
		super(ConstData.API_URL_addressDetail,Server,app,user,device,clm_id,market_id,base_info);
		_userID=user_id;
		_addressid=address_id;
		cache="0#-1#0";
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected AddressDetailServiceLinstener serviceLinstener; // 完成回调
	public void setAddressDetailServiceLinstener(AddressDetailServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//初始化服务消息体参数
	//根据业务自定义修改
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// Values are appended as given, and a null id shows up as the text null. For user u1 and
		// address a9 the body begins userID=u1&addressid=a9&clmID=.
		sb.append("userID=").append(_userID).append("&addressid=").append(_addressid);
		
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
		//必选参数
		config.PostParams=initPostParams();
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
			// A task that cannot be built is only printed, so no listener callback follows from
			// this path.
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
		super.Progress(result);
	}
	@Override
	public void Error(httptaskresult result)
	{
		super.Error(result);
		// Each failure spends one retry. With _count at 2, getData is called twice more and the
		// third failure reaches Failure. If the sleep or getData throws, Error recurses with the
		// already lowered count, so the recursion ends at zero.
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
		AddressViewModle item=null;		
		try
		{			
			//原始返回结果
			String content = (String)result.Response;
			JSONObject js=new JSONObject(content);			
			//数据实体
			item=new AddressViewModle(js);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result.Message=ex.getMessage();
			// A reply that is not a String, is not valid JSON or is rejected by the model is
			// treated as a failed request and may be retried. Returning keeps Success from firing
			// with a null item.
			Error(result);
			return;
		}
		if(serviceLinstener!=null && !myExpired)
			serviceLinstener.Success(result,item);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//请求事件接口
	public interface AddressDetailServiceLinstener
	{
		// 开始
		public void Start(httptaskresult result);
		// 完成
		public void Success(httptaskresult result,AddressViewModle item); 
		// 错误处理
		public void Failure(httptaskresult result); 
	}
}
