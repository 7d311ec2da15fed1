/*
 * Shows one order's payment page: the order number, the amount due, the amount already paid, a
 * coupon area, and a row for each payment option the server allows for the order. showorder stores
 * the Order and calls checkorder. Its async big-order lookup fills bigorder, decides which option
 * rows and coupon controls to show, and copies the server's paid amount into order. The coupon,
 * postcard, COD and UnionPay paths read bigorder, so they assume that lookup has already
 * succeeded. A single click listener routes taps to these actions, and successful payments
 * dispatch event 1026 to the parent WGTContainer, which the code casts getParent() to.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.Sent2Back;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingBigOrderService;
import com.norvavel.ule.api.service.ShoppingCodPayService;
import com.norvavel.ule.api.service.ShoppingGetCouponByOrderService;
import com.norvavel.ule.api.service.ShoppingGetUinonPayTnService;
import com.norvavel.ule.api.service.ShoppingGetUnionPayXmlService;
import com.norvavel.ule.api.service.ShoppingSendUnionPayXmlService;
import com.norvavel.ule.api.service.ShoppingUleCardPayService;
import com.norvavel.ule.api.service.android.AsyncShoppingBigOrderService;
import com.norvavel.ule.api.service.android.AsyncShoppingCodPayService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetCouponByOrderService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetUinonPayTnService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetUnionPayXmlService;
import com.norvavel.ule.api.service.android.AsyncShoppingSendUnionPayXmlService;
import com.norvavel.ule.api.service.android.AsyncShoppingUleCardPayService;
import com.norvavel.ule.common.domain.BigOrderDetail;
import com.norvavel.ule.common.domain.BigOrderDetailViewModle;
import com.norvavel.ule.common.domain.CouponInfo;
import com.norvavel.ule.common.domain.Order;
import com.norvavel.ule.common.domain.OrderPaymentViewModle;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UnionPayTnViewModle;
import com.norvavel.ule.common.domain.UnionPayXmlViewModle;
import com.norvavel.ule.common.domain.UserCouponInfoViewModle;
import com.norvavel.ule.secret.SignEnc;
import com.norvavel.ule.secret.SignEncException;
import com.norvavel.ule.util.StringHelper;
import com.norvavel.ule.util.UleLog;

import java.util.List;

/**
 * 对某个订单的多种付款方式
 */
@UleEventEntry(methodName = "UleEventEntry")
@Sent2Back(methodName = "Sent2Back")
@Lifestyle(life = 0, refresh = 2, trace = 4)
public class OrderToPay extends RelativeLayout implements IHeaderHandler {
	
	public static final int ID = 100051;	//为自己指定ID号
	public static final String DES = "OrderPayments";
	
	
	private TextView order_No = null; //订单号
	private TextView will_pay = null; //应付金额
	private TextView heav_been_paid = null; //已付金额
	/**
	 * Prefix added to resource names before RLoader resolves them, so "v20order_to_payex" becomes
	 * "com_norvavel_ule_android_lib_v20order_to_payex".
	 */
	private static final String LIB_PACKAGE_NAME="com_norvavel_ule_android_lib_";
	/**
	 * order is the caller's Order; its pay_amount is overwritten by each successful checkorder
	 * lookup.
	 */
	private Order order = null;
	/**
	 * Stays null until checkorder first gets an orderInfo back; event 1026, the coupon list click,
	 * postcard, COD and UnionPay handling all dereference it.
	 */
	private BigOrderDetail bigorder = null;

	/**
	 * Currency prefix read once in initView and put in front of both amount labels.
	 */
	private String prermb;
	private ImageView cod_help_img;
	private LinearLayout pay_ulecard = null; //分期付款
	private LinearLayout pay_postcard = null; //邮政充值卡
	private LinearLayout pay_offline = null; //线下支付
	private LinearLayout pay_cod = null; //货到付款
	/**
	 * Transaction number from the last successful startPreUnionPayServiceNew call, kept so event
	 * 4098 can send it back to the server.
	 */
	private String unionPayTn;
	private LinearLayout pay_union = null; //银联在线支付
	private String union_pay_result_receiver = null;    //银联返回页面

	private LinearLayout coupon_tip;
	private LinearLayout used_myCoupon_Layout;
	private LinearLayout user_coupon_lly;
	private Context context;

