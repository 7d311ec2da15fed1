/*
 * Submits an order to ConstData.API_URL_createSlcOrder and reports the created order as an
 * OrderViewModle. The order is built from an SlcOrderMaker, which groups user, item, session,
 * channel and card data with separate receiver, invoice and partner parts. setconfig flattens all
 * of these, plus clmID, marketID and baseInfo, into one post body, and execute starts an
 * httptask4ule with this service as handler. Start, Error and Complete forward to the
 * CreateSlcOrderServiceLinstener without checking myExpired. Complete parses the JSON reply, and
 * errors are retried while _retryAble and _count allow before Failure is reported.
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

public class ShoppingCreateSlcOrderService extends baseservice{
	public interface CreateSlcOrderServiceLinstener {
		public void Start(httptaskresult state);
		public void Success(httptaskresult state,OrderViewModle item);
		public void Failure(httptaskresult state);
	}
	
	/**
	 * Holds all the order inputs as public fields that are read when the body is built. The three
	 * nested parts must be non-null by then, because initPostParams dereferences each of them.
	 */
	public static class SlcOrderMaker
	{
		public SlcOrderMaker(
				String user_id,
				String user_email,
				String item_info,
				String session_id,
				String channel,
				String cards_info,
				
				ReceiverInfo receiver_info,
				InvoiceInfo invoice_info,
				PartnerInfo partner_info
				)
		{
			userID = user_id;
			userEmail = user_email;
			itemInfo = item_info;
			sessionId = session_id;
			this.channel = channel;
			
			this.receiverInfo = receiver_info;
			this.invoiceInfo = invoice_info;
			this.partnerInfo = partner_info;
			this.cardsInfo = cards_info;
		}
		/**
		 * The receiver's address and phone fields, appended to the body under the same keys that
		 * ShoppingCreateOrderService uses.
		 */
		public static class ReceiverInfo
		{
			public ReceiverInfo(
					String address_id,
					String user_name,
					String province,
					String city,
					String area,
					String postal_code,
					String user_address,
					String phone_number,
					String tel_number,
					String tel_area_code,
					String trans_type
					)
			{
				this.addressid = address_id;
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
			}
			public String addressid;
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
		}
		/**
		 * needInvoice is taken as a ready-made string and sent unchanged.
		 * ShoppingCreateOrderService, by contrast, converts a boolean to 1 or 0.
		 */
		public static class InvoiceInfo
		{
			public InvoiceInfo(
					String need_invoice,
					String invoice_title,
					String invoice_content,
					String company_name
					)
			{
				this.needInvoice = need_invoice;
				this.invoiceTitle = invoice_title;
				this.invoiceContent = invoice_content;
				this.companyName = company_name;
			}
			public String needInvoice;
			public String invoiceTitle;
			public String invoiceContent;
			public String companyName;
		}
		/**
		 * Its values are appended right after cardsInfo and before clmID.
		 */
		public static class PartnerInfo
		{
			public PartnerInfo(
					String partner_status,
					String sender_name,
					String sender_msg,
					String sender_mobile
					)
			{
				this.partnerStatus = partner_status;
				this.senderName = sender_name;
				this.senderMsg = sender_msg;
				this.senderMobile = sender_mobile;
			}
			public String partnerStatus;
			public String senderName;
			public String senderMsg;
			public String senderMobile;
		}
		public String userID;
		public String userEmail;
		public String itemInfo;
		public String sessionId;
		public String channel;
		public String cardsInfo;
		
		public ReceiverInfo receiverInfo;
		public InvoiceInfo invoiceInfo;
		public PartnerInfo partnerInfo;
	}
	
	
	protected CreateSlcOrderServiceLinstener serviceLinstener;
	/**
	 * This field is public, so a different maker can be set before the request is configured, and
	 * initPostParams reads it at that point.
	 */
	public SlcOrderMaker slcOrderMaker;
	
	
	public ShoppingCreateSlcOrderService(String Server,AppInfo app,UserInfo user,DeviceInfo device,
			String clm_id, String market_id, String base_info,
			SlcOrderMaker slc_order_maker
			) {
				super(ConstData.API_URL_createSlcOrder,Server,app,user,device,clm_id,market_id, base_info);
		slcOrderMaker = slc_order_maker;
		
		cache = "0#-1#0";
	}
	public void setCreateSlcOrderServiceLinstener(CreateSlcOrderServiceLinstener l)
	{
		serviceLinstener = l;
	}
	
	private String initPostParams()
	{
		StringBuilder sb = new StringBuilder();
		// Top-level and nested fields are interleaved in the body. addressid comes from
		// receiverInfo and userID from the maker itself. The invoice, item, session, channel, card
		// and partner values follow in that order, before clmID, marketID and baseInfo. A null
		// value is appended as the text null.
		sb.append("addressid=").append(slcOrderMaker.receiverInfo.addressid)//	addressID 	收货人地址id
		.append("&userID=").append(slcOrderMaker.userID)//	userID 	用户信息中的id
		.append("&userName=").append(slcOrderMaker.receiverInfo.userName)//	userName 	用户姓名
		.append("&province=").append(slcOrderMaker.receiverInfo.province)//	province 	收货地址省
		.append("&city=").append(slcOrderMaker.receiverInfo.city)//	city 	收货地址市
		.append("&area=").append(slcOrderMaker.receiverInfo.area)//	area 	收货地址区/县
		.append("&postalCode=").append(slcOrderMaker.receiverInfo.postalCode)//	postalCode 	邮政编码
		.append("&userAddress=").append(slcOrderMaker.receiverInfo.userAddress)//	userAddress 	详细地址
		.append("&phoneNumber=").append(slcOrderMaker.receiverInfo.phoneNumber)//	phoneNumber 	手机号码
		.append("&telNumber=").append(slcOrderMaker.receiverInfo.telNumber)//	telNumber 	固定电话/手机号码
		.append("&telAreaCode=").append(slcOrderMaker.receiverInfo.telAreaCode)//	telAreaCode 	固定电话区号
		.append("&transType=").append(slcOrderMaker.receiverInfo.transType)//	transType 	省市区编号（字符型）
		.append("&needInvoice=").append(slcOrderMaker.invoiceInfo.needInvoice)//	needInvoice 	是否需要发票
		.append("&invoiceTitle=").append(slcOrderMaker.invoiceInfo.invoiceTitle)//	invoiceTitle 	发票抬头
		.append("&invoiceContent=").append(slcOrderMaker.invoiceInfo.invoiceContent)//	invoiceContent 	发票内容
		.append("&companyName=").append(slcOrderMaker.invoiceInfo.companyName)//	companyName 	公司名字
		.append("&itemInfo=").append(slcOrderMaker.itemInfo)//	itemInfo 	商品信息
		.append("&sessionId=").append(slcOrderMaker.sessionId)//	sessionId 	用户登录sessionId
		.append("&userEmail=").append(slcOrderMaker.userEmail)//	userEmail 	用户邮箱地址
		.append("&channel=").append(slcOrderMaker.channel)//	channel 	K值渠道
		.append("&cardsInfo=").append(slcOrderMaker.cardsInfo)//	cardsInfo 	卡券信息
		.append("&partnerStatus=").append(slcOrderMaker.partnerInfo.partnerStatus)//	partnerStatus 	是否需要合作方
		.append("&senderName=").append(slcOrderMaker.partnerInfo.senderName)//	senderName 	寄件人名字
		.append("&senderMsg=").append(slcOrderMaker.partnerInfo.senderMsg)//	senderMsg 	寄语
		.append("&senderMobile=").append(slcOrderMaker.partnerInfo.senderMobile)//	senderMobile 	寄件人手机号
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
			// If the task cannot be created, only the stack trace is printed and no listener
			// method runs.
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
		// There is no myExpired check here, so the listener is told of the start even when
		// myExpired is set.
		if(serviceLinstener!=null)
		{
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
		// Each retry takes one from _count after a _delay sleep. With _count 3, the first three
		// errors retry and the fourth goes to Failure.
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
				// A failure while sleeping or reissuing re-enters Error with the same result and
				// leaves result.Message unchanged.
				this.Error(result);
			}
			
		}
		else
		{
			// Failure is delivered whenever a listener is registered, without the myExpired check
			// that the other services apply.
			if(serviceLinstener!=null)
			{
				serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	public void Complete(httptaskresult result) {
		super.Complete(result);
		JSONObject jsn ;
		OrderViewModle item ;
		try
		{
			// A Response that is not a String, or malformed JSON, is turned into an Error call
			// carrying the exception message, so it can be retried.
			String content = (String) result.Response;
			jsn = new JSONObject(content);

			item = new OrderViewModle(jsn);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result.Message = e.getMessage();
			this.Error(result);
			return;
		}

		// Success also ignores myExpired and fires for every parsed reply while a listener is set.
		if(serviceLinstener!=null)
		{
			serviceLinstener.Success(result, item);
		}
	}
	
	
}
