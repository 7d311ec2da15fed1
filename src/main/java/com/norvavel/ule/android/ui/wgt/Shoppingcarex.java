/*
 * Drives the shopping-cart screen: it inflates its layout, builds a three-tab UleTab whose first
 * tab holds the cart list, and turns cart-list and Farivote callbacks into header changes,
 * numbered UleEvents or new widgets added to the parent WGTContainer. Events coming back through
 * UleEventEntry reload the list, and the header's right-button text decides whether a tap enters
 * edit mode or saves edits. When the cart is empty, the header gets a "more" button whose popup
 * can fetch coupons asynchronously or open other widgets. Most handlers first reload the shared
 * WGTcontainer field from getParent(), and the popup and coupon callbacks then reuse that cached
 * value.
 */
package com.norvavel.ule.android.ui.wgt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.IHeaderHandler;
import com.norvavel.ule.android.ui.WGTContainer;
import com.norvavel.ule.android.ui.adapter.StoreMoreData;
import com.norvavel.ule.android.ui.annotation.Bring2front;
import com.norvavel.ule.android.ui.annotation.Lifestyle;
import com.norvavel.ule.android.ui.annotation.UleEventEntry;
import com.norvavel.ule.android.ui.component.UlePopupWindow;
import com.norvavel.ule.android.ui.component.UleTab;
import com.norvavel.ule.android.ui.component.shoppingcarlist;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingGetCouponInfoService;
import com.norvavel.ule.api.service.android.AsyncShoppingGetCouponInfoService;
import com.norvavel.ule.common.domain.Car;
import com.norvavel.ule.common.domain.CouponInfo;
import com.norvavel.ule.common.domain.UserCouponInfoViewModle;
import com.norvavel.ule.common.domain.ViewCarViewModle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The methodName values name methods declared below as strings, so they must stay in step if
 * either method is renamed.
 */
@UleEventEntry(methodName = "UleEventEntry") // 指明处理UleEvent的方法名。
@Lifestyle(life = 1, refresh = 2, trace = 4)
@Bring2front(methodName = "onbring2front")
public class Shoppingcarex extends RelativeLayout implements IHeaderHandler {
	
	/**
	 * Used as the source tag on the index event built in gotoPrd.
	 */
	public static final String DES = "Shoppingcar";

	/**
	 * Prepended to layout and view id names, which RLoader resolves against the host package name.
	 */
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";

	public static int stu = 0;

	private Integer num = null;// 记录goods的个数

	/**
	 * The same ids label tabs, key their click listeners and select the branch in loadData.
	 */
	private static final int TAB_1 = 1, TAB_2 = 2, TAB_3 = 3;// tab选项号

	public final static String COMMEND = "commend", COLLECT = "mycollect",
			UNPAID = "unpaid";// tab选项标识

	/**
	 * Concatenated with sdkcontext.msgid when the coupon request is built.
	 */
	private String clmId = sdkcontext.CLMID_CAR;

	// 更多按钮弹窗选项
	private final int POP_MYCOUPON = 0, POP_SERVICE = 1, POP_HELPCENTER = 2;
	/**
	 * Created on the first tap of the more button and reused afterwards.
	 */
	private UlePopupWindow mUlepop;

	// listviewPopuWindow数据源
	private List<StoreMoreData> mStoreMoreData = new ArrayList<StoreMoreData>();

	private UleTab tab;

	/**
	 * Only the TAB_1 listener assigns this; it picks what loadData does when the widget is brought
	 * to the front.
	 */
	private int tabindex = TAB_1;// 初始默认为购物车选项卡

	public static boolean isGone = false;

	/**
	 * Cached parent container; it stays null until a handler finds the view attached.
	 */
	private WGTContainer WGTcontainer = null;

	private shoppingcarlist itemlist = null;

	private Farivote farivote;

	private boolean isFirst = true;

