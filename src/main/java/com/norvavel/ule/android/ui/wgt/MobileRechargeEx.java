/*
 * Runs a mobile top-up screen that finds the user's phone number, lists face values for it,
 * handles an optional random coupon and creates the order. The constructors call initView, which
 * inflates the layout and binds the views, and then setClick, which wires the listeners; initData
 * runs on each attach. The number is taken from sdkcontext when the SIM's IMSI matches the saved
 * one, from the local mobile table keyed by IMSI, or by sending an SMS and asking the server which
 * number sent it. The have-order, info, coupon and create-order requests all read shared fields:
 * mPhoneNumber_String, mRecharge_money, mPay_String, mCoupon_String and mCouponCode_String. A
 * successful order opens OrderToPay in the parent WGTContainer.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.database.MobileRechargeData;
import com.norvavel.ule.android.database.UleDataBaseHelper;
import com.norvavel.ule.android.database.obj.MobileInfo;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.PhoneRechargeRules;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.PhoneRechargeAdapter;
import com.norvavel.ule.android.ui.annotation.Bring2front;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.component.SendSMSAlert;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.android.util.PhoneUtility;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.MobileChargeCreateOrderService;
import com.norvavel.ule.api.service.MobileChargeGetInfoService;
import com.norvavel.ule.api.service.MobileChargeHaveOrderService;
import com.norvavel.ule.api.service.ShoppingGetRandomCouponService;
import com.norvavel.ule.api.service.ShoppingUpLinkLogService;
import com.norvavel.ule.api.service.YYLGetSmsInfoService;
import com.norvavel.ule.api.service.android.AsyncMobileChargeCreateOrderService;
import com.norvavel.ule.api.service.android.AsyncMobileChargeGetInfoService;
import com.norvavel.ule.api.service.android.AsyncMobileChargeHaveOrderService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetRandomCouponService;
import com.norvavel.ule.api.service.android.AsyncShoppingUpLinkLogService;
import com.norvavel.ule.api.service.android.AsyncYYLGetSmsInfoService;
import com.norvavel.ule.common.domain.MobileCouponInfo;
import com.norvavel.ule.common.domain.Order;
import com.norvavel.ule.common.domain.OrderViewModle;
import com.norvavel.ule.common.domain.PostCard;
import com.norvavel.ule.common.domain.RechargeEnable;
import com.norvavel.ule.common.domain.RechargeInfoViewModle;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.YYLSmsInfoModle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 手机充值界面
 * 
 */
