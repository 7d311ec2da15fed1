/*
 * Shows an order's payable amount and lets the signed-in user pay it with stored-value cards,
 * either by ticking cards already bound to the account or by typing one card's number and
 * password. getData starts three asynchronous requests. The first checks whether a payment
 * password exists, which sets the password field and the retrieve/set link. The second fetches the
 * bound cards, which are drawn as checkbox rows. Ticking rows fills the cards map, and that map
 * decides both which input block is visible and which payment path the confirm button takes. Each
 * request shows the shared loading indicator on start and hides it on success or failure; non-zero
 * return codes go through erroCodeFilter, and a successful payment hands its result to PayFinish
 * in the parent container.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.norvavel.ule.android.ui.annotation.authenticate;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingCardBalancePayService;
import com.norvavel.ule.api.service.ShoppingGetCardOverageService;
import com.norvavel.ule.api.service.ShoppingGetCardsService;
import com.norvavel.ule.api.service.ShoppingPayPwdExistService;
import com.norvavel.ule.api.service.ShoppingUleCardPayService;
import com.norvavel.ule.api.service.android.AsyncShoppingCardBalancePayService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetCardOverageService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetCardsService;
import com.norvavel.ule.api.service.android.AsyncShoppingPayPwdExistService;
import com.norvavel.ule.api.service.android.AsyncShoppingUleCardPayService;
import com.norvavel.ule.common.domain.BigOrderDetail;
import com.norvavel.ule.common.domain.Card;
import com.norvavel.ule.common.domain.CardsViewModle;
import com.norvavel.ule.common.domain.OrderPaymentViewModle;
import com.norvavel.ule.common.domain.ResultHaspwdModle;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.secret.SignEnc;
import com.norvavel.ule.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The methodName values match OnUleEvent and Sent2Back below, so keep them in step if either
 * method is renamed.
 */
@authenticate(aut=true)
@UleEventEntry(methodName="OnUleEvent")
@Sent2Back(methodName="Sent2Back")
@Lifestyle(life = 0, refresh = 2, trace = 4)
public class PayByUleCard extends RelativeLayout implements IHeaderHandler{
	/**
	 * Held for resource lookups, toasts and the loading indicator; hideSoftKeyword instead casts
	 * getContext() to Activity.
	 */
	private Context context = null;
	/**
	 * Set only by showorder; the payment paths and goOrderPayFinishWGT read it, so confirming
	 * before getData has run would dereference null.
	 */
	private BigOrderDetail order;
	public static final String DES="PayByUleCard";
	/**
	 * Prepended to every resource name passed to RLoader, which resolves the name against the host
	 * packageName at runtime.
	 */
	private static final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_"; // 资源package 
	private String packageName;
	/**
	 * Currently ticked bound cards keyed by card number, so the same card can be present at most
	 * once; a non-empty map sends confirm to balancePay.
	 */
	private HashMap<String,Card> cards = new HashMap<String,Card>();
	/**
	 * Last card list returned by the server, replaced on each successful showcards.
	 */
	private List<Card> mycards=null;
	/**
	 * Card row views in display order, rebuilt on each showcards call.
	 */
	private List<View> cardsViews;
	//控件
	private LinearLayout paybyulecard_bindedulecard;
	private LinearLayout paybyulecard_standalone;
	private LinearLayout paybyulecard_bindedulecardlist;
	private Button paybyulecard_confirm;
	private Button paybyulecard_bindnewulecard;
	private Button paybyulecard_retrieveulecarbanlace;
	private TextView paybyulecard_retrieveulepaypwd;
	private EditText paybyulecard_ulepaypwd;
	private EditText paybyulecard_standaloneulecardnumber;
	private EditText paybyulecard_standaloneulecardpwd;
	private TextView paybyulecard_standalonebanlance;
	/**
	 * Stays false until the password-exists reply arrives; it drives the link text, whether the
	 * password field is enabled, and which screen the link opens.
	 */
	private boolean hasulepaypwd = false;
	/**
	 * Currency prefix read from a string resource and put before every displayed amount.
	 */
	private String prermb;
	private TextView paybyulecard_payamount;
	
