/*
 * Shows the current user's shipping addresses in a list and lets each row be edited, deleted or
 * made the default. Construction inflates the layout and immediately requests the list. The
 * response decides whether the list or the no-address message is shown. Editing and creating open
 * NewAddress through the parent WGTContainer. Delete and set-default call the server and, on
 * success, dispatch an event through the container, which UleEventEntry answers by reloading.
 * Event 514 instead marks the list stale, and the reload waits until onBing2front.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.MoreUleMyAddressAdapter;
import com.norvavel.ule.android.ui.annotation.Bring2front;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.annotation.authenticate;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingDelAddService;
import com.norvavel.ule.api.service.ShoppingListAddressService;
import com.norvavel.ule.api.service.ShoppingSetDefAddService;
import com.norvavel.ule.api.service.android.AsyncShoppingDelAddService;
import com.norvavel.ule.api.service.android.AsyncShoppingListAddressService;
import com.norvavel.ule.api.service.android.AsyncShoppingSetDefAddService;
import com.norvavel.ule.common.domain.Address;
import com.norvavel.ule.common.domain.AddressListViewModle;
import com.norvavel.ule.common.domain.ResultViewModle;

import java.util.List;

/**
 * 收货地址列表界面
 */
@UleEventEntry(methodName = "UleEventEntry")
@Bring2front(methodName = "onBing2front")
@authenticate(aut = true)
@Lifestyle(life = 1, refresh = 2, trace = 4)
public class AddressList extends RelativeLayout implements IHeaderHandler {

	/**
	 * Set by event 514 and cleared by onBing2front once it has reloaded, so a stale list is
	 * fetched again only when the view is brought to the front.
	 */
	private boolean expire;

	public static final String DES = "AddressList";
	public static int Status = 1;

	private ListView listView = null;
	private TextView address_list_mes = null;

	/**
	 * Prepended to every resource name looked up through RLoader, so the layout, view ids and
	 * strings resolve by name in the host package.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	/**
	 * The list from the last bound response; releaseResource empties it.
	 */
	private List<Address> address = null;
	private MoreUleMyAddressAdapter adapter = null;

	/**
	 * Every constructor ends in initView, so creating this view in code or from XML already starts
	 * an address request.
	 */
	public AddressList(Context context) {
		super(context);
		initView();
	}

