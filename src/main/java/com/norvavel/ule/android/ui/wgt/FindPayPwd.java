/*
 * A RelativeLayout widget for setting a new payment password with a verification code requested
 * from the server. Construction inflates a layout and finds two password fields, a code field and
 * two buttons, resolving every resource through RLoader by host package name and library prefix.
 * One click listener sends the get-code button to getCode and the confirm button to validate, then
 * changePwd. Both requests use async services built from shared sdkcontext state; their callbacks
 * toggle a loading indicator, toast server messages and pass non-zero return codes to
 * ErroCodeFilter. After a successful change the widget asks its parent container to go back.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingChangePayPwdService;
import com.norvavel.ule.api.service.ShoppingCodeForFindPayPwdService;
import com.norvavel.ule.api.service.android.AsyncShoppingChangePayPwdService;
import com.norvavel.ule.api.service.android.AsyncShoppingCodeForFindPayPwdService;
import com.norvavel.ule.common.domain.ResultViewModle;

@Lifestyle(life = 0, refresh = 0, trace = 0)
public class FindPayPwd extends RelativeLayout implements IHeaderHandler {
	public final static String TAG="FindPayPwd";
	public final static int ID=120012;
	public final static String DES=TAG;
	/**
	 * Prefix added to each resource name before RLoader resolves it against the host package, so
	 * layout, ids and strings all carry it.
	 */
	private static final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	
	private Context context;
	private EditText pay_pwd ;
	private EditText pay_pwd_con;
	private EditText check_code;
	private Button get_code;
	private Button set_pwd;
	private String pwd;
	private String con_pwd;
	private String code;
	/**
	 * Host application package, assigned before init because every RLoader lookup in init and the
	 * click listener needs it.
	 */
	private String packageName;
	
	public FindPayPwd(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		context=paramContext;
		packageName = context.getPackageName();
		init();
	}

	public FindPayPwd(Context paramContext) {
		super(paramContext);
		context=paramContext;
		packageName = context.getPackageName();
		init();
	}
		
	private void init(){
		// Inflating with this as root attaches the layout here, so the findViewById calls below
		// search its children.
		inflate(context, RLoader.layout(packageName,LIB_PACKAGE_NAME+"v20find_pay_pwd"), this);
		pay_pwd =(EditText)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"find_pay_pwd"));
		pay_pwd_con =(EditText)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"find_pay_pwd_conf"));
		check_code = (EditText)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"find_pay_code"));
		get_code = (Button)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"find_pay_getcode"));
		set_pwd =(Button)findViewById(RLoader.id(packageName,LIB_PACKAGE_NAME+"find_pay_ok"));
		setHandler();
	}
	/**
	 * Works because the listener field initializer runs before the constructor body calls init, so
	 * listener is already non-null here.
	 */
	private void setHandler(){
		get_code.setOnClickListener(listener);
		set_pwd.setOnClickListener(listener);
	}
	private OnClickListener listener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Ids are resolved through RLoader on each click and compared, rather than matched
			// against compile-time constants.
			if(arg0.getId()==RLoader.id(packageName,LIB_PACKAGE_NAME+"find_pay_getcode")){
				getCode();
			}else if(arg0.getId()==RLoader.id(packageName,LIB_PACKAGE_NAME+"find_pay_ok")){
				if(validate()){
					changePwd();
				}
			}
			
		}
	};
	
	/**
	 * Reads and trims all three inputs into fields that changePwd later sends. Checks run in order
	 * (password empty, confirmation empty, mismatch, code empty); only the first failure toasts,
	 * and true is returned only if all pass.
	 */
	private boolean validate(){
		boolean result = false;
		pwd= pay_pwd.getText().toString().trim();
		con_pwd = pay_pwd_con.getText().toString().trim();
		code = check_code.getText().toString().trim();
		if(pwd==null||"".equals(pwd)){
			sdkcontext.openToast(context, "支付密码不能为空");
			
		}else if(con_pwd==null||"".equals(con_pwd)){
			sdkcontext.openToast(context, "确认密码不能为空");
		
		}else if(!con_pwd.equals(pwd)){
			sdkcontext.openToast(context, "支付密码和确认密码不相同");
		
		}else if(code==null||"".equals(code)){
			sdkcontext.openToast(context, "校验码不能为空");
			
		}else{
			result = true;
		}
		
		return result;
	}
	//获取验证码
		private void getCode() {
			
			try {
				// Every constructor argument comes from global sdkcontext state plus the current
				// user id; no field input is sent for this request.
				AsyncShoppingCodeForFindPayPwdService shoppingCodeForFind = new AsyncShoppingCodeForFindPayPwdService(
						sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,sdkcontext.user, 
						sdkcontext.device.deviceInfo, sdkcontext.msgid + "", sdkcontext.config.marketId,
						sdkcontext.device.deviceInfo.deviceinfojson(),sdkcontext.user.userID,
						sdkcontext.device.deviceInfo.getSessionID());
				shoppingCodeForFind.setCodeForFindPayPwdServiceLinstener(new ShoppingCodeForFindPayPwdService.CodeForFindPayPwdServiceLinstener() {
					
					@Override
					public void Success(httptaskresult arg0, ResultViewModle arg1) {
						// endLoading appears in both Success and Failure to close the indicator
						// opened in Start.
						sdkcontext.endLoading();
						if (arg1.returnCode == 0) {
							sdkcontext.openToast(context, arg1.returnMessage);
							Log.d(TAG, "找回支付密码发送验证码+成功");
							
						} else {
							ErroCodeFilter(arg0,arg1);
							Log.d(TAG, "找回支付密码发送验证码+失败");
						}
					}
					
					@Override
					public void Start(httptaskresult arg0) {
						Log.d(TAG, "找回支付密码发送验证码+开始");
						sdkcontext.startLoading(context);
						
					}
					
					@Override
					public void Failure(httptaskresult arg0) {
						sdkcontext.endLoading();
						
					}
				});
				shoppingCodeForFind.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		//修改密码
		private void changePwd(){
			try {
				// Sends the code and confirmed password captured by validate; after validation
				// con_pwd equals pwd.
				AsyncShoppingChangePayPwdService shoppingChangePay = new AsyncShoppingChangePayPwdService(
						sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,sdkcontext.user, 
						sdkcontext.device.deviceInfo, sdkcontext.msgid + "", sdkcontext.config.marketId,
						sdkcontext.device.deviceInfo.deviceinfojson(),code,
						"", con_pwd,sdkcontext.device.deviceInfo.getSessionID());
				shoppingChangePay.setChangePayPwdServiceLinstener(new ShoppingChangePayPwdService.ChangePayPwdServiceLinstener() {
					
					@Override
					public void Success(httptaskresult arg0, ResultViewModle arg1) {
						sdkcontext.endLoading();
						if (arg1.returnCode == 0) {
							sdkcontext.openToast(context, arg1.returnMessage);
							Log.d(TAG, "找回支付密码发送验证码+成功");
							// The parent is cast to WGTContainer; if the widget is detached it is
							// null and no navigation happens.
							WGTContainer container = (WGTContainer)getParent();
							if(container!=null){
								container.Back();
							}
							
						} else {
							ErroCodeFilter(arg0,arg1);
							Log.d(TAG, "找回支付密码发送验证码+失败");
						}	
						
					}
					
					@Override
					public void Start(httptaskresult arg0) {
						Log.d(TAG, "找回支付密码发送验证码+开始");
						sdkcontext.startLoading(context);
					}
					
					@Override
					public void Failure(httptaskresult arg0) {
						sdkcontext.endLoading();
					}
				});
				shoppingChangePay.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
		 /**
		  * Maps server return codes: 23 pushes the Login widget onto the parent container, 9999 or
		  * 24 toast a system-busy string, 321 is silent, and any other code opens an options
		  * dialog.
		  */
		 private void ErroCodeFilter(httptaskresult result, ResultViewModle item) {
				WGTContainer container = (WGTContainer)getParent();
				if (item.returnCode == 23) {
					if(container!=null){
						container.Add("com.norvavel.ule.ui.wgt.Login");
					}
				} else if (item.returnCode == 9999 || item.returnCode == 24) {

					Toast.makeText(getContext(), RLoader.string(packageName,LIB_PACKAGE_NAME+"sys_busy"),
							Toast.LENGTH_SHORT).show();
				} else if (item.returnCode == 321) {
					// 此返回码不做提示
				} else {
					
					sdkcontext.openOptionsDialog(getContext(), "提示", "该页无内容显示！", null);
				}
			}
	
	/**
	 * The header shows only left-side text; no right button text is set.
	 */
	@Override
	public HeaderData HeaderData() {
		HeaderData headerData = new HeaderData();
		headerData.Text4Left = "返回";
		return headerData;
	}

	/**
	 * Intentionally empty, so a right-header click has no effect.
	 */
	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData msg) {
	
	}
}