@Lifestyle(life = 1, refresh = 2, trace = 4)
@Bring2front(methodName = "refresh")
public class MobileRechargeEx extends RelativeLayout implements
		AdapterView.OnItemClickListener, IHeaderHandler {

	public static final String DES = "MobileRecharge";
	private AutoCompleteTextView mPhoneNumber_EditText;
	private Button mContact_Button;
	private Button mGetMobile;
	private TextView mCoupon;

	private LinearLayout mCouponInfo;
	private Button mCouponTry;
	private TextView mCouponTryCount;
	private TextView mCouponAmount;
	
	private TextView mRule;
	private MyGridView myGridView;
	private TextView mChargeAmount;
	private Button mCharge;
	private com_norvavel_ule_android_lib_ImageViewEx ad;
	private TextView smsNotice;
	/**
	 * Copied from canCreateOrder in checkPhoneNumberEnable. onItemClick reads it to decide whether
	 * a coupon it holds is shown again.
	 */
	boolean enable;
	/**
	 * UP_TYPE and UP_ACTIVE are the two values given to the uplink log request after an SMS has
	 * been sent.
	 */
	private static final String UP_TYPE = "smsUplink";
	private static final String UP_ACTIVE = "MobileRecharge-Active";
	private PhoneRechargeAdapter mPhoneRechargeAdapter;
	/**
	 * Holds the last info response that had a non-empty prize list. onItemClick reads the face
	 * value and sale price by grid position from it.
	 */
	private RechargeInfoViewModle rechargeInfoViewModle;

	/**
	 * sendGetPhoneNumberMessage picks one of these three SMS targets from the operator type.
	 */
	private static final String CMCC_SMS_NUMBER = "10657000000000";
	private static final String CU_SMS_NUMBER = "10660000000";
	private static final String CT_SMS_NUMBER = "10000000";

	/**
	 * The same list as rechargeInfoViewModle.prizeInfo. Its size sets how many grid cells
	 * onItemClick restyles.
	 */
	List<RechargeInfoViewModle.PrizeInfo> mPrizeInfos;
	/**
	 * The number sent with the have-order, info and create-order requests. initData, the text
	 * watcher, refresh and the SMS lookup overwrite it.
	 */
	private String mPhoneNumber_String = "13800013800";
	private String mCoupon_String = "";
	/**
	 * Sale price of the selected face value. Calculate sets it, and it becomes "0" when no price
	 * is given.
	 */
	private String mPay_String = "";
	/**
	 * Face value chosen for the order. It stays empty until setAdapter finds a "100" entry or the
	 * user taps a cell, and Racharge exits early while it is empty.
	 */
	private String mRecharge_money = "";
	private String mCouponCode_String = "";
	/**
	 * SMS body built in sendGetPhoneNumberMessage. getMobileNumber sends it as the lookup key, so
	 * it has to be built before any lookup.
	 */
	private String content;
	private Order mOrder = null;

	private List<PostCard> postCards;

	private UleDataBaseHelper helper;
	/**
	 * Drops by one on each coupon that is not a first fetch. Below 1 the coupon button is disabled
	 * and a click shows the used-up dialog.
	 */
	private int couponTryCount = 3;
	/**
	 * Caps the delayed re-polls done on return code 36. It is reset to 5 when the lookup finally
	 * fails.
	 */
	private int getMobileNumberRetryCount = 5;
	/**
	 * Counts the retries the user confirms after a failed lookup. It goes back to 3 when the user
	 * declines or when the retries run out.
	 */
	private int mainRetry = 3;

	private static final int GET_MOBILE_RETRY_MSG = 1;
	/**
	 * mImsi is the current SIM's subscriber id and savedImsi is the one stored with the saved
	 * number. When they differ, the saved number is not trusted.
	 */
	private String mImsi = "";
	private String savedImsi = "";
	private static final String TABLE = "mobile";
	private static final String IMSI = "imsi";
	private static final String MSISDN = "msisdn";

	/**
	 * Every layout, id, string and drawable name given to RLoader starts with this prefix.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	/**
	 * initData may append the stored time_mark to this URL as a query string.
	 */
	private final String imageUrl = "http://images.example/ott/images/recharge_title_ad2.jpg";

	/**
	 * initView has to run before setClick, because setClick puts listeners on the views that
	 * initView looks up.
	 */
	public MobileRechargeEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView();
		setClick();
	}

	public MobileRechargeEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		setClick();
	}
	
	public MobileRechargeEx(Context context) {
		super(context);
		initView();
		setClick();
	}

	/**
	 * The layout is inflated before any findViewById. The coupon block and the amount label start
	 * hidden and the coupon button starts disabled; getCoupon, setAdapter and
	 * checkPhoneNumberEnable later reveal or enable them.
	 */
	private void initView() {
		helper = UleDataBaseHelper.getInstance(getContext());
		inflate(getContext(), RLoader.layout(
				getContext().getPackageName(), LIB_PACKAGE_NAME
						+ "phone_recharge_new"), this);
		mPhoneNumber_EditText = (AutoCompleteTextView) findViewById(RLoader.id(
				getContext().getPackageName(), LIB_PACKAGE_NAME
						+ "phone_recharge_new_et_number"));
		// Loads the numbers entered before into the field's autocomplete list.
		setPhoneNumber();
		mContact_Button = (Button) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME
				+ "phone_recharge_new_button_contact"));
		ad = (com_norvavel_ule_android_lib_ImageViewEx) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "phone_recharge_ad"));
		mGetMobile = (Button) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME + "get_phone_number"));
		mCoupon = (TextView) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME
				+ "phone_recharge_coupon_number"));
		
		mCouponInfo = (LinearLayout)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"coupon_info"));
		mCouponInfo.setVisibility(View.INVISIBLE);
		mCouponTry = (Button)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"get_coupon"));
		mCouponTry.setEnabled(false);
		mCouponTryCount = (TextView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"coupon_try_count"));
		mCouponAmount = (TextView)findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"coupon_amount"));
		
		mRule = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "rule"));
		mChargeAmount = (TextView) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME
				+ "recharge_amount"));
		mChargeAmount.setVisibility(View.INVISIBLE);
		
		mCharge = (Button) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME
				+ "phone_recharge_button_racharge"));
		myGridView = (MyGridView) findViewById(RLoader.id(getContext()
				.getPackageName(), LIB_PACKAGE_NAME
				+ "phone_recharge_mv_money"));

		// With a transparent selector, the chosen cell is marked only by the backgrounds that
		// onItemClick sets.
		myGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		smsNotice = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"message_notice"));
		// Made visible only on the paths where the number must be obtained by SMS.
		smsNotice.setVisibility(View.GONE);

	}
	
	@Override
	protected void onAttachedToWindow() {
	
		// Runs on every attach, so number detection and its requests repeat each time the view is
		// put back in a window.
		initData();
		
		
		super.onAttachedToWindow();
	}

	
	/**
	 * Refreshes mImsi from the telephony service. The line-number result is not kept.
	 */
	private void checkHaveAlreadySendMsg(){
		
		TelephonyManager telephonyManager = (TelephonyManager)this.getContext().getSystemService(Context.TELEPHONY_SERVICE );
		telephonyManager.getLine1Number();  // 获取本机号码
		mImsi = telephonyManager.getSubscriberId(); // 获取唯一识别码
		
	}
	/**
	 * Example of normalising: a stored "+86-139-1234-5678" loses its dashes and then "+86", giving
	 * "13912345678". A leading "86" without the plus is stripped the same way.
	 */
	private void initData(){
		
		TelephonyManager telephonyManager = (TelephonyManager)this.getContext().getSystemService(Context.TELEPHONY_SERVICE );
		mImsi = telephonyManager.getSubscriberId(); // 获取唯一识别码
		savedImsi = sdkcontext.getSavedImsi();
		
		String line1Number = sdkcontext.getMobileNumber();
		// Requiring more than three characters keeps substring(0, 3) in range.
		if (line1Number != null && line1Number.trim().length() > 3) {
			
			line1Number = line1Number.replace("-", "");
			if (line1Number.substring(0, 3).equals("+86")) {
				line1Number = line1Number.substring(3);
			} else if (line1Number.substring(0, 2).equals("86")) {
				line1Number = line1Number.substring(2);
			}
			
			// A null IMSI, or one that differs from the saved IMSI, sends control to the database
			// lookup and not to the saved number.
			if (mImsi == null || !mImsi.equals(savedImsi)) {// 卡被更换，则发送短信以获取手机号
				
				if (checkDatabase()) {  // 发现数据库中有本机号
					
					// checkDatabase has already put the matched number into mPhoneNumber_String.
					// setText also fires NumberTextWatcher, which reloads the packages for an
					// 11-digit number.
					mPhoneNumber_EditText.setText(mPhoneNumber_String);
					mGetMobile.setVisibility(View.INVISIBLE);
					checkPhoneNumberEnable(true); // 根据手机号查询符合的优惠券,有可能进行显示
					
				}else {
					
					smsNotice.setVisibility(View.VISIBLE);
					// Sets the fixed number 13800138000, which the recharge click refuses. The
					// user has to get the number by SMS or type it in, and the default packages
					// are fetched meanwhile.
					mPhoneNumber_String = "13800138000";
					mGetMobile.setVisibility(View.VISIBLE);
					mCouponTry.setEnabled(false);
					mCouponTry.setTextColor(Color.GRAY);
					getInfoData(false);// 获取默认手机套餐
					
					
				}
				
			}else {//根据用户保存的手机号码获取对应的面值
				
				// Trusted path: the IMSI matches, so the normalised saved number is used directly
				// and its order eligibility is checked.
				mPhoneNumber_String = line1Number;
				mPhoneNumber_EditText.setText(mPhoneNumber_String);
				mGetMobile.setVisibility(View.INVISIBLE);
				checkPhoneNumberEnable(true);// 根据手机号查询符合的优惠券,有可能进行显示
			}

		}else {   // 取不到手机号，则忽略信任，需要进行一次短信
		
			smsNotice.setVisibility(View.VISIBLE);
			mPhoneNumber_String = "13800138000";
			mGetMobile.setVisibility(View.VISIBLE);
			mCouponTry.setEnabled(false);
			mCouponTry.setTextColor(Color.GRAY);
			getInfoData(false);// 获取默认手机套餐
		}
		
		/**
		 * 设置活动规则与广告
		 */
		
		String content = "活动规则";
		SpannableString ss = new SpannableString(content);
		ss.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		mRule.setText(ss);
		
		// Example: a time_mark of "abc" makes the request go to imageUrl + "?abc", so each
		// distinct mark gives a distinct URL. An empty or missing mark leaves the URL bare.
		String time_Mark = sdkcontext.getSharedPreferences("time_mark");
		String urlString = imageUrl;
		if(time_Mark != null && time_Mark.length() > 0){
			
			urlString = imageUrl + "?" + time_Mark;
		}
	
		// Scales the loaded ad to the screen width before it is shown.
		ad.setOnImageLoadCallback(new com_norvavel_ule_android_lib_ImageViewEx.OnImageLoadCallback() {
			
			@Override
			public Bitmap handleBitmap(Drawable d) {
				
				return createBitmapFromDrawable(d);
			}
		});
		ad.SetRemoteImgUrl(urlString, imagataskbase.ImageType.O);
		
		
	}
	
	/**
	 * Makes sure the table exists, then reads each row's imsi and msisdn by column name. It
	 * returns false when no row matches, and also when the table is empty.
	 */
	private boolean checkDatabase() {
		
		SQLiteDatabase database = helper.openOrCreateDatabase("com.norvavel.ule.database");
		createDatabaseTable(database);
		Cursor datas = helper.getAllDataByTable(TABLE, database);
		for(datas.moveToFirst();datas.isAfterLast() == false ;datas.moveToNext()){
			MobileInfo mobileInfo = new MobileInfo();
			mobileInfo.imsi = datas.getString(datas.getColumnIndex(IMSI));
			mobileInfo.msisdn = datas.getString(datas.getColumnIndex(MSISDN));
			Log.d("RECHARGE_TAG",mobileInfo.imsi);
			Log.d("RECHARGE_TAG",mobileInfo.msisdn);
			// The first row whose imsi matches wins. Saving the imsi and its number here makes the
			// next initData take the trusted path, and the cursor is closed on both exits.
			if (mobileInfo.imsi.equals(mImsi)) {
				mPhoneNumber_String = mobileInfo.msisdn;
				sdkcontext.saveMobileNumber(mPhoneNumber_String);
				sdkcontext.saveImsi(mImsi);
				datas.close();
				return true;
			}
		} 
		datas.close();
		return false;
		
	}

	/**
	 * One listener serves all five buttons and tells them apart by view id. The watcher follows
	 * each edit of the number field.
	 */
	private void setClick() {
		mGetMobile.setOnClickListener(clickListener);
		mCouponTry.setOnClickListener(clickListener);
		mCharge.setOnClickListener(clickListener);
		mRule.setOnClickListener(clickListener);
		mContact_Button.setOnClickListener(clickListener);
		mPhoneNumber_EditText.addTextChangedListener(NumberTextWatcher);
	}

	/**
	 * Runs on every change, including setText calls made elsewhere. When the trimmed text has
	 * exactly 11 characters, it stores the number, reloads the suggestions and fetches the face
	 * values for it.
	 */
	private TextWatcher NumberTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mPhoneNumber_String = String.valueOf(mPhoneNumber_EditText.getText());
			if(mPhoneNumber_String.trim().length() == 11){

				insertNumber(mPhoneNumber_String);
				setPhoneNumber();
				getInfoData(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * A Handler made without a looper argument is bound to the thread that builds this view, so
	 * the Timer thread's retry message runs getMobileNumber there.
	 */
	private Handler hd = new Handler() {
		public void handleMessage(android.os.Message message) {
			super.handleMessage(message);
			if (message.what == GET_MOBILE_RETRY_MSG) {
				getMobileNumber();
			}
		}
	};

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// The cast assumes the parent is a WGTContainer. With no parent, every click is
			// ignored.
			final WGTContainer container = ((WGTContainer) getParent());
			if (container == null)
				return;
			if (v.getId() == RLoader.id(getContext().getPackageName(),
					LIB_PACKAGE_NAME + "get_phone_number")) {

				sendGetPhoneNumberMessage();

			} else if (v.getId() == RLoader.id(getContext().getPackageName(),
					LIB_PACKAGE_NAME
							+ "phone_recharge_button_racharge")) {

				//判断手机号码是否正确
				if ((mPhoneNumber_String != null)
						&& (!mPhoneNumber_String.equals(""))
						&& !(mPhoneNumber_String.equals("13800138000"))
						&& (mPhoneNumber_String.length() == 11)) {
					
					

					// Reached only for an 11-character number other than the fixed fallback. If
					// Add returns null for dummyWgt, no order is created.
					WGTContainer WGTcontainer = ((WGTContainer) getParent());
					if (WGTcontainer.Add(dummyWgt.class) == null)
						return;

					Racharge();
				} else {

					sdkcontext
							.openOptionsDialog(getContext(), "提示", "请输入正确手机号码",
									null);

				}

			}else if(v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "get_coupon")){
				
				// The button is disabled at zero tries, but this check also covers a click that
				// arrives while the count is exhausted.
				if(couponTryCount > 0){//可以领取优惠券
					
					// A coupon is refused only when a face value is set and it is below 100.
					// With mRecharge_money empty, the request goes ahead.
					if(!mRecharge_money.equals("") && Float.valueOf(mRecharge_money) < 100){//面额过小，不能领取
						
						sdkcontext.openOptionsDialog(MobileRechargeEx.this
								.getContext(), "提示", "充值金额不足100，无法使用优惠券！", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {	
									}
								});
					}else{
						// Passing false means a successful fetch uses up one try.
						getCoupon(false);
					}
					
					
				}else{
					
					sdkcontext.openOptionsDialog(MobileRechargeEx.this
							.getContext(), "提示", "获取优惠券机会已用完", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {	
								}
							});
				}
				
			}else if(v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "rule")){
				
				Intent i = new Intent(getContext(),PhoneRechargeRules.class);
				getContext().startActivity(i);
			}else if(v.getId() == RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME+"phone_recharge_new_button_contact")){
				// Opens the contact picker. refresh, the method named in this class's Bring2front
				// annotation, later reads the chosen contact from
				// MobileRechargeContacters.mContact_String.
				WGTContainer wgtContainer = ((WGTContainer) getParent());
				if (wgtContainer == null)
					return;
				MobileRechargeContacters view = (MobileRechargeContacters) wgtContainer
						.Add(MobileRechargeContacters.class);
				if (view == null)
					return;
				

			}
		}
		
	};
	
	
	/**
	 * Asks the server whether an order can be created for mPhoneNumber_String. Only a response
	 * with return code 0 changes anything: it sets enable, turns the coupon button on when
	 * allowed, and fetches face values in both cases. A non-zero code, a null result or a failure
	 * leaves the screen as it is.
	 */
	private void checkPhoneNumberEnable(final boolean _first){
		
		final AsyncMobileChargeHaveOrderService service = new AsyncMobileChargeHaveOrderService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, ""
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), mPhoneNumber_String);
		
		service.setHaveOrderServiceLinstener(new MobileChargeHaveOrderService.HaveOrderServiceLinstener() {
			
			@Override
			public void Success(httptaskresult taskResult, RechargeEnable rechargeEnable) {
				
				// Integer.valueOf("0000") parses to 0, so success means a return code of 0.
				if (rechargeEnable == null ||rechargeEnable.returnCode != Integer.valueOf("0000").intValue()) {
					
					return;	
				}
				
				enable = Boolean.valueOf(rechargeEnable.canCreateOrder);
				if (enable) {
					
					mCouponTry.setEnabled(true);
					mCouponTry.setTextColor(Color.BLACK);
					if (_first) {
						getInfoData(true);// 获取手机套餐
					}else getInfoData(false);
					
				}else {  // 用户不能创建该手机号的订单，不能充值手机但是我们也许能获得套餐
					
					getInfoData(false);// 获取默认手机套餐
				}
				
			}
			
			@Override
			public void Start(httptaskresult taskResult) {
				
				
			}
			
			@Override
			public void Failure(httptaskresult taskResult) {
				
				
			}
		});
		
		try {
			// Errors thrown while starting the request are only printed, and the caller goes on.
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	// 根据运营商选择短信号码，发送短信以获取手机号码
	private void sendGetPhoneNumberMessage() {

		// Without a ready SIM only a toast is shown. With one, the body is "sjcz", then the stored
		// UUID, then mImsi.hashCode(); a UUID "u1" and a hash of -12345 give "sjczu1-12345".
		PhoneUtility pu = PhoneUtility.getInstance(getContext());
		if (pu.getSimReady()) {
			int operator = pu.getSimOperatorType();
			String target = "";
			// The values -1 and 10086 both choose CMCC_SMS_NUMBER, 10000 chooses CT and 10010
			// chooses CU. Any other value leaves the target empty.
			switch (operator) {
			case -1:
				target = CMCC_SMS_NUMBER;
				break;
			case 10000:
				target = CT_SMS_NUMBER;
				break;
			case 10010:
				target = CU_SMS_NUMBER;
				break;
			case 10086:
				target = CMCC_SMS_NUMBER;
				break;
			}

			content = "sjcz"
					+ sdkcontext.getSharedPreferences("UUID")
					+ mImsi.hashCode();
			Log.d("TAG_MOBILE_RECHARGE", "content: "+content);
			SendSMSAlert sendSMSAlert = new SendSMSAlert(getContext());
			sendSMSAlert.setSmsTarget(target);
			sendSMSAlert.setContent(content);
			sendSMSAlert
					.setSendSMSAlertLinstener(new SendSMSAlert.SendSMSAlertLisenner() {

						@Override
						public void OnStartSentSMSSucess(String SMS,
								String to_number) {
							// 提示开始发送中
							sdkcontext.openToast(getContext(), "开始发送短信");
						}

						@Override
						public void OnSentSMSSucess(String SMS, String to_number) {
							
							// Once the SMS is sent, the event is logged and polling for the number
							// starts with the same content key.
							uplinkLog();
							getMobileNumber();
						}

						@Override
						public void OnSentSMSFail(String SMS, String to_number) {
							sdkcontext.openToast(getContext(), "发送失败");
						}

						@Override
						public void OnBack(String SMS, String to_number) {

						}

						@Override
						public void OnCancel(String SMS, String to_number) {

						}
					});
			sendSMSAlert.sendMessage();
		} else {
			sdkcontext.openToast(getContext(), "无SIM卡");
		}
	}
	
	
	/**
	 * Reports that the SMS was sent, tagged with UP_TYPE and UP_ACTIVE. Every outcome is only
	 * logged.
	 */
	private void uplinkLog(){
		
		AsyncShoppingUpLinkLogService servcie = new AsyncShoppingUpLinkLogService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, ""
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), UP_TYPE, UP_ACTIVE);
		servcie.setUpLinkLogServiceLinstener(new ShoppingUpLinkLogService.UpLinkLogServiceLinstener() {
			
			@Override
			public void Success(httptaskresult taskResult, ResultViewModle resultData) {
				
				Log.d("TAG", "SUCCESS");
			}
			
			@Override
			public void Start(httptaskresult taskResult) {
				
				Log.d("TAG", "START");
			}
			
			@Override
			public void Failure(httptaskresult taskResult) {
				Log.d("TAG", "FAILURE");
				
			}
		});
		
		try {
			servcie.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 获取优惠券逻辑
	 * 
	 * 成功后显示优惠券金额并重新计算应付金额
	 * 当优惠券次数用尽，领取按钮不可用
	 * 
	 * @param first 为false时消耗一次领取机会
	 */
	private void getCoupon(final boolean first){
		
		// Start shows the loading indicator and each outcome hides it. On return code 0 the code
		// and price are stored, the code view shows asterisks and the price is shown. The amount
		// is then recomputed from mPay_String: a pay of "98.5" with a coupon of "5" shows "93.5"
		// plus the RMB text.
		AsyncShoppingGetRandomCouponService service = new AsyncShoppingGetRandomCouponService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, ""
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson());
				
		
		service.setGetRandomCouponServiceLinstener(new ShoppingGetRandomCouponService.GetRandomCouponServiceLinstener() {
			
			@Override
			public void Success(httptaskresult taskResult, MobileCouponInfo couponInfo) {
				
				sdkcontext.endLoading();
				if(couponInfo == null || couponInfo.returnCode != Integer.valueOf("0000").intValue()){
					sdkcontext.openToast(getContext(), "操作失败");
					
					return ;
				}
				
				mCouponCode_String = couponInfo.coupon;
				mCoupon_String = couponInfo.price;
				mCoupon.setText("******");
				
				if(!first){
					couponTryCount--;
				}
				// Checked after the decrement, so the success that brings the count from 1 to 0
				// disables the button at once.
				if(couponTryCount < 1){
					mCouponTry.setTextColor(Color.GRAY);
					mCouponTry.setEnabled(false);
				}
				
				mCouponAmount.setText(mCoupon_String);
				
				mCouponInfo.setVisibility(View.VISIBLE);
				Calculate(mPay_String, mCoupon_String);
				mCouponTryCount.setText(String.valueOf(couponTryCount));
			}
			
			@Override
			public void Start(httptaskresult taskResult) {
				
				sdkcontext.startLoading(getContext());
			}
			
			@Override
			public void Failure(httptaskresult taskResult) {
				sdkcontext.endLoading();
				sdkcontext.openToast(getContext(), "操作失败");
			}
		});
		
		try {
			service.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the grid from the new prize list and selects no cell. mRecharge_money and
	 * mPay_String are reset before the scan, so a list with no "100" entry leaves the face value
	 * empty and the label at "0" plus the RMB text.
	 */
	private void setAdapter(RechargeInfoViewModle info) {
		mPhoneRechargeAdapter = new PhoneRechargeAdapter(getContext(),
				info.prizeInfo);
		myGridView.setAdapter(mPhoneRechargeAdapter);
		myGridView.setOnItemClickListener(MobileRechargeEx.this);
		myGridView.setHorizontalSpacing(10);
		myGridView.setVerticalSpacing(10);
		// The entry whose prize is "100" supplies the initial pay amount, matching the default
		// mRecharge_money set with it.
		mRecharge_money = "";
		mPay_String = "0";
		for (int i = 0; i < info.prizeInfo.size(); i++) {
			if (info.prizeInfo.get(i).prize.equals("100")) {
				Calculate(info.prizeInfo.get(i).salePrize, mCoupon_String);
				mRecharge_money = "100";
				break;
			}
		}
		mChargeAmount.setVisibility(View.VISIBLE);
		mChargeAmount.setText(mPay_String
				+ getContext().getString(
						RLoader.string(getContext().getPackageName(),
								LIB_PACKAGE_NAME + "RMB")));

	}
	
	/**
	 * The table has columns id, imsi and msisdn. It is created before it is read in checkDatabase
	 * and before each insert in getMobileNumber.
	 */
	private void createDatabaseTable(SQLiteDatabase database) {
		// 创建表
		Map<String, String> words = new HashMap<String, String>();
		// Each column type string ends with its own comma. helper.createTable builds the table
		// from these pairs.
		words.put("id", "Integer primary key autoincrement,");
		words.put(IMSI, "char(20),");
		words.put(MSISDN, "char(20),");
		
		helper.createTable(database, TABLE, words);
	}

	/**
	 * Asks the server for the number tied to the SMS body in content. Return code 0 with a
	 * non-empty number fills the field, saves the number and IMSI, adds an imsi/msisdn row and
	 * runs the eligibility check. Code 36 re-polls after 12000 ms, at most five times. Any other
	 * result offers retries the user must confirm.
	 */
	private void getMobileNumber() {
		AsyncYYLGetSmsInfoService service = new AsyncYYLGetSmsInfoService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, ""
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), content);
		service.setGetSmsInfoServiceLinstaner(new YYLGetSmsInfoService.GetSmsInfoServiceLinstaner() {

			@Override
			public void Success(httptaskresult result, YYLSmsInfoModle item) {

				if (item != null && item.returnCode == Integer.valueOf("0000").intValue()) {

					sdkcontext.endLoading();
					mPhoneNumber_String = item.mobileNum;
					if (mPhoneNumber_String != null
							&& !mPhoneNumber_String.trim().equals("")) {
						mPhoneNumber_EditText.setText(mPhoneNumber_String);
						sdkcontext.saveMobileNumber(mPhoneNumber_String);
						sdkcontext.saveImsi(mImsi);
						mGetMobile.setVisibility(View.INVISIBLE);
						smsNotice.setVisibility(View.GONE);
						
						/*
						 * 数据库逻辑
						 */
						SQLiteDatabase database = helper.openOrCreateDatabase("com.norvavel.ule.database");
						createDatabaseTable(database);
						List<ContentValues> values = new ArrayList<ContentValues>();
						ContentValues v = new ContentValues();
						v.put(IMSI, mImsi);
						v.put(MSISDN, mPhoneNumber_String);
						values.add(v);
						helper.insertValues(values, database, TABLE);

						// Passing true makes the eligibility check call getInfoData(true).
						checkPhoneNumberEnable(true);
						
					}

				} else if(item.returnCode == 36 && getMobileNumberRetryCount > 0){//特例code
					
					getMobileNumberRetryCount--;
					// A one-shot timer that cancels itself once it fires. Loading is not ended on
					// this path, so the indicator stays up through the 12-second wait.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							timer.cancel();
							
							
							Message msg = hd
									.obtainMessage(GET_MOBILE_RETRY_MSG);
							hd.sendMessage(msg);
						}
					}, 12000);
					
				}else {
					sdkcontext.endLoading();
					
					// Resets the code-36 budget so that a retry the user confirms gets all five
					// delayed polls again.
					getMobileNumberRetryCount = 5;
					
					// With mainRetry at 3, the first listener lowers it to 2, 1 and then 0 on
					// three confirmed retries. The next failure shows the final dialog, which sets
					// it back to 3.
					if (mainRetry > 0) {
						sdkcontext.openOptionsDialog(getContext(), "提示",
								"获取手机号码失败,是否重试？", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										--mainRetry;
										getMobileNumber();

									}
								}, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										mainRetry = 3;

									}
								});
					} else {

						sdkcontext.openOptionsDialog(getContext(), "提示",
								"手机号码获取失败", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										mainRetry = 3;

									}
								});
					}

				}

			}

			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(getContext());
			}

			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();

			}
		});
		
		// This retry setting is made on the service itself and is separate from the code-36 loop
		// above.
		service.setRetryAble(true, 5, 12000);

		try {
			service.getData();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Looks up each cell by its tag, 0 to n-1, and restyles it, so the adapter must tag its cells
	 * that way. Example: with a coupon of "5", the "100" cell at a sale price of "98" shows
	 * "93.0", while a "50" cell shows its sale price alone and hides the coupon.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		for (int i = 0; i < mPrizeInfos.size(); i++) {
			v = parent.findViewWithTag(i);
			TextView tv = (TextView) v
					.findViewById(RLoader
							.id(getContext().getPackageName(),
									LIB_PACKAGE_NAME + "phonerecharge_adapter_button"));
			if (i == position) {
				tv.setBackgroundResource(RLoader
						.drawable(
								getContext().getPackageName(),
								LIB_PACKAGE_NAME
										+ "shape_button_after_click"));
				tv.setTextColor(Color.WHITE);
			} else {
				tv.setBackgroundResource(RLoader.drawable(getContext()
						.getPackageName(), LIB_PACKAGE_NAME
						+ "mobile_recharge_amount"));
				tv.setTextColor(Color.BLACK);
			}

		}
		
		String tmp_coupon = mCoupon_String;
		
		if (Float.parseFloat(rechargeInfoViewModle.prizeInfo.get(position).prize) < 100) {//面额小于100 不能领优惠券
			// Only the local copy is cleared, so the coupon held is kept for a later pick of 100
			// or more. Racharge clears it when a smaller value is ordered.
			tmp_coupon = "";
			mCouponInfo.setVisibility(View.INVISIBLE);
			mCoupon.setText("");
		}
		
		else {
			
			// The coupon is shown again only when one has been fetched and the number is allowed
			// to order.
			if(!mCoupon_String.equals("") && enable){
				mCoupon.setText("******");
				mCouponInfo.setVisibility(View.VISIBLE);
			}
		}

		Calculate(rechargeInfoViewModle.prizeInfo.get(position).salePrize,
					tmp_coupon);

		mRecharge_money = (rechargeInfoViewModle.prizeInfo.get(position).prize);

	}

	/**
	 * Uses the contact picked in MobileRechargeContacters and normalises it the same way initData
	 * does. It then clears that shared field, so a later refresh does not apply the same contact
	 * again.
	 */
	public void refresh() {

		String contact_String = MobileRechargeContacters.mContact_String;

		if (contact_String != null && contact_String.trim().length() > 3) {
			
			
			contact_String = contact_String.replace("-", "");
			if (contact_String.substring(0, 3).equals("+86")) {
				contact_String = contact_String.substring(3);
			} else if (contact_String.substring(0, 2).equals("86")) {
				contact_String = contact_String.substring(2);
			}
			mPhoneNumber_String = contact_String;
			// An 11-digit result also fires the watcher, which stores the number and fetches
			// packages.
			mPhoneNumber_EditText.setText(mPhoneNumber_String);
			MobileRechargeContacters.mContact_String = "";
			getInfoData(false);

		}
	}

	/**
	 * With no coupon, the pay text is shown as it is. With a coupon but no pay text, "0" is shown.
	 * Otherwise the float difference is shown, so "100" minus "10" shows "90.0". Non-numeric text
	 * makes Float.valueOf throw NumberFormatException.
	 */
	private void Calculate(String pay_String, String coupon_String) {
		if (coupon_String.equals("")) {
			mChargeAmount.setText(pay_String
					+ getContext().getString(
							RLoader.string(getContext().getPackageName(),
									LIB_PACKAGE_NAME + "RMB")));
		} else {
			if(pay_String.equals("")){
				mChargeAmount.setText("0" + getContext().getString(
						RLoader.string(getContext().getPackageName(),
								LIB_PACKAGE_NAME + "RMB")));
			}else{

				float pay_f = Float.valueOf(pay_String);
				float coupon_f = Float.valueOf(coupon_String);
				float racharge_f = pay_f - coupon_f;
				mChargeAmount.setText(String.valueOf(racharge_f)
						+ getContext().getString(
								RLoader.string(getContext().getPackageName(),
										LIB_PACKAGE_NAME + "RMB")));
			}
			
		}
		// Kept last, so mPay_String holds the undiscounted price that getCoupon later feeds back
		// into this method.
		mPay_String = (pay_String.equals("") ? "0" : pay_String);
	}

	/**
	 * Fetches the face values for mPhoneNumber_String and the device token. A return code of 0
	 * with a non-empty list replaces the model and rebuilds the grid. Any other success shows the
	 * server's returnMessage under the "prompting" title.
	 */
	private void getInfoData(final boolean first) {
		AsyncMobileChargeGetInfoService getInfoService = new AsyncMobileChargeGetInfoService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, ""
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				mPhoneNumber_String, sdkcontext.mDevideToken);
		getInfoService.setGetInfoServiceLinstener(new MobileChargeGetInfoService.GetInfoServiceLinstener() {

			@Override
			public void Start(httptaskresult taskResult) {
				sdkcontext.startLoading(getContext());
			}

			@Override
			public void Success(httptaskresult taskResult,
					RechargeInfoViewModle info) {
				sdkcontext.endLoading();
				if (info.returnCode == 0 && (info != null)
						&& (info.prizeInfo != null)
						&& (info.prizeInfo.size() > 0)) {

					rechargeInfoViewModle = info;
					mPrizeInfos = info.prizeInfo;
					setAdapter(info);
				} else {

					sdkcontext.openOptionsDialog(MobileRechargeEx.this
							.getContext(), getContext().getString(
							RLoader.string(getContext().getPackageName(),
									LIB_PACKAGE_NAME + "prompting")),
							info.returnMessage, null);

				}

			}

			@Override
			public void Failure(httptaskresult taskResult) {
				sdkcontext.endLoading();

			}
		});
		try {
			getInfoService.getData();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Example: if mRecharge_money is "50", the coupon code and price are cleared so the order
	 * carries no coupon. If it is empty, Float.valueOf throws and the method returns without
	 * creating an order.
	 */
	private void Racharge() {
		
		try {
			
			if (Float.valueOf(mRecharge_money) < 100) {//面额小于100 没有优惠券
				mCouponCode_String = "";
				mCoupon_String = "";
			}
		} catch (Exception e) {
			return;
		}

		
		// Sends the number, the coupon code (possibly empty), the face value, the user id, the pay
		// session, the fixed type "MOBILE" and the device token.
		AsyncMobileChargeCreateOrderService createOrderService = new AsyncMobileChargeCreateOrderService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, ""
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				mPhoneNumber_String, mCouponCode_String, mRecharge_money, sdkcontext.user.userID,sdkcontext.PAY_SESSION_ID,"MOBILE",sdkcontext.mDevideToken);
		Log.d("TAG_MOBILE_CHARGE", "mCouponCode_String: "+mCouponCode_String);
		createOrderService
				.setCreateOrderServiceLinstener(new MobileChargeCreateOrderService.CreateOrderServiceLinstener() {

					@Override
					public void Start(httptaskresult taskResult) {
						sdkcontext.startLoading(getContext());
					}

					@Override
					public void Success(httptaskresult taskResult,OrderViewModle orderData) {

						sdkcontext.endLoading();
						if (orderData.returnCode == 0) {
							
							// Only when the order object is present and the parent is a container
							// is OrderToPay pushed and given the order. A null view from Add stops
							// here.
							if ((orderData != null) && (orderData.order != null)) {
								WGTContainer container = ((WGTContainer) getParent());
								if (container != null) {
									OrderToPay view = (OrderToPay) container
											.Add(OrderToPay.class);
									if (view == null)
										return;
									view.showorder(orderData.order);

								}
							}
						} else {
							
							sdkcontext.openOptionsDialog(MobileRechargeEx.this
									.getContext(), getContext().getString(
									RLoader.string(getContext().getPackageName(),
											LIB_PACKAGE_NAME + "prompting")),
									orderData.returnMessage, null);

						}

					}

					@Override
					public void Failure(httptaskresult taskResult) {
						sdkcontext.endLoading();

					}
				});

		try {
			createOrderService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only the left header text is set, from the "returntext" string.
	 */
	@Override
	public HeaderData HeaderData() {
		HeaderData headerData = new HeaderData();
		headerData.Text4Left = this
				.getContext()
				.getString(
						RLoader.string(
								this.getContext().getPackageName(),
								LIB_PACKAGE_NAME + "returntext"));

		return headerData;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container,
			HeaderData headerData) {
		// The right header button opens the SMS composer with the share text.
		shareSMS();
	}

	/**
	 * Scales a resource bitmap to the screen width and keeps its aspect ratio with integer
	 * division. A 640x200 image on a 1080-pixel screen becomes 1080x337.
	 */
	private Bitmap createBitmapFromRes(int resId){
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		
		int bmpW = bmp.getWidth();
		int bmpH = bmp.getHeight();
		Log.d("BMP_TAG", "old w: "+bmpW);
		Log.d("BMP_TAG", "old h: "+bmpH);
		int newBmpH = bmpH*screenWidth/bmpW;
		
		Log.d("BMP_TAG", "new W: "+screenWidth);
		Log.d("BMP_TAG", "new H: "+newBmpH);
		bmp = Bitmap.createScaledBitmap(bmp, screenWidth, newBmpH, false);
		Log.d("BMP_TAG", "after create w: "+bmp.getWidth());
		Log.d("BMP_TAG", "after create h: "+bmp.getHeight());
		return bmp;
		
	}
	
	private Bitmap createBitmapFromDrawable(Drawable d){
		
		// The cast requires a BitmapDrawable; any other drawable throws ClassCastException. The
		// scaling matches createBitmapFromRes.
		BitmapDrawable bd = (BitmapDrawable)d;
		Bitmap bmp = bd.getBitmap();
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		
		int bmpW = bmp.getWidth();
		int bmpH = bmp.getHeight();
		Log.d("BMP_TAG", "old w: "+bmpW);
		Log.d("BMP_TAG", "old h: "+bmpH);
		int newBmpH = bmpH*screenWidth/bmpW;
		
		Log.d("BMP_TAG", "new W: "+screenWidth);
		Log.d("BMP_TAG", "new H: "+newBmpH);
		bmp = Bitmap.createScaledBitmap(bmp, screenWidth, newBmpH, false);
		Log.d("BMP_TAG", "after create w: "+bmp.getWidth());
		Log.d("BMP_TAG", "after create h: "+bmp.getHeight());
		return bmp;
		
	}
	
	StringBuffer mString = null;

	@Override
	protected void onDetachedFromWindow() {

		// Hides the keyboard before the view leaves the window.
		hideSoftKeyword();
		super.onDetachedFromWindow();
	}

	private void hideSoftKeyword() {

		// 取得InputMethodManager对象
		InputMethodManager inputManager = (InputMethodManager) this
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		// 取得焦点View
		View fadeView = ((Activity) this.getContext()).getCurrentFocus();

		if (inputManager != null && fadeView != null) {
			// 隐藏软键盘
			inputManager.hideSoftInputFromWindow(fadeView.getWindowToken(), 0);
		}

		// 清空焦点
		this.clearFocus();

	}

	private void shareSMS() {

		// Opens the SMS app through ACTION_VIEW with the mms-sms MIME type, with the share text as
		// sms_body.
		Intent iSMS = new Intent(Intent.ACTION_VIEW);
		String mContent = getContext()
				.getResources()
				.getString(
						RLoader.string(getContext().getPackageName(),
								LIB_PACKAGE_NAME
										+ "phone_recharge_share_sms"));
		iSMS.putExtra("sms_body", mContent);
		iSMS.setType("vnd.android-dir/mms-sms");
		getContext().startActivity(iSMS);

	}

	/**
	 * Reads column index 1 of each stored row into a list and closes the cursor before the store.
	 * An empty table gives an empty list.
	 */
	private ArrayList<String> readNumber() {
		ArrayList<String> numberList = new ArrayList<String>();
		MobileRechargeData numberData = new MobileRechargeData();
		numberData.open(getContext());
		Cursor cursor = numberData.getAllDataByTable();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			String getNumber = cursor.getString(1);
			numberList.add(getNumber);
			cursor.moveToNext();
		}
		cursor.close();
		numberData.close();
		return numberList;
	}

	/**
	 * Opens the number store, adds one number and closes it on each call.
	 */
	private void insertNumber(String number) {
		MobileRechargeData numberData = new MobileRechargeData();
		numberData.open(getContext());
		
		numberData.insert(number);
		numberData.close();
	}

	private void setPhoneNumber() {
		// When no numbers are stored, the field's current adapter stays as it is. A threshold of 1
		// shows suggestions after one typed character.
		if ((readNumber() != null) && (readNumber().size() > 0)) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getContext(), RLoader.layout(getContext()
							.getPackageName(), LIB_PACKAGE_NAME
							+ "mobile_number_item"), readNumber());

			mPhoneNumber_EditText.setAdapter(adapter);
			mPhoneNumber_EditText.setThreshold(1);
		}
	}

}