	public Shoppingcarex(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public Shoppingcarex(Context context) {
		super(context);
		initView();
	}

	/**
	 * Order matters: the layout must be inflated before findViewById can find the tab, and
	 * itemlist and farivote must exist before setHandler registers listeners on them, or that call
	 * would throw NullPointerException.
	 */
	private void initView() {
		// 加载layout资源
		inflate(getContext(),
				RLoader.layout(getContext().getPackageName(),
						LIB_PACKAGE_NAME + "shoppingcart"), this);

		tab = (UleTab) // 标签组件
		findViewById(RLoader.id(getContext().getPackageName(), LIB_PACKAGE_NAME
				+ "shoppingcar_tab"));

		itemlist = new shoppingcarlist(getContext());

		tab.addTabTitle("\u8d2d\u7269\u8f66", TAB_1); // 购物车选项卡
		tab.addContentView(itemlist, TAB_1);

		tab.addTabTitle("\u6211\u7684\u8ba2\u5355", TAB_2); // 我的订单选项卡
		// TAB_2 and TAB_3 only need placeholder content, because their title listeners open
		// separate widgets instead.
		tab.addContentView(new View(getContext()), TAB_2); // 假的选项内容，只为了显示响应

		farivote = new Farivote(getContext());
		
		tab.addTabTitle("\u6211\u7684\u6536\u85cf", TAB_3); // 我的收藏 选项卡
		tab.addContentView(new View(getContext()), TAB_3);

		
		
		setHandler();
	}
	
	/**
	 * Runs on each bring-to-front; it returns quietly if the view is not yet attached, and TAB_3
	 * does nothing.
	 */
	private void loadData(){
		switch (tabindex) {
		case TAB_1:
			// getParent() is cast directly, so a parent of another type throws ClassCastException.
			WGTcontainer = (WGTContainer) getParent();
			if (WGTcontainer == null) {
				return;
			}
			WGTcontainer.dispatchUleEvent(new UleEventChangeHeader(headerdataforedit()));
			// Reloads with false, as does event 259; events 258 and 257 reload with true.
			itemlist.getShoppingCart(false);
			break;
		case TAB_2:
			WGTcontainer = (WGTContainer) getParent();
			if (WGTcontainer == null) {
				return;
			}
			WGTcontainer.dispatchUleEvent(new UleEventChangeHeader(defaultheaderdata()));
			break;
		case TAB_3:
			break;
		}
	}

	private void setHandler() {
		// This listener returns false while the TAB_2 and TAB_3 listeners return true, even when
		// no parent is found.
		tab.setTabTitleClickLinsteners(TAB_1, new UleTab.UleTabTitleClickLinstener() {

			@Override
			public boolean onClick(View v) {
				tabindex = TAB_1;
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return false;
				}
				WGTcontainer.dispatchUleEvent(new UleEventChangeHeader(headerdataforedit()));// 加载标题数据 -
																			// 购物车
																			// 编辑
				itemlist.getShoppingCart(false);
				return false;
			}
		});
		tab.setTabTitleClickLinsteners(TAB_2, new UleTab.UleTabTitleClickLinstener() {

			@Override
			public boolean onClick(View v) {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return true;
				}
				// Opens a separate widget by class instead of switching tab content.
				WGTcontainer.Add(ShoppingCarMyOrderWGT.class);
				return true;
			}
		});
		tab.setTabTitleClickLinsteners(TAB_3, new UleTab.UleTabTitleClickLinstener() {

			@Override
			public boolean onClick(View v) {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return true;
				}
				WGTcontainer.Add(ShoppingCarMyFarivote.class);
				return true;
			}
		});

		itemlist.setShoppingCarEventListener(new shoppingcarlist.shoppingCarEventListener() {

			@Override
			public void ConfirOrder(Car carinfo) {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return;
				}
				// The static Main.runEvent flag is cleared before the confirmation widget is
				// added.
				Main.runEvent = false;
				OrderConfirm v = (OrderConfirm) WGTcontainer
						.Add(OrderConfirm.class);
				// Add may return null, so getData is called only on a real instance.
				if (v != null)
					v.getData(carinfo, null);

			}

			@Override
			public void SaveCart(Car carinfo,
					HashMap<String, HashMap<String, Integer>> modified) {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return;
				}
				// Restores the edit-header text, then dispatches 259, the same code UleEventEntry
				// handles by reloading the list with false.
				WGTcontainer.dispatchUleEvent(new UleEventChangeHeader(headerdataforedit())); // 头部数据 - 购物车 编辑
				WGTcontainer
						.dispatchUleEvent(new UleEvent(259));// 通知购物车修改完成
			}

			@Override
			public void EditCart(Car carinfo) {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return;
				}
				// 状态切换为编辑后
				WGTcontainer.dispatchUleEvent(new UleEventChangeHeader(headerdataforsaveedit()));// 头部数据 - 购物车 完成
			}

			@Override
			public void DelCartItem(Car.caritem item) {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return;
				}
				WGTcontainer.dispatchUleEvent(new UleEvent(258));// 通知购物车删除完成
			}

			@Override
			public void GoIndex() {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return;
				}
				WGTcontainer.Add(Index.class);
			}

			@Override
			public void NoHaveCarData() {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return;
				}
				// Empty cart: the header gets the more button, and event 260 carries a total of 0;
				// HaveCarData sends the same code with the real total.
				WGTcontainer.dispatchUleEvent(new UleEventChangeHeader(nohavecardata()));
				UleEventShoppingCart evt = new UleEventShoppingCart();
				evt.Event = 260;
				evt.total = 0;
				WGTcontainer
						.dispatchUleEvent(evt);// 通知购物车加载完成
			}

			@Override
			public void HaveCarData(ViewCarViewModle carData) {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return;
				}
				UleEventShoppingCart evt = new UleEventShoppingCart();
				evt.Event = 260;
				// carData.cartInfo is dereferenced without a null check.
				evt.total = carData.cartInfo.total;
				WGTcontainer
						.dispatchUleEvent(evt);// 通知购物车加载完成
			}

			@Override
			public void gotoPrd(String listId) {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return;
				}
				// Carries this class's DES and the product list id to whoever handles code 3843.
				UleEventIndex uleIndex = new UleEventIndex(3843);
				uleIndex.DES = Shoppingcarex.DES;
				uleIndex.listId = listId;
				WGTcontainer.dispatchUleEvent(uleIndex);
			}

			@Override
			public void HaveCarDataTitle() {//如果有购物车数据，更换标题
				// The new instance is always replaced; itemlist.editable selects the ok header,
				// and otherwise the edit header is used.
				HeaderData data = new HeaderData();
				if (itemlist.editable) {
					data = headerdataforsaveedit();
				} else {
					data = headerdataforedit();
				}
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return;
				}
				WGTcontainer.dispatchUleEvent(new UleEventChangeHeader(data));
			}

		});

		farivote.setFarivoteEventListener(new Farivote.farivoteEventListener() {

			@Override
			public void gotoPrdInfo(String listID) {
				// Uses a local container rather than the shared field, and calls getdata on the
				// result of Add without a null check.
				WGTContainer container = (WGTContainer) getParent();
				if (container == null) {
					return;
				}
				PrdDetail view = (PrdDetail) container.Add(PrdDetail.class);
				view.getdata(listID);
			}

			@Override
			public void DeleteData() {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return;
				}
				// Code 3329 comes back through UleEventEntry, which calls farivote.delData.
				WGTcontainer.dispatchUleEvent(new UleEvent(3329));// 删除收藏夹中某个商品
			}

			@Override
			public void GoIndex() {
				WGTcontainer = (WGTContainer) getParent();
				if (WGTcontainer == null) {
					return;
				}
				WGTcontainer.Add(Index.class);
			}

		});

	}

	public Integer showCarItems() {
		return num;
	}

	public void onbring2front() {
		loadData();
	}

	/**
	 * Codes not listed here are ignored; the refresh case checks tab for null before calling it.
	 */
	public void UleEventEntry(WGTContainer container, UleEvent event) {
		switch (event.Event) {
		case 259:
			itemlist.getShoppingCart(false);// 请求购物车的所有项
			break;
		case 258:
			itemlist.getShoppingCart(true);// 请求购物车的所有项
			break;
		case 257:
			itemlist.getShoppingCart(true);// 请求购物车的所有项
			break;
		case 4353:
			if(tab!=null){
				tab.onResuemRefresh();
			}
			break;
		case 3329:
			farivote.delData();
			break;
		default:
			break;
		}

	}

	/**
	 * 默认头部数据
	 */
	private HeaderData defaultheaderdata() {
		// Sets only the title; the header has no right text.
		String title = getContext()
				.getString(
						RLoader.string(getContext().getPackageName(),
								"com_norvavel_ule_android_lib_more_ule_my_order"));
		HeaderData data = new HeaderData();
		data.Title = title;

		return data;
	}

	/**
	 * 当购物车没有数据 显示更多按钮
	 */
	private HeaderData nohavecardata() {
		HeaderData headData = new HeaderData();
		// Declared final so the click listener can pass it as the popup anchor.
		final ImageView right = new ImageView(getContext());
		right.setImageResource(RLoader.drawable(getContext().getPackageName(),
				"com_norvavel_ule_android_lib_store_more"));
		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap toggles the popup: it dismisses it if it is showing and otherwise shows
				// it.
				if (mUlepop != null && mUlepop.isShowing()) {
					mUlepop.dismiss();
				} else {
					createPopsWindow(right);
				}
			}
		});
		// freeStyle and rightView put the custom image in place of a text button.
		headData.freeStyle = true;
		headData.rightView = right;
		return headData;
	}

	/**
	 * 创建PopsWindow
	 */
	private void createPopsWindow(View v) {
		// The popup, its data and its click listener are built once; later calls only show it
		// again below this view.
		if (mUlepop == null) {
			mUlepop = new UlePopupWindow(getContext());
			setStoreMoreData();
			mUlepop.setData(mStoreMoreData);
			mUlepop.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			mUlepop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The popup relies on the cached container; if none is set, the tap is ignored
					// and the popup stays open.
					if (WGTcontainer == null) {
						return;
					}
					mUlepop.dismiss();
					switch (position) {
					case POP_MYCOUPON:
						// Passes POP_MYCOUPON, that is 0, as the coupon status of the request.
						getCouponData(POP_MYCOUPON);
						break;
					case POP_SERVICE:
						WGTcontainer.Add(ServicesInfo.class);
						break;
					case POP_HELPCENTER:
						HelpCenter helpCenter = (HelpCenter) WGTcontainer.Add(HelpCenter.class);
						helpCenter.showPage();
						break;						
					default:
						break;
					}
				}
			});
		}
		mUlepop.showAsDropDownEX(v);
	}

	/**
	 * 进入编辑状态的头部数据
	 */
	private HeaderData headerdataforedit() {
		// This builder and headerdataforsaveedit differ only in the right-text resource, and
		// OnRightButtonClick compares against those same two strings.
		Context context = getContext();

		String title = context.getString(RLoader.string(getContext().getPackageName(),
				"com_norvavel_ule_android_lib_menu_shoppingCart"));
		String edit_ok = context.getString(RLoader.string(getContext().getPackageName(),
				"com_norvavel_ule_android_lib_shopping_cart_edit"));
		HeaderData data = new HeaderData();
		data.Title = title;
		data.Text4Right = edit_ok;

		return data;
	}

	/**
	 * 进入编辑状态 - 编辑状态的头部数据
	 */
	private HeaderData headerdataforsaveedit() {
		Context context = getContext();

		String title = context.getString(RLoader.string(getContext().getPackageName(),
				"com_norvavel_ule_android_lib_menu_shoppingCart"));
		String edit_ok = context.getString(RLoader.string(getContext().getPackageName(),
				"com_norvavel_ule_android_lib_shopping_cart_ok"));
		HeaderData data = new HeaderData();
		data.Title = title;
		data.Text4Right = edit_ok;

		return data;
	}

	/**
	 * 我的收藏数据显示 title
	 */
	private HeaderData headerdataforfarivote() {
		String title = getContext()
				.getString(
						RLoader.string(getContext().getPackageName(),
								"com_norvavel_ule_android_lib_more_ule_collection"));
		HeaderData data = new HeaderData();
		data.Title = title;

		return data;
	}

	@Override
	public HeaderData HeaderData() {
		// Returns an empty header and records in the static isGone that it was requested.
		HeaderData data = new HeaderData();
		isGone = true;
		return data;
	}

	@Override
	public void OnRightButtonClick(WGTContainer wgtContainer, HeaderData data) {

		/**
		 * 这里判断显示内容，确定逻辑
		 */
		if (data.Text4Right
				.equals(getContext()
						.getString(
								RLoader.string(getContext().getPackageName(),
										"com_norvavel_ule_android_lib_shopping_cart_edit")))) {
			itemlist.setListData(true);
		} else if (data.Text4Right
				.equals(getContext()
						.getString(
								RLoader.string(getContext().getPackageName(),
										"com_norvavel_ule_android_lib_shopping_cart_ok")))) {
			itemlist.saveEdit();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Runs before super so the focused view still has a window token for hiding the keyboard.
		hideSoftKeyword();
		super.onDetachedFromWindow();
	}

	/**
	 * 隐藏软键盘 并且清除焦点
	 * */
	private void hideSoftKeyword() {
		InputMethodManager inputManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The context is cast to Activity, so a context of any other kind throws
		// ClassCastException.
		View fadeView = ((Activity) getContext()).getCurrentFocus();
		// 隐藏软键盘
		if (inputManager != null && fadeView != null) {
			inputManager.hideSoftInputFromWindow(fadeView.getWindowToken(), 0);
		}
		// 清除焦点
		clearFocus();
	}

	// 设置Ulepropup数据
	private void setStoreMoreData() {
		// Runs only on the first call, when the list is empty.
		if (mStoreMoreData.size() == 0) {
			// 数据源获取
			String tempStrs[] = getContext().getResources().getStringArray(
					RLoader.array(getContext().getPackageName(),
							"com_norvavel_ule_android_lib_shopping_pop_window"));
			for (int i = 0; i < tempStrs.length; i++) {
				StoreMoreData tempData = new StoreMoreData();
				tempData.setName(tempStrs[i]);
				// Entries past index 2 get a name but keep no icon, since no case matches them.
				switch (i) {
				case POP_MYCOUPON:
					tempData.setR_int(RLoader.drawable(
							getContext().getPackageName(),
							"com_norvavel_ule_android_lib_pop_mycoupon"));
					break;
				case POP_SERVICE:
					tempData.setR_int(RLoader.drawable(getContext()
							.getPackageName(),
							"com_norvavel_ule_android_lib_pop_customservice"));
					break;
				case POP_HELPCENTER:
					tempData.setR_int(RLoader.drawable(getContext()
							.getPackageName(),
							"com_norvavel_ule_android_lib_pop_helpcenter"));
					break;
				}
				mStoreMoreData.add(tempData);
			}
		}
	}

	// 获取优惠卷数据
	public void getCouponData(final int coupon_status) {
		// The coupon status becomes a string parameter, and the channel id is clmId followed by
		// sdkcontext.msgid.
		AsyncShoppingGetCouponInfoService getCouponInfoService = new AsyncShoppingGetCouponInfoService(
				sdkcontext.config.SERVER_ULE, sdkcontext.appinfo,
				sdkcontext.user, sdkcontext.device.deviceInfo, clmId
						+ sdkcontext.msgid, sdkcontext.config.marketId,
				sdkcontext.device.deviceInfo.deviceinfojson(),
				sdkcontext.user.userID, "", "", String.valueOf(coupon_status),
				"");
		// An exception from getData is printed and swallowed, so no callback signals that failure.
		try {
			getCouponInfoService.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		getCouponInfoService
				.setGetCouponInfoServiceLinstener(new ShoppingGetCouponInfoService.GetCouponInfoServiceLinstener() {

					@Override
					public void Success(httptaskresult result,
							UserCouponInfoViewModle couponData) {
						sdkcontext.endLoading();
						// "0000" parses to 0, so success needs returnCode 0 plus a non-empty
						// coupon list; anything else shows the toast.
						if (couponData != null
								&& couponData.returnCode == Integer.valueOf("0000").intValue()
								&& couponData.couponInfo != null
								&& couponData.couponInfo.size() > 0) {
							goToCouponWGT(couponData.couponInfo, coupon_status);
						} else {
							Toast.makeText(getContext(), "\u6ca1\u6709\u4f18\u60e0\u5238\u76f8\u5173\u4fe1\u606f",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void Start(httptaskresult result) {
						// Start shows the loading indicator, and both Success and Failure end it.
						sdkcontext.startLoading(getContext());
					}

					@Override
					public void Failure(httptaskresult result) {
						sdkcontext.endLoading();
					}
				});
	}

	private void goToCouponWGT(
			List<CouponInfo> couponInfos, int coupon_status) {
		// Depends on the container cached earlier; Add's result is cast and used without a null
		// check.
		if (WGTcontainer == null) {
			return;
		}
		MyCouponListWGT mCouponWGT = (MyCouponListWGT) WGTcontainer
				.Add(MyCouponListWGT.class);
		mCouponWGT.setData(couponInfos, coupon_status);
	}
}
