/*
 * Shows an order-confirmation screen: it binds a cart total and a shipping address, collects
 * invoice choices, and submits the order. getData drives the setup: showCar binds or fetches the
 * cart, then either NewAddress is opened or showadd binds or fetches the default address, and
 * finally setHandler wires the listeners. Tapping pay runs createorder, which needs both car and
 * _address set, builds the request in getHQOrderInfo from them plus the invoice fields, and on a
 * successful response may open OrderToPay. Address changes arrive through onUleEvent or
 * receiveAddress, and both go through showadd.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.annotation.Bring2front;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.Sent2Back;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.annotation.authenticate;
import com.norvavel.ule.android.ui.component.shoppingcarlist;
import com.norvavel.ule.android.util.String2Double;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingGetDefAddService;
import com.norvavel.ule.api.service.ShoppingHQCreateOrderService;
import com.norvavel.ule.api.service.ShoppingViewCartService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetDefAddService;
import com.norvavel.ule.api.service.android.AsyncShoppingHQCreateOrderService;
import com.norvavel.ule.api.service.android.AsyncShoppingViewCartService;
import com.norvavel.ule.common.domain.Address;
import com.norvavel.ule.common.domain.AddressViewModle;
import com.norvavel.ule.common.domain.Car;
import com.norvavel.ule.common.domain.OrderViewModle;
import com.norvavel.ule.common.domain.ViewCarViewModle;
import com.norvavel.ule.util.StringHelper;

/**
 * The methodName values name methods of this class as plain strings, so renaming bring2front,
 * onUleEvent or Sent2Back means changing the matching string here too.
 */
@Bring2front(methodName = "bring2front")
@UleEventEntry(methodName = "onUleEvent")
@Sent2Back(methodName = "Sent2Back")
@authenticate(aut = true)
@Lifestyle(life = 0, refresh = 2, trace = 4)
public class OrderConfirm extends RelativeLayout implements IHeaderHandler {// 确认订单

	public final static int ID = 100020;
	public final static String DES = "OrderConfirm" ;

	private static final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	/**
	 * Host application package; every RLoader lookup uses it to resolve layouts, ids, strings and
	 * arrays by name.
	 */
	private String packageName;
	private TextView order_confirm_count = null;
	private TextView order_confirm_total = null;
	private LinearLayout roder_confirm_add_layout = null;
	private TextView shipping_address_management_name = null;// 收货人
	private TextView shipping_address_management_add = null;// 收货城市
	private TextView shipping_address_management_add_info = null;
	private TextView shipping_address_management_zip_code = null;
	private TextView shipping_address_management_tel = null;
	private TextView order_confirm_way = null;
	private TextView order_confirm_tfee_info = null;
	private LinearLayout toclet_layout = null;
	private TextView tv_needTicket = null;
	private Spinner sp_needTicket = null;
	private TextView tv_ticketHead = null;
	private Spinner sp_ticketHead = null;
	private TextView tv_company_name = null;
	private EditText et_company_name = null;
	/**
	 * Mirrors the isInvoice checkbox and is sent as need_invoice; it starts false, so no invoice
	 * is requested unless the box is ticked.
	 */
	private boolean needTicket = false;
	/**
	 * Invoice head chosen in sp_ticketHead: 0 for the first entry and 1 for the second;
	 * getHQOrderInfo uses it to pick the title code and to decide whether the company name is
	 * sent.
	 */
	private int ticketHead = 0;
	private Context context = null;
	public String columname = "";
	private CheckBox isInvoice;
	/**
	 * Starts as the first spinner entry (set in initView) and is then replaced by
	 * ticketSpinnerListener on each selection.
	 */
	private String invoice_content_choice = "";
	private Button order_confirm_topay = null;

	/**
	 * Set only by showadd when it is given a non-null address; bring2front checks it to decide
	 * whether to leave the screen.
	 */
	private Address address = null;

	/**
	 * Lets the first bring2front call pass without the address check.
	 */
	private boolean first2front = false;
	/**
	 * Holds esc_orderid only while container.Add creates OrderToPay, and is reset to empty right
	 * after.
	 */
	private String orderID = "";

