/*
 * Shows the details of a cash-on-delivery order and submits its remaining payment. A constructor
 * inflates the layout and wires the two click handlers. setData must then supply the
 * BigOrderDetail, because both the confirm request and the finish step read myBigOrder. Pressing
 * confirm sends the order's esc_orderid through AsyncShoppingCodPayService. A success code adds
 * CODConfirmFinish to the parent WGTContainer and dispatches an order-pay event and a view event,
 * while any other code or a network failure shows a prompt dialog; the underlined rule text opens
 * CODHelp in the same container.
 */
package com.norvavel.ule.android.ui.wgt;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Bring2front;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingCodPayService;
import com.norvavel.ule.api.service.android.AsyncShoppingCodPayService;
import com.norvavel.ule.common.domain.BigOrderDetail;
import com.norvavel.ule.common.domain.ResultViewModle;

/**
 * @title:货到付款订单剩余付款提交
 * @info:货到付款提交界面
 */
@Lifestyle(life = 0, refresh = 2, trace = 4)
@UleEventEntry(methodName = "UleEventEntry")
@Bring2front(methodName = "onBring2front")
public class CodPayConfirm extends RelativeLayout implements IHeaderHandler {

	public static final String DES = "CodPayConfirm";
	private TextView orderNo;
	private TextView orderCreateTime;
	private TextView orderAmount;
	private TextView alreadyPay;
	private TextView ruleDetail;
	private Button confirm;

	/**
	 * Must be set by setData before the confirm button is pressed, since confirmCODService and
	 * goFinishView read its fields directly.
	 */
	BigOrderDetail myBigOrder;

	private String packageName;

	public CodPayConfirm(Context context) {
		super(context);
		initView();
	}

	public CodPayConfirm(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CodPayConfirm(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Every constructor calls this, and resource ids are resolved by name against the host app's
	 * package through RLoader. Each named view must exist in the inflated layout, or the later
	 * setText and listener calls would hit null.
	 */
	private void initView() {
		packageName = getContext().getPackageName();
		inflate(getContext(), RLoader.layout(packageName, "com_norvavel_ule_android_lib_cod_confirm"), this);

		orderNo = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_cod_order_no"));
		orderCreateTime = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_cod_order_create_time"));
		orderAmount = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_cod_order_all_amount"));
		alreadyPay = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_cod_ems_pay"));
		ruleDetail = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_cod_rule_detail"));
		String content = getResources().getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_cod_help_check"));
		SpannableString ss = new SpannableString(content);
		// Underlines the whole string, from 0 to its length, so the help text reads as a link.
		ss.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		ruleDetail.setText(ss);

		confirm = (Button) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_cod_confirm"));

		setLinstener();
	}

	/**
	 * Copies four fields of the order straight into the labels with no formatting, so amounts
	 * appear exactly as held in BigOrderDetail.
	 */
	public void setData(BigOrderDetail bigOrder) {
		myBigOrder = bigOrder;
		
		orderNo.setText(myBigOrder.esc_orderid);
		orderCreateTime.setText(myBigOrder.create_time);
		orderAmount.setText(myBigOrder.big_order_amount);
		alreadyPay.setText(myBigOrder.pay_amount);
	}

	private void setLinstener() {
		confirm.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				confirmCODService();
			}
		});

		ruleDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToHelpPage();
			}
		});
	}

	/**
	 * The parent is cast to WGTContainer, so this view must be hosted in one. A null parent or a
	 * null result from Add leaves the screen unchanged.
	 */
	private void goToHelpPage() {
		WGTContainer container = (WGTContainer) getParent();
		if (container != null) {
			CODHelp v = (CODHelp) container.Add(CODHelp.class);
			if (v != null) {
				v.showPage();
			}
		}
	}

	private void confirmCODService() {
		// A new service is built on each click from the global sdkcontext session and device data.
		// The message id is "main" followed by sdkcontext.msgid, and the order is identified by
		// esc_orderid.
		AsyncShoppingCodPayService mAsyncShoppingCodPayService = new AsyncShoppingCodPayService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, "main" + sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, myBigOrder.esc_orderid);
		mAsyncShoppingCodPayService.setCodPayServiceLinstener(new ShoppingCodPayService.CodPayServiceLinstener() {

			@Override
			public void Success(httptaskresult result, ResultViewModle item) {
				sdkcontext.endLoading();
				// Integer.valueOf("0000") parses to 0, so only a non-null result with return code
				// 0 counts as paid.
				if (item != null && item.returnCode == Integer.valueOf("0000")) {
					goFinishView();
				} else {
					// Any other outcome shows the server's returnMessage, or an empty message when
					// item is null, with a no-op button handler.
					sdkcontext.openOptionsDialog(getContext(), getResources().getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_prompting")),
							item != null ? item.returnMessage : "", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
				}
			}

			@Override
			public void Start(httptaskresult result) {
				// Both Success and Failure call endLoading, so the indicator started here is
				// dismissed on either path.
				sdkcontext.startLoading(getContext());
			}

			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
				sdkcontext.openOptionsDialog(getContext(), getResources().getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_prompting")), "网络错误",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
			}
		});

		try {
			// Exceptions thrown while starting the request are only printed, so the user sees no
			// message for them.
			mAsyncShoppingCodPayService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void goFinishView() {
		// 跳转到完成界面
		WGTContainer g = (WGTContainer) getParent();
		if (g != null) {
			// The finish view receives the same myBigOrder through its setData.
			CODConfirmFinish finishView = (com.norvavel.ule.android.ui.wgt.CODConfirmFinish) g.Add(CODConfirmFinish.class);
			if (finishView != null) {
				finishView.setData(myBigOrder);
			}

			// 分发订单支付事件
			UleEventOrderPay mUleEventOrderPay = new UleEventOrderPay(
					1026, String.valueOf(myBigOrder.order_id),
					myBigOrder.big_order_amount, myBigOrder.big_order_amount);
			// The pay event carries order_id as a string and big_order_amount in both amount
			// arguments. Both events go out only when a parent container exists.
			g.dispatchUleEvent(mUleEventOrderPay);

			// 分发界面事件
			UleEventWGT e = new UleEventWGT(3073, CodPayConfirm.class.getName());
			// The second event carries this class's full name as its argument.
			g.dispatchUleEvent(e);
		}

	}

	/**
	 * The class annotations name this method and onBring2front. Both bodies are empty, so incoming
	 * events and bring-to-front calls have no effect here.
	 */
	public void UleEventEntry(WGTContainer wgtcontainer, UleEvent uleevent) {

	}

	public void onBring2front() {
	}

	@Override
	public HeaderData HeaderData() {
		// Only the left header text is set; no title is given, and OnRightButtonClick is empty.
		HeaderData hd = new HeaderData();
		hd.Text4Left = "show";
		return hd;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData hd) {

	}
}
