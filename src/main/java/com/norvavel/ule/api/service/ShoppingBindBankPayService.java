/*
 * Completes a bank card binding by sending the card details together with the code the user
 * received, and passes the parsed ResultViewModle to a registered listener. It reuses
 * ShoppingBindBankCodeService.BindBanckCardInfo, so the object filled for the code request can be
 * passed here along with the code. setconfig builds the POST body, and execute starts an
 * httptask4ule that calls back into this object. Complete parses the reply or falls back to Error
 * and its retry loop, and listener calls stop once myExpired is set.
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

/**
 *  绑卡验证
 */
public class ShoppingBindBankPayService extends baseservice
{
	private ShoppingBindBankCodeService.BindBanckCardInfo _bindBanckCardInfo;
	private String _mobileValidateCode;
	
	public ShoppingBindBankPayService(String Server,AppInfo app,UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,
			ShoppingBindBankCodeService.BindBanckCardInfo info,String mobile_validate_code)
	{
		super(ConstData.API_URL_BindAndPay,Server,app,user,device,clm_id,market_id,base_info);
		_bindBanckCardInfo=info;
		// The code is stored as given and appended after the card fields. The info object is kept
		// by reference, so its fields are read when the body is built.
		_mobileValidateCode=mobile_validate_code;
		cache="0#-1#0";
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected BindBankPayServiceLinstener serviceLinstener; // 完成回调
	public void setBindBankPayServiceLinstener(BindBankPayServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//初始化服务消息体参数
	//根据业务自定义修改
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// This uses the same fields and order as the code request, with mobileValidateCode added
		// last before the shared clmID, marketID and baseInfo. A null info throws
		// NullPointerException here.
		sb.append("userID=").append(_bindBanckCardInfo.userID).append("&userName=").append(_bindBanckCardInfo.userName)
		  .append("&userMobile=").append(_bindBanckCardInfo.userMobile)
		  .append("&certType=").append(_bindBanckCardInfo.certType)
		  .append("&certNo=").append(_bindBanckCardInfo.certNo)
		  .append("&cardNo=").append(_bindBanckCardInfo.cardNo)
		  .append("&needPay=").append(_bindBanckCardInfo.needPay)
		  .append("&amount=").append(_bindBanckCardInfo.amount)
		  .append("&orderId=").append(_bindBanckCardInfo.orderId)
		  .append("&mobileValidateCode=").append(_mobileValidateCode);
		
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
			// This object becomes the task's handler, which is how the overrides below receive the
			// outcome. A failed construction is only printed.
			task.SetIhttptaskhandler(this);
			task.start();
		} 
		catch (httptaskException e)
		{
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
		if(_retryAble && _count>0)
		{
			_count--;
			try 
			{
				// Sleeping blocks the thread that delivered the error. _count was lowered first,
				// so if getData throws, the recursive Error still counts down and ends in Failure.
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
		ResultViewModle item=null;		
		try
		{			
			//原始返回结果
			String content = (String)result.Response;
			JSONObject js=new JSONObject(content);			
			//数据实体
			item=new ResultViewModle(js);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result.Message=ex.getMessage();
			// A bad or non-String reply becomes a request failure with the exception message in
			// result.Message, and it may be retried. The return skips Success.
			Error(result);
			return;
		}
		if(serviceLinstener!=null && !myExpired)
			serviceLinstener.Success(result,item);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//请求事件接口
	public interface BindBankPayServiceLinstener
	{
		// 开始
		public void Start(httptaskresult result);
		// 完成
		public void Success(httptaskresult result,ResultViewModle item); 
		// 错误处理
		public void Failure(httptaskresult result); 
	}
}
