/*
 * Starts binding a bank card and asks the server to send a verification code, handing the parsed
 * ResultViewModle to a registered listener. Holder, card and payment details travel in a
 * BindBanckCardInfo that the service keeps by reference and reads when setconfig builds the POST
 * body. execute starts an httptask4ule that calls back into this object. Complete parses the reply
 * or reroutes to Error, which retries within the inherited limits, and listener calls are skipped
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

/**
 *  绑卡初始化,并获取验证码.
 */
public class ShoppingBindBankCodeService extends baseservice
{
	/**
	 * This holds the card-binding form. ShoppingBindBankPayService sends the same fields again
	 * together with the received code.
	 */
	public static class BindBanckCardInfo
	{
		public String userID;
		public String userName;
		public String userMobile;
		public String certType;
		public String certNo;
		public String cardNo;
		public String needPay;
		public String amount;
		public String orderId;
		
		public BindBanckCardInfo(String user_id,String user_name,String user_mobile,String cert_type,String cert_no,String card_no,boolean need_pay,String amount,String order_id)
		{
			userID=user_id;
			userName=user_name;
			userMobile=user_mobile;
			certType=cert_type;
			certNo=cert_no;
			cardNo=card_no;
			// The flag becomes the text the server receives: true gives Y and false gives N, so
			// needPay is never null.
			if(need_pay)
				needPay="Y";
			else
				needPay="N";
			this.amount=amount;
			orderId=order_id;
		}
	}
	
	private BindBanckCardInfo _bindBanckCardInfo;
	
	public ShoppingBindBankCodeService(String Server,AppInfo app,UserInfo user,DeviceInfo device,String clm_id,String market_id,String base_info,
			BindBanckCardInfo info)
	{
		super(ConstData.API_URL_getCodeBindBankCard,Server,app,user,device,clm_id,market_id,base_info);
		// The reference is stored rather than a copy, so changes to the object's fields before the
		// body is built are what gets sent.
		_bindBanckCardInfo=info;
		cache="0#-1#0";
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected BindBankCodeServiceLinstener serviceLinstener; // 完成回调
	public void setBindBankCodeServiceLinstener(BindBankCodeServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//初始化服务消息体参数
	//根据业务自定义修改
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// The fields go in a fixed order, then the shared clmID, marketID and baseInfo. A null
		// field is written as the text null, and a null info makes this line throw
		// NullPointerException.
		sb.append("userID=").append(_bindBanckCardInfo.userID).append("&userName=").append(_bindBanckCardInfo.userName)
		  .append("&userMobile=").append(_bindBanckCardInfo.userMobile)
		  .append("&certType=").append(_bindBanckCardInfo.certType)
		  .append("&certNo=").append(_bindBanckCardInfo.certNo)
		  .append("&cardNo=").append(_bindBanckCardInfo.cardNo)
		  .append("&needPay=").append(_bindBanckCardInfo.needPay)
		  .append("&amount=").append(_bindBanckCardInfo.amount)
		  .append("&orderId=").append(_bindBanckCardInfo.orderId);
		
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
			// The exception is only printed, and the listener gets no callback when the task
			// cannot be created.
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
		// With _retryAble set and _count at 1, one more getData follows after _delay. The next
		// failure, with _count at 0, reaches Failure.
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
			// Routing parse errors through Error lets them use the same retries. The return stops
			// Success from firing with a null item.
			Error(result);
			return;
		}
		if(serviceLinstener!=null && !myExpired)
			serviceLinstener.Success(result,item);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//请求事件接口
	public interface BindBankCodeServiceLinstener
	{
		// 开始
		public void Start(httptaskresult result);
		// 完成
		public void Success(httptaskresult result,ResultViewModle item); 
		// 错误处理
		public void Failure(httptaskresult result); 
	}
}
