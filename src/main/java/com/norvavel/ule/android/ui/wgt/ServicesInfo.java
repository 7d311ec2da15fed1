/*
 * Customer information panel whose button places a phone call. The number comes from a library
 * string resource, is built into a `tel:` URI and is sent with `ACTION_CALL`, which dials directly
 * and needs the call-phone permission. Each constructor inflates the same layout and wires the
 * button. The class also holds helpers that check an `EditText` against phone and email patterns
 * or for blank input, reporting blank input with a toast. Header texts are read from string
 * resources, and event 3585 calls `releaseResource`.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@UleEventEntry(methodName = "UleEventEntry")
@Lifestyle(life = 1, refresh = 0, trace = 4)
public class ServicesInfo extends RelativeLayout implements IHeaderHandler {
	public static final String DES = "ServicesInfo";
	private Button customer_tel = null;
	/**
	 * 引入其它jar资源文件的宝名
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

	public ServicesInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ServicesInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public ServicesInfo(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// The layout and the button id are resolved by name through `RLoader`, using the app
		// package name and the library prefix.
		inflate(getContext(), RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME + "v20customermes"), this);
		customer_tel = (Button) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "customer_tel"));
		customer_tel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				coll_ph();
			}
		});
	}

	private void coll_ph() {

		// The number is read from a string resource on every click, so the dialled number always
		// follows the current resources.
		Intent intent = new Intent(
				Intent.ACTION_CALL,
				Uri.parse("tel:"
						+ getContext().getString(
								RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME
										+ "about_uleTelephoneNuber"))));
		getContext().startActivity(intent);
	}

	// 验证电话号码
	@SuppressWarnings("unused")
	private boolean checkTelephoneNum(EditText editText) {

		String telephone_number = editText.getText().toString().trim();
		// Matches exactly 11 digits that start with 1. "12345678901" passes, while "2345678901"
		// (10 digits) and "22345678901" fail. Input is trimmed first.
		String regExp = "^1\\d{10}$";
		Pattern p = Pattern.compile(regExp);

		Matcher m = p.matcher(telephone_number);
		
		if (m.matches())
			return true;
		else
			return false;

	}

	// 验证电子邮件
	@SuppressWarnings("unused")
	private boolean checkEmail(EditText editText) {
		String email_String = editText.getText().toString().trim();
		String str = "^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$";

		Pattern p = Pattern.compile(str);

		Matcher m = p.matcher(email_String);

		boolean b = m.matches();

		if (b)

			return true;
		else
			return false;

	}

	// 检测编辑框是否为空
	private boolean checkEditText(EditText editText, int prompt_String) {

		// Null text and text that is blank after trimming both count as empty. Either one shows
		// the toast and returns false.
		if (editText.getText() == null || "".equals(editText.getText().toString().trim())) {
			showToast(prompt_String);
			return false;
		} else {
			return true;
		}

	}

	private void showToast(int message_int) {
		// The message is a string resource id, resolved to text before the toast opens.
		sdkcontext.openToast(getContext(), getContext().getString(message_int));
	}

	// region Class refesh

	@Override
	public HeaderData HeaderData() {
		HeaderData headerData = new HeaderData();
		// Both header texts are looked up by name from library string resources.
		headerData.Text4Left = getContext().getString(
				RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "returntext"));
		headerData.Title = getContext().getString(
				RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "customer_information"));
		return headerData;

	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData headerData) {
	}

	// endregion Class refesh

	// region UleEventEntry

	/**
	 * UleEventEntry
	 * 
	 * @param container
	 *            WGTContainer 窗口容器
	 * @param uleEvent
	 *            UleEvent 委托事件
	 */
	public void UleEventEntry(final WGTContainer container, final UleEvent uleEvent) {
		switch (uleEvent.Event) {
		case 3585:
			releaseResource();
			break;
		}
	}

	// endregion UleEventEntry

	// region Class refresh

	/**
	 * releaseResource 释放窗口占用的资源
	 */
	public void releaseResource() {

	}

}
