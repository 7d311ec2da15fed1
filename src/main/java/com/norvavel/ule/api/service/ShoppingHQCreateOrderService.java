/*
 * Creates an order on the HQ create-order endpoint from an HQOrderInfo bundle and passes the
 * parsed OrderViewModle to a registered listener. HQOrderInfo gathers the address, contact,
 * delivery, invoice, item and session fields. initPostParams flattens them, together with the
 * channel and the shared clmID, marketID and baseInfo, into a form-style post body that setconfig
 * places into the config. execute starts an httptask4ule with this service as its handler. Start,
 * Error and Complete forward results to the listener only while myExpired is false. Error retries
 * up to _count times, and responses that fail to parse reuse that retry path.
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

public class ShoppingHQCreateOrderService extends baseservice
{
	/**
	 * Plain value holder whose public fields map one-to-one onto post parameters of the same name;
	 * all are strings, including the invoice flag.
	 */
	public static class HQOrderInfo
	{
		public String addressid;
		public String userID;
		public String userName;
		public String province;
		public String city;
		public String area;
		public String postalCode;
		public String userAddress;
		public String phoneNumber;
		public String telNumber;
		public String telAreaCode;
		public String transType;
		public String needInvoice;
		public String invoiceTitle;
		public String invoiceContent;
		public String companyName;
		public String itemInfo;
		public String sessionId;
		public String mobile;
		public String deviceId;
		
		/**
		 * Every argument except need_invoice is stored as given, including null, which is later
		 * written into the post body as the text null.
		 */
		public HQOrderInfo(String address_id, String user_id, String user_name, String province, String city, String area, String postal_code, String user_address, 
				String phone_number, String tel_number, String tel_area_code, String trans_type, boolean need_invoice, String invocie_title, String invoice_content, 
				String company_name, String item_info, String session_id, String user_mobile, String device_id)
		{
			addressid = address_id;
			userID = user_id;
			userName = user_name;
			this.province = province;
			this.city = city;
			this.area = area;
			postalCode = postal_code;
			userAddress = user_address;
			phoneNumber = phone_number;
			telNumber = tel_number;
			telAreaCode = tel_area_code;
			transType = trans_type;
			// The boolean becomes the string the request sends: true gives needInvoice=1, false
			// gives needInvoice=0.
			if (need_invoice)
			{
				needInvoice = "1";
			}
			else
			{
				needInvoice = "0";
			}
			invoiceTitle = invocie_title;
			invoiceContent = invoice_content;
			companyName = company_name;
			itemInfo = item_info;
			sessionId = session_id;
			mobile = user_mobile;
			deviceId = device_id;			
		}
	}
	/**
	 * This constructor sets the cache override but leaves _channel at its default empty string, so
	 * the request carries channel= with no value.
	 */
	public ShoppingHQCreateOrderService(String Server,AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info, HQOrderInfo order_info)
	{
		super(ConstData.API_URL_HUAQING_CREATE_ORDER, Server,app,user,device, clm_id, market_id, base_info);
		_orderInfo = order_info;
		
		cache = "0#-1#0";
	}
	
	public interface HQCreateOrderServiceLinstener
	{
		void Start(httptaskresult taskresult);
		void Success(httptaskresult taskresult, OrderViewModle item);
		void Failure(httptaskresult taskresult);
	}
	/**
	 * Read by initPostParams each time setconfig runs; the service holds the caller's HQOrderInfo
	 * rather than a copy, so later changes to its fields are sent.
	 */
	private HQOrderInfo _orderInfo;
	/**
	 * Defaults to empty so the channel parameter is never null when the channel-less constructor
	 * is used.
	 */
	private String _channel = "";
	protected HQCreateOrderServiceLinstener serviceLinstener;
	
	/**
	 * Sets the channel but does not assign cache, so requests built through this constructor use
	 * whatever cache value the base class holds.
	 */
	public ShoppingHQCreateOrderService(String Server, AppInfo app, UserInfo user, 
			DeviceInfo device, String clm_id, String market_id, String base_info, 
			HQOrderInfo order_info, String channel)
	{
		super(ConstData.API_URL_HUAQING_CREATE_ORDER, Server, app, user, device,
				clm_id, market_id, base_info);
		
		_orderInfo = order_info;
		_channel = channel;
	}
	public void setHQCreateOrderServiceLinstener(HQCreateOrderServiceLinstener l)
	{
		serviceLinstener = l;
	}
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// Field order is fixed: the twenty HQOrderInfo fields, then channel, clmID, marketID and
		// baseInfo. Each value is appended unencoded; a null _orderInfo throws
		// NullPointerException here.
		sb.append("addressid=").append(_orderInfo.addressid)
		.append("&userID=").append(_orderInfo.userID)
		.append("&userName=").append(_orderInfo.userName)
		.append("&province=").append(_orderInfo.province)
		.append("&city=").append(_orderInfo.city)
		.append("&area=").append(_orderInfo.area)
		.append("&postalCode=").append(_orderInfo.postalCode)
		.append("&userAddress=").append(_orderInfo.userAddress)
		.append("&phoneNumber=").append(_orderInfo.phoneNumber)
		.append("&telNumber=").append(_orderInfo.telNumber)
		.append("&telAreaCode=").append(_orderInfo.telAreaCode)
		.append("&transType=").append(_orderInfo.transType)
		.append("&needInvoice=").append(_orderInfo.needInvoice)
		.append("&invoiceTitle=").append(_orderInfo.invoiceTitle)
		.append("&invoiceContent=").append(_orderInfo.invoiceContent)
		.append("&companyName=").append(_orderInfo.companyName)
		.append("&itemInfo=").append(_orderInfo.itemInfo)
		.append("&sessionId=").append(_orderInfo.sessionId)
		.append("&mobile=").append(_orderInfo.mobile)
		.append("&deviceId=").append(_orderInfo.deviceId)
		.append("&channel=").append(_channel)
		.append("&clmID=").append(clmID)
		.append("&marketID=").append(marketID)
		.append("&baseInfo=").append(baseInfo);
		
		return sb.toString();
	}
	
	private String initQueryParams()
	{
		// Returns an empty string; every value is carried in the post body.
		StringBuilder sb = new StringBuilder();		
		return sb.toString();
	}	
	@Override
	protected Configitem setconfig(Configitem config)
	{
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}
	@Override
	protected void execute(Configitem config)
	{
		super.execute(config);		
		try
		{
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		}
		catch (httptaskException e)
		{
			// 启动失败
			e.printStackTrace();
		}
	}
	
	public void Start(httptaskresult result)
	{
		super.Start(result);		
		if (serviceLinstener != null && !myExpired)
		{
			serviceLinstener.Start(result);
		}
	}
	public void Progress(httptaskresult result)
	{
		super.Progress(result);
	}
	public void Error(httptaskresult result)
	{
		super.Error(result);
		// With retrying enabled and _count at 3, up to three retries run, each after a _delay
		// millisecond sleep, before Failure reaches the listener. An exception while retrying
		// calls Error again with the lowered count.
		if (_retryAble && _count > 0) 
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
		else if (serviceLinstener != null && !myExpired) 
		{
			serviceLinstener.Failure(result);
		}
	}
	public void Complete(httptaskresult result)
	{
		super.Complete(result);		
		OrderViewModle item;
		try 
		{
			// The cast, the JSON parse and the OrderViewModle constructor can each throw; all are
			// caught below.
			String content = (String) result.Response;
			
			JSONObject jsn = new JSONObject(content);
			item = new OrderViewModle(jsn);
		}
		catch (Exception e) 
		{
			e.printStackTrace();			
			result.Message = e.getMessage();
			// Putting the exception text into result.Message and going through Error gives a parse
			// failure the same retries and Failure callback as a request error.
			Error(result);
			return;
		}
		if (serviceLinstener != null && !myExpired) 
		{
			serviceLinstener.Success(result, item);
		}
	}
}