	/**
	 * packageName must be assigned before initView, because every resource lookup in initView
	 * depends on it; the other constructor follows the same order.
	 */
	public OrderConfirm(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		packageName = context.getPackageName();
		initView();
	}

	public OrderConfirm(Context context) {
		super(context);
		this.context = context;
		packageName = context.getPackageName();
		initView();
	}

	/**
	 * A null car or add makes the screen fetch that data from the server. Listeners are attached
	 * only at the end, so the pay button and spinners do nothing before this method runs.
	 */
	public void getData(Car car, Address add) {
		showCar(car);
		if (checkFirstOrder()) {
			goToAddAddress();
		} else {
			showadd(add);
		}

		setHandler();
	}

	/**
	 * Evaluates as user == null || (mobile blank && email blank). For example, mobile "  " with
	 * email null returns true, and mobile filled with email null returns false.
	 */
	private boolean checkFirstOrder() {
		if (sdkcontext.user == null || ((sdkcontext.user.userMobile == null || sdkcontext.user.userMobile.trim().equals(""))) && (sdkcontext.user.userEmail == null || sdkcontext.user.userEmail.trim().equals(""))) {
			return true;
		} else {
			return false;
		}
	}

	protected void initView() {
		// Inflates into this view, so the findViewById calls below find the inflated children.
		inflate(context, RLoader.layout(packageName, "com_norvavel_ule_android_lib_v20order_confirm"), this);

		// Title kept in a public field; HeaderData reads the same string again on its own.
		columname = context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_confirm_order"));

		order_confirm_topay = (Button) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_topay"));
		order_confirm_count = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_count"));
		order_confirm_total = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_total"));
		isInvoice = (CheckBox) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_choice_invoice"));

		roder_confirm_add_layout = (LinearLayout) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_roder_confirm_add_layout"));
		shipping_address_management_name = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_management_name"));
		shipping_address_management_add = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confrim_management_add"));
		shipping_address_management_add_info = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_add_info"));
		shipping_address_management_zip_code = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_zip_code"));
		shipping_address_management_tel = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_tel"));

		toclet_layout = (LinearLayout) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_toclet_layout"));
		tv_needTicket = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_label_ticket_selecte"));
		sp_needTicket = (Spinner) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_ticket_selecte"));
		tv_ticketHead = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_label_ticket_head"));
		sp_ticketHead = (Spinner) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_ticket_head"));
		tv_company_name = (TextView) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_label_company_name"));
		et_company_name = (EditText) findViewById(RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_company_name"));

		shipping_address_management_name.setTextColor(Color.BLACK);
		shipping_address_management_add.setTextColor(Color.BLACK);
		shipping_address_management_add_info.setTextColor(Color.BLACK);
		shipping_address_management_zip_code.setTextColor(Color.BLACK);
		shipping_address_management_tel.setTextColor(Color.BLACK);

		// Invoice spinners
		String[] ticketSpinnerArray = context.getResources().getStringArray(RLoader.array(packageName, "com_norvavel_ule_android_lib_invoice_content_spinner"));
		// The array resource sets the invoice-content entries and their positions; each row is a
		// simple_spinner_item TextView, which ticketSpinnerListener relies on when it reads the
		// text.
		ArrayAdapter<String> ticketSpinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ticketSpinnerArray);
		ticketSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_needTicket.setAdapter(ticketSpinnerAdapter);

		// Two fixed entries: personal at position 0 and company at position 1, matching the cases
		// in headSpinnerListener.
		String[] ticketHeadArray = new String[] { context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_address_info_ticket_head_item_personal")), context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_address_info_ticket_head_item_company")) };
		ArrayAdapter<String> headSpinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ticketHeadArray);
		headSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_ticketHead.setAdapter(headSpinnerAdapter);

		// Gives the invoice content a value even if no selection callback has run yet.
		invoice_content_choice = (String) ticketSpinnerAdapter.getItem(0);

	}

	private void setHandler() {
		order_confirm_topay.setOnClickListener(clickListener);
		roder_confirm_add_layout.setOnClickListener(clickListener);

		// ========================TicketPlug===============================
		sp_needTicket.setOnItemSelectedListener(ticketSpinnerListener);
		sp_ticketHead.setOnItemSelectedListener(headSpinnerListener);
		// Ticking the box shows the invoice block and sets needTicket; clearing it hides the block
		// and resets needTicket, but the spinner choices are kept.
		isInvoice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					needTicket = true;
					toclet_layout.setVisibility(LinearLayout.VISIBLE);
				} else {
					toclet_layout.setVisibility(LinearLayout.GONE);
					needTicket = false;
				}
			}

		});

	}

	/**
	 * Shared by the pay button and the address row, which are told apart by view id. Clicks are
	 * ignored while the view has no parent container.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			WGTContainer container = (WGTContainer) getParent();
			if (container == null)
				return;

			if (v.getId() == RLoader.id(packageName, "com_norvavel_ule_android_lib_order_confirm_topay")) {
				OrderConfirm.this.createorder();
				return;
			} else {
				// Status is assigned before container.Add, so the value is already in place when
				// the AddressList is created.
				AddressList.Status = 2;
				AddressList view = (AddressList) container.Add(AddressList.class.getName());
				Log.d("GameListWGT--", "GameListWGT----------------");
				return;
			}
		}
	};

	private void getBundleVO() {
		toclet_layout.removeView(tv_ticketHead);
		toclet_layout.removeView(sp_ticketHead);
		toclet_layout.removeView(tv_company_name);
		toclet_layout.removeView(et_company_name);
	}

	/**
	 * Stores the text of the selected row rather than its position, so the label itself is what
	 * gets sent as invoice content.
	 */
	private AdapterView.OnItemSelectedListener ticketSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			invoice_content_choice = (String) ((TextView) view).getText();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Positions other than 0 and 1 leave ticketHead unchanged; the company-name field is shown
	 * only for position 1.
	 */
	private AdapterView.OnItemSelectedListener headSpinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 0:
				ticketHead = 0;
				et_company_name.setVisibility(EditText.GONE);
				break;
			case 1:
				ticketHead = 1;
				et_company_name.setVisibility(EditText.VISIBLE);
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Only the title and the left-button text are filled in, so the header has no right button
	 * text.
	 */
	@Override
	public HeaderData HeaderData() {
		String confirm_order = context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_confirm_order"));
		String create_order = context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_create_order"));
		String returntext = context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_returntext"));

		HeaderData data = new HeaderData();
		data.Title = confirm_order;
		data.Text4Left = returntext;
		return data;
	}

	/**
	 * With null data it fetches the current cart; on success it calls showCar again with the
	 * returned cartInfo, which is non-null at that point and so is bound directly. A non-zero
	 * returnCode only hides the loading indicator.
	 */
	private void showCar(Car data) {
		if (data != null) {
			bindcardata(data);
		} else {
			try {
				AsyncShoppingViewCartService viewCartService = new AsyncShoppingViewCartService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, "" + sdkcontext.msgid, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.device.deviceInfo.getSessionID(), sdkcontext.user.userID);
				viewCartService.setViewCartServiceLinstener(new ShoppingViewCartService.ViewCartServiceLinstener() {
					@Override
					public void Start(httptaskresult taskResult) {
						sdkcontext.startLoading(context);
					}

					@Override
					public void Success(httptaskresult taskResult, ViewCarViewModle viewCart) {
						sdkcontext.endLoading();
						if (viewCart.returnCode == 0) {
							if (viewCart.cartInfo != null) {
								showCar(viewCart.cartInfo);
							} else {
								sdkcontext.openToast(context, "购物车信息获取失败");
							}
						}
					}

					@Override
					public void Failure(httptaskresult taskResult) {
						sdkcontext.endLoading();
					}
				});
				// Any exception while building or starting the request is only logged, so the
				// total stays empty and car stays null.
				viewCartService.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set only by bindcardata; createorder refuses to submit while it is null, and getHQOrderInfo
	 * builds the item list from it.
	 */
	private Car car;

	private void bindcardata(Car data) {
		car = data;
		String pre = context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_RMB_character"));
		// Freight is waived only when totalPrice is strictly greater than freightRule. For
		// example, with totalPrice 80, freightRule 99, freight 10 and dedutible_Price 5, tf is 10
		// and the text shows 85; with totalPrice 100, tf is 0 and it shows 95; at exactly 99
		// freight is still charged.
		double tf = new Double(data.totalPrice).doubleValue() > new Double(data.freightRule).doubleValue() ? 0 : new Double(data.freight).doubleValue();
		if (data.isfreeMail.equals("1"))// 是否包邮(0：不包邮；1：包邮)
			tf = 0;

		order_confirm_count.setText(pre + StringHelper.priceformat.format(String2Double.sub(String2Double.sum(data.totalPrice, tf + "") + "", data.dedutible_Price + "")));
	}

	/**
	 * A non-null address is stored in both address and _address (the second through bindaddress);
	 * null starts a fetch of the user's default address.
	 */
	private void showadd(Address add) {
		if (add != null) {
			address = add;
			bindaddress(add);
		} else {
			getuserdefadd();
		}
	}

	/**
	 * A successful response with returnCode 0 and an address rebinds through showadd. Any other
	 * successful response opens NewAddress instead, while a network failure only shows a toast and
	 * leaves the screen as it is.
	 */
	private void getuserdefadd() {
		AsyncShoppingGetDefAddService giftlist = new AsyncShoppingGetDefAddService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, "" + sdkcontext.msgid, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID);
		giftlist.setGetDefAddServiceLinstener(new ShoppingGetDefAddService.GetDefAddServiceLinstener() {
			@Override
			public void Start(httptaskresult taskResult) {
				sdkcontext.startLoading(context);
			}

			@Override
			public void Success(httptaskresult taskResult, AddressViewModle addressModel) {
				sdkcontext.endLoading();
				if (addressModel.returnCode == 0) {
					if (addressModel.addressInfo != null) {
						showadd(addressModel.addressInfo);
						return;
					}
				}
				goToAddAddress();
			}

			@Override
			public void Failure(httptaskresult taskResult) {
				sdkcontext.endLoading();
				sdkcontext.openToast(context, "网络失败,请返回重试");
			}
		});
		try {
			giftlist.getData();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Does nothing while this view has no container, so a call from getData before the view is
	 * attached opens no page.
	 */
	private void goToAddAddress() {
		WGTContainer container = (WGTContainer) getParent();
		if (container != null) {
			View v = container.Add(NewAddress.class.getName());
			((NewAddress) v).getDataAndRegister();
		}
	}

	/**
	 * Address the order is actually built from; it is replaced on every bind.
	 */
	private Address _address;

	private void bindaddress(Address address) {
		_address = address;
		shipping_address_management_name.setText(address.userName);
		shipping_address_management_add.setText(address.cityName);
		shipping_address_management_add_info.setText(address.userAddress);
		shipping_address_management_zip_code.setText(address.postalCode);
		shipping_address_management_tel.setText(address.phoneNumber);
	}

	/**
	 * Checks the address first, then the cart, so with neither set only the address dialog
	 * appears.
	 */
	private void createorder() {
		if (_address == null) {
			sdkcontext.openOptionsDialog(context, "提示", "订单地址信息不全", null);
			return;
		}

		if (car == null) {
			sdkcontext.openOptionsDialog(context, "提示", "订单购物车信息不全", null);
			return;
		}

		try {
			// getHQOrderInfo runs here, before the request is sent, so it captures the invoice and
			// cart state at the moment of the tap.
			AsyncShoppingHQCreateOrderService orderService = new AsyncShoppingHQCreateOrderService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, "" + sdkcontext.msgid, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), getHQOrderInfo(), "MOBILE_SDK_HUAQIN");
			orderService.setHQCreateOrderServiceLinstener(new ShoppingHQCreateOrderService.HQCreateOrderServiceLinstener() {
				@Override
				public void Start(httptaskresult taskResult) {
					sdkcontext.startLoading(context);
				}

				@Override
				public void Success(httptaskresult taskResult, OrderViewModle orderModel) {
					sdkcontext.endLoading();
					// Runs for every successful response, whatever its returnCode, and removes
					// each ordered item's listId from the shared type cache.
					for (Car.caritem cari : car.itemInfos) {
						shoppingcarlist.TypeCache.remove("" + cari.listId);
					}
					// On returnCode 0 it dispatches event 1025, opens the payment page when there
					// is an amount to pay, and then always dispatches event 3073 naming this
					// class.
					if (orderModel.returnCode == 0) {
						WGTContainer container = (WGTContainer) getParent();
						if (container != null)
							container.dispatchUleEvent(new UleEvent(1025));

						// order_amount is parsed as a double, so "0.00" counts as zero: no payment
						// page is opened, but event 3073 is still sent.
						if (!(orderModel == null || orderModel.order == null || new Double(orderModel.order.order_amount).doubleValue() == 0) && container != null) {

							orderID = orderModel.order.esc_orderid;
							OrderToPay view = (OrderToPay) container.Add(OrderToPay.class);
							orderID = "";
							if (view == null)
								return;

							view.showorder(orderModel.order);
						}
						if (container != null) {
							container.dispatchUleEvent(new UleEventWGT(3073, OrderConfirm.class.getName()));
						}
					} else if (orderModel.returnCode == 501 || orderModel.returnCode == 502 || orderModel.returnCode == 503 || orderModel.returnCode == 504 || orderModel.returnCode == 505 || orderModel.returnCode == 506) {
						sdkcontext.openOptionsDialog(context, context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_prompting")), orderModel.returnMessage, null);
					} else if (orderModel.returnCode == 401 || orderModel.returnCode == 402 || orderModel.returnCode == 403 || orderModel.returnCode == 404 || orderModel.returnCode == 405 || orderModel.returnCode == 406 || orderModel.returnCode == 407 || orderModel.returnCode == 408 || orderModel.returnCode == 409 || orderModel.returnCode == 421 || orderModel.returnCode == 410) {
						sdkcontext.openOptionsDialog(context, context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_prompting")), "地址信息提交失败，请重试", null);
					} else if (orderModel.returnCode == 411 || orderModel.returnCode == 412 || orderModel.returnCode == 413 || orderModel.returnCode == 414 || orderModel.returnCode == 415 || orderModel.returnCode == 416 || orderModel.returnCode == 417 || orderModel.returnCode == 418 || orderModel.returnCode == 419 || orderModel.returnCode == 420 || orderModel.returnCode == 410) {
						sdkcontext.openOptionsDialog(context, context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_prompting")), "收货地址信息填写不完整", null);
					}

					// This check is separate from the chain above and runs after it; its codes do
					// not overlap the earlier ones, so at most one dialog comes from the two
					// checks.
					if (orderModel.returnCode == 225702 || orderModel.returnCode == 225703 || orderModel.returnCode == 225709 ||
					orderModel.returnCode == 225710 ||
					orderModel.returnCode == 225711 ||
					orderModel.returnCode == 225712 ||
					orderModel.returnCode == 225713 ||
					orderModel.returnCode == 225714 ||
					orderModel.returnCode == 225715 ||
					orderModel.returnCode == 225726 || orderModel.returnCode == 225727 || orderModel.returnCode == 213201 || orderModel.returnCode == 217060) {
						sdkcontext.openOptionsDialog(context, context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_prompting")), orderModel.returnMessage, null);
					} else if (orderModel.returnCode == 228010) {
						sdkcontext.openOptionsDialog(context, context.getString(RLoader.string(packageName, "com_norvavel_ule_android_lib_prompting")), orderModel.returnMessage, null);
					}
				}

				// A transport failure only hides the loading indicator, with no message, and the
				// cart cache is left as it was.
				@Override
				public void Failure(httptaskresult taskResult) {
					sdkcontext.endLoading();
				}
			});
			orderService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dereferences _address, car and sdkcontext.user without checks, so it must run only after
	 * createorder's null guards have passed.
	 */
	private ShoppingHQCreateOrderService.HQOrderInfo getHQOrderInfo() {
		String address_id = _address.addressId;
		String user_id = sdkcontext.user.userID;
		String user_name = _address.userName;
		String province = _address.provinceId;
		String city = _address.cityId;
		String area = _address.areaId;
		String postal_code = _address.postalCode;
		String user_address = _address.userAddress;
		String phone_number = _address.phoneNumber;
		String tel_number = _address.telNumber;
		String tel_area_code = _address.telAreaCode;
		String trans_type = "3";
		boolean need_invoice = needTicket;
		String invocie_title = "";
		String invoice_content = "";
		String company_name = "";
		String device_id = sdkcontext.hq_device_id;

		// The invoice fields are filled whether or not needTicket is set, and need_invoice tells
		// the server whether to use them. The company name is sent only for head 1.
		if (this.ticketHead == 0) {
			invocie_title = "0";
			company_name = "";
			invoice_content = invoice_content_choice;
		} else if (this.ticketHead == 1) {
			invocie_title = "1";
			company_name = et_company_name.getText().toString();
			invoice_content = invoice_content_choice;
		}

		// listId:itemId:itemCount, for every item with a positive count
		String item_info = "";
		// Items with a count of zero or less are skipped. For example, (listId 7, itemId 300,
		// count 2), (8, 301, 0) and (9, 302, 1) give "7:300:2,9:302:1,", with a trailing comma.
		for (int i = 0; i < car.itemInfos.size(); i++) {
			if (car.itemInfos.get(i).itemCount <= 0) {
				continue;
			}
			item_info = item_info + car.itemInfos.get(i).listId;
			item_info = item_info + ":";
			item_info = item_info + car.itemInfos.get(i).itemId;
			item_info = item_info + ":";
			item_info = item_info + car.itemInfos.get(i).itemCount;
			item_info = item_info + ",";
		}

		// Session id and mobile come from the global sdkcontext, not from the address.
		String session_id = sdkcontext.PAY_SESSION_ID;
		String mobile = sdkcontext.user.userMobile;

		return new ShoppingHQCreateOrderService.HQOrderInfo(address_id, user_id, user_name, province, city, area, postal_code, user_address, phone_number, tel_number, tel_area_code, trans_type, need_invoice, invocie_title, invoice_content, company_name, item_info, session_id, mobile, device_id);
	}

	/**
	 * Public route for another screen to hand back an address; passing null starts a fetch of the
	 * default address.
	 */
	public void receiveAddress(Address add) {
		showadd(add);
	}

	/**
	 * Events 1537, 1538, 1540 and 1541 all rebind the address when the event carries one; any
	 * other event, or an event of another class, is ignored.
	 */
	public void onUleEvent(WGTContainer container, UleEvent event) {
		if (event.Event == 1538) {
			if (event instanceof UleEventAddress) {
				showadd(((UleEventAddress) event).add);
			}
		} else if (event.Event == 1537) {
			if (event instanceof UleEventAddress) {
				showadd(((UleEventAddress) event).add);
			}
		} else if (event.Event == 1540) {
			if (event instanceof UleEventAddress) {
				showadd(((UleEventAddress) event).add);
			}
		} else if (event.Event == 1541) {
			if (event instanceof UleEventAddress) {
				UleEventAddress _event = (UleEventAddress) event;
				showadd(_event.add);
			}
		}
	}

	/**
	 * After the first call, coming back to this screen with no address bound, for example after
	 * leaving NewAddress without saving, steps the container back.
	 */
	public void bring2front() {
		if (!first2front) {
			first2front = true;
			return;
		}
		if (address == null) {
			WGTContainer container = (WGTContainer) getParent();
			container.Back();
		}
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData data) {

	}

	/**
	 * Hides the keyboard, which the company-name field may have opened, when the screen goes to
	 * the back.
	 */
	public void Sent2Back() {
		hideSoftKeyword();
	}

	/**
	 * Casts the context to Activity in order to find the focused view, and returns early when
	 * nothing has focus.
	 */
	private void hideSoftKeyword() {
		InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View fadeView = ((Activity) getContext()).getCurrentFocus();
		if (fadeView == null)
			return;
		inputManager.hideSoftInputFromWindow(fadeView.getWindowToken(), 0);
	}

}
