/*
 * Pays an order from card balances by posting the order ID, card details, pay password, pay type
 * and a caller-supplied signature with its sign type. The reply is parsed into an
 * OrderPaymentViewModle for a CardBalancePayServiceLinstener. setconfig supplies the POST body and
 * cache setting, and execute starts an httptask4ule that calls back into this object. Error
 * resends while the inherited retry count lasts and then reports Failure. Complete turns parse
 * failures into errors. The static buildSignParams builds a separate key=value string from the
 * same payment fields, in a different key order from the POST body.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.OrderPaymentViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingCardBalancePayService extends baseservice {
	
	protected CardBalancePayServiceLinstener serviceLinstener;
	private String _orderId;
	private String _cardsInfo;
	private String _payPwd;
	private String _payType;
	private String _sign;
	private String _signType;
	
	public ShoppingCardBalancePayService(String Server,AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id, String base_info,String order_id,String cards_info,String pay_pwd,String pay_type,String sign,String sign_type) {
		super(ConstData.API_URL_cardBalancePay, Server, app, user, device, clm_id, market_id, base_info);
		
		_orderId =  order_id;
		_cardsInfo = cards_info;
		_payPwd = pay_pwd;
		_payType = pay_type;
		_sign = sign;
		_signType = sign_type;
		// Passed unchanged to the request as config.cacheParam by setconfig.
		cache =  "0#-1#0";
	}

	public void setCardBalancePayServiceLinstener(CardBalancePayServiceLinstener l){
		serviceLinstener = l;
	}
	
	/**
	 * The user ID is taken from the base-class User object when the body is built, not from a
	 * constructor argument. Fields follow in a fixed order with clmID, marketID and baseInfo last,
	 * and a null value is written as the text null.
	 */
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();   		
		sb.append("userID=").append(User.userID);
		sb.append("&orderId=").append(_orderId);	
		sb.append("&cardsInfo=").append(_cardsInfo);
		sb.append("&payPwd=").append(_payPwd);
		sb.append("&payType=").append(_payType);
		sb.append("&sign=").append(_sign);
		sb.append("&signType=").append(_signType);	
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
		// A task is created and started per call with this object as its handler. An
		// httptaskException from its constructor is only printed, so no listener callback follows
		// from this path.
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
		// Retries are counted down before each resend: with _count at 1, one error sleeps _delay
		// and calls getData, and the next error goes to Failure. If the sleep or the resend
		// throws, Error is re-entered and the same count rule applies.
		if(_retryAble && _count > 0){
			_count--;
			try{
				Thread.sleep(_delay);
				getData();
			}catch(Exception e){
				e.printStackTrace();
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
		OrderPaymentViewModle item;
		try{
			String content = (String)result.Response;
	 		JSONObject jsn = new JSONObject(content);
	 		item = new OrderPaymentViewModle(jsn);
	 	}catch(Exception e){
	 		e.printStackTrace();
	 		// The exception text replaces result.Message before Error runs, so a listener that
	 		// receives Failure after a parse problem sees that text.
	 		result.Message = e.getMessage();
	 		Error(result);
	 		return;
	 	}	
	 	if(serviceLinstener != null && !myExpired){
	 		serviceLinstener.Success(result,item);
	 	}
	}
	
	public interface CardBalancePayServiceLinstener{
		public void Start(httptaskresult result);
		public void Success(httptaskresult result,OrderPaymentViewModle item);
		public void Failure(httptaskresult result);
	}
	
	/**
	 * Keys come out in alphabetical order, not in the POST-body order. For example, arguments
	 * ("c1","9","p","2","u7") give cardsInfo=c1&orderId=9&payPwd=p&payType=2&userID=u7. Plain
	 * string concatenation turns a null argument into the text null.
	 */
	public static String buildSignParams(String cardsInfo,String orderId,String payPwd,String payType,String userId){
		String params = "";
		params =  "cardsInfo=" + cardsInfo;
		params += "&orderId=" + orderId;
		params += "&payPwd=" + payPwd;
		params += "&payType=" + payType;
		params += "&userID=" + userId;		
		return params;
	}
}