	public AddressList(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public AddressList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	// 初始化View
	private void initView() {

		// Inflating with this as root attaches the children to this layout, which must happen
		// before the findViewById calls below can find anything.
		inflate(
				getContext(),
				RLoader.layout(
						getContext().getPackageName(),
						LIB_PACKAGE_NAME + "more_ule_shipping_address"), this);

		listView = (ListView) findViewById(RLoader.id(
				getContext().getPackageName(), LIB_PACKAGE_NAME
						+ "more_ule_shipping_address"));

		address_list_mes = (TextView) findViewById(RLoader.id(
				getContext().getPackageName(), LIB_PACKAGE_NAME
						+ "address_list_mes"));

		// The message stays hidden until a response reports no addresses or the request fails.
		address_list_mes.setVisibility(View.GONE);
		getAddresses();
	}

	/**
	 * list数据绑定页面
	 * 
	 * @param vo
	 */
	private void binddata(AddressListViewModle vo) {

		// The field is replaced even when the response holds null; the adapter is rebuilt only for
		// a non-null list, so a null list leaves the previous adapter on the now visible list
		// view.
		address = vo.addressInfo;

		listView.setVisibility(View.VISIBLE);

		if (address != null) {

			// A new adapter is built on every bind, so each reload replaces all rows rather than
			// updating them.
			adapter = new MoreUleMyAddressAdapter(
					getContext(),
					address,
					RLoader.layout(
							getContext().getPackageName(),
							LIB_PACKAGE_NAME
									+ "more_ule_shipping_address_list_item"));

			adapter.setListener(new MoreUleMyAddressAdapter.MyOrderListener() {

				@Override
				public void Modify(Address address) {

					// The static NewAddress.Status is set before the screen is added: 1 here for
					// an existing row, 2 in OnRightButtonClick for a new one.
					NewAddress.Status = 1;
					// Assumes the parent is a WGTContainer; the null check only covers a view that
					// is not attached.
					WGTContainer contaner = (WGTContainer) getParent();

					if (contaner != null) {
						View view = contaner.Add(NewAddress.class);
						NewAddress newAddress = (NewAddress) view;
						newAddress.getData(address);
					}

				}

				@Override
				public void Del(Address address) {

					delAdd(address);
				}

				@Override
				public void Default(Address address) {

					setDefaults(address);
				}
			});
			listView.setAdapter(adapter);
		}
	}

	/**
	 * 初始化解析
	 */
	private void addressListParse(AddressListViewModle item) {

		// Integer.valueOf parses decimal, so "0411" is 411 and "0000" is 0, and == unboxes to a
		// numeric compare. For example, code 411 shows the empty message, code 0 with an empty or
		// null addressInfo shows it too, and any other code opens the dialog.
		if (item.returnCode == Integer.valueOf("0411")) {

			address_list_mes.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			address_list_mes.setText("没有收货地址!~");

		} else if (item.returnCode == Integer.valueOf("0000")) {

			if (item.addressInfo != null && item.addressInfo.size() > 0) {

				binddata(item);
				address_list_mes.setVisibility(View.GONE);
			} else {

				listView.setVisibility(View.GONE);
				address_list_mes.setVisibility(View.VISIBLE);
				address_list_mes.setText("没有收货地址!~");
			}
		} else {

			showDialog(item);
			Log.d("TAG", "RETURN_CODE: " + item.returnCode + "  RETURN_MSG: "
					+ item.returnMessage);
		}
	}

	/**
	 * True only when the server returned code 0.
	 */
	private boolean defParse(ResultViewModle item) {
		if (item.returnCode == Integer.valueOf("0000")) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * 初始化提示
	 */
	private void showDialog(final ResultViewModle model) {

		// The title is resolved to text here, while the button label is passed as a string
		// resource id.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
				.setTitle(
						getContext().getString(
								RLoader.string(getContext().getPackageName(),
										LIB_PACKAGE_NAME + "prompting")))
				.setMessage(model.returnMessage)
				.setPositiveButton(
						RLoader.string(getContext().getPackageName(),
								LIB_PACKAGE_NAME + "btn_ok"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Reloads only when the model carries code 0.
								if (model.returnCode == Integer.valueOf("0000")) {

									getAddresses();
								}
							}
						});
		dialog.show();
	}

	/**
	 * 得到收货地址列表
	 */
	public void getAddresses() {
		// 地址列表请求
		AsyncShoppingListAddressService listaddressesservice = new AsyncShoppingListAddressService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, sdkcontext.msgid
						+ "", sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID);

		// Start shows the shared loading indicator and both Success and Failure end it, so each
		// request pairs one startLoading with one endLoading. Success passes the parsed model to
		// addressListParse.
		listaddressesservice
				.setListAddressServiceLinstener(new ShoppingListAddressService.ListAddressServiceLinstener() {
					@Override
					public void Success(httptaskresult result,
							AddressListViewModle item) {
						sdkcontext.endLoading();
						addressListParse(item);
					}

					@Override
					public void Start(httptaskresult result) {
						sdkcontext.startLoading(getContext());
					}

					@Override
					public void Failure(httptaskresult result) {
						sdkcontext.endLoading();
						address_list_mes.setVisibility(View.VISIBLE);

					}
				});
		// An exception thrown by getData is only printed.
		try {
			listaddressesservice.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置默认地址
	private void setDefaults(final Address a) {
		// 设置默认地址 请求
		AsyncShoppingSetDefAddService defaults = new AsyncShoppingSetDefAddService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, sdkcontext.msgid
						+ "", sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID, a.addressId);

		// On code 0 this dispatches event 1541 carrying the chosen address; UleEventEntry reloads
		// on 1541, so if this view receives it the list is refetched to show the new default. Any
		// other code toasts the server's message.
		defaults.setSetDefAddServiceLinstener(new ShoppingSetDefAddService.SetDefAddServiceLinstener() {

			@Override
			public void Success(httptaskresult result, ResultViewModle item) {

				sdkcontext.endLoading();
				if (defParse(item)) {

					Toast.makeText(getContext(), "操作成功", Toast.LENGTH_SHORT)
							.show();

					WGTContainer container = (WGTContainer) getParent();
					if (container != null) {
						container.dispatchUleEvent(new UleEventAddress(1541, a));
					}

				} else {
					Toast.makeText(getContext(), item.returnMessage,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void Start(httptaskresult result) {

				sdkcontext.startLoading(getContext());
			}

			@Override
			public void Failure(httptaskresult result) {

				sdkcontext.endLoading();
				Toast.makeText(getContext(), "网络出错", Toast.LENGTH_SHORT).show();
			}
		});
		try {
			defaults.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 删除地址
	private void delAdd(final Address a) {
		// 删除地址 请求
		AsyncShoppingDelAddService delService = new AsyncShoppingDelAddService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, sdkcontext.msgid
						+ "", sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID, a.addressId);

		// Same flow as setDefaults, but a successful delete dispatches 1539 without an address,
		// which UleEventEntry also answers with a reload.
		delService.setDelAddServiceLinstener(new ShoppingDelAddService.DelAddServiceLinstener() {

			@Override
			public void Success(httptaskresult result, ResultViewModle item) {

				sdkcontext.endLoading();
				if (defParse(item)) {

					Toast.makeText(getContext(), "操作成功", Toast.LENGTH_SHORT)
							.show();

					WGTContainer container = (WGTContainer) getParent();
					if (container != null) {
						container.dispatchUleEvent(new UleEvent(1539));

					}

				} else {
					Toast.makeText(getContext(), item.returnMessage,
							Toast.LENGTH_SHORT).show();

				}
			}

			@Override
			public void Start(httptaskresult result) {
				sdkcontext.startLoading(getContext());
			}

			@Override
			public void Failure(httptaskresult result) {
				sdkcontext.endLoading();
				Toast.makeText(getContext(), "网络出错", Toast.LENGTH_SHORT).show();
			}
		});
		try {
			delService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 响应事件地方
	 */
	public void UleEventEntry(WGTContainer container, UleEvent event) {

		// 514 marks the list stale and dispatches 3073 with this class name; 1537, 1539, 1540 and
		// 1541 reload at once; 3585 and 3587 release resources; other events are ignored.
		Log.d("ADDRESS_TAG", event.Event + "");
		switch (event.Event) {
		case 514:
			this.expire = true;
			container.dispatchUleEvent(new UleEventWGT(
					3073, this.getClass()
							.getName()));
			break;
		case 1537:
			this.getAddresses();
			break;
		case 1539:
			this.getAddresses();
			break;
		case 1540:
			this.getAddresses();
			break;
		case 1541:
			this.getAddresses();
			break;
		case 3585:
			this.releaseResource();
			break;
		case 3587:
			this.releaseResource();
			break;
		default:
			break;
		}

	}

	/**
	 * Named in the class's Bring2front annotation; it reloads only if an earlier 514 set expire.
	 */
	public void onBing2front() {
		if (expire) {
			this.getAddresses();
			expire = false;
		}
	}

	/**
	 * The right-hand button is handled by OnRightButtonClick below.
	 */
	@Override
	public HeaderData HeaderData() {
		HeaderData data = new HeaderData();
		data.Text4Left = "返回";
		data.Text4Right = "新建";
		data.Title = getContext()
				.getString(
						RLoader.string(getContext().getPackageName(),
								LIB_PACKAGE_NAME + "myFriend_addressManger"));
		return data;
	}

	@Override
	public void OnRightButtonClick(WGTContainer container, HeaderData data) {
		// Status 2 is set before adding, and getData is called with no address.
		NewAddress.Status = 2;
		View view = container.Add(NewAddress.class);
		NewAddress newAddress = (NewAddress) view;
		newAddress.getData();
	}

	/**
	 * Empties the bound list and drops the adapter reference; the list view keeps the adapter it
	 * was last given.
	 */
	public void releaseResource() {
		if (address != null) {
			address.clear();
		}
		adapter = null;
	}
}
