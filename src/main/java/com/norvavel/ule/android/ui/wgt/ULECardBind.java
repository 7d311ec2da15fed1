/*
 * Shows a form for binding a ULE card by number and password, checks the input, and sends it
 * through an asynchronous bind service built from the shared sdkcontext configuration, user and
 * device data. Each constructor saves the caller's package name, inflates the layout through
 * RLoader, and attaches one shared click listener. A tap on the image goes to the scan hook and a
 * tap on the button goes to the bind request. On return code 0 the enclosing WGTContainer gets
 * event 2050 and the success screen is pushed; any other code opens a dialog with the server
 * message. A barcode event can fill the card field, and sending the view back hides the keyboard.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.Sent2Back;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingBindUleCardService;
import com.norvavel.ule.api.service.android.AsyncShoppingBindUleCardService;
import com.norvavel.ule.common.domain.ResultViewModle;

/**
 * 邮乐卡绑定界面
 * 
 */
@UleEventEntry(methodName = "onBarCodeResult")
@Sent2Back(methodName = "Sent2Back")
@Lifestyle(life = 0, refresh = 2, trace = 0)
public class ULECardBind extends RelativeLayout implements
		IHeaderHandler {
	public static final String DES = "ULECardBind";

	/**
	 * Joined with a resource base name to form the full name RLoader looks up, for example this
	 * prefix plus "ulecardbind" for the layout.
	 */
	private static final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	
	private ImageView mBarCoder_ImageView;
	private EditText mCard_EditText;
	private EditText mPassWord_EditText;
	private Button mBind_Button;
	
	/**
	 * Each constructor sets this before initView, because every RLoader lookup needs it to find
	 * this library's resources inside the host app.
	 */
	private String packageName;//当前调用方包名
	
	/**
	 * Filled by checkOfBindUleCard from the trimmed fields and read when the service is built.
	 */
	private String ule_card_no;//邮乐卡卡号
	private String ule_card_pw;//密码 
	
	public ULECardBind(Context context) {
		super(context);
		packageName = context.getPackageName();
		initView();
		setHandler();
	}

	public ULECardBind(Context context, AttributeSet attrs) {
		super(context, attrs);
		packageName = context.getPackageName();
		initView();
		setHandler();
	}

	public ULECardBind(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		packageName = context.getPackageName();
		initView();
		setHandler();
	}

	private void initView() {
		// Inflates into this view itself, so the findViewById calls below can find the children;
		// if an id name does not match the layout, the field stays null and setHandler would
		// throw.
		this.inflate(this.getContext(), RLoader.layout(packageName, LIB_PACKAGE_NAME + "ulecardbind"), this);
		mCard_EditText = (EditText)this.findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "ule_cardbind_no"));
		mPassWord_EditText = (EditText)this.findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "ule_cardbind_pw"));
		mBarCoder_ImageView = (ImageView)this.findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "ule_cardbind_barcoder"));
		mBind_Button = (Button)this.findViewById(RLoader.id(packageName, LIB_PACKAGE_NAME + "ule_cardbind_button"));
	}

	private void setHandler() {
		mBarCoder_ImageView.setOnClickListener(clickListener);
		mBind_Button.setOnClickListener(clickListener);
	}

	// 点击事件都会触发的Listener  
	private OnClickListener clickListener=new OnClickListener(){  
	    @Override  
	    public void onClick(View view){  
	    	 // Ids are resolved again on each click and compared with the clicked view's id; a
	    	 // click from any other view does nothing.
	    	 if(view.getId() == RLoader.id(packageName, LIB_PACKAGE_NAME+"ule_cardbind_barcoder")){
	    		 getBarcoder();
		    }else if(view.getId() == RLoader.id(packageName, LIB_PACKAGE_NAME+"ule_cardbind_button")){
		    	BindUleCard();//绑定卡
		    }
	    }  
	};
	
	/**
	 * 调用自定义scan
	 */
	private void getBarcoder() {
		// Exceptions from an overriding startUleCardbarcodereader are printed and dropped, so a
		// failed scan does not escape the click handler.
		try {
			startUleCardbarcodereader();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 扫描邮乐卡条码，默认无操作
	 */
	public void startUleCardbarcodereader() {
	}
	
	//绑定邮乐卡
	private void BindUleCard() {
		// Nothing is sent unless both fields are non-empty after trimming; checkOfBindUleCard
		// shows its own toast on failure.
		if(checkOfBindUleCard()){
			// A new service is built for each tap, from the global sdkcontext state plus the card
			// number and password captured by the check just made.
			AsyncShoppingBindUleCardService service 
			= new AsyncShoppingBindUleCardService(
					sdkcontext.config.SERVER_ULE
					,sdkcontext.appinfo
					,sdkcontext.user
					,sdkcontext.device.deviceInfo
					,""
					,sdkcontext.config.marketId
					,sdkcontext.device.deviceInfo.deviceinfojson()
					,sdkcontext.user.userID
					,ule_card_no
					,ule_card_pw);
			// The listener is set before getData, so Start, Success and Failure for this request
			// reach it.
			service.setBindUleCardServiceLinstener(
					new ShoppingBindUleCardService.BindUleCardServiceLinstener() {
						
						@Override
						public void Success(httptaskresult taskResult,
								ResultViewModle resultViewModel) {
							Log.v("Success", "Success " + String.valueOf(taskResult.Response));
							sdkcontext.endLoading();
							// Only returnCode 0 counts as success; every other code goes to the
							// dialog branch, which shows returnMessage.
							if (resultViewModel.returnCode == 0) {//绑定成功
								// getParent is null when the view is detached, and then nothing is
								// dispatched; a non-null parent of another type makes the cast
								// throw.
								WGTContainer container = (WGTContainer) getParent();
								if (container != null) {
									container.dispatchUleEvent(new UleEvent(2050)); // 付款页重新取卡
									container.Add(UleCardBindSuccess.class.getName());
								}
							} else {//绑定失败，弹出对话框提示
								// The dialog title comes from the library string named with the
								// "prompting" suffix, and the body is the server's returnMessage.
								sdkcontext.openOptionsDialog(ULECardBind.this.getContext(), ULECardBind.this.getResources().getString(RLoader.string(packageName, LIB_PACKAGE_NAME + "prompting")), resultViewModel.returnMessage, null);
							}
						}
						
						@Override
						public void Start(httptaskresult taskResult) {
							Log.v("Start", "Start "
									+ String.valueOf(taskResult.Response));
							// The loading indicator started here is closed by endLoading in both
							// Success and Failure.
							sdkcontext.startLoading(getContext());
						}
						
						@Override
						public void Failure(httptaskresult taskResult) {
							Log.v("Failure", "Failure "
									+ String.valueOf(taskResult.Response));
							// A failed request only hides the loading indicator; no message is
							// shown to the user.
							sdkcontext.endLoading();
						}
					});
			// Exceptions thrown while starting the request are printed and swallowed here.
			try {
				service.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 绑定邮乐卡检测
	 * 
	 * @return
	 */
	public boolean checkOfBindUleCard() {
        boolean result = false;
        // The card number is read first; whitespace-only input such as "  " trims to "" and fails
        // here.
        ule_card_no = mCard_EditText.getText().toString().trim();
        if(ule_card_no.equals("")){
        	sdkcontext.openToast(getContext(), "邮乐卡号不能为空");
        	return result;
        }
        // The password is read only after the card number passes, so an empty card number leaves
        // the previous ule_card_pw in place.
        ule_card_pw = mPassWord_EditText.getText().toString().trim();
        if(ule_card_pw.equals("")){
        	sdkcontext.openToast(getContext(), "密码不能为空");
        	return result;
        }
        result = true;
        return result;
	}

	public void onBarCodeResult(WGTContainer container, UleEvent event) {
		switch (event.Event) {
		case 1793://条码事件
			// The cast assumes any event with id 1793 is a UleEventBarCode, whose constructor
			// always passes that id.
			UleEventBarCode bcevent = (UleEventBarCode) event;
			// Only barcodes whose from equals 19101 are written into the card field; all others
			// are ignored.
			if (bcevent.from == 19101) {
				mCard_EditText.setText(bcevent.barCode);
			}
			break;
		}
	}
	
	/**
	 * The header gets the bind title and left-side text from library strings; no right-button text
	 * is set, and OnRightButtonClick does nothing.
	 */
	public IHeaderHandler.HeaderData HeaderData() {
		IHeaderHandler.HeaderData data = new IHeaderHandler.HeaderData();
		data.Title = this.getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME + "bind_ule_crad"));
		data.Text4Left = this.getContext().getString(RLoader.string(packageName, LIB_PACKAGE_NAME + "returntext"));
		return data;
	}

	public void OnRightButtonClick(WGTContainer container,
			IHeaderHandler.HeaderData data) {
	}

	public void Sent2Back() {
		hideSoftKeyword();
	}

	/**
	 * 此方法只是关闭软键盘 
	 */
	private void hideSoftKeyword() {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The cast needs the view's context to be an Activity; with no focused view there is no
		// window token to use, so the method returns early.
		View curr_focus = ((Activity) getContext()).getCurrentFocus();
		if (curr_focus == null) {
			return;
		}

		imm.hideSoftInputFromWindow(curr_focus.getWindowToken(), 0);
	}
}