	private TextView use_coupon_content;
	private EditText use_coupon_account;
	private EditText use_coupon_pw;
	private Button use_coupon_bt;
	/**
	 * Holds the order_amount that showOrderInfo parsed most recently.
	 */
	double totalPrice=0.00d;
	//显示隐藏优惠券列表
	private RelativeLayout coupon_TitleLayout;
	//优惠券的上下键
	private ImageView coupon_UpAndDownImageView;
	//输入优惠券相关Layout
	private LinearLayout inputCoupon_Layout;
	/**
	 * True means the coupon input section is collapsed; because it starts true, the first tap on
	 * the coupon title expands that section.
	 */
	private boolean isDown=true ;
	
	/**
	 * Both constructors store the context and run initView, so the view is wired the same way
	 * whether it is inflated from XML or built in code.
	 */
	public OrderToPay(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
		
	}

	public OrderToPay(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	
	protected void initView(){
		// The layout is inflated with this view as its root, so the findViewById calls below
		// search the children it just added.
		this.inflate(context, RLoader.layout(context.getPackageName(), LIB_PACKAGE_NAME+"v20order_to_payex"), this);
		prermb = context.getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"RMB_character"));
		coupon_tip = ((LinearLayout)findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"use_coupon_tip")));
		used_myCoupon_Layout=(LinearLayout) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"use_mycoupon_confirm"));
		use_coupon_content = (TextView) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"use_coupon_content"));
		use_coupon_account = (EditText) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"use_coupon_account"));
		use_coupon_pw = (EditText) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"use_coupon_pw"));
		use_coupon_bt = (Button) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"use_coupon_confirm"));
		user_coupon_lly = (LinearLayout) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"use_coupon_submit"));
		order_No = (TextView) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_to_pay_Order_No"));
		will_pay = (TextView) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_to_pay_Will_pay"));
		heav_been_paid = (TextView) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_to_pay_Heav_been_paid"));
		pay_ulecard = (LinearLayout) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_pay_ulecard"));
		pay_postcard =  (LinearLayout) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_pay_postcard"));
		pay_offline = (LinearLayout) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_pay_offline"));
		pay_cod = (LinearLayout) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_pay_cod"));
		pay_union = (LinearLayout) findViewById(RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_pay_union"));
		cod_help_img=(ImageView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"cod_help_img"));
		coupon_TitleLayout=(RelativeLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"use_coupon_title_confirm"));
		coupon_UpAndDownImageView=(ImageView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"order_to_pay_iv_coupon"));
		inputCoupon_Layout=(LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"use_coupon_input_confirm"));
		// This has to come after the lookups above, because setHandler attaches listeners to those
		// fields and would hit null otherwise.
		setHandler(); //初始化付款按钮等事件的Handle
		union_pay_result_receiver = sdkcontext.getUnionPayReceiverActivity();
		
		// The COD help icon uses the shared listener too, but it is registered here rather than in
		// setHandler.
		cod_help_img.setOnClickListener(to_pay);
	}
	/**显示某个项目是否支持*/
	private void showpayoption(boolean ulecard,boolean postcard,boolean offline,boolean cod,boolean unionpay){
		// The instalment row is set to GONE whatever its flag; the other four rows follow their
		// arguments.
		pay_ulecard.setVisibility(View.GONE);
		pay_postcard .setVisibility(postcard?View.VISIBLE:View.GONE);
		pay_offline.setVisibility(offline?View.VISIBLE:View.GONE);
		pay_cod.setVisibility(cod?View.VISIBLE:View.GONE);
		pay_union.setVisibility(unionpay?View.VISIBLE:View.GONE);
	}
	/**显示待支付订单 
	 * @param order*/
	public void showorder(Order order){
		// This is the public entry point: the order has to be set here before checkorder runs,
		// because checkorder reads order.order_id.
		this.order = order;
		checkorder(true);
	}
	
	
	/**
	 * Called with container events, the method named in the class's UleEventEntry annotation. Case
	 * 514 dispatches 3073 tagged with this class name. Case 1026 either dispatches 3073 or
	 * refreshes the order. Cases 4097 and 4098 send a UnionPay outcome to the server, either with
	 * the returned XML or with the stored transaction number.
	 */
	public void UleEventEntry( WGTContainer container,UleEvent event){
		Log.d(this.toString(),"enter into UleEventEntry"+event.Event);
		Log.d(this.toString(),"1026");
		switch (event.Event) {
		case 514://获得焦点
			container.dispatchUleEvent(new UleEventWGT(3073, getClass().getName()));
			break;
		case 1026://查询订单结单
			UleEventOrderPay uep = (UleEventOrderPay)event;
			// With Amount 100 and PaiedAmount 100 for this order's id, the order counts as settled
			// and 3073 is dispatched. With PaiedAmount 40, checkorder re-queries so the labels
			// show the new paid amount.
			if(uep.Amount==uep.PaiedAmount && uep.Amount>=0 && uep.Orderid.equals(String.valueOf(bigorder.order_id))){
				container.dispatchUleEvent(new UleEventWGT(3073, getClass().getName()));
			} else {
				checkorder(false);
			}
			break;
		case 4097://银联返回单
			UleEventUnionPayResult uepr=(UleEventUnionPayResult) event;
			checkUnionPayResultService(uepr.result);
			UleLog.debug(this.toString(), uepr.result);
			break;
		case 4098://银联返回单
			// Sends an empty XML body and relies on unionPayTn, which startPreUnionPayServiceNew
			// set before it launched the payment.
			checkUnionPayResultService( "",unionPayTn);
			break;
		}
	}
	/**
	 * 银联支付返回掉用
	 * @param rspXml 服务器返回xml
	 * @param tn 银联订单号
	 */
	private void checkUnionPayResultService( String rspXml,String tn) {
		AsyncShoppingSendUnionPayXmlService sendUnionPayXmlService = new AsyncShoppingSendUnionPayXmlService(sdkcontext.config.SERVER_ULE,
				 sdkcontext.appinfo,  sdkcontext.user, sdkcontext.device.deviceInfo, "ordertopay"+sdkcontext.msgid, 
			sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, rspXml,tn);
		sendUnionPayXmlService.setSendUnionPayXmlServiceLinstener(new ShoppingSendUnionPayXmlService.SendUnionPayXmlServiceLinstener() {
			@Override
			public void Success(httptaskresult result, ResultViewModle item) {
				sdkcontext.endLoading();
				if(item!=null&&item.returnCode==Integer.valueOf("0000")){
					unionPaySuccess();
				}else if(item!=null){
					unionPayFailure(item.returnMessage);
				}else{
					unionPayFailure(getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"net_error")));
				}
			}
			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(getContext());
			}
			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
				unionPayFailure(getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"net_error")));
			}
		});
		// If getData throws, the exception is only printed and no message is shown.
		try {
			sendUnionPayXmlService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the big order for order.order_id and rebuilds the option rows, coupon area and
	 * amount labels from the response. A failed request only closes the loading indicator and
	 * leaves the screen as it was.
	 */
	private void checkorder(final boolean autojump){
		Log.d(this.toString(),"enter into checkorder");
		AsyncShoppingBigOrderService deforderService = new AsyncShoppingBigOrderService(sdkcontext.config.SERVER_ULE,  sdkcontext.appinfo,  sdkcontext.user, sdkcontext.device.deviceInfo,  sdkcontext.msgid+"", sdkcontext.config.marketId,  sdkcontext.device.deviceInfo.deviceinfojson(),  sdkcontext.user.userID, order.order_id,"");
		deforderService.setBigOrderServiceLinstener(new ShoppingBigOrderService.BigOrderServiceLinstener() {
			@Override
			public void Success(httptaskresult paramhttptaskresult,BigOrderDetailViewModle paramBigOrderDetailViewModle) {
				sdkcontext.endLoading();
				// A response with no orderInfo returns here, leaving bigorder and every view from
				// any earlier lookup in place.
				if(paramBigOrderDetailViewModle.orderInfo==null)return;
				bigorder = paramBigOrderDetailViewModle.orderInfo;
				// Orders whose order_type is "2601" get only the postcard and UnionPay rows, and
				// the whole coupon area is hidden.
				if("2601".equals(paramBigOrderDetailViewModle.orderInfo.order_type)){
					showpayoption(false,true,false,false,true);
					 order.pay_amount=bigorder.pay_amount;
					showOrderInfo(order);
					// The seven-argument overload is used here so that the coupon title row is
					// hidden as well.
					setCouponVisibility(false, false, null, false, false, false, false);
				}else{
				//重新读取一遍数据中的支付金额，考虑到付款的过程中别人在帮忙操作或者是已经开始付款的订单再次找出来付，有部分金额的情况
					//判断是否使用优惠券
					
					if (bigorder.isUsedCoupon.equals("1")) {
						// The coupon rows are filled in later by getUsedCoupon's own request; the
						// option rows and amounts below are set straight away.
						getUsedCoupon();
					}else if(bigorder.isUsedCoupon.equals("0")){
						// No coupon used yet, so the input section and a clickable placeholder row
						// are shown. If isUsedCoupon is neither "1" nor "0", the coupon area is
						// left untouched.
						setCouponVisibility(true, true, null, true, true);
					}
					 // The paid amount is copied before showOrderInfo so the paid label shows the
					 // server value, not the one the caller passed in.
					 order.pay_amount=bigorder.pay_amount;
						// Only the exact string "1" adds the cash-on-delivery row.
						if(bigorder.supportedCod.equals("1")){
							showpayoption(false,true,true,true,true);
						}else{
							showpayoption(false,true,true,false,true);
						}
						showOrderInfo(order);
				}
			}
			@Override
			public void Start(httptaskresult paramhttptaskresult) {
				sdkcontext.startLoading(getContext());
			}
			@Override
			public void Failure(httptaskresult paramhttptaskresult) {
				sdkcontext.endLoading();
			}
		});
		
		
		try {
			deforderService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**显示待支付订单 */
	public void showOrderInfo(Order order){
		Log.d(this.toString(),"have_been_paid :"+order.pay_amount);
		order_No.setText(order.esc_orderid);

		totalPrice=new Double(order.order_amount);
		String tp=StringHelper.priceformat.format(totalPrice);
		will_pay.setText(prermb + tp);
		heav_been_paid.setText( prermb+StringHelper.priceformat.format(new Double(order.pay_amount)));
	}
	
	/**
	 * Every payment row, the coupon confirm button and the coupon title share to_pay, which tells
	 * them apart by view id.
	 */
	private void setHandler() {
		pay_ulecard.setOnClickListener(to_pay);
		pay_postcard.setOnClickListener(to_pay);
		pay_offline.setOnClickListener(to_pay);
		use_coupon_bt.setOnClickListener(to_pay);
		pay_cod.setOnClickListener(to_pay);
		pay_union.setOnClickListener(to_pay);
		coupon_TitleLayout.setOnClickListener(to_pay);
	}
	
	/**
	 * 
	 * 输入内容不能为空验证
	 */
	private boolean isValidInput(){
		if ("".equals(use_coupon_account.getText().toString().trim())) { 
			Toast.makeText(context, "优惠劵号不能为空", 1000).show();
			return false;
		}
		if ("".equals(use_coupon_pw.getText().toString().trim())) {
			Toast.makeText(context, "密码不能为空", 1000).show();
			return false;
		}
	
		return true;
	}
	
	/*点击事件处理*/
	private OnClickListener to_pay = new OnClickListener() { 
		@Override
		public void onClick(View v) { 
			// The cast assumes the parent is a WGTContainer; the null check below only covers a
			// view that is not attached.
			WGTContainer container = (WGTContainer)getParent();
			if(container==null)return;
			// Each branch compares the tapped view's id with the id RLoader resolves for a
			// resource name. The instalment branch matches but does nothing.
			if (v.getId()==RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"use_coupon_confirm")) {
				partialpaybycoupon();
			} else if(v.getId()==RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_pay_ulecard")){ }
			else if(v.getId()==RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_pay_postcard")){//邮政充值卡
				// The postcard page gets the server's bigorder, while the offline page below gets
				// the caller's order.
				PayByPostBankCard pbsb = (PayByPostBankCard) container.Add(PayByPostBankCard.class);
				if(pbsb!=null)pbsb.getData(bigorder);
			} else if(v.getId()==RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_pay_offline")){//线下
				PayByOffLine oflp = (PayByOffLine) container.Add(PayByOffLine.class);
				if(oflp!=null)oflp.getData(order);
			} else if(v.getId()==RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_pay_cod")){//货到付款
				// Cash on delivery needs confirmation in a dialog before any request is sent.
				showDialog();
			} else if(v.getId()==RLoader.id(context.getPackageName(), LIB_PACKAGE_NAME+"order_pay_union")){   //银联支付
				startPreUnionPayServiceNew();
			} else if(v.getId()==RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"cod_help_img")){
				CODHelp codHelp=(CODHelp)container.Add(CODHelp.class);
				if(codHelp!=null){
					codHelp.showPage();
				}
			}else if(v.getId()==RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"use_coupon_title_confirm")){
				setUpAndDown();
			}
		}
	};
	/**
	 * 展示隐藏优惠券
	 */
	private void setUpAndDown(){
		if (isDown) {
			isDown=false;
			coupon_UpAndDownImageView.setImageResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME+"coupon_up"));
			inputCoupon_Layout.setVisibility(View.VISIBLE);
		}else{
			isDown=true;
			coupon_UpAndDownImageView.setImageResource(RLoader.drawable(getContext().getPackageName(), LIB_PACKAGE_NAME+"coupon_down"));
			inputCoupon_Layout.setVisibility(View.GONE);
		}
		
	}
	
	private void goUnionPay(String xml) {
	}
	/**
	 * Starts the helper activity with the UnionPay request code and the transaction number.
	 * Nothing here waits for a result; the outcome is handled when UleEventEntry receives 4097 or
	 * 4098.
	 */
	private void goUnionPayByTn(String tn_number) {
		Intent intent = new Intent(getContext(),DummyActivityForResultActy.class);
		intent.putExtra("request_code_key",Main.REQUEST_UNION_PAY);
		intent.putExtra("tn_number", tn_number);
		getContext().startActivity(intent);
	}
	//获取银联交易流水号
	private void startPreUnionPayServiceNew(){
		AsyncShoppingGetUinonPayTnService getUinonPayTnService = new AsyncShoppingGetUinonPayTnService(sdkcontext.config.SERVER_ULE,
				  sdkcontext.appinfo,  sdkcontext.user, sdkcontext.device.deviceInfo, "ordertopay"+sdkcontext.msgid, 
				sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(),  sdkcontext.user.userID, bigorder.esc_orderid, sdkcontext.config.CHANNEL, "");
		getUinonPayTnService.setGetUnionPayTnServiceLinstener(new ShoppingGetUinonPayTnService.GetUnionPayTnServiceLinstener() {
			@Override
			public void Success(httptaskresult result, UnionPayTnViewModle item) {
				sdkcontext.endLoading();
				if(item!=null&&item.returnCode==Integer.valueOf("0000")){
					unionPayTn=item.tn;
					goUnionPayByTn(item.tn);
				}else if(item!=null){
					sdkcontext.openOptionsDialog(getContext(), getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"prompting")), item.returnMessage, null);
				}else{
				sdkcontext.openOptionsDialog(getContext(), getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"prompting")), getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"net_error")), null);
				}
			}
			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(getContext());
			}
			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
				sdkcontext.openOptionsDialog(getContext(), getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"prompting")), getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"net_error")), null);
			}
		});
		try {
			getUinonPayTnService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * XML variant of the UnionPay start: the server's XML content goes to goUnionPay on success,
	 * and errors are shown the same way as in startPreUnionPayServiceNew.
	 */
	private void startPreUnionPayService(){
		AsyncShoppingGetUnionPayXmlService shoppingGetUnionPayXmlService = new AsyncShoppingGetUnionPayXmlService(sdkcontext.config.SERVER_ULE,  sdkcontext.appinfo,  sdkcontext.user, sdkcontext.device.deviceInfo, sdkcontext.msgid+"", 
				sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), bigorder.esc_orderid,  sdkcontext.user.userID, "",sdkcontext.config.CHANNEL);
		shoppingGetUnionPayXmlService.setGetUnionPayXmlServiceLinstener(new ShoppingGetUnionPayXmlService.GetUnionPayXmlServiceLinstener() {
			@Override
			public void Success(httptaskresult result, UnionPayXmlViewModle item) {
				sdkcontext.endLoading();
				if(item!=null&&item.returnCode==Integer.valueOf("0000")){
					goUnionPay(item.content);
				}else if(item!=null){
					sdkcontext.openOptionsDialog(getContext(), getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"prompting")), item.returnMessage, null);
				}else{
					sdkcontext.openOptionsDialog(getContext(), getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"prompting")), getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"net_error")), null);
				}
			}
			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(getContext());
			}
			
			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
				sdkcontext.openOptionsDialog(getContext(), getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"prompting")), getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"net_error")), null);
			}
		});
		try {
			shoppingGetUnionPayXmlService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	/**
	 * Same reporting as the two-argument overload, but it sends only the XML and uses the plain
	 * message id without the "ordertopay" prefix.
	 */
	private void checkUnionPayResultService( String rspXml) {
		AsyncShoppingSendUnionPayXmlService sendUnionPayXmlService = new AsyncShoppingSendUnionPayXmlService(sdkcontext.config.SERVER_ULE,
				 sdkcontext.appinfo,  sdkcontext.user, sdkcontext.device.deviceInfo, sdkcontext.msgid+"", 
			sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, rspXml);
		sendUnionPayXmlService.setSendUnionPayXmlServiceLinstener(new ShoppingSendUnionPayXmlService.SendUnionPayXmlServiceLinstener() {
			@Override
			public void Success(httptaskresult result, ResultViewModle item) {
				sdkcontext.endLoading();
				if(item!=null&&item.returnCode==Integer.valueOf("0000")){
					unionPaySuccess();
				}else if(item!=null){
					unionPayFailure(item.returnMessage);
				}else{
					unionPayFailure(getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"net_error")));
				}
			}
			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(getContext());
			}
			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
				unionPayFailure(getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"net_error")));
			}
		});
		try {
			sendUnionPayXmlService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//确认cod对话框
	private AlertDialog.Builder dialog=null;
	private void showDialog(){
		if(dialog==null){
			dialog= new AlertDialog .Builder(getContext())  
			.setMessage( "是否确认使用货到付款?");
			dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					confirmCODService();
				}
			});
			dialog.setNegativeButton("取消", null);
		}
		dialog.show();
	}
	
	/**
	 * 使用优惠券支付
	 */
	private void partialpaybycoupon() {  
		
		if (isValidInput()) {
			// The credential is "account:password" after trimming, so account "A1" with password
			// "p" gives "A1:p". The values signed here must match the ones passed to the service
			// below, or the sign will not correspond to the request.
			final String  params=ShoppingUleCardPayService.buildSignParam("0", use_coupon_account.getText().toString().trim()+":"+use_coupon_pw.getText().toString().trim(), order.order_id, "86", sdkcontext.user.userID);
			String sign;
			try {
				// If signing throws, the exception is printed and no request is made, so the user
				// sees no message.
				sign = SignEnc.sign(params,  sdkcontext.appinfo.Appsec);
				AsyncShoppingUleCardPayService couponUleCard = new AsyncShoppingUleCardPayService(sdkcontext.config.SERVER_ULE,  sdkcontext.appinfo,  sdkcontext.user, sdkcontext.device.deviceInfo, sdkcontext.msgid+"", sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), 
							sdkcontext.user.userID, order.order_id, use_coupon_account.getText().toString().trim()+":"+use_coupon_pw.getText().toString().trim(), "86","0", sign,"2");
				couponUleCard.setUleCardPayServiceLinstener(new ShoppingUleCardPayService.UleCardPayServiceLinstener() {
					
					@Override
					public void Success(httptaskresult arg0, OrderPaymentViewModle arg1) {
						sdkcontext.endLoading();
						//返回的数据验证
						if (arg1!=null) {
							// A returnCode of 0 forwards the server's amounts through paysucess
							// and shows the success toast. Other codes show the server's message,
							// and a null item does nothing.
							if (arg1.returnCode==0) {
								paysucess(arg1);
								Toast.makeText(context, getResources().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"use_coupon_success")), Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(context, arg1.returnMessage, Toast.LENGTH_SHORT).show();
							}
						}
					
					}
					
					@Override
					public void Start(httptaskresult arg0) {
						sdkcontext.startLoading(context);
					}
					
					@Override
					public void Failure(httptaskresult arg0) {
						sdkcontext.endLoading();
						// After a transport failure both coupon fields are cleared, so the user
						// has to type them again.
						use_coupon_account.setText("");
						use_coupon_pw.setText("");
					}
				});
				couponUleCard.getData();
			} catch (SignEncException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void unionPaySuccess() {
		WGTContainer container = (WGTContainer)getParent();
		// The order is marked fully paid locally before the finish page reads bigorder.
		bigorder.pay_amount=bigorder.big_order_amount;
		if (container != null) {
			//显示支付完成
			PayFinish paySuccessView = (PayFinish) container.Add(PayFinish.class);
			if(paySuccessView!=null){
				paySuccessView.showResult(bigorder,bigorder.order_type);
			}
			// Total and paid are both big_order_amount, so a 1026 handler like the one in
			// UleEventEntry sees the order as settled for this id.
			container.dispatchUleEvent(new UleEventOrderPay(1026,String.valueOf(bigorder.order_id),bigorder.big_order_amount,bigorder.big_order_amount));
		}
	}
	/***
	 * 成功之后进行界面跳转
	 * @param arg1
	 */
	public void paysucess(OrderPaymentViewModle arg1) {
		WGTContainer container = (WGTContainer)getParent();
		if (container != null) {
			container.dispatchUleEvent(new UleEventOrderPay(1026,arg1.orderInfo.order_id,arg1.orderInfo.big_order_amount,arg1.orderInfo.pay_amount));
		}
	}
	private void unionPayFailure(String msg) {
		sdkcontext.openOptionsDialog(getContext(), getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"prompting")), msg, null);
	}
	
	@Override
	public HeaderData HeaderData() {
		HeaderData hdata = new HeaderData();
		hdata.Text4Left="show";
		return hdata;
	}
	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData hdata) {}
	/**
	 * 使用后优惠券
	 */
	private void getUsedCoupon(){
		AsyncShoppingGetCouponByOrderService couponByOrderService = new AsyncShoppingGetCouponByOrderService(sdkcontext.config.SERVER_ULE,  sdkcontext.appinfo,  sdkcontext.user, sdkcontext.device.deviceInfo, sdkcontext.msgid+"", sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, order.order_id);
		couponByOrderService.setGetCouponByOrderServiceLinstener(new ShoppingGetCouponByOrderService.GetCouponByOrderServiceLinstener() {
			@Override
			public void Success(httptaskresult arg0,UserCouponInfoViewModle arg1) {
				sdkcontext.endLoading();
				if (arg1!=null&&arg1.returnCode==Integer.valueOf("0000")) {
					//不为空同时返回有优惠券を表示
					if (arg1.couponInfo!=null&&arg1.couponInfo.size()>0) {
						setCouponVisibility(false, true, arg1.couponInfo,false,false);
					}else {
						setCouponVisibility(false, false, null, false, false);
					}
				}else {
					setCouponVisibility(true, true, null, true, true);
				}
			}
			
			@Override
			public void Start(httptaskresult arg0) {
				sdkcontext.startLoading(context);
			}
			
			@Override
			public void Failure(httptaskresult arg0) {
				sdkcontext.endLoading();
				setCouponVisibility(true, true, null, false, true);
			}
		});
		try {
			couponByOrderService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//true的时候显示false的时候不显示
	private void setCouponVisibility(boolean user_Visibility,boolean coupon_Visibility,List<CouponInfo> coupons,final boolean isClick,boolean submit_line){
		user_coupon_lly.setVisibility(user_Visibility?View.VISIBLE:View.GONE);
		used_myCoupon_Layout.setVisibility(coupon_Visibility?View.VISIBLE:View.GONE);
		used_myCoupon_Layout.removeAllViews();
		if(coupons!=null && coupons.size()>0){
			int size=coupons.size();
			for (int i = 0; i < size; i++) {
			setUsedMyCoupon("优惠券:"+coupons.get(i).code,used_myCoupon_Layout);
			}
		}else{
			setUsedMyCoupon("可使用优惠券",used_myCoupon_Layout);
		}
		used_myCoupon_Layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isClick) {
					WGTContainer container = (WGTContainer)getParent();
					if(container==null)return;
					CouponWGT view = (CouponWGT) container.Add(CouponWGT.class);
					view.getData(String.valueOf(bigorder.order_id));
				}
			}
		});
		
	}
	
	//true的时候显示false的时候不显示，同时控制优惠券标题栏
	private void setCouponVisibility(boolean user_Visibility,boolean coupon_Visibility,List<CouponInfo> coupons,final boolean isClick,boolean submit_line,boolean coupon_Title,boolean coupon_Title_line){
		user_coupon_lly.setVisibility(user_Visibility?View.VISIBLE:View.GONE);
		used_myCoupon_Layout.setVisibility(coupon_Visibility?View.VISIBLE:View.GONE);
		used_myCoupon_Layout.removeAllViews();
		findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"use_coupon_title_confirm")).setVisibility(submit_line?View.VISIBLE:View.GONE);
		coupon_TitleLayout.setVisibility(coupon_Title?View.VISIBLE:View.GONE);
		if(coupons!=null && coupons.size()>0){
			int size=coupons.size();
			for (int i = 0; i < size; i++) {
			setUsedMyCoupon("优惠券:"+coupons.get(i).code,used_myCoupon_Layout);
			}
		}else{
			setUsedMyCoupon("可使用优惠券",used_myCoupon_Layout);
		}
		used_myCoupon_Layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isClick) {
					WGTContainer container = (WGTContainer)getParent();
					if(container==null)return;
					CouponWGT view = (CouponWGT) container.Add(CouponWGT.class);
					view.getData(String.valueOf(bigorder.order_id));
				}
			}
		});
		
	}
	
	/**
	 * 显示使用优惠券优惠券
	 * @param usedMyCoupon
	 */
	private void setUsedMyCoupon(String usedMyCoupon,ViewGroup container){
		View view=LayoutInflater.from(getContext()).inflate(RLoader.layout(getContext().getPackageName(), "com_norvavel_ule_android_lib_order_used_mycouponlist_item"), null);
		TextView couponCode_TextView=(TextView) view.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_order_to_pay_tv_coupon_content"));
		couponCode_TextView.setText(usedMyCoupon);
		container.addView(view);
	}
	
	/**
	 * 离开画面的时候
	 */
	public void Sent2Back(){
		hideSoftKeyword();
	}
	/**
	 * 隐藏键盘
	 */
	private void hideSoftKeyword(){
		InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The context is cast to Activity, so this view must be created with an Activity context.
        // If nothing has focus, nothing is hidden.
        View fadeView = ((Activity) getContext()).getCurrentFocus();
        if (fadeView != null) {
        	inputManager.hideSoftInputFromWindow(fadeView.getWindowToken(), 0);
        }
		
	}
	//货到付款确认
	private void confirmCODService(){
		AsyncShoppingCodPayService codPayService = new AsyncShoppingCodPayService(sdkcontext.config.SERVER_ULE,  sdkcontext.appinfo,  sdkcontext.user, sdkcontext.device.deviceInfo, "main"+sdkcontext.msgid,
				sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, bigorder.esc_orderid);
		codPayService.setCodPayServiceLinstener(new ShoppingCodPayService.CodPayServiceLinstener() {
			@Override
			public void Success(httptaskresult result, ResultViewModle item) {
				sdkcontext.endLoading();
				if(item!=null&&item.returnCode==Integer.valueOf("0000")){
					goFinishView();
				}else{
					String msg = item!=null ? item.returnMessage : getContext().getString(RLoader.string(context.getPackageName(), LIB_PACKAGE_NAME+"net_error"));
					sdkcontext.openOptionsDialog(getContext(), getResources().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME+"prompting")), msg, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
				}
			}
			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(getContext());
			}
			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
				sdkcontext.openOptionsDialog(getContext(), getResources().getString(RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME+"prompting")), "网络错误", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				});
			}
		});
		try {
			codPayService.getData();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	//显示完成界面COD
	private void goFinishView(){
		WGTContainer container = (WGTContainer)getParent();
		if (container != null) {
			//显示支付完成
			CODConfirmFinish view = (CODConfirmFinish) container.Add(CODConfirmFinish.class);
			if(view!=null){
				view.setData(bigorder);
			}
			
			UleEventOrderPay e = new UleEventOrderPay(1026,String.valueOf(bigorder.order_id),bigorder.big_order_amount,bigorder.big_order_amount);
			container.dispatchUleEvent(e);
			UleEventWGT event=new UleEventWGT(3073,CodPayConfirm.class.getName());
			container.dispatchUleEvent(event);
		}
	}
}
