/*
 * Shows how to pay an order offline. Each constructor inflates a layout looked up by name, finds
 * its text views and only then attaches the click handlers that use them. getData then fills in
 * the amount and order number. The header hooks give the title and button labels. The right button
 * and the instructions label each add another screen to the parent WGTContainer.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.HeadFootVisibility;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.common.domain.Order;
import com.norvavel.ule.util.StringHelper;

@Lifestyle(life = 1, refresh = 2, trace = 4)//内存状态
@HeadFootVisibility(head = 0, foot = 2)
public class PayByOffLine extends RelativeLayout implements IHeaderHandler {

	private Context context = null;
	private TextView order_pay_way;
	private TextView order_pay_will_pay;
	private TextView order_id_TextView; // 显示 订单号的地方
	private TextView precautions_TextView, detailed_instructions_TextView, precautions_content; // 注意事项和关于此系统的 详细说明
	private String prermb;
	public static final String DES = "OffLine";
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

	public PayByOffLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
		// Must follow initView, because the handlers are attached to views that initView finds.
		setClieck();
	}

	public PayByOffLine(Context context) {
		super(context);
		this.context = context;
		initView();
		setClieck();
	}

	public void getData(Order order) {

		showorder(order);
	}

	private void initView() {

		// Clears any existing children so the inflated layout is the only content.
		removeAllViews();
		// Resource names are resolved by name in the host package at runtime, e.g.
		// "com_norvavel_ule_android_lib_" plus "v20line_pay_xmls"; the layout is attached directly to
		// this view.
		inflate(context, RLoader.layout(getContext().getPackageName(), String.format("%sv20line_pay_xmls", LIB_PACKAGE_NAME)), this);
		// The currency prefix is read once here and put before every amount that showorder
		// displays.
		prermb = context.getString(RLoader.string(getContext().getPackageName(), String.format("%sRMB_character", LIB_PACKAGE_NAME)));
		order_pay_way = (TextView) findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME + "order_pay_way"));
		order_pay_way.setText("线下支付方式");

		order_pay_will_pay = (TextView) findViewById(RLoader.id(getContext().getPackageName(), String.format("%sorder_pay_will_pay", LIB_PACKAGE_NAME)));

		order_id_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), String.format("%sorder_pay_will_payId", LIB_PACKAGE_NAME)));

		precautions_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), String.format("%spay_offline_tv_precautions", LIB_PACKAGE_NAME)));

		detailed_instructions_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), String.format(
				"%spay_offline_tv_detailed_instructions", LIB_PACKAGE_NAME)));
		precautions_content = (TextView) findViewById(RLoader.id(getContext().getPackageName(), String.format("%spay_offline_content_precautions", LIB_PACKAGE_NAME)));
	}

	private void showorder(Order order) {

		// The order must not be null, since its fields are read directly. The amount goes through
		// the shared price formatter and is prefixed with the cached currency string.
		order_pay_will_pay.setText(prermb + StringHelper.priceformat.format(new Double(order.order_amount)));
		order_id_TextView.setText(order.esc_orderid);
	}

	private void setClieck() {

		// 注意事项的点击事件
		precautions_TextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts as a toggle: GONE becomes VISIBLE, while VISIBLE or INVISIBLE becomes GONE.
				precautions_content.setVisibility(precautions_content.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
		// 点击详细说明后的跳转
		detailed_instructions_TextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The cast assumes the parent is a WGTContainer. The null check only covers a view
				// that is not attached.
				WGTContainer container = (WGTContainer) getParent();
				if (container != null) {
					ProductDetail view = (ProductDetail) container.Add(ProductDetail.class);
					// The url field is set by its initializer before the constructor runs, so it
					// is ready when a click happens.
					view.getData(url);
				}
			}
		});

	}

	private String url = "http://i3.sample-shop.example/m/1007/01/sample-copy-2.jpg"; // 提供的测试的url

	@Override
	public HeaderData HeaderData() {
		// The title is looked up by name again each time the header is requested.
		String order_payment_title = context.getString(RLoader.string(getContext().getPackageName(), String.format(
				"%sorder_payment_label_pay_type_btn_counter", LIB_PACKAGE_NAME)));

		HeaderData data = new HeaderData();
		data.Title = order_payment_title;
		data.Text4Left = "返回";
		data.Text4Right = "邮局";

		return data;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData data) {
		// Add gives back the new screen; getData runs only if it is not null.
		PostOffice postOffice = (PostOffice) container.Add(PostOffice.class);
		if (postOffice != null) {

			postOffice.getData();
		}

	}
}
