/*
 * Submits a new order to ConstData.API_URL_createOrder and reports the created order as an
 * OrderViewModle. The order comes from a NewOrderInfo holding the receiver address, contact
 * numbers, invoice choices, item info and session, plus an optional channel. setconfig flattens
 * those fields, together with clmID, marketID and baseInfo, into one post body, and execute runs
 * an httptask4ule with this service as handler. Start, Error and Complete notify the
 * CreateOrderServiceLinstener unless myExpired is set. Complete parses the JSON reply, and errors
 * are retried while _retryAble and _count allow before Failure is reported.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.OrderViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingCreateOrderService extends baseservice{
	public interface CreateOrderServiceLinstener {
		public void Start(httptaskresult state);
		public void Success(httptaskresult state,OrderViewModle item);
		public void Failure(httptaskresult state);
	}
	
	/**
	 * This stays empty when the constructor without a channel is used, so the body then carries
	 * channel= with no value rather than the text null.
	 */
	private String _channel = "";
	/**
	 * A plain value holder. Its fields are public and read when the body is built, so edits made
	 * after construction are what gets sent.
	 */
	public static class NewOrderInfo
	{
		public NewOrderInfo(
				String address_id,
				String user_id,
				String user_name,
				String province,
				String city,
				String area,
				String postal_code,
				String user_address,
				String phone_number,
				String tel_number,
				String tel_area_code,
				String trans_type,
				boolean need_invoice,
				String invocie_title,
				String invoice_content,
				String company_name,
				String item_info,
				String session_id,
				String user_email
				)
		{
			this.addressid = address_id;
			this.userID = user_id;
			this.userName = user_name;
			this.province = province;
			this.city = city;
			this.area = area;
			this.postalCode = postal_code;
			this.userAddress = user_address;
			this.phoneNumber = phone_number;
			this.telNumber = tel_number;
			this.telAreaCode = tel_area_code;
			this.transType = trans_type;
			// The boolean is stored as a string because initPostParams appends needInvoice into
			// the body exactly as stored.
			if(need_invoice)
				this.needInvoice = "1";
			else
				this.needInvoice = "0";
			this.invoiceTitle = invocie_title;
			this.invoiceContent = invoice_content;
			this.companyName = company_name;
			this.itemInfo = item_info;
			this.sessionId = session_id;
			this.userEmail = user_email;
		}
		public String addressid;// 	收货地址ID
		public String userID;//	userID
		public String userName;//	userName 	收货人
		public String province;//	province 	收货地址省
		public String city;//	city 	收货地址市
		public String area;//	area 	收货地址区/县
		public String postalCode;//	postalCode 	邮政编码
		public String userAddress;//	userAddress 	收货详细地址
		public String phoneNumber;//	phoneNumber 	收货电话号码，移动电话号码
		public String telNumber;//	telNumber 	固定电话号码
		public String telAreaCode;//	telAreaCode 	固定电话区号
		public String transType;//	transType 	省/市/区/区镇编号（字符型）
		public String needInvoice;//	needInvoice 	是否需要发票，1需要，0不需要。
		public String invoiceTitle;//	invoiceTitle 	发票抬头。
		public String invoiceContent;//	invoiceContent 	发票内容。
		public String companyName;//	companyName 	公司名字
		public String itemInfo;//	itemInfo 	购买商品信息
		public String sessionId;//	sessionId 	用户登陆时，返回的session
		public String userEmail;//	userEmail 	用户邮箱地址
	}
	
	protected CreateOrderServiceLinstener serviceLinstener;
	private NewOrderInfo _orderInfo;
	public ShoppingCreateOrderService(String Server,AppInfo app,UserInfo user,DeviceInfo device,
			String clm_id, String market_id, String base_info,NewOrderInfo order_info
			) {
		super(ConstData.API_URL_createOrder,Server,app,user,device,clm_id,market_id, base_info);
		// order_info must be non-null by the time the request is configured, because
		// initPostParams reads every field from it.
		_orderInfo = order_info;
		cache = "0#-1#0";
	}
	/**
	 * Same as the constructor above, but it also sets the channel. It does not assign cache, so
	 * cache keeps whatever value the base class gives it.
	 */
	public ShoppingCreateOrderService(String Server,AppInfo app,UserInfo user,DeviceInfo device,
			String clm_id, String market_id, String base_info,NewOrderInfo order_info,
			String channel
			) {
		super(ConstData.API_URL_createOrder,Server,app,user,device,clm_id,market_id, base_info);
		_orderInfo = order_info;
		_channel = channel;
	}
	public void setCreateOrderServiceLinstener(CreateOrderServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// Each key is followed by its field value exactly as stored, with & between pairs, and a
		// null field is appended as the text null. Example: addressid A1 and userID U1 start the
		// body as addressid=A1&userID=U1&userName=.
		sb.append("addressid=").append(_orderInfo.addressid)
		.append("&userID=").append(_orderInfo.userID)
		.append("&userName=").append(_orderInfo.userName)//		userName 	收货人
		.append("&province=").append(_orderInfo.province)//		province 	收货地址省
		.append("&city=").append(_orderInfo.city)//		city 	收货地址市
		.append("&area=").append(_orderInfo.area)//		area 	收货地址区/县
		.append("&postalCode=").append(_orderInfo.postalCode)//		postalCode 	邮政编码
		.append("&userAddress=").append(_orderInfo.userAddress)//	userAddress 	收货详细地址
		.append("&phoneNumber=").append(_orderInfo.phoneNumber)//	phoneNumber 	收货电话号码，移动电话号码
		.append("&telNumber=").append(_orderInfo.telNumber)//	telNumber 	固定电话号码
		.append("&telAreaCode=").append(_orderInfo.telAreaCode)//	telAreaCode 	固定电话区号
		.append("&transType=").append(_orderInfo.transType)//	transType 	省/市/区/区镇编号（字符型）
		.append("&needInvoice=").append(_orderInfo.needInvoice)//	needInvoice 	是否需要发票，1需要，0不需要。
		.append("&invoiceTitle=").append(_orderInfo.invoiceTitle)//	invoiceTitle 	发票抬头。
		.append("&invoiceContent=").append(_orderInfo.invoiceContent)//	invoiceContent 	发票内容。
		.append("&companyName=").append(_orderInfo.companyName)//	companyName 	公司名字
		.append("&itemInfo=").append(_orderInfo.itemInfo)//	itemInfo 	购买商品信息
		.append("&sessionId=").append(_orderInfo.sessionId)//	sessionId 	用户登陆时，返回的session
		.append("&userEmail=").append(_orderInfo.userEmail)//	userEmail 	用户邮箱地址
		.append("&channel=").append(_channel)//channel K值渠道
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
			// On httptaskException only the stack trace is printed, and no listener call follows
			// from here.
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
		// On the retry path, each attempt uses one unit of _count after a _delay sleep. With
		// _count 1, the first error reissues the request via getData and the second reports
		// Failure.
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
				// An exception while waiting or reissuing is fed back into Error with the same
				// result, which uses up another retry or ends in Failure.
				e.printStackTrace();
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
		OrderViewModle item ;
		try
		{
			// A Response that is not a String, or malformed JSON, throws here. The message is
			// stored in result.Message and Error runs, so Success fires only with a parsed
			// OrderViewModle.
			String content = (String) result.Response;
			js = new JSONObject(content);
			
			item = new OrderViewModle(js);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result.Message = e.getMessage();
			this.Error(result);
			return;
		}

		// Success is withheld once myExpired is set, even though parsing has already succeeded.
		if(serviceLinstener!=null)
		{
			if(!myExpired)
				serviceLinstener.Success(result, item);
		}
	}
	
	
}
