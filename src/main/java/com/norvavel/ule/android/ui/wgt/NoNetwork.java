/*
 * Full-screen page, built in code, shown when there is no network: a centred message, a button
 * that opens wireless settings and a retry button. Retry checks sdkcontext's device info for a
 * connection. If connected it leaves the page through its WGTContainer parent; otherwise it shows
 * a toast. As an IHeaderHandler it asks for the left header text 返回 and ignores the right button.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;

/**
 * 无网络页面：提示网络不可用，可去设置网络或重试（网络恢复后返回上一页）。视图在代码中创建。
 */
@Lifestyle(life = 0, refresh = 0, trace = 0)
public class NoNetwork extends RelativeLayout implements IHeaderHandler {

	public static final String DES = "NoNetwork";

	public NoNetwork(Context context) {
		super(context);
		initView();
	}

	public NoNetwork(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);

		TextView message = new TextView(getContext());
		message.setText("网络不可用，请检查网络设置");
		message.setGravity(Gravity.CENTER);
		content.addView(message);

		Button settings = new Button(getContext());
		settings.setText("设置网络");
		settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				// NEW_TASK lets startActivity work even when the view's context isn't an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
		});
		content.addView(settings);

		Button retry = new Button(getContext());
		retry.setText("重试");
		retry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				retry();
			}
		});
		content.addView(retry);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(content, params);
	}

	/**
	 * 网络已恢复时返回上一页（本页是唯一一页时，如首页按钮一样打开首页），否则提示仍无网络
	 */
	private void retry() {
		// The connection state comes from sdkcontext's stored device info, not from a fresh query
		// here.
		if (sdkcontext.device.deviceInfo.isNetconnected()) {
			// The parent is cast to WGTContainer; with no parent, con is null and nothing happens.
			WGTContainer con = (WGTContainer) getParent();
			if (con != null && sdkcontext.ULE_LAST_VIEW) {
				getRootView().findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_bt_home")).performClick();
			} else if (con != null) {
				con.Back();
			}
		} else {
			sdkcontext.openToast(getContext(), "网络不可用，请检查网络设置");
		}
	}

	@Override
	public HeaderData HeaderData() {
		HeaderData data = new HeaderData();
		// Only the left text is set; the other header fields keep HeaderData's defaults.
		data.Text4Left = "返回";
		return data;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData data) {

	}
}
