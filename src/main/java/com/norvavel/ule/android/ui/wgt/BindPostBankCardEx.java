/*
 * A form widget for binding a card and paying. It collects a card number, holder name, certificate
 * number and phone number, asks a server to send a verification code, and then submits the
 * bind-and-pay request with that code. getData must run first: it inflates the layout and wires
 * both buttons through initBind, and before it the view fields are null. A click runs the field
 * checks, which store the trimmed values in the post_* fields; the service methods then read those
 * fields. Each async task toggles the shared loading indicator. On success it either shows the
 * server message or notifies the hosting WGTContainer and goes back; on a nonzero return code it
 * shows a dialog.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.Sent2Back;
import com.norvavel.ule.android.ui.annotation.authenticate;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingBindBankCodeService;
import com.norvavel.ule.api.service.ShoppingBindBankPayService;
import com.norvavel.ule.api.service.android.AsyncShoppingBindBankCodeService;
import com.norvavel.ule.api.service.android.AsyncShoppingBindBankPayService;
import com.norvavel.ule.common.domain.ResultViewModle;

@authenticate(aut=true)
@Sent2Back(methodName="Sent2Back")
@Lifestyle(life = 0, refresh = 2, trace = 0)
public class BindPostBankCardEx extends RelativeLayout implements IHeaderHandler{
	
	public static final String DES = "BindPostBankCardEx";
	/**
	 * Every resource name looked up through RLoader is built from this prefix plus a short name,
	 * resolved against the host package.
	 */
	private static final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	private EditText post_pay_bind_card_no;
	private EditText post_pay_bind_user_name;
	private EditText post_pay_bind_cert_no;
	private EditText post_pay_bind_phone_no;
	private EditText post_pay_bind_validate_no;
	private Button post_pay_bind_get_code;
	private Button post_pay_bind_and_pay;
	/**
	 * These hold the trimmed values from the last checkOfBindPostCard call that got that far; both
	 * service requests read them.
	 */
	private String post_card_no;
	private String post_user_name;
	private String post_cert_no;
	private String post_phone_no;
	private String post_validate_no;
	
	private Context context = null;
	public static String[] payType={"1","2","3","4"};
	public static String[] signType={"1","2"};
	
	private String packageName;

	public BindPostBankCardEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		// Cached so that every RLoader lookup resolves resources in the host application's
		// package.
		packageName=context.getPackageName();
		initView();
	}
	
	public BindPostBankCardEx(Context context) {
		super(context);
		this.context=context;
		packageName=context.getPackageName();
		initView();
	}
	
	/**
	 * Nothing is built here; the views appear only when getData inflates the layout.
	 */
	private void initView(){
		
	}
	
	public void getData(){
		// Clearing the children first makes a repeated getData replace the form instead of
		// stacking a second copy.
		this.removeAllViews();
		this.inflate(context, RLoader.layout(packageName, LIB_PACKAGE_NAME + "v20post_pays_bind"), this);
		
		// Must follow the inflate, because findViewById only searches the children just added.
		initBind();
	}
	
	public void initBind(){
		post_pay_bind_card_no=(EditText)findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_cardno"));
		post_pay_bind_user_name=(EditText)findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_name"));
		post_pay_bind_cert_no=(EditText)findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_code"));
		post_pay_bind_phone_no=(EditText)findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_phone"));
		post_pay_bind_validate_no=(EditText)findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_check_code"));

		post_pay_bind_get_code=(Button)findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_getcheck"));
		post_pay_bind_and_pay=(Button)findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_button"));
		// Both buttons share one listener, which tells them apart by view id.
		post_pay_bind_get_code.setOnClickListener(post_pay_listener);
		post_pay_bind_and_pay.setOnClickListener(post_pay_listener);
	}
	
	private View.OnClickListener post_pay_listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The id is resolved through RLoader on every click and compared with the clicked
			// view's id.
			if(v.getId()==RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_getcheck")){
				if(checkOfBindPostCard()){
					setgetCodeForBindBankCardService();
				}
			}else if(v.getId()==RLoader.id(packageName, LIB_PACKAGE_NAME + "post_pay_button")){
				// The submit path runs the four-field check here, and checkVaOfBindPostCard runs
				// it again before it looks at the code field.
				if(checkOfBindPostCard()){
					if(checkVaOfBindPostCard()){
						setbindAndPayByBankCardService();
					}
				}
			}
		}
	};
	
	/**
	 * Checks card, name, certificate and phone in that order and stops at the first empty one with
	 * a toast. As a side effect it stores each trimmed value. For example, a card entry of "  6222
	 * " is stored as "6222", while an entry of spaces only becomes "" and fails.
	 */
	public boolean checkOfBindPostCard(){
		post_card_no=post_pay_bind_card_no.getText().toString().trim();
		if(post_card_no.equals("")){
			sdkcontext.openToast(context,"银行卡号不能为空");
			return false;
		}
		post_user_name=post_pay_bind_user_name.getText().toString().trim();
		if(post_user_name.equals("")){
			sdkcontext.openToast(context, "开户人姓名不能为空");
			return false;
		}
		post_cert_no=post_pay_bind_cert_no.getText().toString().trim();
		if(post_cert_no.equals("")){
			sdkcontext.openToast(context, "身份证号不能为空");
			return false;
		}
		post_phone_no=post_pay_bind_phone_no.getText().toString().trim();
		if(post_phone_no.equals("")){
			sdkcontext.openToast(context, "手机号不能为空");
			return false;
		}
		return true;
	}
	
	/**
	 * If the base check fails, this returns false without reading the code field; otherwise the
	 * trimmed code must be non-empty.
	 */
	private boolean checkVaOfBindPostCard(){
		boolean check=checkOfBindPostCard();
		if(check){
			post_validate_no=post_pay_bind_validate_no.getText().toString().trim();
			if(post_validate_no.equals("")){
				sdkcontext.openToast(context, "效验码不能为空");
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
	}
	private void setbindAndPayByBankCardService(){
		// The card info is built from the stored field values plus the fixed arguments "1", false
		// and two empty strings, the same as in the code request.
		ShoppingBindBankCodeService.BindBanckCardInfo bbCardInfo=new ShoppingBindBankCodeService.BindBanckCardInfo(
				sdkcontext.user.userID, 
				post_user_name, 
				post_phone_no, 
				"1", 
				post_cert_no, 
				post_card_no, 
				false, 
				"", 
				"");
		
		// The verification code passed here is read straight from the text box again, not from
		// post_validate_no.
		AsyncShoppingBindBankPayService sbTask = new AsyncShoppingBindBankPayService(
				sdkcontext.config.SERVER_ULE,
				sdkcontext.appinfo,
				sdkcontext.user,
				sdkcontext.device.deviceInfo,
				sdkcontext.msgid + "",
				sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				bbCardInfo,
				post_pay_bind_validate_no.getText().toString().trim());
		
		// Start shows the loading indicator; Success and Failure both end it before doing anything
		// else.
		sbTask.setBindBankPayServiceLinstener(new ShoppingBindBankPayService.BindBankPayServiceLinstener() {
			
			@Override
			public void Success(httptaskresult taskResult,
					ResultViewModle resultModel) {
				sdkcontext.endLoading();
				// A return code of 0 means success; any other value goes to the failure dialog.
				if (resultModel.returnCode == 0) {
					// getParent is cast to WGTContainer. If the widget is detached it returns
					// null, and then no event is sent and no back navigation happens.
					WGTContainer mWGTContainer = (WGTContainer) getParent();
					if(mWGTContainer!=null){
						// The event is dispatched to the container before Back is called.
						UleEvent bindPosrCardSuccess=new UleEvent(2049);
						mWGTContainer.dispatchUleEvent(bindPosrCardSuccess);
					}
					
					if(mWGTContainer != null)
						mWGTContainer.Back();
				} else {
					setFailureDialog(resultModel);
				}
				
			}
			
			@Override
			public void Start(httptaskresult taskResult) {
				sdkcontext.startLoading(context);
			}
			
			@Override
			public void Failure(httptaskresult taskResult) {
				sdkcontext.endLoading();
			}
		});
		
		
		
		// An exception thrown while starting the task is only printed; the user sees no message.
		try {
			sbTask.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Asks for a verification code. It sends the same card info as the bind request but no code.
	 */
	private void setgetCodeForBindBankCardService(){
		ShoppingBindBankCodeService.BindBanckCardInfo bbcInfo=new ShoppingBindBankCodeService.BindBanckCardInfo(
				sdkcontext.user.userID, 
				post_user_name, 
				post_phone_no, 
				"1", 
				post_cert_no, 
				post_card_no, 
				false, 
				"", 
				""
				);
		AsyncShoppingBindBankCodeService sbTask = new AsyncShoppingBindBankCodeService(
				sdkcontext.config.SERVER_ULE,
				sdkcontext.appinfo,
				sdkcontext.user,
				sdkcontext.device.deviceInfo,
				sdkcontext.msgid + "",
				sdkcontext.config.marketId,sdkcontext.device.deviceInfo.deviceinfojson(),
				bbcInfo);
		
		sbTask.setBindBankCodeServiceLinstener(new ShoppingBindBankCodeService.BindBankCodeServiceLinstener() {
			
			@Override
			public void Success(httptaskresult taskResult,
					ResultViewModle resultModel) {
				sdkcontext.endLoading();
				if (resultModel.returnCode == 0) {
					// On success the server's message is shown as a toast.
					getCodeForBindBankCardServiceSuccess(resultModel);
				} else {
					setFailureDialog(resultModel);
				}
				
			}
			
			@Override
			public void Start(httptaskresult taskResult) {
				sdkcontext.startLoading(context);
			}
			
			@Override
			public void Failure(httptaskresult taskResult) {
				sdkcontext.endLoading();
			}
		});
		
		try {
			sbTask.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private void getCodeForBindBankCardServiceSuccess(ResultViewModle item){
		// If returnMessage is null, the concatenation yields the text "null" instead of throwing.
		Toast.makeText(this.getContext(), item.returnMessage + "", 1000).show();
	}
	
	private void setFailureDialog(ResultViewModle  resultModel){
		String failureReason=resultModel.returnMessage;
		String failureReason2;
		// Cuts the message at the first "[" if there is one. For example, "Card invalid[E12]" has
		// "[" at index 12, so "Card invalid" is shown; a message without "[" is shown whole.
		int endIndex=(failureReason.indexOf("[")<0?failureReason.length():failureReason.indexOf("["));
		failureReason2=failureReason.substring(0, endIndex);
		// The dialog title comes from the "prompting" string resource; the message is the trimmed
		// text.
		sdkcontext.openOptionsDialog(
				this.getContext(),
				this.getContext().getString(
						RLoader.string(packageName, LIB_PACKAGE_NAME + "prompting")), failureReason2, null);
	}

	
	@Override
	public HeaderData HeaderData() {
		HeaderData localHeaderData = new HeaderData();
		localHeaderData.Text4Left="show";
		return localHeaderData;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container,HeaderData headerData) {
	}
	/**
	 * This name matches the methodName string in the class's Sent2Back annotation, so renaming one
	 * requires renaming the other.
	 */
	public void Sent2Back(){
		hideSoftKeyword();
	}
	private void hideSoftKeyword() {
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);  
		// Assumes the widget's context is an Activity; any other context makes this cast throw.
		View currentFocuseView = ((Activity)this.getContext()).getCurrentFocus();  
		// With no focused view there is no window token, so the keyboard is left as it is.
		if (currentFocuseView != null) {
			imm.hideSoftInputFromWindow(currentFocuseView.getWindowToken(), 0);
		}
	}
}