	/**
	 * Both payment requests pass signType[1] alongside their signature.
	 */
	public static String[] signType = {"1","2"};
	
	
	/**
	 * Builds the whole view tree immediately; no data is shown until getData is called.
	 */
	public PayByUleCard(Context context) {
		super(context);
		this.context = context;
		packageName = context.getPackageName();
		initView();
	}

	/**
	 * Same setup as the single-argument constructor, used when the widget is inflated from XML.
	 */
	public PayByUleCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		packageName = context.getPackageName();
		initView();
	}
	
	private void initView(){
		// Clearing children first means a second call does not stack a second copy of the layout.
		removeAllViews();
		// Passing this as the root attaches the inflated layout directly to this RelativeLayout.
		inflate(context,RLoader.layout(packageName, LIB_PACKAGE_NAME+"v20ule_balance_pays"), this);
		paybyulecard_bindedulecard = (LinearLayout)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_bindedulecard"));
		paybyulecard_standalone = (LinearLayout)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_standalone"));
		paybyulecard_bindedulecardlist = (LinearLayout)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_bindedulecardlist"));
		paybyulecard_confirm = (Button)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_confirm"));
		paybyulecard_bindnewulecard = (Button)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_bindnewulecard"));
		paybyulecard_retrieveulecarbanlace = (Button)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_retrieveulecarbanlace"));
		prermb = context.getString(RLoader.string(packageName,LIB_PACKAGE_NAME+"RMB_character"));
		paybyulecard_retrieveulepaypwd =(TextView)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_retrieveulepaypwd"));
		paybyulecard_ulepaypwd = (EditText)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_ulepaypwd"));
		paybyulecard_standaloneulecardnumber = (EditText)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_standaloneulecardnumber"));
		paybyulecard_standaloneulecardpwd = (EditText)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_standaloneulecardpwd"));
		paybyulecard_standalonebanlance = (TextView)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_standalonebanlance"));
		paybyulecard_payamount = (TextView)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"paybyulecard_payamount"));
		// Listeners are attached after the lookups because every listener reads the fields
		// assigned above.
		setBindHander();
	}
	/**
	 * 设置一些事件监听者
	 */
	private void setBindHander(){
		//支付密码的找回/去设置
		paybyulecard_retrieveulepaypwd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Until the server reply arrives hasulepaypwd is false, so an early tap opens the
				// set-password screen.
				if(hasulepaypwd)
					openFindPayPwdWGT();
				else
					gosetulepwd();
			}
		});
		//确定支付：有选中的绑定卡时用绑定卡支付，否则用单独录入的卡支付
		paybyulecard_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bound cards take priority: whenever any row is ticked, the typed card number and
				// password are ignored.
				if(getSelectedCards())
					balancePay(cards);
				else
					doUleCardPay();
			}
		});
		//绑定新的邮乐卡
		paybyulecard_bindnewulecard.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goULECardBind();
			}
		});
		//检查单独录入的邮乐卡的卡面值
		paybyulecard_retrieveulecarbanlace.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkstandalonebanlance();
			}
		});
	}
	/**
	 * 判断是否有选择的邮乐卡
	 * @return
	 */
	private boolean getSelectedCards() {
		// cards is created with the object and only ever cleared, so in practice the size test
		// alone decides.
		if(cards!=null && cards.size()>0)
			return true;
		return false;
	}
	/**
	 * 得到参数
	 */
	public void getData(BigOrderDetail order){
		// The two requests are asynchronous and their replies may arrive in either order, while
		// showorder runs synchronously so the amount appears at once.
		checkifhaspaypwd();
		showorder(order);
		getUleCard();//获取邮乐卡信息
	}
	/**
	 * 展示订单的应支付金额
	 * @param order
	 */
	private void showorder(BigOrderDetail order) {
		// Stored before formatting so later payment calls can read the order id and type.
		this.order = order;
		paybyulecard_payamount.setText(prermb+StringHelper.priceformat.format(new Double(order.big_order_amount)));
	}
	
	/**
	 * 检测用户是否有设置支付密码
	 */
	private void checkifhaspaypwd(){
		// All connection and session values come from the shared sdkcontext.
		AsyncShoppingPayPwdExistService _hasPayPwdService = new AsyncShoppingPayPwdExistService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user,sdkcontext.device.deviceInfo,
				sdkcontext.msgid+"", sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(),sdkcontext.user.userID,
				sdkcontext.device.deviceInfo.getSessionID());
		_hasPayPwdService.setPayPwdExistServiceLinstener(new ShoppingPayPwdExistService.PayPwdExistServiceLinstener() {
			
			@Override
			public void Success(httptaskresult httpResult, ResultHaspwdModle model) {
				sdkcontext.endLoading();
				// A non-zero code leaves the flag and the UI unchanged and shows no message.
				if(model.returnCode==0){
					hasulepaypwd = model.isSetPaymentPwd;
					paybyulecard_retrieveulepaypwd.setText(hasulepaypwd?"找回支付密码":"设置支付密码");
					// With no password set the field is disabled, so balancePay's empty-password
					// check stops any bound-card payment.
					paybyulecard_ulepaypwd.setEnabled(hasulepaypwd);
				}
			}
			
			@Override
			public void Start(httptaskresult httpResult) {
				sdkcontext.startLoading(context);
			}
			
			@Override
			public void Failure(httptaskresult httpResult) {
				sdkcontext.endLoading();
			}
		});
		// An exception while starting the request is printed and swallowed, leaving the UI as it
		// was.
		try {
			_hasPayPwdService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void goULECardBind() {
		// Assumes the parent is a WGTContainer; null covers a detached view, while any other
		// parent type would throw ClassCastException.
		WGTContainer wgt = (WGTContainer)this.getParent();
		if (wgt != null){
			wgt.Add(ULECardBind.class);
		}
	}
	/**
	 * 去设置邮乐支付密码
	 */
	private void gosetulepwd() {
		// Repeats the caller's check, so a direct call while a password exists opens nothing.
		if(!hasulepaypwd){
			WGTContainer wgt = (WGTContainer)this.getParent();
			if (wgt != null){
				wgt.Add(SetUlePayPassword.class);
			}
		}
	}
	/**
	 * 去支付结果显示界面
	 * @param opvm
	 */
	private void goOrderPayFinishWGT(OrderPaymentViewModle opvm){
		WGTContainer wgt = (WGTContainer)this.getParent();
		if (wgt != null){
			// The pay event carrying the order id and both amounts is dispatched before the result
			// screen is added.
			wgt.dispatchUleEvent(new UleEventOrderPay(1026, String.valueOf(opvm.orderInfo.order_id),opvm.orderInfo.big_order_amount,opvm.orderInfo.pay_amount));
			// Add returns the new widget, which is filled with the payment result and the order
			// type saved by showorder.
			PayFinish payfinished = (PayFinish)wgt.Add(PayFinish.class);
			payfinished.showResult(opvm,order.order_type);
		}
	}
	
	
	/**
	 * 打开找回支付密码界面
	 */
	private void openFindPayPwdWGT() {
		WGTContainer wgt = (WGTContainer)this.getParent();
		if (wgt != null){
			wgt.Add(FindPayPwd.class);
		}
	}
	/**
	 * 获取用户绑定过的邮乐卡信息
	 */
	private void getUleCard() {
		try {
			AsyncShoppingGetCardsService getUC = new AsyncShoppingGetCardsService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo,
					sdkcontext.msgid+"", sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(),sdkcontext.user.userID,"1");
			getUC.setGetCardsServiceLinstener(new ShoppingGetCardsService.GetCardsServiceLinstener() {
				
				@Override
				public void Success(httptaskresult httpResult, CardsViewModle model) {
					sdkcontext.endLoading();
					// Code 0 draws the cards; any other code goes to erroCodeFilter, where 607
					// switches to the typed-card block.
					if(model.returnCode == 0)
						showcards(model);
					else
						erroCodeFilter(model);
				}
				
				@Override
				public void Start(httptaskresult httpResult) {
					sdkcontext.startLoading(context);
				}
				
				@Override
				public void Failure(httptaskresult httpResult) {
					sdkcontext.endLoading();
				}
			});
			getUC.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 展示绑定过的邮乐卡信息
	 */
	private void showcards(CardsViewModle data) {
		// Selection is dropped before redrawing so cards picked before a reload are never paid
		// with, and the UI resets to the typed-card block to match the empty map.
		cards.clear();
		seUiForStandalonUleCard();
		// With no cards this returns after the reset, leaving typed card entry as the only way to
		// pay.
		if(data==null || data.cardsInfo ==null || data.cardsInfo.isEmpty())
			return ;
		View view = null;
		mycards = data.cardsInfo;
		String rmbpre = context.getString(RLoader.string(packageName,LIB_PACKAGE_NAME+"RMB_character"));
		cardsViews = new ArrayList<View>();
		// Old rows are removed before new ones are inflated so a reload does not append
		// duplicates.
		this.paybyulecard_bindedulecardlist.removeAllViews();
		for (int i = 0; i < mycards.size(); i++) {
			// inflateView passes no parent, so the row's XML root layout parameters are not
			// applied and addView supplies default ones.
			view = inflateView(RLoader.layout(packageName,LIB_PACKAGE_NAME+"v20ule_card_item"));
			view.setTag(mycards.get(i));
			this.paybyulecard_bindedulecardlist.addView(view);
			cardsViews.add(view);
			TextView tv = (TextView) view.findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"bd_card_num"));
			tv.setText(mycards.get(i).cardNum);
			tv = (TextView) view.findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"bd_card_balance"));
			tv.setText(rmbpre+mycards.get(i).cardBalance);
			CheckBox st = (CheckBox) view.findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"bd_card_state"));
			// The checkbox carries its own Card so the shared listener knows which card changed.
			st.setTag(mycards.get(i));
			st.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
						// The map is updated first, then visibility follows its new size: ticking
						// the first card shows the bound block, unticking the last one switches
						// back.
						carselectedorunselected(isChecked,(Card)buttonView.getTag());
						if(getSelectedCards())
							setuiforusebindulecard();
						else
							seUiForStandalonUleCard();
				}
			});
		}
	}
	
	/**
	 * 选择或取消选择邮乐卡
	 * @param ischecked
	 */
	private void carselectedorunselected(boolean ischecked,Card card){
		// Example: ticking card "A" adds key "A", unticking removes it, and a repeated event for
		// the same state changes nothing.
		if(ischecked && !cards.containsKey(card.cardNum))
			cards.put(card.cardNum, card);
		else if(!ischecked && cards.containsKey(card.cardNum))
			cards.remove(card.cardNum);
	}
	
	/**
	 * 设置UI展示--显示单独录入的邮乐卡
	 */
	private void seUiForStandalonUleCard(){
		// Exact inverse of setuiforusebindulecard; the three views are always switched together.
		paybyulecard_bindedulecard.setVisibility(View.GONE);
		paybyulecard_standalone.setVisibility(View.VISIBLE);
		paybyulecard_retrieveulecarbanlace.setVisibility(View.VISIBLE);
		
	}
	/**
	 * 设置UI展示--显示邮乐绑定卡
	 */
	private void setuiforusebindulecard(){
		paybyulecard_bindedulecard.setVisibility(View.VISIBLE);
		paybyulecard_standalone.setVisibility(View.GONE);
		paybyulecard_retrieveulecarbanlace.setVisibility(View.GONE);
	}
	/**
	 * 邮乐卡的点击事件
	 */
	private OnClickListener viewsListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ImageView cardState = (ImageView)v.findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"bd_card_state"));
			if((Boolean)cardState.getTag()){
				cardState.setVisibility(View.INVISIBLE);
				cardState.setTag(false);
			}else {
				cardState.setVisibility(View.VISIBLE);
				cardState.setTag(true);
			}
			if(getSelectedCards())
				setuiforusebindulecard();
			else
				seUiForStandalonUleCard();
		}
	};
	/**
	 * 填充布局文件
	 * @param resource
	 * @return
	 */
	private View inflateView(int resource){
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root returns the inflated view unattached; showcards adds it to the list itself.
		return vi.inflate(resource, null);
	}
	/**
	 * 使用邮乐卡支付
	 * @param cards
	 */
	private void balancePay(HashMap<String,Card> cards) {
		// Only the password is checked here; selected balances are not compared with the order
		// amount.
		String pwd=paybyulecard_ulepaypwd.getText().toString();
		if(pwd ==null || pwd.trim().length()<=0){
			Toast.makeText(getContext(), "请输入支付密码!", Toast.LENGTH_SHORT).show();	
			return ;
		}
		try {
			//卡号:余额,卡号:余额...
			String cardNumber = "";
			Card card;
			String cardsInfo="";
			Set<Map.Entry<String, Card>> cardsentry = cards.entrySet();
			Iterator<Map.Entry<String, Card>> it = cardsentry.iterator();
			while(it.hasNext()){
				card = it.next().getValue();
				cardNumber +=
					card.cardNum+":"+card.cardBalance+",";
			}
			// Drops the trailing comma, turning "A:30,B:20," into "A:30,B:20"; with an empty map
			// cardsInfo stays empty.
			if(cardNumber.length()>1)
				cardsInfo= cardNumber.substring(0,cardNumber.length()-1);
			
			String params ="";
			// The signature is computed over this exact string, so field order and values must
			// stay in step with the arguments given to the service below.
			params = "cardsInfo="+cardsInfo;
			params+="&orderId="+order.order_id;
			params+="&payPwd="+pwd;
			params+="&payType="+BindPostBankCardEx.payType[3];
			params+="&userID="+sdkcontext.user.userID;
			// Index 3 of BindPostBankCardEx.payType, the same value placed in the signed string.
			String payType = BindPostBankCardEx.payType[3];
			String sign = SignEnc.sign(params, sdkcontext.appinfo.Appsec);
			
			AsyncShoppingCardBalancePayService shoppingCardBalance = new AsyncShoppingCardBalancePayService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo,
					sdkcontext.msgid+"", sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), String.valueOf(order.order_id),cardsInfo,pwd,payType,sign,signType[1]);
			shoppingCardBalance.setCardBalancePayServiceLinstener(new ShoppingCardBalancePayService.CardBalancePayServiceLinstener() {
				
				@Override
				public void Success(httptaskresult httpResult,
						OrderPaymentViewModle model) {
					sdkcontext.endLoading();
					// Code 0 opens the result screen; any other code goes to erroCodeFilter;
					// Failure only hides the loading indicator.
					if(model.returnCode==0){
						goOrderPayFinishWGT(model);
					}else{
						erroCodeFilter(model);
					}
				}
				
				@Override
				public void Start(httptaskresult httpResult) {
					sdkcontext.startLoading(context);
				}
				
				@Override
				public void Failure(httptaskresult httpResult) {
					sdkcontext.endLoading();
				}
			});
			shoppingCardBalance.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 检查单独录入的邮乐卡的卡余额
	 */
	private void checkstandalonebanlance(){
		// Validation shows its own toast and returns false, so nothing is sent on blank input.
		if(checkstandalonulecardandpwd()){
			Card tempCardVO = new Card();
			// Number and password are joined with a colon without trimming, unlike doUleCardPay,
			// which trims the number.
			tempCardVO.cardNum = paybyulecard_standaloneulecardnumber.getText().toString()
			+":"+paybyulecard_standaloneulecardpwd.getText().toString();
			try {
				// The card type argument is whatever cardtype a freshly constructed Card holds,
				// converted to a string.
				AsyncShoppingGetCardOverageService balance = new AsyncShoppingGetCardOverageService(sdkcontext.config.SERVER_ULE,sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo,
						sdkcontext.msgid+"", sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID,tempCardVO.cardNum,tempCardVO.cardtype+"" );
				balance.setGetCardOverageServiceLinstener(new ShoppingGetCardOverageService.GetCardOverageServiceLinstener() {
					
					@Override
					public void Success(httptaskresult httpResult,
							CardsViewModle model) {
						sdkcontext.endLoading();
						if(model.returnCode==0)
							showUleCardBalance(model);
						else
							erroCodeFilter(model);
					}
					
					@Override
					public void Start(httptaskresult httpResult) {
						sdkcontext.startLoading(context);
					}
					
					@Override
					public void Failure(httptaskresult httpResult) {
						sdkcontext.endLoading();
					}
				});
				balance.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 显示邮乐卡的余额
	 * @param carinfo
	 */
	private void showUleCardBalance(CardsViewModle carinfo) {
		// Reads only the first entry, so a success reply must contain at least one card.
		paybyulecard_standalonebanlance.setText(prermb+StringHelper.priceformat.format(new Double(carinfo.cardsInfo.get(0).cardBalance)));
	}
	/**
	 * 使用单独录入的邮乐卡并支付
	 */
	private void doUleCardPay() {
		if(checkstandalonulecardandpwd()){
			try {
				String params ="";
				// bindUleCard=0 in the signed string matches the "0" argument passed to the
				// service below.
				params ="bindUleCard=0";
				// The number is trimmed but the password is sent exactly as typed, both here and
				// in the service argument.
				params +="&cardsInfo="+paybyulecard_standaloneulecardnumber.getText().toString().trim()
				+":"+paybyulecard_standaloneulecardpwd.getText().toString();
				params+="&orderId="+order.order_id;
				// Index 0 of BindPostBankCardEx.payType, whereas the bound-card path uses index 3.
				params+="&payType="+BindPostBankCardEx.payType[0];
				params+="&userID="+sdkcontext.user.userID;
				String sign = SignEnc.sign(params, sdkcontext.appinfo.Appsec);
				AsyncShoppingUleCardPayService uleCardPS = new AsyncShoppingUleCardPayService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo,
					sdkcontext.msgid+"", sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(),sdkcontext.user.userID,String.valueOf(order.order_id),
					paybyulecard_standaloneulecardnumber.getText().toString().trim()+":"+paybyulecard_standaloneulecardpwd.getText().toString(),
					BindPostBankCardEx.payType[0],"0",sign,signType[1]);
				uleCardPS.setUleCardPayServiceLinstener(new ShoppingUleCardPayService.UleCardPayServiceLinstener() {
					
					@Override
					public void Success(httptaskresult httpResult,
							OrderPaymentViewModle model) {
						sdkcontext.endLoading();
						if(model.returnCode==0){
							goOrderPayFinishWGT(model);
						}else {
							erroCodeFilter(model);
						}
					}
					
					@Override
					public void Start(httptaskresult httpResult) {
						sdkcontext.startLoading(context);
					}
					
					@Override
					public void Failure(httptaskresult httpResult) {
						sdkcontext.endLoading();
					}
				});
				uleCardPS.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 检查标准录入的邮乐卡号和密码是否合法，不合法作出提示
	 * 
	 * @return
	 */
	private boolean checkstandalonulecardandpwd() {
		// The number is checked first, then the password; each failure shows its own resource
		// message and returns false. A password of only spaces passes because it is not trimmed.
		if (paybyulecard_standaloneulecardnumber.getText().toString().trim() == null
				|| "".equals(paybyulecard_standaloneulecardnumber.getText()
						.toString().trim())) {
			Toast.makeText(
					context,
					context.getString(RLoader.string(packageName,LIB_PACKAGE_NAME+"ule_card_pay_cadno_is_null")),
					Toast.LENGTH_SHORT).show();
		} else if (paybyulecard_standaloneulecardpwd.getText().toString() == null
				|| "".equals(paybyulecard_standaloneulecardpwd.getText()
						.toString())) {
			Toast.makeText(
					context,
					context.getString(RLoader.string(packageName,LIB_PACKAGE_NAME+"ule_card_pay_cadpwd_is_null")),
					Toast.LENGTH_SHORT).show();
		} else if (!"".equals(paybyulecard_standaloneulecardnumber.getText().toString().trim())&&!"".equals(paybyulecard_standaloneulecardnumber.getText().toString())) {
			return true;
		}
		return false;
	}
	/**
	 * errocode 过滤提示
	 * @param result
	 */
	private void erroCodeFilter(ResultViewModle result) {
			// 803 means an unknown card number; 607 switches to the typed-card block and prompts
			// for number and password; the listed 6xx codes and 654 show the server's
			// returnMessage; any other code shows nothing.
			if (result.returnCode == 803) {
				Toast.makeText(getContext(), "卡号不存在，请检查后重新输入!", Toast.LENGTH_SHORT).show();	
			}else if(result.returnCode==607){//提示邮乐卡 
				seUiForStandalonUleCard();
				Toast.makeText(getContext(), "请输入您的邮乐卡卡号和密码", Toast.LENGTH_SHORT).show();
			}else if(result.returnCode==601||result.returnCode==602||
					 result.returnCode==603||result.returnCode==604||
					 result.returnCode==605||result.returnCode==606||
					 result.returnCode==607||result.returnCode==608||
					 result.returnCode==609||result.returnCode==610||
					 result.returnCode==611||result.returnCode==612||
					 result.returnCode==613||result.returnCode==654){
				Toast.makeText(getContext(),result.returnMessage, Toast.LENGTH_SHORT).show();	
			}
			
	}
	/**
	 * UleEvent Handler
	 * @param e UleEvent事件
	 * @param wgt current wgt object
	 */
	public void OnUleEvent(WGTContainer wgt,UleEvent e){
		// 513 re-queries password status, 514 and 1026 dispatch event 3073 naming this class, 2050
		// reloads the bound cards, and other events are ignored.
		switch(e.Event)
		{
		case 513:
			//检查用户是否设置过邮乐支付密码
			checkifhaspaypwd();
			break;
		case 514:
		case 1026:
			wgt.dispatchUleEvent(new UleEventWGT(3073,this.getClass().getName()));
			break;
		case 2050:
			getUleCard();
			break;
		default:
			break;
		}
	}
	private void Notice(String message,String Title){
		sdkcontext.openOptionsDialog(context,Title,message,toIndex);
	}
	private DialogInterface.OnClickListener toIndex = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			WGTContainer wgt = (WGTContainer)getParent();
			if(wgt!=null){
				Index view =(Index)wgt.Add(Index.class);
				wgt.clearStack(false);
			}
		}
	};
	/**
	 * UI Header handler
	 * @return header data
	 */
	public HeaderData HeaderData(){
		// Only Text4Left is set; the other header fields keep their defaults.
		HeaderData res=new HeaderData();
		res.Text4Left = "show";
		return res;
	}
	public void OnRightButtonClick(WGTContainer container,HeaderData data){
	}

	/**
	 * Called when the widget is sent to the back, so the keyboard does not stay over the next
	 * screen.
	 */
	public void Sent2Back() {
		hideSoftKeyword();
		
	}
	private void hideSoftKeyword() {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The cast requires the widget to have been created with an Activity context; with no
		// focused view there is no keyboard to hide.
		View view = ((Activity) getContext()).getCurrentFocus();
		// 没有获得焦点的控件时无需隐藏键盘
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
