/*
 * Posts the user id, order id, user name, signNo, mobile, certificate number and channel, and
 * passes the parsed BindPayCodeViewNewModle to a registered listener. The public fields are read
 * when setconfig builds the POST body, and execute starts an httptask4ule that calls back into
 * this object. Complete parses the reply or hands off to Error, which retries within the inherited
 * _retryAble, _count and _delay. Each listener call is skipped once myExpired is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.BindPayCodeViewNewModle;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/**
 * 绑卡支付初始化并获取验证码<br>
 */
public class ShoppingBindPayCodeNewService extends baseservice
{
	/**
	 * These fields are public and mutable, and initPostParams reads them at request time, so
	 * values changed after construction are what gets sent.
	 */
	public String usrId;
	public String escOrderId;
	public String userName;
	public String signNo;
	public String mobile;
	public String certNo;
	public String channel;
	
	public ShoppingBindPayCodeNewService(String Server,AppInfo app,UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,
			String user_id,String esc_order_id,String user_name,String sign_no,String mobile,String cert_no,String channel)
	{
		// No cache value is set here, so config.cacheParam receives whatever the inherited cache
		// field already holds.
		super(ConstData.API_URL_getCodePostBindPayNew,Server,app,user,device,clm_id,market_id,base_info);
		usrId=user_id;
		escOrderId=esc_order_id;
		userName=user_name;
		signNo=sign_no;
		this.mobile=mobile;
		certNo=cert_no;
		this.channel=channel;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected BindPayCodeNewServiceLinstener serviceLinstener; // 完成回调
	public void setBindPayCodeNewServiceLinstener(BindPayCodeNewServiceLinstener l) {
		serviceLinstener = l;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//初始化服务消息体参数
	//根据业务自定义修改
	private String initPostParams(){
		StringBuilder sb = new StringBuilder();
		// The user id is sent under the key usrId. For usrId u1 and userName n the body begins
		// usrId=u1&userName=n&mobile=, and a null field is written as the text null.
		sb.append("usrId=").append(usrId).append("&userName=").append(userName)
		  .append("&mobile=").append(mobile)
		  .append("&certNo=").append(certNo)
		  .append("&signNo=").append(signNo)
		  .append("&escOrderId=").append(escOrderId)
		  .append("&channel=").append(channel);
		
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
		// Query parameters stay empty, so all of this service's values go in the POST body.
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
			// The exception is only printed, and the listener hears nothing if the task cannot be
			// created.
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
		// A retry is attempted only while _retryAble is set and _count is above 0. Each attempt
		// lowers _count first, so recursion after a throwing getData stops at zero.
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
		BindPayCodeViewNewModle item=null;		
		try
		{			
			//原始返回结果
			String content = (String)result.Response;
			JSONObject js=new JSONObject(content);			
			//数据实体
			item=new BindPayCodeViewNewModle(js);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result.Message=ex.getMessage();
			// A parse failure takes the error path with the exception message stored in
			// result.Message. The return prevents Success from firing with a null item.
			Error(result);
			return;
		}
		if(serviceLinstener!=null && !myExpired)
			serviceLinstener.Success(result,item);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//请求事件接口
	public interface BindPayCodeNewServiceLinstener
	{
		// 开始
		public void Start(httptaskresult result);
		// 完成
		public void Success(httptaskresult result,BindPayCodeViewNewModle item);
		// 错误处理
		public void Failure(httptaskresult result);
	}
}
