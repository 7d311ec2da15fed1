/*
 * Shows a shopping cart that swaps between an empty-cart layout and an item list with promotions,
 * freight and a total, and reports user actions through shoppingCarEventListener. A refresh loads
 * the real cart. add2Cart then re-adds only the selected items to a cart under a fresh temporary
 * session with a blanked user, and a second load of that cart supplies the prices, promotions and
 * total that are shown, so the total covers selected items only. Selections live in itemsType ("1"
 * selected) and in the static TypeCache keyed by listId, while items the temporary cart refused
 * sit in the static failItems; the row adapter ShoppingCartListAdapter reads and edits both.
 * Quantity edits collect in carItemModified and out-of-range entries in mLimits; saveEdit sends
 * the edits, and paying or saving is refused while mLimits holds anything. Changing a selection
 * sets isModify, so the pay button reprices before an order can be confirmed.
 */
package com.norvavel.ule.android.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavel.ule.android.RLoader;
import com.norvavel.ule.android.sdkcontext;
import com.norvavel.ule.android.ui.adapter.BaseItemCache;
import com.norvavel.ule.android.ui.component.image.com_norvavel_ule_android_lib_ImageViewEx;
import com.norvavel.ule.android.ui.component.image.imagataskbase;
import com.norvavel.ule.android.ui.wgt.Shoppingcarex;
import com.norvavel.ule.android.util.String2Double;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.service.ShoppingAddCartService;
import com.norvavel.ule.api.service.ShoppingAddFavoriteService;
import com.norvavel.ule.api.service.ShoppingDelCartService;
import com.norvavel.ule.api.service.ShoppingModifyCartService;
import com.norvavel.ule.api.service.ShoppingViewCartService;
import com.norvavel.ule.api.service.android.AsyncShoppingAddCartService;
import com.norvavel.ule.api.service.android.AsyncShoppingAddFavoriteService;
import com.norvavel.ule.api.service.android.AsyncShoppingDelCartService;
import com.norvavel.ule.api.service.android.AsyncShoppingModifyCartService;
import com.norvavel.ule.api.service.android.AsyncShoppingViewCartService;
import com.norvavel.ule.common.domain.Car;
import com.norvavel.ule.common.domain.Product;
import com.norvavel.ule.common.domain.PromotionInfo;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.domain.ViewCarViewModle;
import com.norvavel.ule.util.StringHelper;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Starts on the empty-cart layout and shows nothing else until getShoppingCart is called; each
 * load re-inflates the content, so the item view fields are only valid while the items layout is
 * showing.
 */
public class shoppingcarlist extends RelativeLayout {

	public shoppingcarlist(Context target) {
		super(target);
		initView(target);
	}

	private void initView(Context target) {
		showemptycar();
	}

