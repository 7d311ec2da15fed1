/*
 * Shows the device's contacts as radio buttons and lets the user pick one for a mobile recharge.
 * Each constructor inflates the layout, then reads every contact through PhoneUtility and adds one
 * button per map entry. Picking a button copies the contact's value into the static
 * mContact_String, and the button backs out of the hosting WGTContainer. With no contacts, the
 * whole layout is replaced by an empty-state layout.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.util.PhoneUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 手机卡充值联系人选择页面
 */

@Lifestyle(life = 0, refresh = 0, trace = 0)
public class MobileRechargeContacters extends RelativeLayout implements IHeaderHandler {
	public static final String DES = "MobileRechargeContacters";
	private PhoneUtility phoneUtility;

	/**
	 * Static, so it survives after this view leaves the container; it holds the value from the
	 * last entry of the selected contact's map.
	 */
	public static String mContact_String;

	// 手机联系人列表
	private List<Map<String, String>> list = null;

	private RadioGroup mRadioGroup;

	private Button button;
	/**
	 * Prefix that is combined with short names to resolve the library's resources through RLoader.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

	public MobileRechargeContacters(Context context) {
		super(context);
		// setContactView depends on mRadioGroup, which initView assigns.
		initView();
		setContactView();

	}

	public MobileRechargeContacters(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		setContactView();
	}

	public MobileRechargeContacters(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		setContactView();
	}

	private void initView() {

		// 进入xml布局页面,
		this.inflate(getContext(), RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "phone_recharge_contact"), this);

		// 父类调用子view的findViewById()方法找出组件
		mRadioGroup = (RadioGroup) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "phone_recharge_contact_rg"));
		button = (Button) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "phone_recharge_contact_button"));

		// 手动关闭联系人选择页面在onclick事件中找到父容器执行back方法
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Assumes this view's direct parent is the WGTContainer; a null parent is skipped.
				WGTContainer parent = (WGTContainer) getParent();
				if (parent != null)
					parent.Back();
			}
		});

	}

	/*
	 * * 获取联系人
	 */
	private void setlist() {

		// Re-reads all contacts on each call.
		phoneUtility = PhoneUtility.getInstance(getContext());
		list = phoneUtility.getAllContacters();
	}

	/*
	 * 显示联系人
	 */
	private void setContactView() {
		// 清除上次显示的联系人
		mRadioGroup.removeAllViews();
		setlist();
		int mSize = list.size();
		// On an empty list the group is detached along with everything else, so the loop does not
		// run and the listener attaches to the detached group.
		if (mSize <= 0) {
			// 联系人为空时显示空页面
			removeAllViews();
			this.inflate(getContext(), RLoader.layout(getContext().getPackageName(), LIB_PACKAGE_NAME
					+ "phone_recharge_contact_empty"), this);
		}

		for (int i = 0; i < mSize; i++) {

			// 每个联系人是一个Map
			Map<String, String> map = (Map<String, String>) list.get(i);
			// entrySet()用来获取key-value的集合
			Set<Entry<String, String>> entrySet = map.entrySet();
			Iterator<Entry<String, String>> iterator = entrySet.iterator();

			while (iterator.hasNext()) {
				// Map接口内有Entry，所记录的都是Map的关键字和数值
				Entry<String, String> entry = iterator.next();
				RadioButton mRadioButton = new RadioButton(getContext());
				// 显示时联系人和手机号之间加上换行分开
				mRadioButton.setText(entry.getKey() + "\n" + entry.getValue());
				mRadioButton.setTextColor(Color.BLACK);
				// id从0开始
				mRadioButton.setId(i);
				mRadioGroup.addView(mRadioButton);

			}
		}
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				getContactInfo(checkedId);
			}

		});

	}

	private void getContactInfo(int checkedId) {
		Map<String, String> map = (Map<String, String>) list.get(checkedId);
		Set<Entry<String, String>> entrySet = map.entrySet();
		Iterator<Entry<String, String>> iterator = entrySet.iterator();
		// Overwrites mContact_String for each entry, so the last entry's value wins.
		while (iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			mContact_String = entry.getValue();
			Log.v("mContact_String", "mContact_String " + mContact_String);
		}

	}

	@Override
	public HeaderData HeaderData() {
		// Only the left text is set, and OnRightButtonClick does nothing.
		HeaderData data = new HeaderData();
		data.Text4Left = getContext().getString(
				RLoader.string(getContext().getPackageName(), LIB_PACKAGE_NAME + "returntext"));
		return data;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData HeaderData) {

	}

}
