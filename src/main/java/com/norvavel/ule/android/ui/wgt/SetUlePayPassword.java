/*
 * Screen for setting a payment password. `checkOfBindPostCard` must succeed before a submit,
 * because it stores the trimmed password in `password_String` and `setstorePayPwdService` sends
 * that field. The request is built from `sdkcontext` globals, and its listener shows a loading
 * indicator on `Start` and hides it on `Success` or `Failure`. Return code 0 shows a toast and
 * goes back through the parent container. Any other code shows a dialog with the message cut
 * short. `Sent2Back` hides the soft keyboard.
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
import com.norvavel.ule.api.service.ShoppingStorePayPwdService;
import com.norvavel.ule.api.service.android.AsyncShoppingStorePayPwdService;
import com.norvavel.ule.common.domain.ResultViewModle;

/**
 * 设置支付密码
 * 
 */
@Sent2Back(methodName = "Sent2Back")
@authenticate(aut=true)
@Lifestyle(life=0,refresh=2,trace=0)
public class SetUlePayPassword extends RelativeLayout implements
		IHeaderHandler {
	public static final int ID=1200002 ;
	public static final String DES = "SetUlePayPassword";
	private Context context;
	private String packageName;
	/** 密码栏 */
	private EditText password_EditText;
	/** 重新输入密码栏 */
	private EditText confirmPassword_EditText; 
	/** 绑定信息按钮 */
	private Button button;
	/**密码栏数据*/
	private String password_String;
	/**重新输入密码栏数据*/
	private String confirmPassword_String;
	/**
	 * 引入其它jar资源文件的宝名
	 */
	private static final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_" ;
	
	public SetUlePayPassword(Context context,AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		// The package name is cached for all the `RLoader` lookups, which need the app package
		// plus the library prefix.
		packageName=context.getPackageName();
		initView();	
	}
	
	public SetUlePayPassword(Context context){
		super(context);
		this.context=context;
		packageName=context.getPackageName();
		initView();
	}
	

	/**
	 * initView
	 * 初始化界面
	 */
	public void initView(){
		inflate(context,RLoader.layout(packageName, LIB_PACKAGE_NAME+"v20post_pays_bind_password"), this);
		password_EditText = (EditText) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_password_password"));
		confirmPassword_EditText = (EditText) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_password_password_confirm"));
		button = (Button) findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "post_password_button"));
		button.setOnClickListener(clickListener);

	}
	
	/**
	 * Field initializers run after `super()` and before the rest of the constructor body, so this
	 * listener is already set when `initView` attaches it.
	 */
	private OnClickListener clickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(checkOfBindPostCard()){
				setstorePayPwdService();
			}
		}

	};
	
	/** 
	 * 提交支付密码
	 */
	
	private void setstorePayPwdService(){
		// Sends `password_String` as it was captured by the last successful validation. The
		// confirmation value is not sent.
		AsyncShoppingStorePayPwdService ulePayStorePayPwdService =new AsyncShoppingStorePayPwdService(sdkcontext.config.SERVER_ULE, 
						sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, 
						sdkcontext.msgid+"", sdkcontext.config.marketId,
						sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, 
						password_String, sdkcontext.device.deviceInfo.getSessionID());

		ulePayStorePayPwdService
				.setStorePayPwdServiceLinstener(new ShoppingStorePayPwdService.StorePayPwdServiceLinstener() {

					@Override
					public void Success(httptaskresult taskResult, ResultViewModle result) {
						
						//隐藏加载框
						sdkcontext.endLoading();
						// A `returnCode` of 0 is the success case. Any other value goes to
						// `setFailureDialog`.
						if(result.returnCode==0){
							Toast.makeText(context, String.valueOf(result.returnMessage),1000).show();
							//返回上一界面
							WGTContainer container=(WGTContainer)getParent();
							if(container !=null)
							{
								container.Back();
							}
						}else{
							//显示错误信息
							setFailureDialog(result);
						}	
					}
					@Override
					public void Start(httptaskresult httptaskresult) {
						// 开始提交
						sdkcontext.startLoading(context);
					}
					@Override
					public void Failure(httptaskresult httptaskresult) {
						//通讯失败
						sdkcontext.endLoading();
					}
				});

		// An exception from `getData` is printed and swallowed, so the click produces no further
		// UI response.
		try {
			ulePayStorePayPwdService.getData();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * checkOfBindPostCard
	 * 检查密码输入
	 */
	private boolean checkOfBindPostCard() {
		// Checks run in order: password not blank, confirmation not blank, then both equal. The
		// first check that fails shows its toast and returns false. Both values are trimmed, so
		// "abc " and "abc" count as equal.
		boolean result=false;
		//密码栏
		password_String = password_EditText.getText().toString().trim();
		if (password_String.equals("")) {
			sdkcontext.openToast(context, "密码不能为空");
			return result;
		}
		//重新输入密码栏
		confirmPassword_String = confirmPassword_EditText.getText().toString().trim();
		if (confirmPassword_String.equals("")) {
			sdkcontext.openToast(context, "重新输入的密码为空");
			return result;
		}
		if (!password_String.equals(confirmPassword_String )) {
			sdkcontext.openToast(context, "两次输入的密码不一致");
			return result;
		}
		result=true;
		return result;
	}
	
	/**
	 * setFailureDialog 管理交易异常信息（返回码为非零情况）
	 * @param result
	 */
	private void setFailureDialog(ResultViewModle result) {
		
		String returnMessage = result.returnMessage;
		// The message is cut at the first "[". "Failed[E1]" becomes "Failed", and a message with
		// no "[" is kept whole.
		int end = returnMessage.indexOf("[")<0?returnMessage.length():returnMessage.indexOf("[");
		returnMessage = returnMessage.substring(0, end);
		sdkcontext.openOptionsDialog(getContext(),getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME + "prompting")),
				returnMessage, null);
	}

	// region Class refesh

	@Override
	public HeaderData HeaderData() {
		HeaderData headerData = new HeaderData();
		headerData.Title = "设置支付密码";
		headerData.Text4Left = "返回";
		
		return headerData;

	}

	@Override
	public void OnRightButtonClick(WGTContainer container,
			HeaderData headerData) {
	}



	// region Sent2Back
	/**Sent2Back
	 * 隐藏软键盘
	 */
	public void Sent2Back()
	{
		hideSoftKeyword();
	}
	// endregion Sent2Back
	
    private void hideSoftKeyword() 
	{
		InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		// The view's context is cast to `Activity`. If nothing has focus, `getCurrentFocus`
		// returns null and the keyboard is left as it is.
		View fadeView=((Activity)this.getContext()).getCurrentFocus();
	    if (fadeView != null) 
	    {
	    	inputManager.hideSoftInputFromWindow(fadeView.getWindowToken(),0);
	    }  
	}
	
}