	/**
	 * Replaces all children with the empty-cart layout and also loads rmb_String, which showPrice
	 * prefixes to the total; because this runs from the constructor, rmb_String is ready before
	 * any cart is drawn.
	 */
	private void showemptycar() {
		this.removeAllViews();
		inflate(getContext(), RLoader.layout(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcarempty"), this);
		rmb_String = getContext().getString(RLoader.string(getContext().getPackageName(), "com_norvavel_ule_android_lib_RMB_character"));
		shoppingcarempty_goindex = (Button) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcarempty_goindex"));
		mLike_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_car_notice_like"));

		// The go-home button only forwards to GoIndex, and does nothing when no listener is set.
		shoppingcarempty_goindex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (eventListener != null) {
					eventListener.GoIndex();
				}
			}
		});
	}

	/**
	 * Opens the product at the tapped position in products after tagging sdkcontext.SRC; ignored
	 * while products is null or empty.
	 */
	private AdapterView.OnItemClickListener productClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			sdkcontext.SRC = "commend";

			if (products != null && products.size() > 0) {
				if (eventListener != null) {
					eventListener.gotoPrd(String.valueOf(products.get(position).listId));
				}
			}
		}
	};

	/**
	 * Swaps to the item layout; every call inflates fresh views, which is why showCartInfo runs
	 * setListData afterwards to rebuild selection visuals from data.
	 */
	private void showcaritems() {
		this.removeAllViews();
		inflate(getContext(), RLoader.layout(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcaritems"), this);
		initItemViews();
	}

	/**
	 * Binds the item-layout views and their listeners right after an inflate, so these fields
	 * point into the layout just created.
	 */
	private void initItemViews() {
		total_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_car_total"));
		mGotoPay_Button = (Button) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_car_button_pay"));
		mGotoPay_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Any pending limit breach in mLimits blocks the tap with a toast.
				if (isLimit()) {
					return;
				}
				// After a selection change the shown prices are stale, so a full reload and re-add
				// runs instead of ordering; that reload resets isModify and the button label.
				if (isModify) {
					getShoppingCart(new Boolean(true));
				} else {
					// Collects the unselected items, those whose itemsType is not "1".
					List<Car.caritem> tempListCar = new LinkedList<Car.caritem>();
					for (Car.caritem car : data.cartInfo.itemInfos) {
						if (!"1".equals(car.itemsType)) {
							tempListCar.add(car);
						}
					}
					// Equal sizes mean nothing is selected: with 4 items all unselected, 4 >= 4
					// and the order is refused with a toast.
					if (tempListCar.size() >= data.cartInfo.itemInfos.size()) {
						sdkcontext.openToast(getContext(), "必须要有勾选商品!");
						return;
					}
					// Unselected items are removed from data itself, so the cart passed to
					// ConfirOrder holds only selected items, and the in-memory cart stays trimmed
					// until the next load.
					for (Car.caritem car : tempListCar) {
						data.cartInfo.itemInfos.remove(car);
					}
					// The deduction sum from showPromotions travels with the order as text, e.g.
					// 7.5 becomes "7.5".
					data.cartInfo.dedutible_Price = dedutible_Price + "";
					if (eventListener != null) {
						eventListener.ConfirOrder(data.cartInfo);
					}
				}
			}
		});

		mGifts_Layout = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_ll_gifts"));
		gifts_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_tv_gifts_title"));
		// Tapping the gift title toggles the gift list between shown and hidden; showPromotions
		// always starts it hidden.
		gifts_TextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGifts_Layout.setVisibility(mGifts_Layout.getVisibility() == GONE ? VISIBLE : GONE);
			}
		});
		mLayout = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_car_ll_deductible"));
		deductible_title_layout = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_ll_deductible_title"));
		dedutible_content_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_dedutible_tv_content"));

		freight_Layout = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_ll_freight"));
		freight_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_freight_tv_content"));
		line_TextView = (TextView) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_freight_line1"));

		shop_list = (ListView) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_car_list"));
		select_infos = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_cod_tips"));
		select_tips = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_cart_cod_tip_delete_tip_lly"));
		select_delete = (ImageView) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_cart_cod_tip_delete_tip_img"));
		select_select_fm = (LinearLayout) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_item_cod_select_frame"));
		select_select_img = (ImageView) findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_item_cod_select_img"));
		// The tip close image and the select-all frame share one listener, which tells them apart
		// by view id.
		select_delete.setOnClickListener(selectClickListener);
		select_select_fm.setOnClickListener(selectClickListener);
		//是全选
		if (!"1".equals(select_select_fm.getTag())) {
			select_tips.setVisibility(View.VISIBLE);
			select_select_img.setVisibility(View.INVISIBLE);
		} else {
			select_tips.setVisibility(View.GONE);
			select_select_img.setVisibility(View.VISIBLE);
		}
		// The select-all bar starts hidden; setListData shows it only when a selectable item with
		// dcCode "1000" exists.
		select_infos.setVisibility(View.GONE);
	}

	/**
	 * Handles the close-tip image and the select-all frame; the frame's tag "1" means all selected
	 * and "2" means not.
	 */
	OnClickListener selectClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (arg0.getId() == RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_cart_cod_tip_delete_tip_img")) {
				// Closing the tip sets isConceal for the life of this view, so later refreshes
				// keep the tip hidden.
				isConceal = true;
				if (isConceal) {
					select_tips.setVisibility(View.GONE);
				}
			} else if (arg0.getId() == RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_item_cod_select_frame")) {
				// Selecting all marks every selectable dcCode "1000" item, clears every other
				// item, then sets isModify so that paying reprices first.
				if (!"1".equals(select_select_fm.getTag())) {
					select_tips.setVisibility(View.GONE);
					select_select_img.setVisibility(View.VISIBLE);
					select_select_fm.setTag("1");
					selectAllCOD();
					isModify = true;
					mGotoPay_Button.setText(RLoader.string(getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_label_button_confirm"));
				} else {
					// Deselecting changes only the frame state and image, and item selections stay
					// as they are; the tip returns only if some non-"1000" item is selected and
					// the tip was not closed.
					if (isSelectTips()) {
						if (isConceal) {
							select_tips.setVisibility(View.GONE);
						} else {
							select_tips.setVisibility(View.VISIBLE);
						}
					} else {
						select_tips.setVisibility(View.GONE);

					}
					select_select_img.setVisibility(View.INVISIBLE);
					select_select_fm.setTag("2");

				}
			}
		}
	};

	/**
	 * Selects exactly the dcCode "1000" items not in failItems and deselects all others, storing
	 * each choice in TypeCache so a reload keeps it; the adapter holds data's own item list, so
	 * notifyDataSetChanged redraws the rows with the new choices.
	 */
	private void selectAllCOD() {
		for (Car.caritem car : data.cartInfo.itemInfos) {
			if ("1000".equals(car.dcCode)) {
				if (!isdelete(car.listId + "")) {
					car.itemsType = new String("1");
					TypeCache.put(car.listId + "", car.itemsType);
				} else {
					car.itemsType = new String("2");
					TypeCache.put(car.listId + "", car.itemsType);
				}
			} else {
				car.itemsType = new String("2");
				TypeCache.put(car.listId + "", car.itemsType);
			}
		}
		if (shop_list_adapter != null) {
			shop_list_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds mDeductions and mGiftSents from promotion events inside their time window and
	 * resets dedutible_Price, which showPromotions sets later; a null promotion or event list
	 * leaves both collections empty.
	 */
	private void setClassification(PromotionInfo promEvents) {
		mDeductions.clear();
		mGiftSents.clear();
		dedutible_Price = 0;
		if (promEvents == null) {
			return;
		}
		if (promEvents.events == null) {
			return;
		}
		int size = promEvents.events.size();
		for (int i = 0; i < size; i++) {
			// An event whose dates cannot be parsed is treated as not expired and kept.
			if (isExpired(promEvents.events.get(i).eventStartTime, promEvents.events.get(i).eventEndTime)) {
				continue;
			}
			List<PromotionInfo.PromEvent.Largess> largesses = promEvents.events.get(i).largess;

			if (largesses == null || largesses.size() <= 0) {
				continue;
			}
			int l_size = largesses.size();
			for (int j = 0; j < l_size; j++) {
				// A benefitType ending in "1" is a deduction keyed by event name, so a later
				// largess of the same event overwrites the earlier amount; one ending in "2"
				// appends its gifts.
				if (largesses.get(j).benefitType.endsWith("1")) {
					mDeductions.put(promEvents.events.get(i).eventName, largesses.get(j).lowprice);
				} else if (largesses.get(j).benefitType.endsWith("2")) {
					List<PromotionInfo.PromEvent.Largess.GiftSent> giftSents = largesses.get(j).giftSent;
					if (giftSents == null || giftSents.size() <= 0) {
						continue;
					}
					int gifts_size = giftSents.size();
					for (int n = 0; n < gifts_size; n++) {
						mGiftSents.add(giftSents.get(n));
					}
				}
			}
		}
	}

	/**
	 * Returns true when now falls outside start..end, both read as "yyyy-MM-dd HH:mm:ss", with
	 * both bounds counting as inside; if either string fails to parse it returns false.
	 */
	private boolean isExpired(String startTime, String endTime) {
		boolean isFail = true;
		SimpleDateFormat dateToStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long StartTime;
		long EndTime;
		long now = System.currentTimeMillis();
		try {
			StartTime = dateToStr.parse(startTime).getTime();
			EndTime = dateToStr.parse(endTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		if (now >= StartTime && now <= EndTime) {
			isFail = false;
		}
		return isFail;
	}

	/**
	 * Shows one row per deduction plus their sum, and the gift title over a numbered gift list; it
	 * also sets dedutible_Price, which showPrice subtracts, so it must run before showPrice.
	 */
	private void showPromotions() {
		if (mDeductions.size() > 0) {
			mLayout.setVisibility(View.VISIBLE);
			deductible_title_layout.setVisibility(View.VISIBLE);
			dedutible_content_TextView.setVisibility(View.VISIBLE);
			mLayout.removeAllViews();
			double price = 0;
			Set<Map.Entry<String, String>> set = mDeductions.entrySet();
			Iterator<Map.Entry<String, String>> it = set.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				// Blank amounts are skipped and each row shows two decimals, e.g. amounts "5" and
				// "2.5" give rows 5.00 and 2.50, a sum line of -￥7.50 and dedutible_Price 7.5.
				DecimalFormat df = new DecimalFormat("#.00");
				String price_String = entry.getValue();
				if (price_String != null && !price_String.trim().equals("")) {
					showPromoteItem(entry.getKey(), df.format(Double.parseDouble(price_String)), mLayout);
					price += Double.parseDouble(price_String);
				}
			}
			// If nothing positive was summed, the whole deduction block hides and dedutible_Price
			// keeps the 0 set by setClassification.
			if (price > 0) {
				DecimalFormat df = new DecimalFormat("#.00");
				dedutible_content_TextView.setText("-￥" + String.valueOf(df.format(price)));
				dedutible_Price = price;
			} else {
				mLayout.setVisibility(View.GONE);
				deductible_title_layout.setVisibility(View.GONE);
				dedutible_content_TextView.setVisibility(View.GONE);
			}
		} else {
			mLayout.setVisibility(View.GONE);
			deductible_title_layout.setVisibility(View.GONE);
			dedutible_content_TextView.setVisibility(View.GONE);
		}
		if (mGiftSents.size() > 0) {
			mGifts_Layout.removeAllViews();
			// The gift list starts hidden, the title carries the gift count, and the list entries
			// are numbered from 1, e.g. "1.name".
			mGifts_Layout.setVisibility(View.GONE);
			gifts_TextView.setVisibility(View.VISIBLE);
			int size = mGiftSents.size();
			gifts_TextView.setText("您获赠" + size + "件赠品，点击查看");
			for (int i = 0; i < size; i++) {
				setGiftsLayout((i + 1) + "." + mGiftSents.get(i).giftName);
			}
		} else {
			mGifts_Layout.setVisibility(View.GONE);
			gifts_TextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates one deduction row holding the event name and the amount prefixed with -￥, and
	 * appends it to container.
	 */
	private void showPromoteItem(String eventHintSent, String dedutible_price, ViewGroup container) {
		View view = LayoutInflater.from(getContext()).inflate(RLoader.layout(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_deductible"), null);
		TextView deductible_TextView = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_dedutible_title"));
		TextView deductible_pay_TextView = (TextView) view.findViewById(RLoader.id(getContext().getPackageName(), "com_norvavel_ule_android_lib_shoppingcar_dedutible_content"));
		deductible_TextView.setText(eventHintSent);
		deductible_pay_TextView.setText("-￥" + dedutible_price);
		container.addView(view);
	}

	private void setGiftsLayout(String giftName) {
		TextView view = new TextView(getContext());
		view.setText(giftName);
		mGifts_Layout.addView(view);
	}

	/**
	 * Primitive-boolean overload: it records edit mode for setListData and then does a full
	 * refresh; calls that pass a Boolean object select the other overload.
	 */
	public void getShoppingCart(boolean edit) {
		editable = edit;
		getShoppingCart(new Boolean(true));
	}

	/**
	 * Alternates the out-of-stock toast in showCartInfo: 0 means the next call shows it, 1 means
	 * the next call skips it and resets to 0.
	 */
	private int isfirst = 0;

	/**
	 * Order matters: setClassification fills the deductions that showPromotions turns into
	 * dedutible_Price, which showPrice then subtracts.
	 */
	private void showCartInfo() {
		showcaritems();
		setClassification(data.promotionInfo);
		showPromotions();
		setListData(editable); //显示商品列表价格
		showPrice(); //显示总价
		// A refresh normally runs showCartInfo twice, once for the real cart and once after the
		// temporary cart is priced, so the alternation shows the toast once per pair; it only
		// shows while attached to a window.
		if (failItems.size() > 0 && isWindow) {
			if (isfirst > 0) {
				isfirst = 0;
			} else {
				Toast.makeText(getContext(), "红色商品没货库存，请修改数量或删除。", Toast.LENGTH_LONG).show();
				isfirst++;
			}
		}
	}

	/**
	 * Loads a cart. isrefresh true uses the real session ID and user ID; false uses tempSSID with
	 * no user ID to read the temporary cart built by add2Cart.
	 */
	public void getShoppingCart(final Boolean isrefresh) {
		AsyncShoppingViewCartService cartService = new AsyncShoppingViewCartService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo, clmId,
				sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), isrefresh ? sdkcontext.getSessionID() : tempSSID, isrefresh ? sdkcontext.user.userID : "");
		cartService.setViewCartServiceLinstener(new ShoppingViewCartService.ViewCartServiceLinstener() {
			public void Success(httptaskresult httpResult, ViewCarViewModle viewCar) {
				sdkcontext.endLoading();
				// Only returnCode 0 with cart info, or 321, changes anything; other codes and
				// Failure just hide the loader and leave the view as it was.
				if (viewCar.returnCode == 0 && viewCar.cartInfo != null) {
					if (isrefresh) {
						// A refresh replaces data, draws it, then re-adds the selected items to a
						// temporary cart so they can be priced.
						data = viewCar;
						showCartInfo();
						add2Cart();
					} else {
						// A temporary-cart reply keeps data's item list and selections and copies
						// only promotions and price fields, so the total shown covers just the
						// selected items.
						data.promotionInfo = viewCar.promotionInfo;
						data.cartInfo.isfreeMail = viewCar.cartInfo.isfreeMail;
						data.cartInfo.freight = viewCar.cartInfo.freight;
						data.cartInfo.freightRule = viewCar.cartInfo.freightRule;
						data.cartInfo.pointBanlance = viewCar.cartInfo.pointBanlance;
						data.cartInfo.prePrice = viewCar.cartInfo.prePrice;
						data.cartInfo.subPrice = viewCar.cartInfo.subPrice;
						data.cartInfo.totalPrice = viewCar.cartInfo.totalPrice;
						data.cartInfo.transAmount = viewCar.cartInfo.transAmount;
						isModify = false;
						mGotoPay_Button.setText(RLoader.string(getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_label_button_pay"));
						showCartInfo();
					}
					if (eventListener != null) {
						eventListener.HaveCarData(data);
						// Shoppingcarex.isGone is a static flag cleared here, so HaveCarDataTitle
						// fires once each time it is set.
						if (Shoppingcarex.isGone) {
							Shoppingcarex.isGone = false;
							eventListener.HaveCarDataTitle();
						}
					}
				} else if (viewCar.returnCode == 321) {
					if (isrefresh) {
						data = null;
						showemptycar();
						if (eventListener != null) {
							eventListener.NoHaveCarData();
						}
					} else {
						data.promotionInfo = null;
						data.cartInfo.totalPrice = "0";
						showCartInfo();
					}
				}
			}

			public void Start(httptaskresult httpResult) {
				sdkcontext.startLoading(getContext());
			}

			public void Failure(httptaskresult httpResult) {
				sdkcontext.endLoading();
			}
		});
		// An exception while starting the request is printed and otherwise ignored.
		try {
			cartService.getData();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Orders items by priority: selected "1000" items 0, other selected items 1, unselected "1000"
	 * items 2, other unselected items 3, items in failItems 4. Collections.sort is stable, so
	 * items of equal priority keep their server order.
	 */
	private void sortData() {
		List<Car.caritem> tempCars = data.cartInfo.itemInfos;
		for (Car.caritem car : tempCars) {
			if ("1000".equals(car.dcCode)) {
				car.priority = 2;
			} else {
				car.priority = 3;
			}
			if ("1".equals(car.itemsType) && "1000".equals(car.dcCode)) {
				car.priority = 0;
			}
			if ("1".equals(car.itemsType) && !"1000".equals(car.dcCode)) {
				car.priority = 1;
			}
			if (isdelete(car.listId + "")) {
				car.priority = 4;
			}
		}
		Collections.sort(tempCars, new Comparator<Car.caritem>() {
			@Override
			public int compare(Car.caritem o1, Car.caritem o2) {
				if (o1.priority > o2.priority) {
					return 1;
				}
				return o1.priority < o2.priority ? -1 : 0;
			}
		});
	}

	/**
	 * Drops TypeCache entries whose listId is no longer in the cart, restores each item's
	 * itemsType from TypeCache, defaults new items to selected "1" and records them, then sorts.
	 * Example: cache {"7":"2","9":"1"} with items 7 and 8 leaves item 7 unselected, selects item 8
	 * and removes key "9".
	 */
	private void savaItemsCache() {
		List<Car.caritem> tempCars = data.cartInfo.itemInfos;
		Set<String> tempKeys = TypeCache.keySet();
		LinkedList<String> tmepList = new LinkedList<String>();
		boolean isTemp = true;
		if (!tempKeys.isEmpty()) {
			// Removal is deferred to tmepList because removing from the key set while iterating it
			// would throw ConcurrentModificationException.
			for (String tempKey : tempKeys) {
				isTemp = true;
				for (Car.caritem tempcar : tempCars) {
					if (String.valueOf(tempcar.listId).equals(tempKey)) {
						isTemp = false;
						break;
					} else {
						isTemp = true;
					}
				}
				if (isTemp) {
					tmepList.add(tempKey);
				}
			}
			if (!tmepList.isEmpty()) {
				for (String temp : tmepList) {
					TypeCache.remove(temp);
				}
			}
		}
		for (Car.caritem tempcar : tempCars) {
			if (TypeCache.containsKey(String.valueOf(tempcar.listId))) {
				tempcar.itemsType = TypeCache.get(String.valueOf(tempcar.listId));
			} else {
				tempcar.itemsType = "1";
				TypeCache.put(String.valueOf(tempcar.listId), tempcar.itemsType);
			}
		}
		sortData();
	}

	public void setListData(boolean edit) {
		editable = edit;
		// The header select-all state is worked out from itemsType as it stands on entry, before
		// savaItemsCache reapplies cached choices.
		if (isselected()) {
			select_select_img.setVisibility(View.VISIBLE);
			select_select_fm.setTag("1");
			select_tips.setVisibility(View.GONE);
		} else {
			select_select_img.setVisibility(View.INVISIBLE);
			select_select_fm.setTag("2");
			if (isSelectTips()) {
				if (!isConceal) {
					select_tips.setVisibility(View.VISIBLE);
				} else {
					select_tips.setVisibility(View.GONE);
				}
			} else {
				select_tips.setVisibility(View.GONE);
			}
		}
		// Pending quantity edits are dropped whenever the list is rebuilt.
		carItemModified.clear();
		if (data != null && data.cartInfo != null && data.cartInfo.itemInfos != null && data.cartInfo.itemInfos.size() > 0) {
			savaItemsCache();
			// The select-all bar shows only if some "1000" item is not in failItems.
			if (!isConcealSelect()) {
				select_infos.setVisibility(View.VISIBLE);
			} else {
				select_infos.setVisibility(View.GONE);
			}
			// The adapter is built over data's own item list, so later changes to those items
			// appear after notifyDataSetChanged.
			shop_list_adapter = new ShoppingCartListAdapter(getContext(), data.cartInfo.itemInfos, RLoader.layout(getContext().getPackageName(),
					"com_norvavel_ule_android_lib_shopping_cart_item"), editable);
			shop_list.setAdapter(shop_list_adapter);
			shop_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (eventListener != null) {
						// Rows whose listId is 0 do not open a product.
						if (data.cartInfo.itemInfos.get(position).listId != 0) {
							eventListener.gotoPrd(data.cartInfo.itemInfos.get(position).listId + "");
						}
					}
				}
			});
			if (eventListener != null && editable) {
				eventListener.EditCart(data.cartInfo);
			}
		}

	}

	double totaltemp = 0;

	/**
	 * Shows freight and the total. Freight appears only when isfreeMail is "0" and transAmount,
	 * which must parse as an int, is above 0; with "1" it is hidden, and with any other value the
	 * freight views are left as they were.
	 */
	private void showPrice() {
		totaltemp = 0;
		double tf = 0;
		if (data.cartInfo.isfreeMail.equals("0")) {
			if (data.cartInfo.transAmount != null) {
				tf = new Integer(data.cartInfo.transAmount);
			}
			if (tf > 0) {
				freight_Layout.setVisibility(View.VISIBLE);
				line_TextView.setVisibility(View.VISIBLE);
				freight_TextView.setText(getContext().getResources().getString(RLoader.string(getContext().getPackageName(), "com_norvavel_ule_android_lib_RMB_character"))
						+ data.cartInfo.transAmount);
			} else {
				freight_Layout.setVisibility(View.GONE);
				line_TextView.setVisibility(View.GONE);
			}
		} else if (data.cartInfo.isfreeMail.equals("1")) {
			tf = 0;
			freight_Layout.setVisibility(View.GONE);
			line_TextView.setVisibility(View.GONE);
		}
		// Total = totalPrice + freight - deductions through String2Double, e.g. "100.5" + 10 - 7.5
		// = 103.0; a totalPrice of 0 or less shows 0 without applying freight or deductions.
		if (new Double(data.cartInfo.totalPrice) <= 0) {
			total_TextView.setText(rmb_String + StringHelper.priceformat.format(0));
		} else {
			total_Double = String2Double.sub(String.valueOf(String2Double.sum(data.cartInfo.totalPrice, String.valueOf(tf))), String.valueOf(dedutible_Price));
			total_TextView.setText(rmb_String + (StringHelper.priceformat.format(total_Double)));
		}
	}

	/**
	 * Tells whether listID is in the static failItems, meaning the temporary cart refused it.
	 */
	private boolean isdelete(String listID) {
		for (String str : failItems) {
			if (listID.equals(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when no item with dcCode "1000" lies outside failItems, so select-all has nothing it
	 * could pick.
	 */
	private boolean isConcealSelect() {
		for (Car.caritem carI : data.cartInfo.itemInfos) {
			if ("1000".equals(carI.dcCode + "") && (!isdelete(carI.listId + ""))) {
				return false;
			}
		}
		return true;

	}

	/**
	 * Decides the select-all mark. The first unselected "1000" item ends the scan: false if it is
	 * selectable, true if it is in failItems. A selected item without "1000" met before that gives
	 * false; otherwise true, e.g. for two selected "1000" items.
	 */
	private boolean isselected() {
		for (Car.caritem carI : data.cartInfo.itemInfos) {
			//控制全选
			if ("1000".equals(carI.dcCode + "")) {
				if (!"1".equals(carI.itemsType)) {
					if (!isdelete(carI.listId + "")) {
						return false;
					} else {
						return true;
					}
				}
			} else {
				if ("1".equals(carI.itemsType)) {
					//显示提示框
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True when any item without dcCode "1000" is selected; this decides whether select_tips may
	 * show.
	 */
	private boolean isSelectTips() {
		for (Car.caritem carI : data.cartInfo.itemInfos) {
			//控制全选
			if ("1000".equals(carI.dcCode + "")) {
				continue;
			}
			if ("1".equals(carI.itemsType)) {
				return true;
			}
		}
		return false;
	}

	private LinearLayout freight_Layout;
	private TextView freight_TextView;

	private LinearLayout select_infos; //全选按钮提示
	private LinearLayout select_tips; //提示信息
	private ImageView select_delete; //去除信息
	private LinearLayout select_select_fm; //是否全选按钮
	private ImageView select_select_img; //全选图片

	private ListView shop_list;

	/**
	 * True after a selection change until the temporary cart is priced again; while set, the pay
	 * button carries the confirm label and reprices instead of ordering.
	 */
	private boolean isModify = false;

	private Button mGotoPay_Button;

	private TextView total_TextView;

	private TextView line_TextView;

	private TextView dedutible_content_TextView;

	private TextView gifts_TextView;

	private LinearLayout mGifts_Layout;

	private LinearLayout mLayout;
	private LinearLayout deductible_title_layout;

	private TextView used_point_TextView;

	/**
	 * Tracks attachment so the out-of-stock toast only shows while this view is attached to a
	 * window.
	 */
	private boolean isWindow = false;

	private double total_Double = 0;

	/**
	 * Sum of active deductions from showPromotions; subtracted in showPrice and sent with the
	 * order.
	 */
	private double dedutible_Price = 0;
	/**
	 * Deduction amount text by event name, and gifts in event order; both are rebuilt by
	 * setClassification.
	 */
	private Map<String, String> mDeductions = new HashMap<String, String>();
	private List<PromotionInfo.PromEvent.Largess.GiftSent> mGiftSents = new ArrayList<PromotionInfo.PromEvent.Largess.GiftSent>();

	@Override
	protected void onAttachedToWindow() {
		isWindow = true;
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		isWindow = false;
		super.onDetachedFromWindow();
	}

	private ShoppingCartListAdapter shop_list_adapter;
	/**
	 * itemId text mapped to a one-entry map of listId text to the new quantity; filled while
	 * editing and sent by saveEdit.
	 */
	private HashMap<String, HashMap<String, Integer>> carItemModified = new HashMap<String, HashMap<String, Integer>>();
	private ViewCarViewModle data = null;
	private final String LIB_PACKAGE_NAME = "com_norvavel_ule_android_lib_";
	public boolean editable = false;
	private Button shoppingcarempty_goindex;
	private String clmId = sdkcontext.CLMID_CAR;

	private shoppingCarEventListener eventListener = null;
	private String rmb_String = "";

	private TextView mLike_TextView;
	private List<Product> products = null;

	private boolean isConceal = false;
	/**
	 * listId text mapped to itemsType ("1" selected, "2" not); static, so selections outlive this
	 * view and are shared by every instance.
	 */
	public static HashMap<String, String> TypeCache = new HashMap<String, String>();

	/**
	 * itemIds whose typed quantity is empty or breaks a limit; while it is non-empty, paying and
	 * saving are refused.
	 */
	private HashMap<Integer, Boolean> mLimits = new HashMap<Integer, Boolean>();

	/**
	 * Adapter backed by the list passed in; each row is bound through a caritemcache kept in the
	 * row's tag.
	 */
	public class ShoppingCartListAdapter extends ArrayAdapter<Car.caritem> {
		private int resourceXML;
		/**
		 * Taken from the constructor's isEdit; when true, rows show the quantity, delete and
		 * favorite controls.
		 */
		private boolean EditImageViewIsVisible = false;
		private List<Car.caritem> _data = null;

		public ShoppingCartListAdapter(Context activity, List<Car.caritem> listItem, int res, boolean isEdit) {
			super(activity, 0, listItem);
			this.resourceXML = res;
			this.EditImageViewIsVisible = isEdit;
		}

		/**
		 * Moves every element of data into the adapter, leaving data empty; a null or empty list
		 * adds nothing and returns false.
		 */
		public void setData(List<Car.caritem> data) {
			this._data = data;
			this.installData();
		}

		private boolean installData() {
			if (_data != null && _data.size() != 0) {
				while (_data.size() > 0) {
					super.add(_data.remove(0));
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context activity = this.getContext();
			View rowView = convertView;
			caritemcache cache = null;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(this.resourceXML, null);
				cache = new caritemcache(rowView, position);
				rowView.setTag(cache);
			} else {
				cache = (caritemcache) rowView.getTag();
				cache.SetPosition(position);
			}
			Car.caritem shoppingCartProductVO = (Car.caritem) getItem(position);
			cache.setData(shoppingCartProductVO, activity);

			return rowView;
		}

		/**
		 * Holds one row's views and the item it currently shows; its listeners act on
		 * mShoppingCartProductVO, which changes as the row is recycled.
		 */
		private class caritemcache extends BaseItemCache {
			public View view;
			public com_norvavel_ule_android_lib_ImageViewEx pic;
			public TextView name;
			public TextView color_TextView;
			public LinearLayout color_Layout;
			public LinearLayout specification_Layout;
			public TextView limit_TextView;

			public TextView saleprice;
			public TextView count;
			public TextView total;
			public TextView total2;
			public LinearLayout layout;
			public ImageView decrease_ImageButton;
			public android.widget.EditText num_EditText;
			public ImageView increase_ImageButton;
			private Car.caritem mShoppingCartProductVO = null;
			private int CartProductCount = 1;
			public ImageView favorite_ImageView;
			public ImageView del_ImageView;
			public TextView cod_text;
			public RelativeLayout select_fm;
			public ImageView select_img;

			public caritemcache(View view, int position) {
				super(position);
				this.view = view;
				pic = (com_norvavel_ule_android_lib_ImageViewEx) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(),
						"com_norvavel_ule_android_lib_shopping_cart_item_image"));
				name = (TextView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_item_name"));
				total2 = (TextView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(),
						"com_norvavel_ule_android_lib_shopping_cart_item_total_price2"));
				color_Layout = (LinearLayout) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(),
						"com_norvavel_ule_android_lib_shopping_cart_item_ll_color"));
				specification_Layout = (LinearLayout) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(),
						"com_norvavel_ule_android_lib_shopping_cart_item_ll_specification"));
				color_TextView = (TextView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(),
						"com_norvavel_ule_android_lib_shopping_cart_item_color"));

				saleprice = (TextView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(),
						"com_norvavel_ule_android_lib_shopping_cart_item_specification"));
				count = (TextView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_item_count"));
				total = (TextView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_item_total_price"));
				layout = (LinearLayout) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_item_ll_edit"));
				// Edit controls start hidden; setData shows them only in edit mode.
				layout.setVisibility(View.GONE);
				decrease_ImageButton = (ImageView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(),
						"com_norvavel_ule_android_lib_shopping_car_decrease_number"));
				num_EditText = (EditText) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_car_num"));
				increase_ImageButton = (ImageView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(),
						"com_norvavel_ule_android_lib_shopping_car_increase_number"));

				favorite_ImageView = (ImageView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(),
						"com_norvavel_ule_android_lib_shopping_cart_item_ll_edit_favorite"));
				del_ImageView = (ImageView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(),
						"com_norvavel_ule_android_lib_shopping_cart_item_ll_edit_del"));

				cod_text = (TextView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_item_cod"));
				select_fm = (RelativeLayout) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(),
						"com_norvavel_ule_android_lib_shopping_cart_item_cod_select_frame"));
				select_img = (ImageView) view
						.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_item_cod_select_img"));
				limit_TextView = (TextView) view.findViewById(RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_cart_item_limit"));
				// Toggles this row's selection; items in failItems cannot be selected and get the
				// out-of-stock toast instead.
				select_fm.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (isdelete(mShoppingCartProductVO.listId + "")) {
							Toast.makeText(ShoppingCartListAdapter.this.getContext(), "红色商品没货库存，请修改数量或删除。", Toast.LENGTH_LONG).show();
							return;
						}
						// A selection change makes the shown prices stale, so paying must reprice
						// first.
						isModify = true;
						mGotoPay_Button.setText(RLoader.string(ShoppingCartListAdapter.this.getContext().getPackageName(),
								"com_norvavel_ule_android_lib_shopping_cart_label_button_confirm"));
						if ("1".equals(mShoppingCartProductVO.itemsType)) {
							mShoppingCartProductVO.itemsType = "2";
							select_img.setVisibility(View.INVISIBLE);
							TypeCache.put(mShoppingCartProductVO.listId + "", mShoppingCartProductVO.itemsType);
						} else {
							mShoppingCartProductVO.itemsType = "1";
							select_img.setVisibility(View.VISIBLE);
							TypeCache.put(mShoppingCartProductVO.listId + "", mShoppingCartProductVO.itemsType);
						}

						// Repeats setListData's header update so the select-all mark and tip
						// follow row toggles.
						if (isselected()) {
							select_select_img.setVisibility(View.VISIBLE);
							select_select_fm.setTag("1");
							select_tips.setVisibility(View.GONE);
						} else {
							select_select_img.setVisibility(View.INVISIBLE);
							select_select_fm.setTag("2");
							if (isSelectTips()) {
								if (!isConceal) {
									select_tips.setVisibility(View.VISIBLE);
								} else {
									select_tips.setVisibility(View.GONE);
								}
							} else {
								select_tips.setVisibility(View.GONE);
							}
						}
					}
				});

			}

			/**
			 * Binds the item to the row: image, name, the unit price followed by x and itemCount,
			 * and the item total.
			 */
			private void setData(final Car.caritem shoppingCartProductVO, Context activity) {
				mShoppingCartProductVO = shoppingCartProductVO;
				CartProductCount = shoppingCartProductVO.itemCount;
				pic.SetRemoteImgUrl(shoppingCartProductVO.imgUrl, imagataskbase.ImageType.L);
				name.setText(shoppingCartProductVO.itemName);
				total2.setText(activity.getString(RLoader.string(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_RMB_character"))
						+ StringHelper.priceformat.format(new Double(shoppingCartProductVO.itemTotalPrice)));
				// The color and specification rows hide when their names are blank.
				color_Layout.setVisibility(shoppingCartProductVO.colorName.trim().equals("") ? View.GONE : View.VISIBLE);
				specification_Layout.setVisibility(shoppingCartProductVO.specificationName.trim().equals("") ? View.GONE : View.VISIBLE);
				saleprice.setText(shoppingCartProductVO.specificationName);
				color_TextView.setText(shoppingCartProductVO.colorName);
				count.setText(activity.getString(RLoader.string(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_RMB_character"))
						+ StringHelper.priceformat.format(new Double(shoppingCartProductVO.price)) + "x" + shoppingCartProductVO.itemCount);
				total.setText(activity.getString(RLoader.string(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_RMB_character"))
						+ StringHelper.priceformat.format(new Double(shoppingCartProductVO.itemTotalPrice)));
				// In edit mode the control listeners are attached again on every bind.
				if (EditImageViewIsVisible) {
					layout.setVisibility(View.VISIBLE);
					del_ImageView.setOnClickListener(delClickListener);
					decrease_ImageButton.setOnClickListener(procutnumOnClickListener);
					increase_ImageButton.setOnClickListener(procutnumOnClickListener);
					// The watcher is removed while the stored count is written back, so binding
					// neither registers an edit nor runs a limit check.
					num_EditText.removeTextChangedListener(textWatcher);
					num_EditText.setText(String.valueOf(mShoppingCartProductVO.itemCount));
					num_EditText.addTextChangedListener(textWatcher);
					favorite_ImageView.setOnClickListener(favoriteOnClickListener);
				} else {
					layout.setVisibility(View.GONE);
				}
				// Items with dcCode "1000" get the support_cod label and the total view; others
				// use total2, which shows the same total.
				if ("1000".equals(mShoppingCartProductVO.dcCode + "")) {
					cod_text.setText(RLoader.string(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_support_cod"));
					cod_text.setVisibility(View.VISIBLE);
					total.setVisibility(View.VISIBLE);
					total2.setVisibility(View.GONE);
				} else {
					cod_text.setVisibility(View.GONE);
					total.setVisibility(View.GONE);
					total2.setVisibility(View.VISIBLE);
				}
				if (mShoppingCartProductVO.itemsType.equals("1")) {
					select_img.setVisibility(View.VISIBLE);
				} else {
					select_img.setVisibility(View.INVISIBLE);
				}
				// Items in failItems are forced unselected, shown in red, and that unselected
				// state is written to TypeCache.
				if (isdelete(mShoppingCartProductVO.listId + "")) {
					select_img.setVisibility(View.INVISIBLE);
					name.setTextColor(Color.RED);
					mShoppingCartProductVO.itemsType = "2";
					TypeCache.put(mShoppingCartProductVO.listId + "", mShoppingCartProductVO.itemsType);
				} else {
					name.setTextColor(Color.rgb(0, 0, 0));
				}
			}

			private TextWatcher textWatcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// An empty field counts as a limit breach, as does a quantity past the limit or
					// the stock, so paying and saving stay blocked until a valid quantity is typed.
					// The change is then recorded and the cursor moved to the end.
					if (!num_EditText.getText().toString().equals("")) {
						if (isLimit() || isLimitMax()) {
							limit_TextView.setVisibility(View.VISIBLE);
							mLimits.put(mShoppingCartProductVO.itemId, true);
						} else {
							limit_TextView.setVisibility(View.GONE);
							if (mLimits.containsKey(mShoppingCartProductVO.itemId)) {
								mLimits.remove(mShoppingCartProductVO.itemId);
							}
						}
					} else {
						mLimits.put(mShoppingCartProductVO.itemId, true);
					}

					// The quantity is recorded even when a limit is broken; the mLimits entry is
					// what blocks paying and saving.
					setEditTextNum();
					moveCursor();
				}
			};

			/**
			 * 将光标移动到EditText的最后
			 */
			private void moveCursor() {
				Editable etext = num_EditText.getText();
				if (etext.length() > 0) {
					Selection.setSelection(etext, etext.length());
				}
			}

			/**
			 * Caps the field at 4 characters, so at most 9999, then updates this item's entry in
			 * carItemModified.
			 */
			private void setEditTextNum() {
				num_EditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
				try {
					if (!num_EditText.getText().toString().equals("") && Integer.parseInt(num_EditText.getText().toString()) > 0) {
						final int count = Integer.parseInt(num_EditText.getText().toString());

						// A quantity different from itemCount replaces this item's entry, e.g.
						// itemCount 2 typed as 5 stores {itemId: {listId: 5}}.
						if (count != mShoppingCartProductVO.itemCount) {
							if (carItemModified.containsKey(String.valueOf(mShoppingCartProductVO.itemId))) {
								carItemModified.remove(String.valueOf(mShoppingCartProductVO.itemId));
							}
							HashMap<String, Integer> data = new HashMap<String, Integer>();
							data.put(new StringBuilder().append(mShoppingCartProductVO.listId).toString(), count);

							carItemModified.put(new StringBuilder().append(mShoppingCartProductVO.itemId).toString(), data);
						} else {
							if (carItemModified.containsKey(String.valueOf(mShoppingCartProductVO.itemId))) {
								carItemModified.remove(String.valueOf(mShoppingCartProductVO.itemId));
							} else {
								HashMap<String, Integer> data = new HashMap<String, Integer>();
								data.put(new StringBuilder().append(mShoppingCartProductVO.listId).toString(), count);

								carItemModified.put(new StringBuilder().append(mShoppingCartProductVO.itemId).toString(), data);
							}
						}
					} else {
						if (num_EditText.getText().toString().equals("")) {
							if (carItemModified.containsKey(String.valueOf(mShoppingCartProductVO.itemId))) {
								carItemModified.remove(String.valueOf(mShoppingCartProductVO.itemId));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			private OnClickListener delClickListener = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					delShoppingCartData(mShoppingCartProductVO);
				}
			};

			/**
			 * True, with a toast, when the typed quantity exceeds storageNum, e.g. 6 with
			 * storageNum 5.
			 */
			private boolean isLimitMax() {
				if (num_EditText.getText() != null&&!"".equals(num_EditText.getText().toString())&&new Integer(num_EditText.getText().toString())>mShoppingCartProductVO.storageNum) {
					Toast.makeText(ShoppingCartListAdapter.this.getContext(), "此商品最多能购买"+mShoppingCartProductVO.storageNum, Toast.LENGTH_SHORT).show();
					return true;
				}
				return false;
			}

			/**
			 * Checks the typed quantity against limitWay and limitNum, which must hold integer
			 * text, and writes the message into limit_TextView; limitWay 0 means no limit, 4 is a
			 * minimum and any other value is a maximum.
			 */
			private boolean isLimit() {
				String toast_String = "此商品限购";
				int limitWay_int = Integer.valueOf(mShoppingCartProductVO.limitWay);
				int limitNum_int = Integer.valueOf(mShoppingCartProductVO.limitNum);
				if(limitWay_int==0){
					return false;
				}
				// Maximum ways: e.g. limitWay 2, limitNum 3, typed 4 gives the per-user message; a
				// way not listed keeps the general text.
				if((limitWay_int!=0&&limitWay_int!=4)&&!num_EditText.getText().toString().equals("")&&(limitNum_int < Integer.parseInt(num_EditText.getText().toString()))){
					switch (limitWay_int) {
					/*
					 * 1:每订单限购
					 * 2:每用户限购
					 * 3:每用户IP限购
					 * 5:每日限购
					 * 6:每日每用户限购
					 */
					case 1:
						toast_String = "此商品每订单限购"+String.valueOf(limitNum_int)+"个";
						break;
					case 2:
						toast_String = "此商品每用户限购"+String.valueOf(limitNum_int)+"个";
						break;
					case 3:
						toast_String = "此商品每用户IP限购"+String.valueOf(limitNum_int)+"个";
						break;
					case 5:
						toast_String = "此商品每日限购"+String.valueOf(limitNum_int)+"个";
						break;
					case 6:
						toast_String = "此商品每日每用户限购"+String.valueOf(limitNum_int)+"个";
						break;
						default:
							break;
					}
					limit_TextView.setText(toast_String);
					return true;
				}else if (limitWay_int == 4 && !num_EditText.getText().toString().equals("") && (limitNum_int > Integer.parseInt(num_EditText.getText().toString()))) {
					//4:最低下单量
					toast_String = "此商品最低下单数量"+String.valueOf(limitNum_int)+"个";
					// Example: limitNum 3 and typed 2 gives the minimum message, while typing 3
					// passes.
					limit_TextView.setText(toast_String);
					return true;
				}
				return false;
			}

			/**
			 * 删除提交服务器
			 */
			private void delShoppingCartData(final Car.caritem item) {
				// Deletes the item from the real cart under the current session; on code 0 it
				// clears the item's fail and limit state and hands the item to DelCartItem, and
				// the row itself is not removed here.
				try {
					AsyncShoppingDelCartService delShopping = new AsyncShoppingDelCartService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo,
							clmId, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), new StringBuilder().append(item.listId).toString(), new StringBuilder()
									.append(item.itemId).toString(), sdkcontext.getSessionID(), sdkcontext.user.userID);
					delShopping.setDelCartServiceLinstener(new ShoppingDelCartService.DelCartServiceLinstener() {
						public void Success(httptaskresult httpResult, ResultViewModle result) {
							sdkcontext.endLoading();
							if (result.returnCode == 0) {
								failItems.remove(item.listId + "");
								if (mLimits.containsKey(item.itemId)) {
									mLimits.remove(item.itemId);
								}
								if (eventListener != null)
									eventListener.DelCartItem(item);
							}
						}

						public void Start(httptaskresult httpResult) {
							sdkcontext.startLoading(ShoppingCartListAdapter.this.getContext());
						}

						public void Failure(httptaskresult httpResult) {
							sdkcontext.endLoading();
						}
					});
					delShopping.getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/**
			 * Steps the quantity: empty counts as 0 and unparseable text as 1; decrease stops at 1
			 * (0 stays 0) and increase adds 1. Writing the field runs textWatcher, which does the
			 * limit check and records the edit. Example: "3" then decrease gives "2".
			 */
			View.OnClickListener procutnumOnClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					int number = 1;
					if (caritemcache.this.num_EditText != null) {
						try {
							if (caritemcache.this.num_EditText.getText().toString().equals("")) {
								number = 0;
							} else {
								number = Integer.parseInt(caritemcache.this.num_EditText.getText().toString());
							}
						} catch (Exception e) {
							number = 1;
						}
					}

					if (v.getId() == RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_car_decrease_number")) {
						number = number > 1 ? number - 1 : number;
					} else if (v.getId() == RLoader.id(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_shopping_car_increase_number")) {
						number++;
					}
					caritemcache.this.num_EditText.setText(String.valueOf(number));
				}
			};

			View.OnClickListener favoriteOnClickListener = new OnClickListener() {
				public void onClick(View view) {
					addToFavorite();
				}
			};

			// 收藏
			private void addToFavorite() {
				// Adds the bound item to favorites for the current user; code 0 toasts success and
				// any other code goes to ErroCodeFilter.
				AsyncShoppingAddFavoriteService service = new AsyncShoppingAddFavoriteService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo,
						clmId, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), sdkcontext.user.userID, String.valueOf(mShoppingCartProductVO.listId), String
								.valueOf(mShoppingCartProductVO.itemId), sdkcontext.getSessionID());
				service.setAddFavoriteServiceLinstener(new ShoppingAddFavoriteService.AddFavoriteServiceLinstener() {
					public void Success(httptaskresult httpResult, ResultViewModle result) {
						sdkcontext.endLoading();
						// Integer.valueOf("0000") is 0, so this is the plain success code.
						if (result.returnCode == Integer.valueOf("0000")) {
							sdkcontext.openToast(ShoppingCartListAdapter.this.getContext(), "收藏成功");
						} else {
							ErroCodeFilter(httpResult, result);
						}
					}

					public void Start(httptaskresult httpResult) {
						sdkcontext.startLoading(ShoppingCartListAdapter.this.getContext());
					}

					public void Failure(httptaskresult httpResult) {
						sdkcontext.endLoading();
					}
				});
				try {
					service.getData();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			/**
			 * Shows a prompt dialog for known codes: 504 and 226018 show the server message, 9999
			 * from the favorite URL means already favorited, and 201, 202 or 9999 from the
			 * add-cart URL mean the product is off sale; other codes show nothing.
			 */
			public void ErroCodeFilter(httptaskresult httpResult, ResultViewModle result) {
				sdkcontext.endLoading();
				Context context = ShoppingCartListAdapter.this.getContext();

				if (result.returnCode == 504) {
					sdkcontext.openOptionsDialog(context, context.getString(RLoader.string(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_prompting")),
							result.returnMessage, null);
				} else if (result.returnCode == 226018) {
					sdkcontext.openOptionsDialog(context, context.getString(RLoader.string(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_prompting")),
							result.returnMessage, null);
				} else if (result.returnCode == 9999 && httpResult.Config.URL.equals(ConstData.API_URL_favoriteAdd)) {
					sdkcontext.openOptionsDialog(context, context.getString(RLoader.string(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_prompting")),
							"该商品已加入收藏！~", null);
				} else if (result.returnCode == 201 || result.returnCode == 202)// 商品已经下架
				{
					sdkcontext.openOptionsDialog(context, context.getString(RLoader.string(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_prompting")),
							"该产品已经下架", null);
				} else if (httpResult.Config.URL.equals(ConstData.API_URL_addCart) && result.returnCode == 9999)// 商品已经下架
				{
					sdkcontext.openOptionsDialog(context, context.getString(RLoader.string(ShoppingCartListAdapter.this.getContext().getPackageName(), "com_norvavel_ule_android_lib_prompting")),
							"该产品已经下架", null);
				}
				int returnCode = result.returnCode;
			}
		}
	}

	/**
	 * Host callbacks: HaveCarData after each load with code 0, NoHaveCarData when a refresh gets
	 * 321, GoIndex from the empty layout, ConfirOrder with only the selected items, SaveCart from
	 * saveEdit, EditCart when the list is built in edit mode, DelCartItem after a server delete,
	 * and gotoPrd with a listId.
	 */
	public interface shoppingCarEventListener {
		public void HaveCarData(ViewCarViewModle car);

		public void NoHaveCarData();

		public void HaveCarDataTitle();

		public void GoIndex();

		public void ConfirOrder(Car car);

		public void SaveCart(Car cart, HashMap<String, HashMap<String, Integer>> data);

		public void EditCart(Car car);

		public void DelCartItem(Car.caritem itemInfor);

		public void gotoPrd(String listID);
	}

	/**
	 * Used by pay and save: any entry in mLimits means some row's quantity is empty or out of
	 * range, so it shows a toast asking the user to finish and returns true.
	 */
	private boolean isLimit() {
		if(mLimits!=null&&mLimits.size()>0){
			Toast.makeText(getContext(), "请您完成相关内容！", Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/**
	 * Sends one modify request per entry in carItemModified, using the entry's itemId and the
	 * first listId and count of its inner map; with no edits SaveCart fires at once with the empty
	 * map, otherwise modifyAnswered calls it after the replies.
	 */
	public void saveEdit() {
		if (isLimit()) {
			return;
		}
		Set<Map.Entry<String, HashMap<String, Integer>>> set = carItemModified.entrySet();
		if (set == null || set.isEmpty()) {
			if (eventListener != null && data != null) {
				eventListener.SaveCart(data.cartInfo, carItemModified);
			}
			return;
		}
		// Set before any request starts so it covers them all; each Success or Failure reply
		// decrements it.
		pendingModifyCount = set.size();
		modifySucceeded = false;
		Iterator<Map.Entry<String, HashMap<String, Integer>>> it = set.iterator();
		while (it.hasNext()) {
			Map.Entry<String, HashMap<String, Integer>> topentry = it.next();

			final String itemid = topentry.getKey();
			Set<Map.Entry<String, Integer>> subentry = topentry.getValue().entrySet();
			Map.Entry<String, Integer> item = subentry.iterator().next();

			final String listid = item.getKey();
			final int count = item.getValue();
			try {
				AsyncShoppingModifyCartService modify = new AsyncShoppingModifyCartService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, sdkcontext.user, sdkcontext.device.deviceInfo,
						clmId, sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), new StringBuilder().append(listid).toString(),
						new StringBuilder().append(itemid).toString(), new StringBuilder().append(count).toString(), sdkcontext.getSessionID(), sdkcontext.user.userID);
				modify.setModifyCartServiceLinstener(new ShoppingModifyCartService.ModifyCartServiceLinstener() {
					public void Success(httptaskresult httpResult, ResultViewModle result) {
						sdkcontext.endLoading();
						if (result.returnCode == 0) {
							// A successful modify takes the item off failItems.
							failItems.remove(listid);
							modifySucceeded = true;
						}
						modifyAnswered();
					}

					public void Start(httptaskresult httpResult) {
						sdkcontext.startLoading(shoppingcarlist.this.getContext());
					}

					public void Failure(httptaskresult httpResult) {
						sdkcontext.endLoading();
						modifyAnswered();
					}
				});
				modify.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replies still outstanding for the current save, and whether any reply reported code 0.
	 */
	private int pendingModifyCount;
	private boolean modifySucceeded;

	/**
	 * SaveCart runs once a save, with the whole map, after the last modifyCart reply of that save
	 * and only when one of them succeeded.
	 */
	private void modifyAnswered() {
		if (--pendingModifyCount == 0 && modifySucceeded && eventListener != null)
			eventListener.SaveCart(data.cartInfo, carItemModified);
	}

	public void releaseResource() {

	}

	/**
	 * Only one listener is kept; a later call replaces it.
	 */
	public void setShoppingCarEventListener(shoppingCarEventListener l) {
		eventListener = l;
	}

	/**
	 * Builds a fresh temporary session id: a random UUID with the hyphens removed, giving "temp_"
	 * plus 32 hex digits.
	 */
	private String newTempSessionId() {
		UUID tempuuid = UUID.randomUUID();
		String[] tempArray = tempuuid.toString().split("-");
		StringBuilder sb = new StringBuilder();
		for (String str : tempArray) {
			sb.append(str);
		}
		return "temp_" + sb.toString();
	}

	/**
	 * Shows the loader when an add request starts before any add reply has been counted.
	 */
	private void startDialog() {
		if (loadingDepth == 0) {
			sdkcontext.startLoading(getContext());
		}
	}

	/**
	 * Counts one add reply, success or failure; when the count reaches pendingAddCount it hides
	 * the loader, resets both counters and loads the temporary cart. Example: with 3 selected
	 * items the third reply triggers getShoppingCart(false).
	 */
	private void endDialog() {
		loadingDepth++;
		if (loadingDepth == pendingAddCount) {
			sdkcontext.endLoading();
			loadingDepth = 0;
			pendingAddCount = 0;
			getShoppingCart(new Boolean(false));
		}
	}

	/**
	 * Number of add replies received in the current add2Cart run.
	 */
	private int loadingDepth;
	// 最终确认添加到服务端购物车商品数
	private int pendingAddCount = 0;
	/**
	 * Temporary session of the latest add2Cart run; getShoppingCart(false) reads the cart under
	 * it.
	 */
	String tempSSID = "";
	/**
	 * Copy of the signed-in user with userID and userName blank, used for the temporary-cart adds.
	 */
	private UserInfo tempUser = null;
	/**
	 * listIds the temporary cart refused; static, so shared across instances, and updated by add,
	 * modify and delete replies.
	 */
	public static List<String> failItems = new LinkedList<String>();

	/**
	 * 商品添加服务端
	 */
	private void add2Cart() {
		// Built only on the first run, so later changes to sdkcontext.user fields do not reach it.
		if (tempUser == null) {
			tempUser = new UserInfo();
			tempUser.cpwd = sdkcontext.user.cpwd;
			tempUser.gender = sdkcontext.user.gender;
			tempUser.mobileValidateCode = sdkcontext.user.mobileValidateCode;
			tempUser.pwd = sdkcontext.user.pwd;

			tempUser.userEmail = sdkcontext.user.userEmail;
			tempUser.userID = "";
			tempUser.userMobile = sdkcontext.user.userMobile;
			tempUser.userName = "";
			tempUser.userToken = sdkcontext.user.userToken;
		}
		tempSSID = newTempSessionId();
		List<Car.caritem> tempListCar = new LinkedList<Car.caritem>();
		for (Car.caritem car : data.cartInfo.itemInfos) {
			if ("1".equals(car.itemsType)) {
				tempListCar.add(car);
			}
		}
		// 如果集合为空
		if (tempListCar.size() <= 0) {
			// With nothing selected no request is made; promotions and total are cleared locally
			// and the items redrawn.
			data.promotionInfo = null;
			data.cartInfo.totalPrice = "0";
			isModify = false;
			showCartInfo();
			return;
		}
		// Must be set before any request starts, since endDialog compares the reply count against
		// it.
		pendingAddCount = tempListCar.size();

		for (final Car.caritem car : tempListCar) {
			final AsyncShoppingAddCartService service = new AsyncShoppingAddCartService(sdkcontext.config.SERVER_ULE, sdkcontext.appinfo, tempUser, sdkcontext.device.deviceInfo, "",
					sdkcontext.config.marketId, sdkcontext.device.deviceInfo.deviceinfojson(), String.valueOf(car.listId), String.valueOf(car.itemId), String.valueOf(car.itemCount), tempSSID,
					"", "");

			service.setAddCartServiceLinstener(new ShoppingAddCartService.AddCartServiceLinstener() {
				public void Success(httptaskresult result, ResultViewModle item) {
					// A refused add marks the item failed and unselected; an accepted one takes it
					// off failItems.
					if (item.returnCode != 0) {
						failItems.add(service._listId);
						changeFailType(service._listId);
					} else {
						failItems.remove(service._listId);
					}
					endDialog();
				}

				public void Start(httptaskresult result) {
					startDialog();
				}

				public void Failure(httptaskresult result) {
					endDialog();
				}
			});
			try {
				service.getData();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Sets itemsType "2" on the first item whose listId matches, and stops there.
	 */
	private void changeFailType(String listID) {
		for (Car.caritem car : data.cartInfo.itemInfos) {
			if (listID.equals(car.listId + "")) {
				car.itemsType = "2";
				break;
			}
		}
	}

}
